/*
 * Listens for signal-strength changes but only defers to the base PhoneStateListener handling.
 */
package cn.cmgame.billing.message;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

public class PhoneSignalListener extends PhoneStateListener {
    @Override
    public void onSignalStrengthsChanged(SignalStrength asu) {
        super.onSignalStrengthsChanged(asu);
    }
}
