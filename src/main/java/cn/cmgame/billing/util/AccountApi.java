/*
 * Builds the request parameters for each account operation and sends them through post. post wraps
 * them in a one-off ListenerBillingProvider whose URL is the fixed base plus the operation's path.
 * The parsed answer is read as an XmlNode, and a missing or empty status counts as success just
 * like "0". Any other status is routed through onError, so server refusals and request failures
 * reach the caller's onFailure the same way. Most user-scoped calls start from user(uid, ub).
 * register alone wraps the caller's callback so the new account's userinfo reaches LoginManager
 * before the caller hears of success.
 */
package cn.cmgame.billing.util;

import android.text.TextUtils;

import cn.cmgame.billing.base.ListenerBillingProvider;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.util.XmlNode;

/**
 * Requests of the account service (host of LoginManager, accountManage/...): balance, recharge
 * options, account data, registration, verification codes, passwords and binding. Each posts its
 * parameters and hands the parsed answer to callback.onSuccess when its status is "0", or the error
 * code (the answer's status) and message to callback.onFailure.
 */
public class AccountApi {
    private static final String BASE_URL = "http://billing.example/egsb/accountManage/";

    /**
     * Each call creates and launches its own provider, so nothing is shared between requests; path
     * and callback are captured by the anonymous subclass.
     */
    private static void post(final String path, RequestParams params, final ResultCallback callback) {
        new ListenerBillingProvider(params) {
            @Override
            public String getUrl() {
                return BASE_URL + path;
            }

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public void onParsed(Object result) {
                // For example, status "0" or an answer with no status goes to onSuccess with the
                // whole node, while status "1012" with message "x" becomes onFailure("1012", "x").
                String status = ((XmlNode) result).get("status");
                if (TextUtils.isEmpty(status) || "0".equals(status)) {
                    callback.onSuccess(result);
                } else {
                    // Failing statuses go through onError rather than straight to the callback, so
                    // the caller sees one failure path whether the server refused or the request
                    // itself failed.
                    onError(status, ((XmlNode) result).get("message"));
                }
            }

            @Override
            public void onError(String code, String message) {
                callback.onFailure(code, message);
            }
        }.launch();
    }

    /**
     * Shared start of every request made for a signed-in user: the two identity values go under
     * uid and ub, and callers add their own fields to the returned params.
     */
    private static RequestParams user(String uid, String ub) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("ub", ub);
        return params;
    }

    /** 6 to 18 letters or digits. */
    public static boolean isValidPassword(String password) {
        // matches needs the whole string to fit, so "abc12" (five characters) or "abc_123"
        // (underscore) gives false and "abc123" gives true; a null password gives false rather
        // than throwing.
        return password != null && password.matches("[0-9a-zA-Z]{6,18}");
    }

    public static void queryBalance(String uid, String ub, ResultCallback callback) {
        post("queryBalance", user(uid, ub), callback);
    }

    public static void queryRechargeOptions(ResultCallback callback) {
        post("queryRechargeOptions", new RequestParams(), callback);
    }

    public static void queryAccountInfo(String uid, String ub, ResultCallback callback) {
        post("queryAccountInfo", user(uid, ub), callback);
    }

    public static void updateNickname(String uid, String ub, String nickname, ResultCallback callback) {
        RequestParams params = user(uid, ub);
        params.put("nickname", nickname);
        post("updateNickname", params, callback);
    }

    /** accountType 3 phone, 2 mail; tempFlag 1 for a temporary account. */
    public static void register(String account, int accountType, String clientVoucher, String smsCode, int tempFlag, String password, String contentId, ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("uAccount", account);
        // Numeric arguments are sent as decimal strings, for example accountType 3 as "3" and
        // tempFlag 1 as "1".
        params.put("accountType", String.valueOf(accountType));
        params.put("clientVoucher", clientVoucher);
        // The SMS code goes under the same VERICODE name that verifyCode and bindAccount use.
        params.put("VERICODE", smsCode);
        params.put("isTemp", String.valueOf(tempFlag));
        params.put("password", password);
        params.put("contentId", contentId);
        // The caller's callback is wrapped rather than passed through, so the sign-in side effect
        // happens before the caller is told of success.
        post("register", params, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The new account is signed in: the steps after registering (binding a phone)
                // act for it.
                XmlNode user = ((XmlNode) result).findNode("userinfo");
                // An answer without a userinfo node still reports success, only without changing
                // the signed-in user.
                if (user != null) {
                    LoginManager.getInstance().setSecondaryUser(user);
                }
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(String code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    public static void checkPhoneStatus(String tel, String clientVoucher, String ub, ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("telno", tel);
        params.put("clientVoucher", clientVoucher);
        params.put("ub", ub);
        post("checkPhoneStatus", params, callback);
    }

    /** Sends a verification code to the phone. */
    public static void requestSmsCode(String tel, String clientVoucher, String ub, ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("telno", tel);
        params.put("clientVoucher", clientVoucher);
        params.put("ub", ub);
        // Same parameters as checkPhoneStatus; only the path differs, and it picks whether the
        // phone is checked or sent a code.
        post("sendSmsCode", params, callback);
    }

    /** Sends a verification code to the mail address. */
    public static void requestEmailCode(String mail, String clientVoucher, String ub, ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("mail", mail);
        params.put("clientVoucher", clientVoucher);
        params.put("ub", ub);
        post("sendEmailCode", params, callback);
    }

    public static void verifyCode(String account, String accountType, String code, String clientVoucher, ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("uAccount", account);
        params.put("accountType", accountType);
        // accountType is a string here, unlike register's int, so callers pass "3" or "2"
        // themselves.
        params.put("VERICODE", code);
        params.put("clientVoucher", clientVoucher);
        post("verifyCode", params, callback);
    }

    /** Sets a new password after verifyCode, with the same voucher. */
    public static void setPassword(String password, String clientVoucher, ResultCallback callback) {
        RequestParams params = new RequestParams();
        // This goes to the resetPassword path, and the password is sent as newPassword, while the
        // signed-in overload uses setPassword and newPwd.
        params.put("newPassword", password);
        params.put("clientVoucher", clientVoucher);
        post("resetPassword", params, callback);
    }

    /** Sets the logged-in user's password. */
    public static void setPassword(String uid, String ub, String tel, String password, String identityId, ResultCallback callback) {
        RequestParams params = user(uid, ub);
        params.put("tel", tel);
        params.put("newPwd", password);
        params.put("identityID", identityId);
        post("setPassword", params, callback);
    }

    public static void modifyPassword(String uid, String ub, String oldPwd, String newPwd, ResultCallback callback) {
        RequestParams params = user(uid, ub);
        params.put("oldPwd", oldPwd);
        params.put("newPwd", newPwd);
        // Neither password is checked locally, so callers that want the 6-to-18 rule must call
        // isValidPassword first.
        post("modifyPassword", params, callback);
    }

    /** pwdPay "1" turns password payment on, "0" off. */
    public static void setPayPwdEnabled(String uid, String ub, String pwdPay, ResultCallback callback) {
        RequestParams params = user(uid, ub);
        params.put("pwdPay", pwdPay);
        post("setPwdPay", params, callback);
    }

    public static void getAccountInfo(String account, String clientVoucher, String accountType, String ub, ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("uAccount", account);
        params.put("clientVoucher", clientVoucher);
        params.put("accountType", accountType);
        params.put("ub", ub);
        post("getAccountInfo", params, callback);
    }

    /** Binds the phone (accountType 3) or mail (2) with its verification code. */
    public static void bindAccount(String uid, String ub, String code, String accountType, String account, ResultCallback callback) {
        RequestParams params = user(uid, ub);
        params.put("VERICODE", code);
        params.put("accountType", accountType);
        // The account goes under accountName here, while register and verifyCode send it as
        // uAccount.
        params.put("accountName", account);
        post("bindAccount", params, callback);
    }
}
