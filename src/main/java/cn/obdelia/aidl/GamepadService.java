/*
 * Defines the Binder interface a client calls on the gamepad service: register hands over a
 * GamepadClient so that the service can call back, reportStatus sends a byte and a string, and
 * notifyEvent sends an int and two strings. GamepadServiceStub decodes each transaction code into
 * the matching method, and GamepadServiceProxy encodes calls with the same codes and argument
 * order. Together with GamepadClient, this gives a two-way link, because the client binder travels
 * inside the register transaction.
 */
package cn.obdelia.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GamepadService extends IInterface {
    public void register(GamepadClient client) throws RemoteException;

    public void reportStatus(byte type, String msg) throws RemoteException;

    public void notifyEvent(int msgId, String result, String code) throws RemoteException;

    abstract static class GamepadServiceStub extends Binder implements GamepadService {
        /**
         * Must match the token written by the proxy; enforceInterface checks it on every custom
         * call.
         */
        private static final String DESCRIPTOR = "cn.emagsoftware.gamehall.gamepad.aidl.AIDLService";
        /**
         * The three codes are consecutive from FIRST_CALL_TRANSACTION, and both sides depend on
         * this exact numbering.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_reportStatus = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_notifyEvent = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Lets asInterface in the same process find this object without a proxy.
         */
        public GamepadServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for null, the local object in-process, and otherwise a proxy over the
         * remote binder.
         */
        public static GamepadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof GamepadService) {
                return (GamepadService) iInterface;
            }
            return new GamepadServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_register:
                    data.enforceInterface(DESCRIPTOR);
                    // Turns the received binder back into a GamepadClient. A null binder becomes a
                    // null client, and register still receives that null.
                    GamepadClient client = GamepadClient.GamepadClientStub.asInterface(data.readStrongBinder());
                    this.register(client);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_reportStatus:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads a byte and then a string, matching the write order in reportStatus.
                    byte status = data.readByte();
                    String msg = data.readString();
                    this.reportStatus(status, msg);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_notifyEvent:
                    data.enforceInterface(DESCRIPTOR);
                    int eventId = data.readInt();
                    String result = data.readString();
                    // Named code1 because onTransact already has a parameter called code.
                    String code1 = data.readString();
                    this.notifyEvent(eventId, result, code1);
                    reply.writeNoException();
                    return true;

                default:
                    // Unknown codes go to the default Binder handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class GamepadServiceProxy implements GamepadService {
            private IBinder mRemote;

            GamepadServiceProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void notifyEvent(int msgId, String result, String code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(msgId);
                    data.writeString(result);
                    data.writeString(code);
                    // Blocks until the service has run notifyEvent, then rethrows any remote
                    // exception through readException.
                    mRemote.transact(TRANSACTION_notifyEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void register(GamepadClient client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the client's own binder, or null, so the service can later call
                    // notifyClient on it.
                    data.writeStrongBinder((client != null ? client.asBinder() : null));
                    mRemote.transact(TRANSACTION_register, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void reportStatus(byte type, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The byte is written before the string, which is the order the stub reads
                    // them in.
                    data.writeByte(type);
                    data.writeString(msg);
                    mRemote.transact(TRANSACTION_reportStatus, data, reply, 0);
                    // Rethrows an exception the service reported. The finally block recycles both
                    // parcels even on failure.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }
}
