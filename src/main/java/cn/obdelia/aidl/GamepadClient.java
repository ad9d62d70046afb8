/*
 * Defines a one-method Binder interface that a remote service uses to push a message id and two
 * strings to a client, built in the same shape as an AIDL stub and proxy. GamepadClientStub
 * unpacks incoming transactions into notifyClient, and GamepadClientProxy packs the same three
 * values in the same order. asInterface chooses the local object when the binder belongs to this
 * process and wraps it in a proxy otherwise.
 */
package cn.obdelia.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GamepadClient extends IInterface {

    public void notifyClient(int msgId, String callback, String params) throws RemoteException;

    abstract static class GamepadClientStub extends Binder implements GamepadClient {
        /**
         * Both ends must use this exact token, or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "cn.emagsoftware.gamehall.gamepad.aidl.AIDLClient";
        /**
         * The only custom transaction code. Binder reserves the values below
         * FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_notifyClient = IBinder.FIRST_CALL_TRANSACTION;

        /**
         * Registering under DESCRIPTOR lets queryLocalInterface return this object directly to
         * callers in the same process.
         */
        public GamepadClientStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object for an in-process binder, and a new
         * proxy otherwise.
         */
        public static GamepadClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof GamepadClient) {
                return (GamepadClient) iInterface;
            }
            return new GamepadClientProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query from the framework.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_notifyClient:
                    data.enforceInterface(DESCRIPTOR);
                    // Must read int, string, string in the order notifyClient in the proxy writes
                    // them.
                    int eventId = data.readInt();
                    String callback = data.readString();
                    String params = data.readString();
                    this.notifyClient(eventId, callback, params);
                    reply.writeNoException();
                    return true;

                default:
                    // Unknown codes fall back to the default Binder handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Forwards calls to a binder in another process.
         */
        private static class GamepadClientProxy implements GamepadClient {
            private IBinder mRemote;

            GamepadClientProxy(IBinder remote) {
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
            public void notifyClient(int msgId, String callback, String params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(msgId);
                    data.writeString(callback);
                    data.writeString(params);
                    // Flag 0 makes a blocking two-way call that waits for the reply parcel.
                    mRemote.transact(TRANSACTION_notifyClient, data, reply, 0);
                    // Rethrows any exception the stub side recorded. The finally block returns
                    // both parcels to the pool even when transact throws.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
