package com.ly.a09.pay;

/**
 * Told by the activity how the payment of item nPayIdx ended.
 */
public interface PaySuccess {
	void paySuccess(boolean bSuccess, int nPayIdx);
}
