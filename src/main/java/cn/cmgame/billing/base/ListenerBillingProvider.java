/*
 * An XML request built on the application context and HTTP client from BillingManager's static
 * getters; the second constructor also passes caller-supplied request parameters to the
 * superclass.
 */
package cn.cmgame.billing.base;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.request.XmlRequest;

public class ListenerBillingProvider extends XmlRequest {

    public ListenerBillingProvider() {
        super(BillingManager.getAppContext(), BillingManager.getHttpClient());
    }

    public ListenerBillingProvider(RequestParams params) {
        super(BillingManager.getAppContext(), BillingManager.getHttpClient(), params);
    }
}
