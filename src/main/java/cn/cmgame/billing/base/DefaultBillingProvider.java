/*
 * A bitmap request built on the application context and HTTP client from BillingManager's static
 * getters.
 */
package cn.cmgame.billing.base;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.sdk.request.BitmapRequest;

public class DefaultBillingProvider extends BitmapRequest {
    public DefaultBillingProvider() {
        super(BillingManager.getAppContext(), BillingManager.getHttpClient());
    }
}
