/*
 * A payment screen for a single charge item. The constructor looks up the item, decides a pay mode
 * and a pay rule from the SIM state, the launch mode, the logged-in account and the channel status
 * list, and then builds the screen. Background queries for discount, balance and package rights
 * run on a worker thread and post messages to mHandler, which rebuilds the screen through
 * refreshPayUI. The pay button sends doPay into one of the charge paths by payMode; chargeByRules
 * and chargeByHttp then branch on payRule, build requests with ChargeRequests, and send them by
 * SMS or to the verification endpoint. Every outcome reaches payCallback, which finishes the view
 * and forwards the result code to the BillingManager callback; payRule, payMode, reasonCode and
 * the requesting flag are shared by all these steps.
 */
package cn.cmgame.billing.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.ChargeRequests;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.internal.RechargeManager;
import cn.cmgame.billing.internal.SubscribeManager;
import cn.cmgame.billing.menu.SlidingMenu;
import cn.cmgame.billing.util.AccountApi;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.CountdownTimer;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.billing.util.StatisticsReporter;
import cn.cmgame.gamepad.context.GamepadHelper;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.SimpleCallback;
import cn.cmgame.sdk.sms.SmsCallback;
import cn.cmgame.sdk.sms.SmsHelper;
import cn.cmgame.sdk.sms.SmsSender;
import cn.cmgame.sdk.util.Config;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.DeviceInfo;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlDom;
import cn.cmgame.sdk.util.XmlNode;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Relies on mContext, parent, landscape and the view-building helpers (createLabel, alignViews,
 * the dialog helpers and so on) from the BaseView hierarchy. Every layout method below creates
 * fresh views on each rebuild, so any state that must survive a rebuild is kept in fields rather
 * than in views.
 */
public class BillingView extends BaseView {

   /**
    * payMode value that doPay routes to chargeByGamepad. It is chosen only in the constructor,
    * when SMS cannot be used and a gamepad is ready.
    */
   private static final int GAMEPAD_MODE_CODE     = -4;
   /**
    * payMode value set after a verification code has been sent to the entered phone. It makes both
    * layouts show the code input instead of the phone input, sends doPay to chargeByHttp, and
    * keeps the pay button titled "confirm pay" rather than "get SMS code".
    */
   private static final int SMS_VERIFIED_MODE_CODE        = -3;

   /**
    * Collapse state of the footer tips section. createFooterLayout resets it to true on every
    * build, so a rebuild of the screen always shows the tips expanded again.
    */
   private boolean               expanded;

   /**
    * Payment type passed by the caller. A value of 1 enables the activate-flag handling in
    * initContent2 and in the success callback. A value of 4 makes the price, the deduction row and
    * the pay button use the package price and the order flow while the package is not subscribed.
    */
   private int                   id;

   /**
    * Best known phone number of the user, refreshed by loadUserInfo. It is compared with
    * phoneNumber in isPayByOther, with the secondary user's tel in isCurrentUser2, and with the
    * logged-in item's tel in checkLoginState.
    */
   private String                currentTel;

   /**
    * Recharge choices fetched by loadRechargeOptions and reused whenever the recharge button
    * builds another RechargeModeView.
    */
   private List<XmlNode> rechargeOptions;

   private String                userName;

   /**
    * Token paired with the typed captcha. loadCaptcha overwrites it on each new image, and
    * chargeByGamepad overwrites it with the stored gamepad session. The captcha paths accept only
    * a 6-character token, so this 8-character default never passes that check.
    */
   private String                sessionCode                           = "00000000";

   /**
    * Stays null until the first successful loadRechargeOptions. The recharge button uses that null
    * to decide between fetching options and building a new view from the cached options.
    */
   private RechargeModeView      rechargeView;

   /**
    * Set only when the rights query reports iscouponed "1". It controls whether the redeem-code
    * link appears in either layout.
    */
   private boolean               hasCoupon;

   /**
    * Set by the "friend pays" link and by createSmsCodeLayout; cleared by the "pay on this phone"
    * link. While it is true under policy entry 5, the deduction row also offers a way back to
    * paying on this phone.
    */
   private boolean               payByOther;

   /**
    * Market node used by the top bar sale badge and by the footer text. It is loaded only for a
    * logged-in account, and a leaf node is stored as null.
    */
   private XmlNode               payCardMarket;

   /**
    * Mirrors the "remember password" checkbox. After a successful password login it decides
    * between saving and clearing the stored pay password.
    */
   private boolean               rememberPassword;

   private boolean               rememberPhone;

   /**
    * Starts true. loadUserInfo keeps it true only when the account's registermode is "0", and
    * setHasPassword restores it. While it is false under policy entry 4, the password section
    * shows a notice and the pay button opens password setup instead.
    */
   private boolean               hasPassword                           = true;

   private EditText              phoneInput;

   private EditText              smsCodeInput;

   private EditText              captchaInput;

   private EditText              passwordInput;

   /**
    * Countdown bound to smsButton. createSmsCodeLayout starts one at once, and every click on the
    * button replaces it with a new one.
    */
   private CountdownTimer        smsCountdown;

   private TextView              smsButton;

   /**
    * Cleared by createDiscountHintView when the subscribed package makes the item free or leaves
    * no free uses. createPurchaseHeader builds the price section before the deduction row, so a
    * hint built in the same pass already hides the deduction amounts.
    */
   private boolean               showPrice                             = true;

   private ImageView             captchaImage;

   /**
    * Created only in the constructor's gamepad branch. It receives the order data in
    * chargeByGamepad and shows the confirm or password dialog.
    */
   private GamepadView        gamepadView;

   private String                TAG                                   = "BillingView";

   private XmlNode billingInfo;

   private String                billingIndex;

   private String                extraInfo;

   /**
    * Message codes posted to mHandler by the background callbacks and by other views that hold
    * this view's handler. Each code is handled in handleMessage below; most of them end in
    * refreshPayUI so the screen is rebuilt on the handler's thread.
    */
   public static final int       WHAT_QUERY_POINT_OK                   = 0x3E8;

   public static final int       WHAT_PROPS_RIGHTS                     = 0x3EC;

   public static final int       WHAT_USER_LOGOUT                      = 0x3EB;

   public static final int       WHAT_USER_RELOGIN                     = 0x3ED;

   public static final int       WHAT_PWD_PAY                          = 0x3EE;

   public static final int       WHAT_SMS_CODE                         = 0x3EF;

   public static final int       WHAT_QUERY_ACCOUNT_OK                 = 0x3F1;

   /**
    * Static, so it holds the consumercode of the most recently constructed BillingView and is
    * shared by all instances. It is used as the props id in the queries and requests below.
    */
   public static String          mPropsId;

   /**
    * Length of the spending window in hours. isOverLimit fills it from the matching limit node,
    * and the over-limit dialog shows it; if no node matches, the previous value (initially "0") is
    * kept.
    */
   private String                limitCycle                            = "0";

   /**
    * Guards against duplicate submissions in chargeByRules and chargeByHttp. Those methods return
    * at once while it is true; it is set just before a request is sent and cleared in the send and
    * session callbacks.
    */
   private boolean               requesting                            = false;

   /**
    * Account balance in points. -1 means it is unknown: the top bar then hides the balance, and
    * the deduction row treats any value of 0 or below as having no balance.
    */
   private int points                                = -1;

   /**
    * 订阅包信息
    */
   private XmlNode packageInfo;

   /**
    * 计费点信息
    */
   private XmlNode propsInfo;

   /**
    * campaign信息
    */
   private XmlNode campaignInfo;

   /**
    * Children of campaigninfolist from the last rights query. processCampaigns scans them, and
    * hasPackageInfo needs them to be present and non-empty.
    */
   private List<XmlNode>  campaignInfos;

   /**
    * Account used for every user query. loadUserInfo prefers the secondary user over the primary
    * one, and relogin and password-pay messages replace it with LoginManager's active user.
    */
   private XmlNode account;

   /**
    * Phone number that an SMS-code payment is charged to. chargeBySms stores it only after the
    * typed number passes its checks, the "friend pays" link clears it, and chargeByHttp refuses to
    * pay while it is empty.
    */
   private String                phoneNumber                           = "";

   /**
    * Set in createPackageInfoLayout when the package is already subscribed; createDiscountHintView
    * returns null until then. No path in this class clears it, so it stays true for the rest of
    * the view's life.
    */
   private boolean               hasSubscribedPackage;

   /**
    * 支付规则
    */
   private String payRule;

   /**
    * 支付模式
    */
   private int payMode;
   /**
    * 提示原因代码
    */
   private String                reasonCode                            = "";

   /**
    * 手机联系人
    */
   private List<String>          contacts                              = null;

   /**
    * 优惠信息
    */
   private XmlNode discountInfo;

   /**
    * 预加载得到活动支付价
    */
   private String                advicePrice;

   /**
    * 优惠价格
    */
   private String                discountPrice;

   /**
    * 优惠折扣
    */
   private String                discountRate;

   /**
    * Kind of offer derived by applyDiscount from which of discountid and promotionid are valid. It
    * selects the price-text template in createDiscountInfoLayout.
    */
   private Const.DiscountType                  discountType;

   /**
    * 优惠是否加载
    */
   private boolean               discountLoaded;

   /**
    * True for backTimeoutMs after a first back press, so that only a second press within that time
    * cancels the payment.
    */
   private boolean               backPressed                           = false;

   /**
    * 连续按两次back回退的等待时间
    */
   private int backTimeoutMs                        = 3000;

   /**
    * Menu supplied from outside. The account title click fills it with the user center view once
    * and then toggles it; finish dismisses its dialog.
    */
   private SlidingMenu slidingMenu;

   /**
    * User center created on the first account click and reused on later clicks, so mIsQuerySuccess
    * is read only once, when it is created.
    */
   private BaseView userCenterView;

   /**
    * Timer used only to reset backPressed. Its task runs on the timer's own thread, not on the UI
    * thread.
    */
   Timer                         timer                                 = new Timer();

   /**
    * Internal result sink built in initContent2. Result 1 is success, 2 is failure and 3 is
    * cancel; each one finishes the view before forwarding to BillingManager's callback.
    */
   private GameInterface.IPayCallback         payCallback;

   /**
    * Becomes true after WHAT_QUERY_POINT_OK and false on message -1. It is passed into the user
    * center and recharge views when they are created.
    */
   public boolean                mIsQuerySuccess;

   /**
    * A Handler built without a Looper argument binds to the Looper of the thread that constructs
    * the view. Worker-thread callbacks post here so that the rebuild runs on that thread.
    * setHandler can replace it, and code that reads mHandler or calls getHandler then uses the
    * replacement.
    */
   private Handler mHandler                    = new Handler() {
                                                  @Override
                                                  public void handleMessage(Message msg) {
                                                     switch (msg.what) {
                                                        // Message -1 only clears mIsQuerySuccess; it does
                                                        // not rebuild the screen.
                                                        case -1:
                                                           mIsQuerySuccess = false;
                                                           break;
                                                        case BillingView.WHAT_QUERY_POINT_OK:
                                                           mIsQuerySuccess = true;
                                                           refreshPayUI();

                                                           break;
                                                        // Logout finishes this view and shows login first,
                                                        // then reports result 3 (cancel) for the pending
                                                        // charge.
                                                        case BillingView.WHAT_USER_LOGOUT:
                                                           logout();
                                                           if (payCallback != null) {
                                                              payCallback.onResult(3, billingIndex, "User canceled billing action.");
                                                           }

                                                           break;
                                                        case BillingView.WHAT_PROPS_RIGHTS:
                                                           // For payment type 4 with a package that is known to
                                                           // be unsubscribed, the rule is forced to policy
                                                           // entry 1 before the rebuild. This replaces whatever
                                                           // updatePayRule chose.
                                                           if (isNotSubscribed() && BillingView.this.id == 0x4) {
                                                              payRule = ChargeRequests.SUBSCRIBE_POLICIES[1];
                                                           }

                                                           refreshPayUI();

                                                           break;
                                                        // After a login from the account title, the account,
                                                        // the pay mode, the user data and the rule are all
                                                        // recomputed before the rebuild. The background
                                                        // refresh then starts again for the new user.
                                                        case WHAT_USER_RELOGIN:
                                                           account = LoginManager.getActiveUser();
                                                           payMode = BillingManager.isHttpCharge() ? 1 : 0;
                                                           loadUserInfo();
                                                           updatePayRule();
                                                           refreshPayUI();
                                                           refreshAllAsync();

                                                           break;
                                                        // Re-reads the active user and the rule but does not
                                                        // reload currentTel or hasPassword, unlike the
                                                        // relogin case.
                                                        case WHAT_PWD_PAY:
                                                           Utils.log(TAG, "WHAT_PWD_PAY");
                                                           account = LoginManager.getActiveUser();
                                                           updatePayRule();
                                                           refreshPayUI();

                                                           break;
                                                        // Sent once a verification code has been requested;
                                                        // payMode is already SMS-verified, so the rebuild
                                                        // shows the code input.
                                                        case BillingView.WHAT_SMS_CODE:
                                                           Utils.log(TAG, "WHAT_SMS_CODE");

                                                           refreshPayUI();

                                                           break;
                                                        // Sent by updateUserName after the account name
                                                        // changes, so the top bar shows the new name.
                                                        case BillingView.WHAT_QUERY_ACCOUNT_OK:
                                                           refreshPayUI();
                                                           break;
                                                        default:
                                                           break;
                                                     }
                                                  }
                                               };

   /**
    * Order matters here. billingInfo must exist before anything else reads it; reasonCode and
    * payMode are set before updatePayRule, which may override both; the gamepad check runs after
    * updatePayRule so that its rule is not overwritten; and initContent2 builds the first layout
    * last. landOrplac value 2 forces SMS-code payment.
    */
   public BillingView(Context context, int landOrplac, int id, String chargeIndex, String extra) {
      super(context);
      setOrientation(LinearLayout.VERTICAL);
      setBackgroundColor(0xffffffff);
      setGravity(Gravity.CENTER_HORIZONTAL);
      this.id = id;
      billingIndex = chargeIndex;
      extraInfo = extra;

      billingInfo = BillingManager.findChargeItem(billingIndex);
      if (billingInfo == null) {
         // Every later step reads billingInfo, so a missing item stops construction with an
         // exception rather than producing a half-built view.
         throw new RuntimeException("Cannot find billing information for billing index: " + billingIndex);
      }
      mPropsId = billingInfo.get("consumercode");

      boolean smsUnavailable;
      // SMS is treated as unavailable when the SIM is not ready or its country does not match,
      // according to Utils.
      if (SmsHelper.isSimReady(context) && !Utils.isSimCountryMismatch(mContext)) {
         smsUnavailable = false;
      } else {
         smsUnavailable = true;
      }

      // reasonCode priority: "0" when landOrplac is 2; otherwise "1" when SMS is unavailable;
      // otherwise "7" when the item's isUpdated is "false". For example, landOrplac 1 with a ready
      // SIM and isUpdated "false" gives "7".
      reasonCode = (landOrplac == 2) ? "0" : reasonCode;
      reasonCode = (smsUnavailable && TextUtils.isEmpty(reasonCode)) ? "1" : reasonCode;
      if (TextUtils.isEmpty(reasonCode)) {
         reasonCode = billingInfo.get("isUpdated").equals("false") ? "7" : "";
      }

      // Modes 0 and 1 pay on this phone, split by BillingManager.isHttpCharge. Mode 2 is the
      // phone-number and verification-code flow, used when SMS is unavailable or landOrplac is 2.
      if (landOrplac != 2 && !smsUnavailable) {
         payMode = (BillingManager.isHttpCharge() ? 0x1 : 0x0);
      } else {
         payMode = 2;
      }
      // The user must be loaded first, because updatePayRule reads account, currentTel and the
      // login state.
      loadUserInfo();
      updatePayRule();

      // A connected gamepad replaces the SMS-code fallback: mode -4 with policy entry 6, which
      // shows the gamepad hint and hides the redeem link.
      if (smsUnavailable && GamepadHelper.isGamepadReady(mContext)) {
         payMode = GAMEPAD_MODE_CODE;
         payRule = ChargeRequests.SUBSCRIBE_POLICIES[6];
         if (gamepadView == null) {
            gamepadView = new GamepadView(mContext, this);
         }
      }
      // Loaded before initContent2 because the first layout reads payCardMarket in the top bar and
      // in the footer.
      loadPayCardMarket();
      initContent2();

      Utils.log(TAG, "RULE[" + billingIndex + "]>>>" + billingInfo.get("policy") + ">>>" + payRule, true);

      // Reported after the rule and mode are final, because reportEvent sends payRule, the channel
      // and reasonCode.
      reportEvent("E0002_0");

   }

   /**
    * Label row in the title background color with medium padding on every side except the right.
    * It heads each input section.
    */
   private LinearLayout createTitleRow(String title) {
      LinearLayout rowContainer = createLabelRow(title, Dimens.COLOR_TITLE_BG, Dimens.TEXT_SIZE_NORMAL, 0);
      int padding = Dimens.SPACING_M;
      rowContainer.setPadding(padding, padding, 0, padding);
      return rowContainer;
   }

   /**
    * 判断订购ID是否有效
    */
   private boolean isValidId(String id) {
      // Treats null, an empty string and "0" as no id. For example, discountid "0" counts as no
      // discount.
      return !(TextUtils.isEmpty(id) || "0".equals(id));
   }

   /**
    * Sends a built request by SMS to the game's "usr-buy-smscode" number. checkAccountStatus(true)
    * chooses a 35 s wait when true and 20 s when false. It also decides how a timeout counts: with
    * the longer wait a timeout is a failure, otherwise it is taken as success.
    */
   private void sendSmsRequest(final String content) {
      final String smsNumber = BillingManager.getInstance().getGameInfo().get("usr-buy-smscode");
      Utils.log("GameSDK", "S=" + content + ",T=" + smsNumber);
      final boolean isExtendTimeout = checkAccountStatus(true);

      SmsCallback smsCallback = new SmsCallback() {
          @Override
          public void onTimeout() {
             Utils.log(TAG, "onTimeout");
             // 超时按是否延长等待分别视为失败或成功
             if (isExtendTimeout) {
                // Failure and success are routed through the same methods as real send results, so
                // a timeout changes the screen or reports a result in the same way.
                onSendFailure(smsNumber, content);
             } else {
                onSendSuccess(smsNumber, content);
             }

          }

         @Override
         public void onSendSuccess(String appNumber, String smsContent) {
            Utils.log(TAG, "onSendSuccess");
            // requesting is cleared before the success report, so it is already false when the
            // view finishes.
            requesting = false;
            dismissProgressDialog();
            // Result 1 makes payCallback finish the view. recordPayMoney then adds this charge to
            // the local spending total that isOverLimit checks.
            payCallback.onResult(1, billingIndex, "Sending billing request success.");
            recordPayMoney();
         }

         @Override
         public void onSendFailure(String appNumber, String smsContent) {
            Utils.log(TAG, "onSendFailure");
            dismissProgressDialog();
            requesting = false;
            // A failed SMS send switches the screen to the phone-number and verification-code
            // flow: mode 2, reasonCode "8", policy entry 5, then a rebuild.
            payMode = 2;
            reasonCode = "8";
            payRule = ChargeRequests.SUBSCRIBE_POLICIES[5];

            refreshPayUI();
         }

      };

      try {
         // Example: when checkAccountStatus(true) finds a matching status, the wait is 35000 ms
         // and a timeout goes to onSendFailure.
         int timeoutMs = isExtendTimeout? 35000 : 20000;
         SmsSender.send(mContext, smsNumber, content, smsCallback, timeoutMs);
      } catch (Exception e) {
         e.printStackTrace();

         if (payCallback != null) {
            payCallback.onResult(2, billingIndex, "Sending billing request failed.");
         }

         dismissProgressDialog();
         requesting = false;
      }
   }

   /**
    * One-button dialog with a centered message; the button only closes the dialog and reports
    * nothing to payCallback.
    */
   private void showErrorDialog(String title) {
      LinearLayout content = createLinearContainer(true, false, Gravity.CENTER, Dimens.SPACING_L * 2);
      content.addView(createLabel(title, Color.DKGRAY, Dimens.TEXT_SIZE_NORMAL));
      createOneButtonDialog("", "知道了", new OnClickListener() {
         @Override
         public void onClick(View v) {
            dismissDialog();
         }
      }, content).show();

   }

   /**
    * 统计点
    */
   private void reportEvent(String eventId) {
      // The channel is "0" only for payMode 0; every other mode, including the gamepad and
      // SMS-verified modes, reports "1". phoneNumber and reasonCode are sent as they are at the
      // moment of the call.
      String prodName = billingInfo.get("consumername");
      String policyId = payRule;
      String channelId = payMode == 0 ? "0" : "1";
      String smsPc = phoneNumber;
      String ssCode = reasonCode;
      BillingManager.trackEvent(mContext, eventId, mPropsId, prodName, policyId, channelId, smsPc, ssCode);
   }

   private void reportSubscribeEvent(String eventId) {
      String packageId;
      String strategyId;
      // With no package loaded, a fixed package id and the charge config's
      // package_subscribe_policy are reported in place of the package's own values.
      if (packageInfo == null) {
         packageId = "500230544000";
         strategyId = BillingManager.getInstance().getChargeConfig().get("package_subscribe_policy");
      } else {
         packageId = packageInfo.get("packageid");
         strategyId = packageInfo.get("policy");
      }
      String channelId = payMode == 0 ? "0" : "1";
      // Missing discount or campaign data is reported as empty strings, not null.
      String discountType = discountInfo != null ? discountInfo.get("discountid") : "";
      String promotionType = discountInfo != null ? discountInfo.get("promotionid") : "";
      String campaignId = campaignInfo != null ? campaignInfo.get("campid") : "";

      SubscribeManager.reportPromotionEvent(eventId, packageId, "", mPropsId, strategyId, channelId, discountType, promotionType, campaignId, null);
   }

   /**
    * Asks for a new captcha image for the current props id. The returned token replaces
    * sessionCode even when no bitmap came back. A failure leaves both the image and sessionCode
    * unchanged, so the captcha paths may then fail their length check.
    */
   private void loadCaptcha(final ImageView imageView) {
      ChargeRequests.getPicVerifyCode(mPropsId, null, new ChargeRequests.PicVerifyCallback() {
         @Override
         public void onPicture(Bitmap bitmap, String token) {
            if (bitmap != null && imageView != null) {
               imageView.setImageBitmap(bitmap);
            }

            sessionCode = token;
         }

         @Override
         public void onFailure(String errorMsg) {

         }
      });
   }

   /**
    * Builds the package-order view and shows its recommend dialog. The billing index and this view
    * are handed over so that it can report back through updateSubscribeState or resumeBilling.
    */
   private void showSubscribeView(XmlNode packageInfo, boolean isIntegrate, String discountType, String promotionType, String campaignId, boolean hasExtra) {
      SubscribeView subscribeView = new SubscribeView(mContext, packageInfo, mPropsId, isIntegrate, hasExtra);
      subscribeView.setBillingIndex(billingIndex);
      subscribeView.setBillingView(this);
      subscribeView.showRecommendDialog();
      subscribeView.setDiscountId(discountType, promotionType, campaignId);
   }

   /**
    * Sends a finished request to the verification endpoint. Success reports 1. On failure, an
    * error message containing 201243 reloads the captcha with a toast, 201242 only shows a toast,
    * and 200058 falls back to chargeByRules unless the rule is already policy entry 5; anything
    * else reports 2 with the error code.
    */
   private void verifyAndPay(String propsId, String pairs, final GameInterface.IPayCallback callback) {
      ChargeRequests.sendSecurityCharge(pairs, new ResultCallback() {

         @Override
         public void onSuccess(Object res) {
            dismissProgressDialog();
            requesting = false;
            callback.onResult(1, billingIndex, null);
         }

         @Override
         public void onFailure(String errorCode, String errorMsg) {
            dismissProgressDialog();
            requesting = false;
            Utils.log("GameSDK", "Failed:" + errorCode + "," + errorMsg, true);
            if (errorMsg.contains("201243")) {
               loadCaptcha(captchaImage);
               Utils.showToastString(mContext, "图形验证码验证失败");
            } else if (errorMsg.contains("201242")) {
               Utils.showToastString(mContext, "短信验证码验证失败");
            } else if (errorMsg.contains("200058") && !ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payRule)) {
               // The fallback re-enters chargeByRules with the same payRule; requesting was
               // cleared just above, so that call is not blocked by its guard.
               chargeByRules();
            } else {
               callback.onResult(2, billingIndex, errorCode);
            }
         }

      });
   }

   /**
    * Records one use of a free or counted prop for the campaign and package instead of charging.
    * Success reports 1 with "true"; failure shows a retry toast and reports 2 with the server
    * message.
    */
   private void receiveProps(final String campId, final String packageId, final String propsId, String extraInfo) {
      showProgressDialog(null, true);
      ChargeRequests.reportUsageTimes(campId, packageId, propsId, extraInfo, BillingManager.getInstance().getGameInfo().get("usr-tb-cpid"), new ResultCallback() {

         @Override
         public void onSuccess(final Object result) {
            dismissProgressDialog();
            payCallback.onResult(1, billingIndex, "true");
         }

         @Override
         public void onFailure(final String errorCode, final String msg) {
            dismissProgressDialog();
            Utils.showToastString(mContext, "计次失败，您可以稍后重试！");
            payCallback.onResult(2, billingIndex, "Props.Receive.Failed=" + msg);
         }
      });
   }

   /**
    * 判断是否能领取免费期道具
    * @param loadCampaign true 时查找免费道具，false 时查找仍有剩余次数的道具
    */
   private boolean checkFreeProps(XmlNode campaign, boolean loadCampaign) {
      // Records the campaign and its package in the fields even when it returns false. Only a
      // subscribed package (issubscribed "1") is searched, and only equitytype "2" props qualify.
      // With loadCampaign true a prop needs equityvalue "0" and remainequityvalue "0"; with false
      // both must differ from "0", for example 5 and 3.
      Utils.log(TAG, "getFreePropsInfo()");

      campaignInfo = campaign;
      packageInfo = campaign.findNode("packageinfo");

      String isOrder = campaign.findNode("packageinfo").get("issubscribed");
      Utils.log(TAG, "isOrder:" + isOrder);

      if ("1".equals(isOrder)) {
         for (XmlNode node : campaign.findNode("propsinfolist").getChildren()) {
            String equitytype = node.get("equitytype");
            String equityValue = node.get("equityvalue");
            String remainValue = node.get("remainequityvalue");
            if ("2".equals(equitytype)) {
               if ((loadCampaign && "0".equals(equityValue) && "0".equals(remainValue))) {
                  // The first matching prop wins and becomes propsInfo; the match is not checked
                  // against mPropsId, unlike processPaymentInfo.
                  setPropsInfo(node);
                  return true;
               }
               if (!loadCampaign && !"0".equals(equityValue) && !"0".equals(remainValue)) {
                  setPropsInfo(node);
                  return true;
               }
            }
         }

         return false;
      }

      return false;
   }

   /**
    * Single-line underlined link cut off with an ellipsis at the end. The link is always drawn in
    * gray, whatever color is passed.
    */
   private TextView createSingleLineText(String text, int color, int textSize, OnClickListener clickListener) {
      TextView result = createUnderlinedLink(text, Color.GRAY, textSize, clickListener);
      result.setSingleLine(true);
      result.setEllipsize(TextUtils.TruncateAt.END);
      return result;
   }

   /**
    * Returns false and changes nothing unless the response is an XmlNode. Otherwise it stores the
    * node and classifies it: both ids valid gives DIS_PRO, only discountid DISCOUNT, only
    * promotionid PROMOTION, and neither NONE. Example: discountid "12", promotionid "0" gives
    * DISCOUNT.
    */
   private boolean applyDiscount(Object res) {

      if (!(res instanceof XmlNode)) {
         return false;
      }

      discountInfo = (XmlNode) res;
      String discountId = discountInfo.get("discountid");
      String promotionId = discountInfo.get("promotionid");

      if (isValidId(discountId) && isValidId(promotionId)) {
         discountType = Const.DiscountType.DIS_PRO;
      } else if (isValidId(discountId) && !isValidId(promotionId)) {
         discountType = Const.DiscountType.DISCOUNT;
      } else if (!isValidId(discountId) && isValidId(promotionId)) {
         discountType = Const.DiscountType.PROMOTION;
      } else {
         discountType = Const.DiscountType.NONE;
      }

      return true;
   }

   /**
    * When there is no discount, no discount line, or package info is present, the discount line
    * goes on its own row below the price. Otherwise it is placed right-aligned in the price row.
    * The discount hint, if any, is appended last.
    */
   private LinearLayout createPriceRow() {
      LinearLayout result = createLinearContainer(true, true, Gravity.CENTER_VERTICAL | Gravity.LEFT, 0);
      result.setPadding(Dimens.SPACING_M, Dimens.SPACING_M, 0, Dimens.SPACING_M);
      // Recomputed before the price text is built, because getOriginalPriceText2 compares the
      // advice price with the item price.
      computeDiscountPrice();
      TextView priceText = getOriginalPriceText2();
      priceText.setSingleLine(true);
      LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
      priceText.setLayoutParams(lp);
      LinearLayout priceWrapper = createLinearContainer(false, true, Gravity.LEFT, 0);
      priceWrapper.setPadding(0, 0, Dimens.SPACING_L, 0);
      priceWrapper.addView(priceText);
      LinearLayout packageInfoContainer = createPackageInfoLayout();
      // The package layout is stretched to take the remaining width only when alignViews gave it
      // layout params; a bare LinearLayout returned for the empty cases has none.
      if (packageInfoContainer.getLayoutParams() != null) {
         ((LayoutParams) packageInfoContainer.getLayoutParams()).weight = 1;
         ((LayoutParams) packageInfoContainer.getLayoutParams()).gravity = Gravity.RIGHT;
      }

      LinearLayout discountInfoContainer = createDiscountInfoLayout();
      LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);

      if (isNoDiscount2() || discountInfoContainer == null || hasPackageInfo()) {
         priceWrapper.addView(packageInfoContainer);
         result.addView(priceWrapper);
         if (discountInfoContainer != null) {
            layoutParams.gravity = Gravity.LEFT;
            discountInfoContainer.setGravity(Gravity.LEFT);
            discountInfoContainer.setLayoutParams(layoutParams);
            result.addView(discountInfoContainer);
         }
      } else {
         layoutParams.gravity = Gravity.RIGHT;
         discountInfoContainer.setGravity(Gravity.RIGHT);
         discountInfoContainer.setLayoutParams(layoutParams);
         priceWrapper.addView(discountInfoContainer);
         result.addView(priceWrapper);
      }

      TextView discountHintView = createDiscountHintView();
      if (discountHintView != null) {
         result.addView(discountHintView);
      }
      return result;
   }

   /**
    * Runs only when the discount node has a promotioninfo child. adviceprice is in fen: it is
    * divided by 100 for discountPrice, and times 10 over the item price for discountRate. Example:
    * adviceprice "800.0", price "1000": the ".0" is cut, giving "800", discountPrice "8.0", and
    * the rate 8.0 is trimmed to "8". With no promotioninfo the previous values are kept.
    */
   private void computeDiscountPrice() {
      if (discountInfo != null && discountInfo.findNode("promotioninfo") != null) {

         String price = discountInfo.get("adviceprice");
         advicePrice = price;

         if (!TextUtils.isEmpty(price)) {
            // Removes an all-zero fraction such as "800.00" so the number parses as a whole
            // amount; a non-zero fraction such as "800.5" is kept.
            if (price.indexOf(".") > 0 && Integer.parseInt(price.substring(price.indexOf(".") + 1)) == 0) {
               price = price.substring(0, price.indexOf("."));
            }
            discountPrice = (Float.valueOf(price) / 100) + "";
            discountRate = (Float.valueOf(price) * 10 / Float.valueOf(billingInfo.get("price"))) + "";
            if (discountRate.indexOf(".") > 0) {
               String temp = discountRate.substring(discountRate.indexOf(".") + 1);
               // Fractions longer than one digit, such as 6.6666665 from 8000/1200, go through
               // Utils.parseScaledFloat with scale 1.
               if (!TextUtils.isEmpty(temp) && temp.length() > 1) {
                  discountRate = Utils.parseScaledFloat(1, discountRate) + "";
               }
               temp = discountRate.substring(discountRate.indexOf(".") + 1);
               // A remaining fraction of zero is dropped, so "8.0" becomes "8" in the "8折" text.
               if (!TextUtils.isEmpty(temp) && Integer.parseInt(temp) == 0) {

                  discountRate = discountRate.substring(0, discountRate.indexOf("."));

               }
            }
         }
      }
   }

   /**
    * Returns null unless BillingManager exists, the user is current, a discount applies, no free
    * prop is available and the payer is not a friend. Otherwise it picks a template by
    * discountType: {0} is the price, {1} the source, and {2} the rate or, for DIS_PRO with a
    * promotion name, that name with the rate in {3}. A missing sub-node returns an empty, non-null
    * container.
    */
   private LinearLayout createDiscountInfoLayout() {
      LinearLayout discountInfoContainer = null;

      if (BillingManager.getInstance() == null) {
         return null;
      }

      if (!isCurrentUser2()) {
         return null;
      }

      if (isNoDiscount2()) {
         return null;
      }

      if (canReceiveFree()) {
         return null;
      }

      if (isPayByOther()) {
         return null;
      }

      discountInfoContainer = createLinearContainer(false, true, Gravity.LEFT, 0);
      String priceDesc = "";
      String sourceDiscount = "";
      String sourcePromotion = "";
      if (Const.DiscountType.DISCOUNT == discountType) {
         // These locals shadow the discountInfo and discountType fields inside this branch, so
         // this.discountInfo is used where the full response is meant.
         XmlNode discountInfo = this.discountInfo.findNode("discountinfo");
         if (discountInfo != null) {
            String discountType = discountInfo.get("discounttype");
            // discounttype "1" names a plain game player; "2" and "3" fill {1} with discountperiod
            // shown as a level; any other value leaves priceDesc empty, and the method then
            // returns null.
            if ("1".equals(discountType)) {
               priceDesc = "{0}元(您已成为{1}，享受{2}折优惠)";
               sourceDiscount = "游戏玩家";
            } else if ("2".equals(discountType)) {
               priceDesc = "{0}元(您目前等级为{1}级，享受{2}折优惠)";
               sourceDiscount = this.discountInfo.findNode("discountinfo").get("discountperiod");
            } else if ("3".equals(discountType)) {
               priceDesc = "{0}元(您目前为高级会员，等级为{1}级，享受{2}折优惠)";
               sourceDiscount = this.discountInfo.findNode("discountinfo").get("discountperiod");
            }
         } else {
            return discountInfoContainer;
         }
      } else if (Const.DiscountType.PROMOTION == discountType) {
         XmlNode promotionInfo = discountInfo.findNode("promotioninfo");
         if (promotionInfo != null) {
            String promotionName = promotionInfo.get("promotionname");
            priceDesc = "{0}元({1}，享{2}折优惠)";
            if (TextUtils.isEmpty(promotionName)) {
               promotionName = "";
            }
            sourceDiscount = promotionName;
            sourcePromotion = "";
         } else {
            return discountInfoContainer;
         }
      } else if (Const.DiscountType.DIS_PRO == discountType) {
         // With a promotion name, the tail fills {2} with the name and {3} with the rate. Without
         // one, the tail shrinks to {2} for the rate and sourcePromotion stays empty, so the
         // three-value call below fills it correctly.
         String str = "{2}，享{3}折优惠)";
         XmlNode discountNode = discountInfo.findNode("discountinfo");
         XmlNode promotionNode = discountInfo.findNode("promotioninfo");
         if (discountNode != null && promotionNode != null) {
            sourcePromotion = promotionNode.get("promotionname");
            if (TextUtils.isEmpty(sourcePromotion)) {
               str = "享{2}折优惠)";
            }
            String discountType = discountNode.get("discounttype");
            if ("1".equals(discountType)) {
               priceDesc = "{0}元(您已成为{1}，" + str;
               sourceDiscount = "游戏玩家";
            } else if ("2".equals(discountType)) {
               priceDesc = "{0}元(您目前等级为{1}级，" + str;
               sourceDiscount = discountNode.get("discountperiod");
            } else if ("3".equals(discountType)) {
               priceDesc = "{0}元(您目前为高级会员，等级为{1}级，" + str;
               sourceDiscount = discountNode.get("discountperiod");
            } else {
               return null;
            }
         } else {
            return discountInfoContainer;
         }
      }

      // Refreshes discountPrice and discountRate right before they are placed into the text.
      computeDiscountPrice(); // 计算价格和活动率

      int textSize = Dimens.TEXT_SIZE_NORMAL;

      TextView discountPriceTitleText = createLabel("现价：", Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
      if (!TextUtils.isEmpty(priceDesc)) {
         discountInfoContainer.addView(discountPriceTitleText);
         if (TextUtils.isEmpty(sourcePromotion)) {
            // Each value is wrapped by Utils.colorText before substitution, so the template is
            // rendered as HTML by createHtmlText.
            TextView discount = createHtmlText(priceDesc, textSize, new String[] { Utils.colorText(discountPrice, Dimens.COLOR_HIGHLIGHT, false), Utils.colorText(sourceDiscount, Dimens.COLOR_EMPHASIS, false), Utils.colorText(discountRate, Dimens.COLOR_HIGHLIGHT, false) });
            discountInfoContainer.addView(discount);
         } else {
            TextView discount = createHtmlText(priceDesc, textSize, new String[] { Utils.colorText(discountPrice, Dimens.COLOR_HIGHLIGHT, false), Utils.colorText(sourceDiscount, Dimens.COLOR_EMPHASIS, false), Utils.colorText(sourcePromotion, Dimens.COLOR_HIGHLIGHT, false),
                     Utils.colorText(discountRate, Dimens.COLOR_HIGHLIGHT, false) });
            discountInfoContainer.addView(discount);
         }
      } else {
         // An empty template (for example an unknown discounttype under DISCOUNT) gives null, so
         // the caller adds nothing.
         discountInfoContainer = null;
      }

      return discountInfoContainer;
   }

   /**
    * Returns an empty layout under policy entry 5, in mode 2, or when there is no active user, no
    * currentTel, or the user is not current. Otherwise, for payment type 1 with a known package,
    * it offers ordering that package. With campaign data it shows a subscribed package's market
    * link, a free offer, a remaining-uses offer or a discount offer; in any other case it falls
    * back to the market layout.
    */
   private LinearLayout createPackageInfoLayout() {
      LinearLayout result;
      if (ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payRule) || payMode == 2) {
         result = new LinearLayout(mContext);
         return result;
      }

      if (LoginManager.getActiveUser() == null || TextUtils.isEmpty(currentTel) || !isCurrentUser2()) {
         result = new LinearLayout(mContext);
         return result;
      }

      int textSize = Dimens.TEXT_SIZE_NORMAL;
      // getPayType returns id, so this branch is taken only for payment type 1 and uses
      // SubscribeManager's package, not the campaign's.
      if (SubscribeManager.getInstance().getPackageInfo() != null && 1 == getPayType()) {
         String desc = Utils.formatPlaceholders("订购{0}享免费", new String[] { SubscribeManager.getInstance().getPackageInfo().get("packagename") });
         TextView payPackage = createUnderlinedLink(desc, Color.GRAY, textSize, new OnClickListener() {
            @Override
            public void onClick(View v) {
               reportSubscribeEvent("E0004");
               showSubscribeView(SubscribeManager.getInstance().getPackageInfo(), true, null, null, null, false);
            }
         });
         Utils.log(TAG, "getInfoPkgCmd()");
         return alignViews(Dimens.Alignment.ALIGN_RIGHT, true, Dimens.SPACING_S, new View[] { payPackage });
      } else {
         if (hasPackageInfo()) {
            String isOrder = null;
            if (packageInfo != null) {
               isOrder = packageInfo.get("issubscribed");
            }
            if ("1".equals(isOrder)) {
               // Set here during layout building, because createDiscountHintView reads it later in
               // the same rebuild.
               hasSubscribedPackage = true;
               LinearLayout markerLayout = getMarketLayout(textSize);
               return markerLayout;
            }

            OnClickListener click = new OnClickListener() {

               @Override
               public void onClick(View v) {
                  reportSubscribeEvent("E0004_4");
                  String campaignId = campaignInfo != null ? campaignInfo.get("campid") : "";
                  showSubscribeView(packageInfo, false, null, null, campaignId, false);
               }
            };
            // propsInfo is non-null here because hasPackageInfo checked it above.
            String type = propsInfo.get("equitytype");
            String value = propsInfo.get("equityvalue");
            String packageName = packageInfo.get("packagename");
            String remainvalue = propsInfo.get("remainequityvalue");
            // Free offer: equitytype "2" with both values "0". Counted offer: equitytype "2" with
            // uses remaining, e.g. remainequityvalue "3" gives "3 times a month". Discount offer:
            // equitytype "1", whose value setPropsInfo already divided by 10, e.g. "80" is shown
            // as "8.0折".
            if ("2".equals(type) && "0".equals(value) && "0".equals(remainvalue)) {
               String desc = Utils.formatPlaceholders("订购{0}享免费", new String[] { packageName });
               TextView payPackage = createSingleLineText(desc, Color.GRAY, textSize, click);
               LinearLayout markerLayout = alignViews(Dimens.Alignment.ALIGN_RIGHT, true, Dimens.SPACING_S, new View[] { payPackage });
               return markerLayout;
            }
            if ("2".equals(type) && !"0".equals(remainvalue)) {
               String desc = Utils.formatPlaceholders("订购{0}免费使用{1}次/月", new String[] { packageName, remainvalue });
               TextView payPackage = createSingleLineText(desc, Color.GRAY, textSize, click);
               LinearLayout markerLayout = alignViews(Dimens.Alignment.ALIGN_RIGHT, true, Dimens.SPACING_S, new View[] { payPackage });
               return markerLayout;
            } else if ("1".equals(type) && !TextUtils.isEmpty(value)) {
               String desc = Utils.formatPlaceholders("订购{0}享{1}折", new String[] { packageName, value });
               TextView payPackage = createSingleLineText(desc, Color.GRAY, textSize, click);
               LinearLayout markerLayout = alignViews(Dimens.Alignment.ALIGN_RIGHT, true, Dimens.SPACING_S, new View[] { payPackage });
               return markerLayout;
            }
         }
         {
            // Reached when none of the offers above matched, including when there is no campaign
            // data at all.
            LinearLayout markerLayout = getMarketLayout(textSize);
            return markerLayout;
         }
      }
   }

   /**
    * Builds the "deduct" row. smsMoneyString starts as the item price in fen and installmentMoney
    * as the same price in yuan; a positive discount price replaces the yuan amount, and
    * advicePrice replaces the fen amount. A friend payer always sees the full price. With a
    * balance, points cover the fen amount first and the rest is charged to the phone bill.
    */
   private LinearLayout createDeductionLayout() {
      LinearLayout deductionLayout;
      // Returns an empty row when createDiscountHintView has cleared showPrice, for a free or
      // used-up subscribed prop.
      if (!showPrice) {
         return new LinearLayout(mContext);
      }
      // Policy entry 5 uses the "friend's phone bill" wording; every other rule uses "this phone's
      // bill".
      String installmentstring = ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payRule) ? "代付手机话费{0}元" : "本机话费{0}元";
      String smsMoneyString = billingInfo.get("price");
      String installmentMoney = Utils.floatToYuanString(Float.valueOf(smsMoneyString).floatValue());

      computeDiscountPrice();
      if (!TextUtils.isEmpty(discountPrice) && Float.valueOf(discountPrice) > 0) {
         installmentMoney = discountPrice;
      }
      if (!TextUtils.isEmpty(advicePrice)) {
         smsMoneyString = advicePrice;
      }
      deductionLayout = createLinearContainer(true, true, Gravity.LEFT, Dimens.SPACING_M);

      if (isPayByOther()) {
         installmentMoney = Utils.floatToYuanString(Float.valueOf(billingInfo.get("price")).floatValue());
      }

      if (landscape) {
         deductionLayout.setOrientation(LinearLayout.HORIZONTAL);
      }
      deductionLayout.setGravity(Gravity.CENTER_VERTICAL);
      if (ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payRule)) { // 代付
         Utils.log(TAG, "mIsPayByOther123:" + payByOther);

         // While a friend pays, a "pay on this phone" link returns to mode 0 or 1 and recomputes
         // the rule before rebuilding.
         if (payByOther) {
            TextView smsMeanyText = createHtmlText("扣除：{0}", Dimens.TEXT_SIZE_NORMAL, new String[] { Utils.colorText(Utils.formatPlaceholders(installmentstring, new String[] { installmentMoney }), Dimens.COLOR_HIGHLIGHT, false) });
            TextView payByOneself = createUnderlinedLink("本机支付", Color.GRAY, Dimens.TEXT_SIZE_NORMAL, new OnClickListener() {

               @Override
               public void onClick(View v) {
                  payByOther = false;
                  payMode = BillingManager.isHttpCharge() ? 1 : 0;
                  updatePayRule();
                  refreshPayUI();
               }
            });
            deductionLayout.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, smsMeanyText, payByOneself));
         } else {
            deductionLayout.addView(createHtmlText("扣除：{0}", Dimens.TEXT_SIZE_NORMAL, new String[] { Utils.colorText(Utils.formatPlaceholders(installmentstring, new String[] { installmentMoney }), Dimens.COLOR_HIGHLIGHT, false) }));
         }
      } else {
         // "Friend pays" clears phoneNumber, switches to mode 2 with policy entry 5 and reasonCode
         // "6", then rebuilds so the phone input appears.
         TextView payByOthre = createUnderlinedLink("好友代付", Color.GRAY, Dimens.TEXT_SIZE_NORMAL, new OnClickListener() {

            @Override
            public void onClick(View v) {
               phoneNumber = "";
               payByOther = true;
               payMode = 2;
               payRule = ChargeRequests.SUBSCRIBE_POLICIES[5];
               reasonCode = "6";
               refreshPayUI();
            }
         });
         payByOthre.setSingleLine(true);
         if (ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payRule)) {
            payByOthre.setVisibility(View.INVISIBLE);
         }

         String isOrder = "";
         String campaignPrice = "";
         if (packageInfo != null && propsInfo != null) {
            isOrder = packageInfo.get("issubscribed");
            campaignPrice = packageInfo.get("packageprice");
         }
         // For payment type 4 with an unsubscribed package, the package price is charged. Its last
         // character is dropped and the rest is taken as yuan, so "15" followed by one character
         // becomes "15" and 1500 points.
         if (4 == id && "0".equals(isOrder)) {
            String renewmony = "";
            int momey = 0;
            if (!TextUtils.isEmpty(campaignPrice) && campaignPrice.length() >= 2) {
               renewmony = campaignPrice.substring(0, campaignPrice.length() - 1);
               momey = (int) (100 * Float.valueOf(renewmony));
            }
            // Example for the package case: 1500 points needed with 400 points available shows 400
            // points from the balance and Utils.fenToYuan(1100) on the phone bill.
            if (points <= 0) {
               TextView smsMoneyTitle = createHtmlText("扣除：{0}", Dimens.TEXT_SIZE_NORMAL, new String[] { Utils.colorText(Utils.formatPlaceholders(installmentstring, new String[] { renewmony }), Dimens.COLOR_HIGHLIGHT, false) });
               deductionLayout.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, smsMoneyTitle, payByOthre));
            } else if (points >= momey) {
               TextView smsMoneyTitle = createHtmlText("扣除：{0}", Dimens.TEXT_SIZE_NORMAL, new String[] { Utils.colorText(Utils.formatPlaceholders("账号余额{0}点(1点=0.01元)", new String[] { momey + "" }), Dimens.COLOR_HIGHLIGHT, false) });
               ((LayoutParams) smsMoneyTitle.getLayoutParams()).weight = 0.6f;
               deductionLayout.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, smsMoneyTitle, payByOthre));
            } else {
               TextView accountRemain = createHtmlText("扣除：{0}", Dimens.TEXT_SIZE_NORMAL, new String[] { Utils.colorText(Utils.formatPlaceholders("账号余额{0}点(1点=0.01元)", new String[] { points + "" }), Dimens.COLOR_HIGHLIGHT, false) });
               deductionLayout.addView(accountRemain);
               smsMoneyString = Utils.fenToYuan(Integer.valueOf(momey).intValue() - points);
               TextView smsMoneyTitle = createHtmlText("扣除：{0}", Dimens.TEXT_SIZE_NORMAL, new String[] { Utils.colorText(Utils.formatPlaceholders(installmentstring, new String[] { smsMoneyString }), Dimens.COLOR_HIGHLIGHT, false) });
               deductionLayout.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, smsMoneyTitle, payByOthre));
            }
         } else {
            if (points <= 0) {
               TextView smsMoneyTitle = createHtmlText("扣除：{0}", Dimens.TEXT_SIZE_NORMAL, new String[] { Utils.colorText(Utils.formatPlaceholders(installmentstring, new String[] { installmentMoney }), Dimens.COLOR_HIGHLIGHT, false) });
               deductionLayout.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, smsMoneyTitle, payByOthre));
            } else if (points >= Integer.valueOf(smsMoneyString).intValue()) {
               TextView smsMoneyTitle = createHtmlText("扣除：{0}", Dimens.TEXT_SIZE_NORMAL, new String[] { Utils.colorText(Utils.formatPlaceholders("账号余额{0}点(1点=0.01元)", new String[] { smsMoneyString + "" }), Dimens.COLOR_HIGHLIGHT, false) });
               deductionLayout.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, smsMoneyTitle, payByOthre));
            } else {
               TextView accountRemain = createHtmlText("扣除：{0}", Dimens.TEXT_SIZE_NORMAL, new String[] { Utils.colorText(Utils.formatPlaceholders("账号余额{0}点(1点=0.01元)", new String[] { points + "" }), Dimens.COLOR_HIGHLIGHT, false) });
               deductionLayout.addView(accountRemain);

               smsMoneyString = Utils.fenToYuan(Integer.valueOf(smsMoneyString).intValue() - points);
               TextView smsMoneyTitle = createHtmlText("扣除：{0}", Dimens.TEXT_SIZE_NORMAL, new String[] { Utils.colorText(Utils.formatPlaceholders(installmentstring, new String[] { smsMoneyString }), Dimens.COLOR_HIGHLIGHT, false) });
               deductionLayout.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, smsMoneyTitle, payByOthre));
            }
         }
      }
      return deductionLayout;
   }

   /**
    * A title bar with a hide/expand toggle over a content block. The block holds game info, plus
    * the SMS fee tip, the market text and the security switch when each applies. The toggle shows
    * the image when its drawable exists and otherwise the text, and flips the block between GONE
    * and VISIBLE.
    */
   private LinearLayout createFooterLayout() {
      LinearLayout footerContainer = createLinearContainer(true, true, Gravity.LEFT, 0);
      final LinearLayout contentContainer = createLinearContainer(true, true, Gravity.LEFT, 0);
      LinearLayout top = createColoredBar(true, Dimens.COLOR_TITLE_BG, Dimens.BAR_HEIGHT);
      top.setGravity(Gravity.CENTER_VERTICAL);
      TextView titleText = createLabel("温馨提示", Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
      LinearLayout button = createLinearContainer(false, false, Gravity.CENTER, Dimens.SPACING_M);
      setPressHighlight(button);
      final ImageView expand = createImageView("gc_icon_shrink");
      final TextView expand2 = createLabel("<隐藏", Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
      expanded = true;
      button.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {

            if (expanded) {
               expanded = false;
               if (expand != null) {
                  expand.setImageDrawable(getDrawable("gc_icon_extend"));
               }
               expand2.setText("展开>");
               contentContainer.setVisibility(View.GONE);
            } else {
               expanded = true;
               if (expand != null) {
                  expand.setImageDrawable(getDrawable("gc_icon_shrink"));
               }
               expand2.setText("<隐藏");
               contentContainer.setVisibility(View.VISIBLE);
            }
         }
      });

      button.addView(expand != null ? (View) expand : (View) expand2);

      LinearLayout titleContainer = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, titleText, button);

      if (landscape) {
         titleContainer.setPadding(Dimens.SPACING_M, 0, Dimens.SPACING_M, 0);
      } else {
         titleContainer.setPadding(Dimens.SPACING_S, 0, Dimens.SPACING_S, 0);
      }

      top.addView(titleContainer);
      footerContainer.addView(top);
      if (landscape) {
         contentContainer.addView(createGameInfoLine());
      } else {
         contentContainer.addView(createGameInfoLayout());
      }

      // The SMS fee tip appears only in mode 0, outside policy entry 5, and when LoginManager has
      // no account name, which is the case where chargeByNetwork may end up sending an SMS.
      if (payMode == 0 && !ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payRule) && TextUtils.isEmpty(LoginManager.getInstance().getAccountName())) {
         contentContainer.addView(createDivider());

         contentContainer.addView(createSmsFeeTip());
      }

      if (payCardMarket != null) {
         contentContainer.addView(createDivider());
         LinearLayout content = createLinearContainer(false, true, Gravity.LEFT, 0);
         content.setPadding(Dimens.SPACING_M, Dimens.SPACING_L, Dimens.SPACING_M, Dimens.SPACING_L);
         TextView alertText = createLabel(payCardMarket.get("content"), Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
         content.addView(alertText);
         contentContainer.addView(content);
      }

      if (account != null) {
         contentContainer.addView(createDivider());
         contentContainer.addView(createSecuritySwitchLayout());
      }

      footerContainer.addView(contentContainer);
      return footerContainer;
   }

   /**
    * Portrait game info: one label per non-empty config value among game name, provider and
    * service phone, with the phone number highlighted.
    */
   private LinearLayout createGameInfoLayout() {
      LinearLayout textContainer = createLinearContainer(true, false, Gravity.LEFT, 0);
      textContainer.setPadding(Dimens.SPACING_M, Dimens.SPACING_S, 0, Dimens.SPACING_S);

      String gameName = BillingManager.getInstance().getChargeConfig().get("gamename");
      if (!TextUtils.isEmpty(gameName)) {
         TextView gameText = createLabel(Utils.formatPlaceholders("游戏名称:{0}", new String[] { gameName }), Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
         textContainer.addView(gameText);
      }

      String cpName = BillingManager.getInstance().getChargeConfig().get("cpName");
      if (!TextUtils.isEmpty(cpName)) {
         TextView cp = createLabel(Utils.formatPlaceholders("提供商:\t{0}", new String[] { cpName }), Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
         textContainer.addView(cp);
      }

      String telline = BillingManager.getInstance().getChargeConfig().get("customerServiceTel");
      if (!TextUtils.isEmpty(telline)) {
         TextView telLine = createHtmlText("客服电话:{0}", Dimens.TEXT_SIZE_NORMAL, new String[] { Utils.colorText(telline, Dimens.COLOR_HIGHLIGHT, false) });
         textContainer.addView(telLine);
      }

      return textContainer;
   }

   /**
    * Landscape variant: game name and provider share one line separated by tabs, and the service
    * phone, if set, goes on its own line.
    */
   private LinearLayout createGameInfoLine() {

      StringBuffer stringBuffer = new StringBuffer();
      String gameName = BillingManager.getInstance().getChargeConfig().get("gamename");
      if (!TextUtils.isEmpty(gameName)) {
         stringBuffer.append(Utils.formatPlaceholders("游戏名称:{0}", new String[] { gameName }) + "\t\t");
      }

      String cpName = BillingManager.getInstance().getChargeConfig().get("cpName");
      if (!TextUtils.isEmpty(cpName)) {
         stringBuffer.append("\t\t" + Utils.formatPlaceholders("提供商:\t{0}", new String[] { cpName }));
      }

      String telline = BillingManager.getInstance().getChargeConfig().get("customerServiceTel");
      TextView telLine = TextUtils.isEmpty(telline) ? null : createHtmlText("客服电话:{0}", Dimens.TEXT_SIZE_NORMAL, new String[] { Utils.colorText(telline, Dimens.COLOR_HIGHLIGHT, false) });

      LinearLayout textContainer = createLinearContainer(true, false, Gravity.LEFT, 0);
      textContainer.setPadding(Dimens.SPACING_M, Dimens.SPACING_S, Dimens.SPACING_M, Dimens.SPACING_S);

      TextView gameText = createLabel(stringBuffer.toString(), Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
      textContainer.addView(gameText);

      if (telLine != null) {
         textContainer.addView(telLine);
      }

      return textContainer;
   }

   /**
    * Html.fromHtml turns the anchor markup into a URLSpan. The loop copies the text, drops every
    * span and puts a MyURLSpan(0) over each former link range, so a tap opens the security
    * settings view instead of following a URL. The wording depends on whether the pay-password
    * flag is "1".
    */
   private LinearLayout createSecuritySwitchLayout() {
      LinearLayout protectLayout = createLinearContainer(false, true, Gravity.LEFT, Dimens.SPACING_M);
      TextView securityEntry = createLabel("", Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
      String word = "1".equals(LoginManager.getInstance().getPayPassword()) ? "如需关闭验证和游戏账号密码，可进入{0}中关闭密码支付功能 " : "如需每次支付时验证和游戏账号密码，可进入{0}中启用密码支付功能 ";
      securityEntry.setText(Html.fromHtml(Utils.formatPlaceholders(word, new String[] { "<a href=\\<u>账号设置</u></a>" })));
      securityEntry.setMovementMethod(LinkMovementMethod.getInstance());

      CharSequence text = securityEntry.getText();
      if (text instanceof Spannable) {
         int end = text.length();
         Spannable sp = (Spannable) securityEntry.getText();
         URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
         SpannableStringBuilder style = new SpannableStringBuilder(text);
         style.clearSpans();
         for (URLSpan url : urls) {
            MyURLSpan myURLSpan = new MyURLSpan(0);
            style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         }
         securityEntry.setText(style);
      }
      // LinkMovementMethod is set again on the rebuilt text so that the new clickable span
      // receives taps.
      securityEntry.setMovementMethod(LinkMovementMethod.getInstance());

      protectLayout.addView(securityEntry);

      return protectLayout;
   }

   /**
    * Requests a captcha image at once, and again on each tap of the change link. Landscape puts
    * the input and the image side by side; portrait stacks the image row under the input. The
    * content is added only under policy entry 3.
    */
   private LinearLayout createCaptchaLayout() {
      final LinearLayout inputContainer = createLinearContainer(true, true, Gravity.CENTER_VERTICAL, 0);
      final LinearLayout content = createLinearContainer(true, true, Gravity.CENTER_VERTICAL, Dimens.SPACING_M);
      captchaInput = createEditText("", 0.5f);
      captchaImage = new ImageView(mContext);
      // 点击换一张图形验证码
      TextView getResp = createUnderlinedLink("看不清？换一张", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL, new OnClickListener() {
         @Override
         public void onClick(View v) {
            loadCaptcha(captchaImage);
         }
      });
      loadCaptcha(captchaImage);

      if (landscape) {
         LinearLayout captchaWrapper = createPicCodeRow(captchaImage, null);
         LinearLayout hintWrapper = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, false, Dimens.SPACING_M, captchaWrapper, getResp);
         ((LayoutParams) hintWrapper.getLayoutParams()).weight = 0.5f;
         content.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, Dimens.SPACING_M, captchaInput, hintWrapper));
      } else {
         LinearLayout captchaWrapper = createPicCodeRow(captchaImage, getResp);
         content.addView(alignViews(Dimens.Alignment.ALIGN_LEFT, false, Dimens.SPACING_M, captchaInput, captchaWrapper));
      }
      if (ChargeRequests.SUBSCRIBE_POLICIES[3].equals(payRule)) {
         inputContainer.addView(createTitleRow("请输入图形验证码"));
         inputContainer.addView(content);
      }
      return inputContainer;
   }

   private LinearLayout createPasswordLayout() {
      LinearLayout inputContainer;
      // For an account without a password under policy entry 4, only a notice is shown and
      // passwordInput is not recreated, so the password checks below then use whatever field an
      // earlier build left.
      if (!hasPassword && ChargeRequests.SUBSCRIBE_POLICIES[4].equals(payRule)) {
         inputContainer = createLinearContainer(false, false, Gravity.CENTER, Dimens.SPACING_M);
         TextView content = createLabel("您的和游戏账户尚未设置过密码，为保障您的支付安全，请先设置密码后再进行支付。", Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
         inputContainer.addView(content);
      } else {
         inputContainer = createLinearContainer(true, true, Gravity.LEFT, 0);
         LinearLayout containerLayout = createLinearContainer(true, true, Gravity.LEFT, Dimens.SPACING_M);
         passwordInput = createEditText("", 0.5f, InputType.TYPE_CLASS_TEXT);
         TextView forgetPwd = createUnderlinedLink("忘记密码", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL, new OnClickListener() {
            @Override
            public void onClick(View v) {
               if (account != null) {
                  parent.showView(new ResetPwd4BillingView(mContext, account));
               } else {
                  Utils.showToastString(mContext, "找回密码失败，您可稍后重新尝试！");
               }
            }
         });
         LinearLayout forgetPwdLayout = alignViews(Dimens.Alignment.ALIGN_LEFT, true, Dimens.SPACING_XS, passwordInput, forgetPwd);
         CheckBox rememberCheck = createCheckBox("记住密码", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL);
         // The listener is attached before the saved password sets the box checked, so
         // rememberPassword becomes true whenever a stored pay password is prefilled.
         rememberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               rememberPassword = isChecked;
            }
         });
         String password = LoginManager.getInstance().getUserPayPwd();
         if (!TextUtils.isEmpty(password)) {
            passwordInput.setText(password);
            rememberCheck.setChecked(true);
         }

         containerLayout.addView(forgetPwdLayout);
         containerLayout.addView(rememberCheck);

         inputContainer.addView(createTitleRow("请输入和游戏账号的密码"));
         inputContainer.addView(containerLayout);
         Utils.log(TAG, "isSecondUser:" + LoginManager.isSecondConfirmUser(mContext));
         // Users flagged for a second confirmation get an extra note asking for the user center
         // password.
         if (LoginManager.isSecondConfirmUser(mContext)) {
            TextView tipText = createLabel("为了您的付费安全，请输入用户中心密码确认付费", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL);
            tipText.setPadding(Dimens.SPACING_M, 0, Dimens.SPACING_M, 0);
            inputContainer.addView(tipText);
         }
      }

      return inputContainer;
   }

   /**
    * Landscape variant of the password section: the remember checkbox and the forgot link share a
    * row next to the input, with the same prefill and notice rules.
    */
   private LinearLayout createPasswordLayoutCompact() {
      LinearLayout inputContainer = null;
      if (!hasPassword && ChargeRequests.SUBSCRIBE_POLICIES[4].equals(payRule)) {
         inputContainer = createLinearContainer(false, false, Gravity.CENTER, Dimens.SPACING_M);
         TextView content = createLabel("您的和游戏账户尚未设置过密码，为保障您的支付安全，请先设置密码后再进行支付。", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
         inputContainer.addView(content);
      } else {
         inputContainer = createLinearContainer(true, true, Gravity.LEFT, 0);
         final LinearLayout containerLayout = createLinearContainer(true, true, Gravity.LEFT, Dimens.SPACING_M);

         passwordInput = createEditText("", 0.5f, InputType.TYPE_CLASS_TEXT);
         // 记住密码
         CheckBox rememberCheck = createCheckBox("记住密码", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL);
         rememberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               rememberPassword = isChecked;
            }
         });
         String password = LoginManager.getInstance().getUserPayPwd();
         if (!TextUtils.isEmpty(password)) {
            passwordInput.setText(password);
            rememberCheck.setChecked(true);
         }
         // 忘记密码
         TextView forgetPwd = createUnderlinedLink("忘记密码", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL, new OnClickListener() {
            @Override
            public void onClick(View v) {
               if (account != null) {
                  parent.showView(new ResetPwd4BillingView(mContext, account));
               } else {
                  Utils.showToastString(mContext, "找回密码失败，您可稍后重新尝试！");
               }
            }
         });
         LinearLayout rememberPwd = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, rememberCheck, forgetPwd);
         ((LayoutParams) rememberPwd.getLayoutParams()).weight = 0.5f;
         containerLayout.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, passwordInput, rememberPwd));
         inputContainer.addView(createTitleRow("请输入和游戏账号的密码"));
         inputContainer.addView(containerLayout);

         if (LoginManager.isSecondConfirmUser(mContext)) {
            TextView tipText = createLabel("为了您的付费安全，请输入用户中心密码确认付费", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL);
            tipText.setPadding(Dimens.SPACING_L, 0, Dimens.SPACING_L, 0);
            inputContainer.addView(tipText);
         }
      }
      return inputContainer;
   }

   /**
    * Portrait phone section for policy entry 5. currentTel is prefilled with the box unchecked; a
    * saved number then replaces it and checks the box, which sets rememberPhone through the
    * listener. Accounts without a bound tel also get the bind-phone hint.
    */
   private LinearLayout createPhoneLayout() {
      LinearLayout inputContainer = createLinearContainer(true, true, Gravity.CENTER, 0);
      final LinearLayout phoneLayout = createLinearContainer(true, true, Gravity.LEFT, Dimens.SPACING_M);
      phoneInput = createEditText("", 0.6f, InputType.TYPE_CLASS_NUMBER);
      View contactButton = createContactButton();
      LinearLayout inputWrapper = alignViews(Dimens.Alignment.ALIGN_LEFT, false, Dimens.SPACING_S, phoneInput, contactButton);
      inputWrapper.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      phoneLayout.addView(inputWrapper);
      inputWrapper.setFocusable(true);
      inputWrapper.setFocusableInTouchMode(true);


      CheckBox rememberCheck = createCheckBox("记住该号码", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL);
      rememberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            rememberPhone = isChecked;
         }
      });
      if (!TextUtils.isEmpty(currentTel)) {
         phoneInput.setText(currentTel);
         rememberCheck.setChecked(false);
      }

      String savedPhone = LoginManager.getInstance().getSavedPhoneNumber();
      if (!TextUtils.isEmpty(savedPhone)) {
         phoneInput.setText(savedPhone);
         rememberCheck.setChecked(true);
      }

      phoneLayout.addView(rememberCheck);

      inputContainer.addView(createTitleRow("请输入移动手机号码"));
      inputContainer.addView(phoneLayout);
      if (LoginManager.isSecondConfirmUser(mContext)) {
         TextView tipText = createLabel("为了您的付费安全，请输入短信验证码确认付费", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL);
         tipText.setPadding(Dimens.SPACING_M, 0, Dimens.SPACING_M, 0);
         inputContainer.addView(tipText);
      }

      if (account != null) {
         String tel = account.get("tel");
         if (TextUtils.isEmpty(tel)) {
            inputContainer.addView(createBindPhoneHint());
         }
      }
      return inputContainer;
   }

   /**
    * Landscape variant: input, contacts button and checkbox on one horizontal row, with the same
    * prefill order and the same hints.
    */
   private LinearLayout createPhoneLayoutCompact() {
      LinearLayout inputContainer = createLinearContainer(true, true, Gravity.CENTER, 0);
      final LinearLayout phoneLayout = createLinearContainer(false, true, Gravity.LEFT, 0);
      phoneLayout.setPadding(Dimens.SPACING_L, Dimens.SPACING_S, 0, 0);
      phoneLayout.setOrientation(LinearLayout.HORIZONTAL);
      phoneInput = createEditText("", 0.4f, InputType.TYPE_CLASS_NUMBER);
      CheckBox rememberCheck = createCheckBox("记住该号码", Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
      rememberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            rememberPhone = isChecked;
         }
      });

      if (!TextUtils.isEmpty(currentTel)) {
         phoneInput.setText(currentTel);
         rememberCheck.setChecked(false);
      }

      String savedPhone = LoginManager.getInstance().getSavedPhoneNumber();
      if (!TextUtils.isEmpty(savedPhone)) {
         phoneInput.setText(savedPhone);
         rememberCheck.setChecked(true);
      }

      LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParams.gravity = Gravity.CENTER_VERTICAL;
      layoutParams.setMargins(Dimens.SPACING_L, 0, Dimens.SPACING_L, 0);
      phoneLayout.addView(phoneInput);
      View contactButton = createContactButton();
      phoneLayout.addView(contactButton, layoutParams);
      phoneLayout.addView(rememberCheck);
      inputContainer.addView(createTitleRow("请输入移动手机号码"));
      inputContainer.addView(phoneLayout);
      if (account != null) {
         String tel = account.get("tel");
         if (TextUtils.isEmpty(tel)) {
            inputContainer.addView(createBindPhoneHint());
         }
      }
      if (LoginManager.isSecondConfirmUser(mContext)) {
         TextView tipText = createLabel("为了您的付费安全，请输入短信验证码确认付费", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL);
         tipText.setPadding(Dimens.SPACING_L, 0, Dimens.SPACING_L, 0);
         inputContainer.addView(tipText);
      }
      return inputContainer;
   }

   /**
    * Shown after a code was requested. payByOther is set true here, and the countdown starts at
    * once because a code was just sent. The resend link asks again through chargeBySms, but only
    * if phoneNumber holds a mobile number.
    */
   private LinearLayout createSmsCodeLayout() {
      LinearLayout inputContainer = createLinearContainer(true, true, Gravity.LEFT, 0);
      LinearLayout smscodeContainer = createLinearContainer(true, true, Gravity.LEFT, Dimens.SPACING_M);
      payByOther = true;
      smsCodeInput = createEditText("", 0.5f, InputType.TYPE_CLASS_NUMBER);
      smsButton = createUnderlinedLink("获取验证码", Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL, new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (!Utils.isMobileNumber(phoneNumber)) {
               Utils.showToastString(mContext, "请输入移动手机号码");
               return;
            }
            smsCountdown = new CountdownTimer(mContext, smsButton, null);
            smsCountdown.start();
            // chargeBySms reads phoneInput, which this layout does not rebuild, so the resend uses
            // the number field from an earlier build.
            chargeBySms();
         }
      });
      smsCountdown = new CountdownTimer(mContext, smsButton, null);
      smsCountdown.start();
      LinearLayout wrapper = alignViews(Dimens.Alignment.ALIGN_LEFT, false, Dimens.SPACING_M, smsCodeInput, smsButton);
      smscodeContainer.addView(wrapper);

      inputContainer.addView(createTitleRow("请输入验证码"));
      inputContainer.addView(smscodeContainer);
      return inputContainer;

   }

   /**
    * Hint shown in gamepad mode, explaining which buttons confirm payment and return to the game.
    */
   private LinearLayout createGamepadHint() {
         LinearLayout gamepadLayout = createLinearContainer(true, false, Gravity.LEFT, Dimens.SPACING_M);
         TextView gamepadHintText = createLabel("已连接智能手柄，可以通过手柄按键完成支付：A键->确认支付，B键->返回游戏", Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
         gamepadLayout.addView(gamepadHintText);
         return gamepadLayout;
   }

   /**
    * Gray band holding a full-width pay button; used below the input section in portrait.
    */
   private LinearLayout createDivider2() {
         LinearLayout deviderContainer = createLinearContainer(true, true, 0, 0);
         deviderContainer.setBackgroundColor(Dimens.COLOR_DIVIDER);
         deviderContainer.setPadding(Dimens.SPACING_M, Dimens.SPACING_M, Dimens.SPACING_M, Dimens.SPACING_M);
         Button payButton = createPayButton(1.0f);

         deviderContainer.addView(payButton);
         return deviderContainer;
   }

   /**
    * Right-aligned redeem link shown only when a coupon is available; otherwise an empty layout
    * keeps the child order unchanged.
    */
   private LinearLayout createConvertCodeLayout() {
         LinearLayout convertCodeContainer;

         if (hasCoupon) {
            convertCodeContainer = createLinearContainer(true, true, Gravity.RIGHT, 0);
            convertCodeContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            convertCodeContainer.setBackgroundColor(Dimens.COLOR_PANEL_BG);
            convertCodeContainer.setPadding(0, Dimens.SPACING_L, Dimens.SPACING_L, Dimens.SPACING_M);
            convertCodeContainer.addView(createConvertLink());
         } else {
            convertCodeContainer = new LinearLayout(mContext);
         }

         return convertCodeContainer;
   }

   /**
    * Landscape pay row. When a coupon is available, an invisible copy of the redeem link on the
    * left balances the visible one on the right, so the pay button stays centered.
    */
   private LinearLayout createConvertCodeRow() {
         LinearLayout result = createLinearContainer(false, true, Gravity.CENTER, 0);
         result.setBackgroundColor(Dimens.COLOR_PANEL_BG);
         result.setGravity(Gravity.CENTER_HORIZONTAL);
         result.setPadding(Dimens.SPACING_M, Dimens.SPACING_S, Dimens.SPACING_M, Dimens.SPACING_S);
         LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         params.weight = 0.25f;
         if (hasCoupon) {
            TextView convertLink = createConvertLink();
            convertLink.setVisibility(View.INVISIBLE);
            result.addView(convertLink, params);
         }

         result.addView(createPayButton(0.5f));

         if (hasCoupon) {
            TextView convertLink = createConvertLink();
            result.addView(convertLink, params);
         }
         return result;
   }

   /**
    * Opens the redeem dialog only with a network connection. Any exception while building it is
    * printed and ignored, so the tap then does nothing.
    */
   private TextView createConvertLink() {
      TextView convert = createUnderlinedLink("使用兑换码", Color.GRAY, Dimens.TEXT_SIZE_NORMAL, new OnClickListener() {

         @Override
         public void onClick(View v) {
            if (Utils.isNetworkConnected(mContext)) {
               try {
                  String packageId = "";
                  if (packageInfo != null) {
                     packageId = packageInfo.get("packagename");
                  }
                  PropsConvertView view = new PropsConvertView(mContext, billingInfo.get("consumercode"), billingInfo.get("consumername"), extraInfo, packageId);
                  view.setPayCallback(payCallback, billingIndex);
                  view.showExchangeDialog();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } else {
               Utils.showToastString(mContext, "找不到可用网络，请设置网络后重试！");
            }
         }
      });
      convert.setGravity(Gravity.RIGHT);
      return convert;
   }

   /**
    * Same span replacement as the security switch, but with MyURLSpan(1), so the link opens the
    * phone binding view.
    */
   private LinearLayout createBindPhoneHint() {
      LinearLayout container = createLinearContainer(false, false, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Dimens.SPACING_M);
      int textSize = Dimens.TEXT_SIZE_NORMAL;
      String text = Utils.formatPlaceholders("{0}就无需输入手机号码，支付更便捷；还能使用和游戏账号余额", new String[] { "<a href=\\<u>绑定手机号</u></a>" });
      TextView hintText = createLabel("", Dimens.COLOR_HINT, textSize);
      hintText.setText(Html.fromHtml(text));
      hintText.setMovementMethod(LinkMovementMethod.getInstance());
      CharSequence v = hintText.getText();
      if (v instanceof Spannable) {
         int end = v.length();
         Spannable sp = (Spannable) hintText.getText();
         URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
         SpannableStringBuilder style = new SpannableStringBuilder(v);
         style.clearSpans();
         for (final URLSpan url : urls) {
            MyURLSpan myURLSpan = new MyURLSpan(1);
            style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         }
         hintText.setText(style);
      }

      hintText.setMovementMethod(LinkMovementMethod.getInstance());
      container.addView(hintText);
      return container;
   }

   /**
    * 文字链接：type 为 1 时打开绑定手机号界面，否则打开账号安全设置界面
    */
   class MyURLSpan extends ClickableSpan {
      private int type;
      public MyURLSpan(int type) {
        this.type = type;
      }

      @Override
      public void onClick(View widget) {
        // The binding view gets this view's handler, so it can post back to the same message
        // handling as the rest of this class.
        if (this.type == 1) {
          BindView view = new BindView(mContext, "3", account, null);
          view.setHandler(true, mHandler);
          parent.showView(view);
        } else {
          parent.showView(new SecuritySetView(mContext, account, BillingView.this));
        }
      }

      /**
       * Draws the span in the link color with an underline, in place of the default URL style.
       */
      @Override
      public void updateDrawState(TextPaint ds) {
         ds.setColor(Dimens.COLOR_LINK);
         ds.setUnderlineText(true);
      }
   }

   /**
    * Contacts are read once and cached. Each entry's number is the text after its first "-", so
    * "Name-123" gives "123", and an entry without "-" is used whole. The image button is used when
    * its drawable exists; otherwise a text button is used.
    */
   private LinearLayout createContactButton() {
      LinearLayout result = createLinearContainer(false, false, Gravity.CENTER, Dimens.SPACING_XS);
      OnClickListener listener = new OnClickListener() {

         @Override
         public void onClick(View v) {
            if (contacts == null) {
               contacts = Utils.getPhoneContacts(mContext);
            }
            if (contacts == null || contacts.size() <= 0) {
               Utils.showToast(mContext, "没有找到联系人，您可以手动输入付费手机号码！", Toast.LENGTH_LONG);
               return;
            }
            final String[] items = Utils.extractNamesFromList(contacts);
            AlertDialog alertDialog = new AlertDialog.Builder(mContext).setTitle("选择好友").setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

               @Override
               public void onClick(DialogInterface dialog, int which) {
                  String string = contacts.get(which);
                  phoneInput.setText(string.substring(string.indexOf("-") + 1, string.length()));
                  dialog.dismiss();
               }
            }).create();
            alertDialog.show();
         }
      };

      ImageView contact = createImageView("gc_contract_press");
      Button button = createStyledButton("通讯录", -1, listener);
      button.setPadding(Dimens.SPACING_M, Dimens.SPACING_S, Dimens.SPACING_M, Dimens.SPACING_S);
      setPressHighlight(button);
      if (contact != null) {
         setPressHighlight(contact);
         contact.setOnClickListener(listener);
      }

      result.addView(contact != null ? (View) contact : button);
      return result;
   }

   /**
    * Portrait layout, rebuilt from nothing on each call. The input section follows payRule: entry
    * 3 captcha, entry 4 password, entry 5 phone input or the code input in mode -3, entry 6
    * gamepad hint. The redeem link is left out in gamepad mode.
    */
   @Override
   public void onLayout() {
      removeAllViews();
      addView(createLogoTitleBar());
      addView(createTitleBar("游戏支付", createAccountClickListener()));
      addView(createColoredBar(true, Dimens.COLOR_DIVIDER, Dimens.SPACING_S));
      addView(createTopBar());
      ScrollView fullScroll = createFsScrollView();
      LinearLayout scrollWrapper = createLinearContainer(true, true, 0, 0);
      scrollWrapper.addView(createPurchaseHeader());
      if (ChargeRequests.SUBSCRIBE_POLICIES[3].equals(payRule)) {
         scrollWrapper.addView(createCaptchaLayout());
      } else if (ChargeRequests.SUBSCRIBE_POLICIES[4].equals(payRule)) {
         scrollWrapper.addView(createPasswordLayout());
      } else if (ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payRule)) {
         if (payMode == -3) {
            scrollWrapper.addView(createSmsCodeLayout());
         } else {
            scrollWrapper.addView(createPhoneLayout());
         }
      } else if (ChargeRequests.SUBSCRIBE_POLICIES[6].equals(payRule)) {
         scrollWrapper.addView(createGamepadHint());
      }

      scrollWrapper.addView(createDivider2());

      scrollWrapper.addView(createFooterLayout());

      if (!ChargeRequests.SUBSCRIBE_POLICIES[6].equals(payRule)) {
         scrollWrapper.addView(createConvertCodeLayout());
      }

      fullScroll.addView(scrollWrapper);
      addView(fullScroll);
   }

   /**
    * Landscape layout. It has no logo bar, uses the compact password and phone sections, and puts
    * the redeem link beside the pay button. Unlike portrait, the redeem row is added even in
    * gamepad mode.
    */
   @Override
   public void onLandscapeLayout() {
      removeAllViews();
      addView(createTitleBar("游戏支付", createAccountClickListener()));
      addView(createColoredBar(true, Dimens.COLOR_DIVIDER, Dimens.SPACING_S));
      addView(createTopBar());
      ScrollView fullScroll = createFsScrollView();
      LinearLayout scrollWrapper = createLinearContainer(true, true, 0, 0);
      scrollWrapper.addView(createPurchaseHeader());

      if (ChargeRequests.SUBSCRIBE_POLICIES[3].equals(payRule)) {
         scrollWrapper.addView(createCaptchaLayout());
      } else if (ChargeRequests.SUBSCRIBE_POLICIES[4].equals(payRule)) {
         scrollWrapper.addView(createPasswordLayoutCompact());
      } else if (ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payRule)) {
         if (payMode == -3) {
            scrollWrapper.addView(createSmsCodeLayout());
         } else {
            scrollWrapper.addView(createPhoneLayoutCompact());
         }
      } else if (ChargeRequests.SUBSCRIBE_POLICIES[6].equals(payRule)) {
         scrollWrapper.addView(createGamepadHint());
      }

      scrollWrapper.addView(createConvertCodeRow());

      scrollWrapper.addView(createFooterLayout());

      fullScroll.addView(scrollWrapper);
      addView(fullScroll);
   }

   /** After a package order: the package state is queried again and the view rebuilt with it. */
   public void updateSubscribeState() {
      refreshPackage2();
   }

   /** Back to paying after a package order: the pay rule and prices are refreshed. */
   public void resumeBilling() {
      updatePayRule();
      refreshAllAsync();
   }

   /**
    * Called once a password has been set elsewhere; the rebuild turns the "set password" button
    * back into the pay button.
    */
   public void setHasPassword() {
      hasPassword = true;
      refreshPayUI();
   }

   /**
    * Reports cancel (3) only when payCallback exists, which is always after construction, since
    * the constructor runs initContent2.
    */
   @Override
   public void goBack() {
      super.goBack();
      if (payCallback != null) {
         reportEvent("E0002_3");

         StatisticsReporter.getInstance().reportCancel(mContext);
         payCallback.onResult(3, billingIndex, null);
      }
   }

   public void setCurrentPoint(int point) {
      points = point;
   }

   /**
    * Called from the balance query callback, possibly off the UI thread. It stores the total on
    * the account node and posts WHAT_QUERY_POINT_OK, so the rebuild happens on the handler's
    * thread. The total must be an integer string.
    */
   public void updateBalance(String total) {
      setCurrentPoint(Integer.valueOf(total));
      account.set("point", total);
      getHandler().sendEmptyMessage(WHAT_QUERY_POINT_OK);
   }

   /**
    * Stores the new name and posts WHAT_QUERY_ACCOUNT_OK so the top bar is rebuilt with it.
    */
   public void updateUserName(String name) {
      userName = name;
      account.set("name", name);
      getHandler().sendEmptyMessage(WHAT_QUERY_ACCOUNT_OK);
   }

   /**
    * Shows "original price" when a discount applies and "price" otherwise, both from the item
    * price. A friend payer always sees "price". With a discount, the text is struck through if the
    * integer adviceprice is below the item price. Without one, payment type 4 with an unsubscribed
    * package shows the package price, and a subscribed package with free or remaining uses strikes
    * the price through.
    */
   public TextView getOriginalPriceText2() {
      Utils.log(TAG, "getOriginalPriceText()");

      String isOrder = "";
      String type = "";
      String value = "";
      String remainvalue = "";
      String campaignPrice = "";

      boolean isPreferential = isNoDiscount2() ? false : true;

      if (propsInfo != null && packageInfo != null) {
         isOrder = packageInfo.get("issubscribed");
         type = propsInfo.get("equitytype");

         value = propsInfo.get("equityvalue");
         remainvalue = propsInfo.get("remainequityvalue");
      }
      if (packageInfo != null) {
         campaignPrice = packageInfo.get("packageprice");
      }

      float defaultPrice = Float.valueOf(billingInfo.get("price"));

      String moneyString = Utils.floatToYuanString(defaultPrice);
      String moneyDesc = isPreferential ? Utils.formatPlaceholders("原价：{0}元", new String[] { moneyString }) : Utils.formatPlaceholders("价格：{0}元", new String[] { moneyString });
      TextView priceView = createLabel(moneyDesc, Color.GRAY, Dimens.TEXT_SIZE_NORMAL);

      if (isPayByOther()) {
         priceView.setText(Utils.formatPlaceholders("价格：{0}元", new String[] { moneyString }));
      } else if (isPreferential) {
         // adviceprice is parsed as an Integer here, so this comparison needs a whole number of
         // fen, such as "800".
         if (Integer.valueOf(discountInfo.get("adviceprice")).intValue() < defaultPrice) {
            priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
         }

      } else {
         Utils.log(TAG, "mCampaignInfo:" + campaignInfo);
         if (campaignInfo != null) {

            if (!TextUtils.isEmpty(isOrder) && "0".equals(isOrder) && 4 == id) {
               Utils.log(TAG, "未订购" + id);
               if (!TextUtils.isEmpty(campaignPrice) && campaignPrice.length() >= 2) {
                  // The package price loses its last character, the same way as in
                  // createDeductionLayout, so both rows show the same number.
                  priceView = createLabel(Utils.formatPlaceholders("价格：{0}元", new String[] { campaignPrice.substring(0, campaignPrice.length() - 1) }), Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
               }
            } else if (!TextUtils.isEmpty(isOrder) && "1".equals(isOrder)) {
               boolean hasRemain = "2".equals(type) && !"0".equals(remainvalue);
               boolean isFree = "0".equals(remainvalue) && "0".equals(value);
               if (hasRemain || isFree || isPreferential) {
                  priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
               }
            }
         }
      }
      return priceView;
   }

   /**
    * Asks for the package announcement for the current account. Only a non-leaf packageinfo is
    * stored in SubscribeManager, followed by WHAT_PROPS_RIGHTS for a rebuild; failures are
    * ignored.
    */
   public void refreshPackage2() {
      Utils.log(TAG, "refreshPackage()");

      if (account != null) {
         String uid = account.get("uid");
         String ub = account.get("ub");

         SubscribeManager.queryAnnouncement(uid, ub, "1", new ResultCallback() {

            @Override
            public void onSuccess(Object res) {

               if (res instanceof XmlNode) {
                  XmlNode packageInfo = ((XmlNode) res);
                  packageInfo = packageInfo.findNode("packageinfo");
                  if (packageInfo != null && !packageInfo.isLeaf()) {
                     SubscribeManager.getInstance().setPackageInfo(packageInfo);
                     getHandler().sendEmptyMessage(WHAT_PROPS_RIGHTS);
                  }
               }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
            }
         });
      }
   }

   public int getPayType() {
      return id;
   }

   /**
    * Runs the gamepad charge again from the beginning, with a new session and a new order request.
    */
   public void chargeByGamepadRetry() {
         chargeByGamepad();
   }

   /**
    * Replaces the handler that getHandler returns and that later background callbacks post to.
    */
   public void setHandler(Handler handler) {
      mHandler = handler;
   }

   public SlidingMenu getSlidingMenu() {
      return slidingMenu;
   }

   public void setSlidingMenu(SlidingMenu slidingMenu) {
      this.slidingMenu = slidingMenu;
   }

   /**
    * Returns the gamepad to gamepad input, closes the hosting parent, and dismisses the sliding
    * menu's dialog if one is open.
    */
   @Override
   public void finish() {
      super.finish();
      if (gamepadView != null) {
         gamepadView.setInputFromGamepad(true);
      }
      if (parent != null) {
         parent.dismiss();
      }


      if (getSlidingMenu() != null && getSlidingMenu().getMenuDialog() != null) {
         getSlidingMenu().getMenuDialog().dismiss();
      }
   }

   @Override
   public Handler getHandler() {
      return mHandler;
   }

   /**
    * The first press shows a toast and arms a reset after backTimeoutMs (3000 ms); a second press
    * before the reset cancels through goBack.
    */
   public void onBackPressed() {
      if (!backPressed) {
         backPressed = true;
         Utils.showToast(mContext, "再按一次取消支付", Toast.LENGTH_LONG);
         timer.schedule(new TimerTask() {
            @Override
            public void run() {
               backPressed = false;
            }
         }, backTimeoutMs);
      } else {
         goBack();
      }
   }

   /**
    * Both outcomes go on to refreshPropertyRights2, so the rights query runs whether or not a
    * discount was found. Only success marks discountLoaded.
    */
   public void refreshDiscount2() {
      Utils.log(TAG, "refreshDiscount()");
      SubscribeManager.queryLowestDiscount(currentTel, mPropsId, new ResultCallback() {
         @Override
         public void onSuccess(Object res) {
            Utils.log(TAG, "refreshDiscount.onSuccess");
            applyDiscount(res);
            refreshPropertyRights2();
            discountLoaded = true;
         }

         @Override
         public void onFailure(String errorCode, String errorMsg) {
            Utils.log(TAG, "refreshDiscount.onFailure");
            refreshPropertyRights2();
         }
      });
   }

   /**
    * Runs on a new thread. The discount and balance queries start first; the package query starts
    * only when SubscribeManager has no extra info yet. Each callback reaches the UI through the
    * handler messages.
    */
   private void refreshAllAsync() {
      new Thread(new Runnable() {
         @Override
         public void run() {
            refreshDiscount2();
            queryBalance2();
            if (SubscribeManager.getInstance().getExtraInfo() == null) {
               refreshPackage2();
            }
         }
      }).start();
   }

   /**
    * 查询是否已订购以及适配优惠策略
    */
   private void refreshPropertyRights2() {
      // Runs only for a current user. A coupon flag posts one WHAT_PROPS_RIGHTS, an empty campaign
      // list posts another, and processCampaigns may post a third, so several rebuilds can follow
      // one query. Failures still post one rebuild.
      Utils.log(TAG, "refreshPropertyRights()");

      if (account != null && isCurrentUser2()) {
         String uid = account.get("uid");
         String ub = account.get("ub");

         ChargeRequests.queryPayment(uid, ub, mPropsId, "", new ResultCallback() {

            @Override
            public void onSuccess(Object res) {
               XmlNode propertyRightsInfo = (XmlNode) res;
               if ("1".equals(propertyRightsInfo.get("iscouponed"))) { // 是否使用兑换码
                  hasCoupon = true;
                  getHandler().sendEmptyMessage(WHAT_PROPS_RIGHTS);
               }
               if (propertyRightsInfo != null && propertyRightsInfo.findNode("campaigninfolist") != null) {
                  campaignInfos = propertyRightsInfo.findNode("campaigninfolist").getChildren();
               }
               if (campaignInfos == null || campaignInfos.isEmpty()) {
                  mHandler.sendEmptyMessage(WHAT_PROPS_RIGHTS);
               }
               Utils.log(TAG, "mCamInfos:" + String.valueOf(campaignInfos));
               processCampaigns();
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
               Utils.log(TAG, "refreshPropertyRights.onFailure()");
               getHandler().sendEmptyMessage(WHAT_PROPS_RIGHTS);
            }
         });
      }

   }

   /**
    * Queries the balance for the current account. Only an XmlNode result is used, and it goes
    * through updateBalance; failures leave points unchanged.
    */
   private void queryBalance2() {
      Utils.log(TAG, "queryBalance()");

      if (account != null) {
         String uid = account.get("uid");
         String ub = account.get("ub");

         AccountApi.queryBalance(uid, ub, new ResultCallback() {
            @Override
            public void onSuccess(Object res) {
               if (res instanceof XmlNode) {
                  XmlNode total = (XmlNode) res;
                  String result = total.get("total");
                  updateBalance(result);
               }
            }

            @Override
            public void onFailure(String returnStatus, String desc) {
            }
         });

      }
   }

   /**
    * First pass: the first campaign with a free prop. Second pass: the first with uses remaining.
    * If neither matches, the first campaign is used to look up this props id. Each check rewrites
    * campaignInfo and packageInfo, so a scan without a match leaves them set from the last
    * campaign checked.
    */
   private void processCampaigns() {
      Utils.log(TAG, "getPaymentResponseData()");
      if (campaignInfos == null || campaignInfos.isEmpty()) {
         return;
      }
      for (XmlNode campaign : campaignInfos) {
         if (checkFreeProps(campaign, true)) { // 已订购
            mHandler.sendEmptyMessage(WHAT_PROPS_RIGHTS);
            return;
         }
      }

      for (XmlNode campaign : campaignInfos) {
         if (checkFreeProps(campaign, false)) {
            mHandler.sendEmptyMessage(WHAT_PROPS_RIGHTS);
            return;
         }
      }
      processPaymentInfo(campaignInfos.get(0));
   }

   /**
    * Looks for the props entry whose propsid equals mPropsId and posts a rebuild only when one is
    * found. campaignInfo and packageInfo are replaced even if no entry matches.
    */
   private void processPaymentInfo(XmlNode campaign) {
      Utils.log(TAG, "getPaymentInfo");
      if (campaign != null) {
         campaignInfo = campaign;
         packageInfo = campaignInfo.findNode("packageinfo");
         if (packageInfo != null) {
            XmlNode propsList = campaignInfo.findNode("propsinfolist");
            if (propsList != null && !propsList.getChildren().isEmpty()) {
               for (XmlNode props : propsList.getChildren()) {
                  if (mPropsId.equals(props.get("propsid"))) {
                     setPropsInfo(props);
                     mHandler.sendEmptyMessage(WHAT_PROPS_RIGHTS);
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Discount rights are stored in tenths for display: equityvalue "85" becomes "8.5". The value
    * in the node is overwritten, so each node should pass through here only once.
    */
   private void setPropsInfo(XmlNode propsInfo) {
      this.propsInfo = propsInfo;
      Utils.log(TAG, "propsInfo:" + propsInfo);
      // 折扣值以十分制显示
      if (this.propsInfo != null && "1".equals(this.propsInfo.get("equitytype")) && !TextUtils.isEmpty(this.propsInfo.get("equityvalue"))) {
         float value = Float.valueOf(this.propsInfo.get("equityvalue")) / 10.0F;
         this.propsInfo.set("equityvalue", String.valueOf(value));
      }
   }

   /**
    * 已订购时当前道具能否免费领取
    */
   private boolean canReceiveFree() {
      // True only for a subscribed package whose prop has equitytype "2" and is either fully free
      // (equityvalue and remainequityvalue both "0") or has uses left (remainequityvalue not empty
      // and not "0"). Example: type "2", value "5", remaining "2" gives true; remaining "0" with
      // value "5" gives false.
      if (campaignInfo == null || packageInfo == null || propsInfo == null || TextUtils.isEmpty(packageInfo.get("issubscribed")) || "0".equals(packageInfo.get("issubscribed"))) {
         return false;
      }

      if ("2".equals(propsInfo.get("equitytype")) && ("0".equals(propsInfo.get("equityvalue")) && "0".equals(propsInfo.get("remainequityvalue")) || !TextUtils.isEmpty(propsInfo.get("remainequityvalue")) && !"0".equals(propsInfo.get("remainequityvalue")))) {
         return true;
      } else {
         return false;
      }
   }

   protected void initContent2() {
      // Every result first finishes the view, then forwards the code with a fixed message. Success
      // for payment type 1 also sets the activate flag, so the next view for this index succeeds
      // at once.
      payCallback = new GameInterface.IPayCallback() {
         @Override
         public void onResult(int resultCode, String index, Object o) {
            switch (resultCode) {
               case 1: {
                  finish();
                  if (1 == id) {
                     BillingManager.setActivateFlag(billingIndex, true);
                  }
                  if (BillingManager.getPayCallback() != null) {
                     BillingManager.getPayCallback().onResult(resultCode, index, "Sending billing request success.");
                  }
                  Utils.log(TAG, "计费成功");

                  break;
               }
               case 2: {
                  finish();
                  if (BillingManager.getPayCallback() != null) {
                     BillingManager.getPayCallback().onResult(resultCode, index, "Sending billing request failed.");
                  }
                  Utils.log(TAG, "计费失败");

                  break;
               }
               case 3: {
                  finish();
                  if (BillingManager.getPayCallback() != null) {
                     BillingManager.getPayCallback().onResult(resultCode, index, "User canceled billing action.");
                  }
                  break;
               }
               default:
                  break;
            }
         }
      };

      // An already activated type-1 item reports success without building any layout or starting
      // any queries.
      if (id == 1 && BillingManager.getActivateFlag(billingIndex)) {
         payCallback.onResult(1, billingIndex, "Has been payed or subscribed");

      } else {
          // Builds the first layout and then checks the login state, which may start the
          // background refresh.
          onOrientationChanged();
          checkLoginState();
          Utils.log(TAG, "initContent() end");
      }
   }

   /**
    * A missing discount node counts as no discount whatever discountType holds.
    */
   private boolean isNoDiscount2() {
      Utils.log(TAG, "isNoDiscount()" + "mDiscount" + discountInfo);
      return Const.DiscountType.NONE == discountType || discountInfo == null;
   }

   /**
    * Rebuilds through onOrientationChanged, skipped when BillingManager has no instance.
    */
   private void refreshPayUI() {
      if (BillingManager.getInstance() != null) {
         onOrientationChanged();
      }
   }

   /**
    * 根据当前规则和支付模式重新确定支付规则
    */
   private void updatePayRule() {
      // Starts from the item's own policy. Policy entry 5 forces mode 2. Otherwise, in mode 0 with
      // a channel status match, auto-login without any user, or an account that is not current, it
      // switches to entry 5 and mode 2 with reasonCode "3", "4" or "2". A current user with the
      // pay password on and entry 1, 2 or 3 gets entry 4 and reasonCode "5"; mode 2 always ends on
      // entry 5.
      payRule = billingInfo.get("policy");

      if (ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payRule)) {
         payMode = 2;
      } else if (payMode == 0 && checkAccountStatus(false)) {
         payRule = ChargeRequests.SUBSCRIBE_POLICIES[5];
         payMode = 2;
         reasonCode = "3";
      } else if (LoginManager.getInstance().isAutoLoginEnabled() && LoginManager.getInstance().getPrimaryUser() == null && LoginManager.getInstance().getSecondaryUser() == null) {
         payRule = ChargeRequests.SUBSCRIBE_POLICIES[5];
         payMode = 2;
         reasonCode = "4";
      } else {
         Utils.log(TAG, "mUser:" + account + ";isCurrentUser():" + isCurrentUser2());
         if (account != null && !isCurrentUser2()) {
            payRule = ChargeRequests.SUBSCRIBE_POLICIES[5];
            payMode = 2;
            reasonCode = "2";
         } else {
            if (account != null && isCurrentUser2() && "1".equals(LoginManager.getInstance().getPayPassword()) &&
                    (ChargeRequests.SUBSCRIBE_POLICIES[1].equals(payRule)
                            || ChargeRequests.SUBSCRIBE_POLICIES[2].equals(payRule)
                            || ChargeRequests.SUBSCRIBE_POLICIES[3].equals(payRule))) {
               payRule = ChargeRequests.SUBSCRIBE_POLICIES[4];
               reasonCode = "5";
            }
            // Mode 2 (for example from an unavailable SIM) overrides any rule chosen above,
            // including entry 4, so the phone-code flow wins.
            if (payMode == 2) {
               payRule = ChargeRequests.SUBSCRIBE_POLICIES[5];
            }
         }
      }
   }

   /**
    * Current means: a primary user with no secondary user; both present with the same tel; or only
    * a secondary user whose tel equals currentTel. No user, or a BillingManager without an
    * instance, gives false.
    */
   private boolean isCurrentUser2() {
      if (BillingManager.getInstance() != null) {
         XmlNode mainAccount = LoginManager.getInstance().getPrimaryUser();
         XmlNode mUser = LoginManager.getInstance().getSecondaryUser();
         if (mainAccount != null || mUser != null) {
            if (mainAccount != null && mUser == null) {
               return true;
            }
            if (mainAccount != null) {
               return mainAccount.get("tel").equals(mUser.get("tel"));
            } else if (!TextUtils.isEmpty(currentTel) && currentTel.equals(mUser.get("tel"))) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * A secondary user is preferred. When neither user exists the previous account is kept, but
    * userName, hasPassword and currentTel are still refreshed from it.
    */
   private void loadUserInfo() {
      XmlNode mainAccount = LoginManager.getInstance().getPrimaryUser();
      XmlNode mUser = LoginManager.getInstance().getSecondaryUser();

      if (mUser != null) {
         account = mUser;
      } else if (mainAccount != null) {
         account = LoginManager.getInstance().getPrimaryUser();
      }

      userName = account != null ? account.get("name") : "";

      if (account != null) {
         String mode = account.get("registermode");
         hasPassword = "0".equals(mode) ? true : false;
      }
      currentTel = LoginManager.getInstance().getBestTel();
   }

   /**
    * Without an account, the title opens login, and success posts WHAT_USER_RELOGIN; with an
    * account, it toggles the sliding menu, building the user center on the first tap.
    */
   private View.OnClickListener createAccountClickListener() {

      return new View.OnClickListener() {

         @Override
         public void onClick(View v) {

            if (account == null) {
               parent.showView(new LoginAccountView(mContext, null, new ResultCallback() {

                  @Override
                  public void onSuccess(Object res) {
                     getHandler().sendEmptyMessage(WHAT_USER_RELOGIN);
                  }

                  @Override
                  public void onFailure(String errorCode, String errorMsg) {
                  }
               }, false, true));

            } else if (getSlidingMenu() != null) {

               if (userCenterView == null) {
                  userCenterView = new UserCenterView(mContext, mIsQuerySuccess, BillingView.this);
                  getSlidingMenu().setMenu(userCenterView);
               }
               getSlidingMenu().toggle();
            }

         }
      };
   }

   /**
    * The ids 1, 2 and 3 link the RelativeLayout rules: the name is placed right of the "account"
    * label (id 1), and the balance left of the recharge button (id 2). The balance appears only
    * with a name and a known balance (points above -1); values over 99999 show as ">10万".
    */
   private RelativeLayout createTopBar() {
      RelativeLayout result = new RelativeLayout(mContext);
      result.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      result.setBackgroundColor(Dimens.COLOR_TITLE_BG);
      result.setPadding(Dimens.SPACING_M, 0, Dimens.SPACING_M, 0);

      RelativeLayout leftRelative = new RelativeLayout(mContext);
      leftRelative.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParams.topMargin = Dimens.SPACING_S;
      layoutParams.bottomMargin = Dimens.SPACING_S;
      if (account == null || TextUtils.isEmpty(userName)) {

         TextView userNameView = createLabel("尊敬的用户", Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
         layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         userNameView.setLayoutParams(layoutParams);
         leftRelative.addView(userNameView);

      } else {
         // Screens with a density factor of 1.0 or less get the shorter "account" label and
         // smaller button padding.
         String isIntegrate = DeviceInfo.getDpi() <= 1.0F ? "账号：" : "和游戏账号：";

         TextView txt = createLabel(isIntegrate, Color.GRAY, Dimens.TEXT_SIZE_NORMAL);

         TextView userNameView = createLabel(Utils.truncate(userName, 11), Dimens.COLOR_LINK, Dimens.TEXT_SIZE_NORMAL);
         userNameView.setSingleLine(true);
         userNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
         userNameView.setFocusable(true);
         userNameView.setFocusableInTouchMode(true);

         RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         pp.topMargin = Dimens.SPACING_S;
         pp.bottomMargin = Dimens.SPACING_S;
         txt.setId(1);
         txt.setLayoutParams(pp);

         layoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
         userNameView.setLayoutParams(layoutParams);
         leftRelative.addView(txt);
         leftRelative.addView(userNameView);
         leftRelative.requestFocus();
      }

      RelativeLayout rightRelative = new RelativeLayout(mContext);
      RelativeLayout.LayoutParams rightlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      rightlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      rightRelative.setLayoutParams(rightlp);
      rightRelative.setId(3);
      if (!TextUtils.isEmpty(userName) && points > -1) {
         RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         pp.topMargin = Dimens.SPACING_S;
         pp.bottomMargin = Dimens.SPACING_S;
         String point = new StringBuilder(String.valueOf(points)).toString();
         String pointDesc = points > 99999 ? ">10万" : point;

         TextView income = createLabel(Utils.formatPlaceholders("余额:{0}点\t", new String[] { pointDesc }), Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
         income.setPadding(0, 0, Dimens.SPACING_XS, 0);
         pp.addRule(RelativeLayout.LEFT_OF, 2);
         income.setLayoutParams(pp);
         rightRelative.addView(income);
      }

      int padding;
      Button rechargeButton = createConfiguredButton(false, "充值", Color.GRAY, Dimens.TEXT_SIZE_NORMAL, -1, 9);
      rechargeButton.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v) {

            // Without a network the recharge button shows an error, without an account it opens
            // login, and on the first use it fetches options; later taps reuse the cached options
            // and pass the current balance in the account node.
            if (!Utils.isNetworkConnected(mContext)) {
               // 提示网络不可用
               BillingManager.showNetworkError(mContext);
            } else if (account == null) {
               parent.showView(new LoginAccountView(mContext, true));
            } else {
               if (rechargeView == null) {
                  loadRechargeOptions();
               } else {
                  account.set("point", points + "");
                  rechargeView = new RechargeModeView(mContext, null, BillingView.this, account, mIsQuerySuccess, rechargeOptions);
                  parent.showView(rechargeView);
               }
            }

         }
      });

      if (DeviceInfo.getDpi() <= 1.0F) {
         padding = Dimens.SPACING_S;
      } else {
         padding = Dimens.SPACING_L;
      }
      rechargeButton.setPadding(padding, Dimens.SPACING_XS, padding, Dimens.SPACING_XS);
      rechargeButton.setTextColor(Color.GRAY);
      rechargeButton.setId(2);
      rechargeButton.setTextSize(Dimens.TEXT_SIZE_NORMAL);
      RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      para.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      para.addRule(RelativeLayout.CENTER_VERTICAL);
      para.topMargin = Dimens.SPACING_S;
      para.bottomMargin = Dimens.SPACING_S;
      rechargeButton.setLayoutParams(para);

      rightRelative.addView(rechargeButton);

      ImageView saleView = createImageView("gc_recharge_sale");

      if (saleView != null && payCardMarket != null) {
         RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         saleView.setLayoutParams(rlp);
         rightRelative.addView(saleView);
      }

      result.addView(rightRelative);
      result.addView(leftRelative);
      return result;
   }

   /**
    * The price section is built before the deduction row on purpose. createPackageInfoLayout sets
    * hasSubscribedPackage, then createDiscountHintView may clear showPrice, and
    * createDeductionLayout reads showPrice.
    */
   private LinearLayout createPurchaseHeader() {

      int textSize = Dimens.TEXT_SIZE_NORMAL;
      LinearLayout headerContainer = createLinearContainer(true, true, Gravity.LEFT, 0);
      headerContainer.addView(createLabelRow(Utils.formatPlaceholders("购买：{0}", new String[] { billingInfo.get("consumername") }), 0, textSize, Dimens.SPACING_M));
      headerContainer.addView(createDivider());
      headerContainer.addView(createPriceAndPackageLayout());
      headerContainer.addView(createDivider());
      headerContainer.addView(createDeductionLayout());
      if (!landscape) {
         headerContainer.addView(createColoredBar(true, Dimens.COLOR_DIVIDER, Dimens.SPACING_S));
      }
      return headerContainer;
   }

   /**
    * Portrait price section: the price with the package offer beside it, then the discount line
    * and the subscription hint, each only when present. The package layout is built before the
    * hint, which depends on hasSubscribedPackage.
    */
   private LinearLayout createPriceAndPackageLayout() {

      LinearLayout priceContainer = createLinearContainer(true, true, Gravity.CENTER_VERTICAL | Gravity.LEFT, Dimens.SPACING_M);
      computeDiscountPrice();

      TextView priceText = getOriginalPriceText2();
      priceText.setSingleLine(true);

      LinearLayout priceWrapper = createLinearContainer(false, true, Gravity.LEFT, 0);

      LinearLayout packageWrapper = createPackageInfoLayout();

      priceText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));

      if (packageWrapper.getLayoutParams() != null) {
         ((LayoutParams) packageWrapper.getLayoutParams()).weight = 1;
         ((LayoutParams) packageWrapper.getLayoutParams()).gravity = Gravity.RIGHT;
         // Gives focus to the package offer link, presumably so a long single-line text can
         // scroll; only the request itself is certain from this code.
         packageWrapper.requestFocus();

      }

      priceWrapper.addView(priceText);
      priceWrapper.addView(packageWrapper);
      LinearLayout discountInfo = createDiscountInfoLayout();

      TextView discountHint = createDiscountHintView();
      priceContainer.addView(priceWrapper);
      if (discountInfo != null) {
         priceContainer.addView(discountInfo);
      }
      if (discountHint != null) {
         priceContainer.addView(discountHint);
      }
      return priceContainer;

   }

   /**
    * Link to SubscribeManager's extra market info, or an empty layout when there is none or it is
    * a leaf. The click passes the current discount ids so the order view can report them.
    */
   private LinearLayout getMarketLayout(int textSize) {
      final XmlNode info = SubscribeManager.getInstance().getExtraInfo();
      if (info == null || info.isLeaf()) {
         return new LinearLayout(mContext);
      }
      TextView goMarketLable = createUnderlinedLink(info.get("markettitle"), Color.GRAY, textSize, new OnClickListener() {
         @Override
         public void onClick(View v) {
            reportSubscribeEvent("E0004");

            String discountType = "";
            String promotionType = "";
            if (discountInfo != null) {
               discountType = discountInfo.get("discountid");
               promotionType = discountInfo.get("promotionid");
            }

            showSubscribeView(info, false, discountType, promotionType, null, true);
         }
      });
      return alignViews(Dimens.Alignment.ALIGN_RIGHT, true, Dimens.SPACING_S, new View[] { goMarketLable });
   }

   /**
    * Finishes first, then logs out, clears the cached user data and opens a fresh login view.
    */
   private void logout() {
      finish();
      LoginManager.getInstance().logoutUser();
      LoginManager.getInstance().clearUserCache();
      ViewLauncher.showView(mContext, new LoginAccountView(mContext, true), true);
   }

   /**
    * True only when campaign, package and props data are all present and the campaign list is
    * non-empty.
    */
   private boolean hasPackageInfo() {
      return campaignInfo != null && packageInfo != null && propsInfo != null && campaignInfos != null && !campaignInfos.isEmpty();
   }

   /**
    * Under policy entry 5, the payer counts as someone else unless phoneNumber is non-empty and
    * equals currentTel; an empty phoneNumber therefore counts as a friend.
    */
   private boolean isPayByOther() {
      Utils.log(TAG, "mPhoneNumber:" + phoneNumber);
      Utils.log(TAG, "mCurrentTel:" + currentTel);
      boolean phoneNumberIsCurrent = (!TextUtils.isEmpty(phoneNumber) && phoneNumber.equals(currentTel)) ? true : false;
      return ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payRule) && !phoneNumberIsCurrent;
   }

   /**
    * Keeps the previous payCardMarket when there is no account or no market config; a missing or
    * leaf paycardmarket node clears it.
    */
   private void loadPayCardMarket() {
      if (account != null) {
         XmlNode config = RechargeManager.getInstance().getMarketConfig();
         if (config != null) {
            XmlNode payCardMarket = config.findNode("paycardmarket");
            if (payCardMarket == null || payCardMarket.isLeaf()) {
               payCardMarket = null;
            }
            this.payCardMarket = payCardMarket;
         }
      }
   }

   /**
    * True only when issubscribed is exactly "0"; a missing value counts as not known, not as
    * unsubscribed.
    */
   private boolean isNotSubscribed() {
      return packageInfo != null && !TextUtils.isEmpty(packageInfo.get("issubscribed")) && "0".equals(packageInfo.get("issubscribed"));
   }

   /**
    * Builds an order with the default session, asks for a session, then rebuilds the request. A
    * non-empty result of any length other than 8 is put into a new order passed to callSoIRC; a
    * result of exactly 8 characters is passed with the first order to callSoIRE. The request then
    * goes out by SMS.
    */
   private void sendPayWithSession() {
      final String neededData = ChargeRequests.buildCompressedOrder(mContext, payRule, mPropsId, "@@" + DEFAULT_SESSION_CODE, extraInfo);
      ChargeRequests.getThirdPartySession(ChargeRequests.callSoIRD(mContext, neededData, "0"), mPropsId, null, new ChargeRequests.SessionCallback() {
         @Override
         public void onFailure(String resultInfo) {
            dismissProgressDialog();
            payCallback.onResult(2, billingIndex, resultInfo);
         }

         @Override
         public void onSuccess(String result) {
            if (TextUtils.isEmpty(result)) {
               dismissProgressDialog();
               payCallback.onResult(2, billingIndex, "No session");

               return;
            }

            String request = null;
            if (result.length() != 8) {
               String source = ChargeRequests.buildCompressedOrder(mContext, payRule, mPropsId, result, extraInfo);
               request = ChargeRequests.callSoIRC(mContext, source, "0");
            } else {
               request = ChargeRequests.callSoIRE(mContext, neededData, result);
            }

            sendSmsRequest(request);
         }
      });
   }

   /**
    * Same session steps as sendPayWithSession, but with buildSubscribeUrl and variant "1", and the
    * request goes to verifyAndPay instead of SMS.
    */
   private void sendPayWithSessionSecond() {
      final String neededData = ChargeRequests.buildSubscribeUrl(mContext, payRule, null, null, billingInfo.get("consumercode"), ChargeRequests.ZERO_PADDINGS[7], extraInfo);
      ChargeRequests.getThirdPartySession(ChargeRequests.callSoIRD(mContext, neededData, "1"), billingInfo.get("consumercode"), null, new ChargeRequests.SessionCallback() {
         @Override
         public void onFailure(String resultInfo) {
            dismissProgressDialog();
            payCallback.onResult(2, billingIndex, resultInfo);
         }

         @Override
         public void onSuccess(String result) {
            if (TextUtils.isEmpty(result)) {
               dismissProgressDialog();
               payCallback.onResult(2, billingIndex, "No session");

               return;
            }

            String request = null;
            if (result.length() != 8) {
               String source = ChargeRequests.buildSubscribeUrl(mContext, payRule, null, null, billingInfo.get("consumercode"), result, extraInfo);
               request = ChargeRequests.callSoIRC(mContext, source, "1");
            } else {
               request = ChargeRequests.callSoIRE(mContext, neededData, result);
            }

            verifyAndPay(billingInfo.get("consumercode"), request, payCallback);
         }
      });
   }

   /**
    * Only after a subscribed package has been seen. A fully free prop hides the price row and says
    * the item is free. An equitytype "2" prop shows its remaining uses, e.g. "3", and keeps the
    * price row hidden unless the remaining count is "0".
    */
   private TextView createDiscountHintView() {
      if (!hasSubscribedPackage) {
         return null;
      }
      String packageNameString = "";
      String equityValue = "";
      String equityType = "";
      String remainEquityValue = "";
      if (packageInfo != null) {
         packageNameString = packageInfo.get("packagename");
         // packageInfo and propsInfo are set together by hasPackageInfo's callers, so propsInfo is
         // expected to be non-null here.
         equityValue = propsInfo.get("equityvalue");
         equityType = propsInfo.get("equitytype");
         remainEquityValue = propsInfo.get("remainequityvalue");
      }

      int textSize = Dimens.TEXT_SIZE_NORMAL;
      TextView discountHint = null;
      if (!TextUtils.isEmpty(equityValue) && !TextUtils.isEmpty(remainEquityValue) && "0".equals(equityValue) && "0".equals(remainEquityValue)) {
         showPrice = false;
         discountHint = createLabel(Utils.formatPlaceholders("您已订购{0}，可免费使用", new String[] { packageNameString }), Color.GRAY, textSize);
      } else if (!TextUtils.isEmpty(remainEquityValue) && !TextUtils.isEmpty(equityValue) && "2".equals(equityType)) {
         showPrice = "0".equals(remainEquityValue);
         discountHint = createLabel(Utils.formatPlaceholders("您已订购{0}，本月免费使用道具剩余次数：{1}次", new String[] { packageNameString, remainEquityValue }), Color.GRAY, textSize);
      }

      return discountHint;
   }

   /**
    * Fetches recharge options behind a progress dialog. A non-empty list is cached and opens the
    * recharge view; an empty list only shows a toast.
    */
   private void loadRechargeOptions() {
      showProgressDialog("正在处理...", false);

      AccountApi.queryRechargeOptions(new ResultCallback() {

         @Override
         public void onSuccess(Object res) {
            dismissProgressDialog();

            if (res instanceof XmlNode) {
               XmlNode data = (XmlNode) res;
               data = data.findNode("rechargeoptions");
               rechargeOptions = data.getChildren();
               if (rechargeOptions != null && rechargeOptions.size() > 0) {

                  rechargeView = new RechargeModeView(mContext, null, BillingView.this, account, mIsQuerySuccess, rechargeOptions);
                  parent.showView(rechargeView);
               } else {
                  Utils.showToastString(mContext, "获取充值数据失败");
               }
            }
         }

         @Override
         public void onFailure(String errorCode, String errorMsg) {
            dismissProgressDialog();
            RechargeManager.showRechargeError(mContext, errorCode, errorMsg);
         }
      });

   }

   /**
    * For games that are not type two, it scans the channel status list. The SMS check matches
    * status "1", or "3" on a rooted device; the other check matches "2", or "4" on a rooted
    * device. The first match returns true; type-two games and an empty list give false.
    */
   public boolean checkAccountStatus(boolean smsNumberCheck) {
      if (!BillingManager.isGameTypeTwo()) {
         List<XmlNode> preferences = BillingManager.getInstance().getChannelStatusList();
         if (preferences == null || preferences.size() < 1) {
            return false;
         }
         for (int i = 0; i < preferences.size(); i++) {
            XmlNode temp = preferences.get(i);
            String status = temp.get("status");
            if (smsNumberCheck) {
               if ("1".equals(status) || ("3".equals(status) && cn.cmgame.device.DeviceInfo.isRoot())) {
                  return true;
               }
            } else {
               if ("2".equals(status) || ("4".equals(status) && cn.cmgame.device.DeviceInfo.isRoot())) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Notice about the SMS fee, shown in the footer for the SMS charge case.
    */
   private LinearLayout createSmsFeeTip() {
      LinearLayout smsFee = createLinearContainer(false, true, Gravity.LEFT, 0);
      smsFee.setPadding(Dimens.SPACING_M, Dimens.SPACING_L, Dimens.SPACING_M, Dimens.SPACING_L);
      TextView alertText = createLabel("本次付费将通过短信方式发送，可能会收取0.1元-0.15元的短信通信费用(具体可参见当地短信资费标准)。", Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
      smsFee.addView(alertText);
      return smsFee;
   }

   /**
    * True only after a successful discount query that found neither a discount nor a promotion.
    */
   private boolean shouldShowFreeHint() {
      Const.DiscountType type = discountType;
      return discountLoaded && Const.DiscountType.NONE == type ? true : false;
   }

   /**
    * Counts pay attempts in internal storage. An empty value starts the count at "1"; otherwise
    * the stored number is increased by one.
    */
   private void recordChargeTimes() {

      String chargeTimes = DataStore.getInternalData(mContext, "_charge_times");
      if (TextUtils.isEmpty(chargeTimes)) {
         DataStore.setInternalData(mContext, "_charge_times", "1");
      } else {
         int times = Integer.valueOf(chargeTimes).intValue() + 1;
         DataStore.setInternalData(mContext, "_charge_times", new StringBuilder(String.valueOf(times)).toString());
      }
   }

   /**
    * Checks the local spending total against the account's limit for this game type. If more than
    * limitCycle hours have passed since localtime, it stores now as the new start, clears the
    * stored total and returns false. Otherwise the total must exceed limitNum. Example: limitCycle
    * "24" gives a window of 86,400,000 ms.
    */
   private boolean isOverLimit() {
      // DJ和WY订购限额
      Utils.log(TAG, "getLocalSmsMoney()");

      String payLimit = "0";
      float allSmsMoney = 0f;
      Float.valueOf(0f);

      String limitType;
      String localSmsMoney;
      if (BillingManager.isGameTypeTwo()) { // 网游
         limitType = "2";
         localSmsMoney = LoginManager.getInstance().getSmsMoneyLimit(true);
      } else {
         limitType = "1";
         localSmsMoney = LoginManager.getInstance().getSmsMoneyLimit(false);
      }
      if (!TextUtils.isEmpty(localSmsMoney)) {
         allSmsMoney = Float.valueOf(localSmsMoney);
      }

      long perChargeTime = System.currentTimeMillis();
      // This local account shadows the field and holds the default user with its limit list.
      XmlNode account = LoginManager.getInstance().getDefaultUser();
      String limitMoney = "0";
      if (account != null) {
         payLimit = account.get("localtime");
         XmlNode smsMoneyLimit = account.findNode("limitMoneyList");
         List<XmlNode> smsMoneyNodes = smsMoneyLimit.getChildren();
         for (XmlNode child : smsMoneyNodes) {
            if (limitType.equals(child.get("limitType"))) {
               limitMoney = child.get("limitNum");
               limitCycle = child.get("limitCycle");
               Utils.log(TAG, "limitStr:" + limitMoney);
               break;
            }
         }
      }

      // Without a default user, localtime stays "0" and the window has always passed, so the
      // result is false. The same holds while limitCycle is "0".
      long timeLong = Long.valueOf(payLimit);
      float moneyLimit = Float.valueOf(limitMoney);
      int timeLimit = Integer.valueOf(limitCycle);
      Utils.log(TAG, "limitMoney:" + moneyLimit + ";localMoney:" + allSmsMoney + ";mLimitTime:" + limitCycle);
      if (BillingManager.isGameTypeTwo()) {
         if (perChargeTime > timeLimit * 3600000L + timeLong) {
            Utils.log(TAG, "validate WY");
            if (account != null) {
               account.set("localtime", "" + perChargeTime);
               DataStore.setExternalData(mContext, Const.PI + "_LOCAL_SMS_LIMIT", XmlDom.toXmlString(account, true));
            }
            DataStore.removeExternalData(mContext, "last_sms_money_online_" + Const.PI);
            return false; // 大于规定时间，清零
         } else {
            if (allSmsMoney > moneyLimit) {
               Utils.log(TAG, "超额");
               return true;
            }
         }
      } else {
         Utils.log(TAG, "currentTime:" + perChargeTime + ";limitCycle:" + timeLimit * 3600000L + ";localTime:" + timeLong);
         if (perChargeTime > timeLimit * 3600000L + timeLong) {
            Utils.log(TAG, "validate DJ");
            if (account != null) {
               account.set("localtime", "" + perChargeTime);
               DataStore.setExternalData(mContext, Const.PI + "_LOCAL_SMS_LIMIT", XmlDom.toXmlString(account, true));
            }
            DataStore.removeExternalData(mContext, "last_sms_money__" + Const.PI);
            return false; // 大于规定时间，清零
         } else {
            if (allSmsMoney > moneyLimit) {
               Utils.log(TAG, "超额");
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Adds this charge, in yuan, to the stored spending total for the game type. With a discount it
    * adds discountPrice; otherwise it adds the item price in fen converted to yuan. Example: a
    * total of 5.0 and a price of "1000" stores "15.0".
    */
   private void recordPayMoney() {
      // DJ和WY订购累计
      float localMoney = 0f;
      float allSmsMoney = 0f;

      String handler;
      if (BillingManager.isGameTypeTwo()) {
         handler = LoginManager.getInstance().getSmsMoneyLimit(true);
      } else {
         handler = LoginManager.getInstance().getSmsMoneyLimit(false);
      }
      if (!TextUtils.isEmpty(handler)) {
         allSmsMoney = Float.valueOf(handler).floatValue();
      }

      if (!isNoDiscount2()) { // 存在优惠
         if (!TextUtils.isEmpty(discountPrice)) {
            localMoney = Float.valueOf(discountPrice).floatValue();
         }
      } else { // 不存在优惠
         String money = billingInfo.get("price");
         localMoney = Float.valueOf(Utils.floatToYuanString(Float.valueOf(money).floatValue())).floatValue();
      }

      if (BillingManager.isGameTypeTwo()) {
         // 网游
         LoginManager.getInstance().saveSmsMoneyLimit(allSmsMoney + localMoney + "", true);
      } else {
         // 单机
         LoginManager.getInstance().saveSmsMoneyLimit(allSmsMoney + localMoney + "", false);
      }
   }

   /**
    * Only with a network. A valid, unexpired logged-in item whose tel matches currentTel starts
    * the refresh at once. Otherwise, for games that are not type two and without auto-login, an
    * existing secondary user starts the refresh, or a secondary login runs first and reloads the
    * user on success.
    */
   private void checkLoginState() {
      if (Utils.isNetworkConnected(mContext)) {
         XmlNode loginUser = BillingManager.getCurrentChargeItem();
         if (loginUser != null && !LoginManager.getInstance().isLoginExpired(loginUser) && !TextUtils.isEmpty(currentTel) && currentTel.equals(loginUser.get("tel"))) {
            refreshAllAsync();
         } else if (!BillingManager.isGameTypeTwo() && !LoginManager.getInstance().isAutoLoginEnabled()) {
            if (LoginManager.getInstance().getSecondaryUser() != null) {
               refreshAllAsync();
            } else {
               LoginManager.getInstance().loginSecondaryUser(new ResultCallback() {

                  @Override
                  public void onSuccess(Object res) {
                     loadUserInfo();
                     refreshAllAsync();
                  }

                  @Override
                  public void onFailure(String errorCode, String errorMsg) {

                  }
               });
            }
         }
      }
   }

   /**
    * The title is decided in order, and each later check overrides the earlier ones: "get SMS
    * code" for policy entry 5 before a code is sent, "set password", "order now" for an
    * unsubscribed type-4 package, then "claim now" for a free prop outside entry 5. The flags are
    * captured when the button is built, so a click acts on the state of the last rebuild.
    */
   private Button createPayButton(float textSize) {
      String title;
      if (ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payRule) && payMode != SMS_VERIFIED_MODE_CODE) {
         title = "获取短信验证码";
      } else {
         title = "确 认 支 付";
      }

      if (!hasPassword && ChargeRequests.SUBSCRIBE_POLICIES[4].equals(payRule)) {
         title = "设置密码";
      }

      String isOrder;
      if (packageInfo != null) {
         isOrder = packageInfo.get("issubscribed");
      } else {
         isOrder = "";
      }

      boolean isBtnSubscribe = 4 == id && !"1".equals(isOrder) ? true : false;
      if (isBtnSubscribe && !TextUtils.isEmpty(isOrder)) {
         title = "立即订购";
      }

      boolean isNeedReceiveFree = canReceiveFree() && !ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payRule) ? true : false;
      if (isNeedReceiveFree) {
         title = "立即领取";
      }
      final boolean isSMSVer = "获取短信验证码".equals(title);
      final boolean isSubscribe = isBtnSubscribe;
      final boolean isBtnReceive = isNeedReceiveFree;
      Button button = createSelectableButton(title, true, textSize, new OnClickListener() {
         @Override
         public void onClick(View view) {
            Utils.log("GameSdk", "BillingView.Pay");
            if (isSubscribe && campaignInfo != null && packageInfo != null) {
               reportSubscribeEvent("E0004_3");
               String campaignId = campaignInfo != null ? campaignInfo.get("campid") : "";
               showSubscribeView(packageInfo, false, null, null, campaignId, false);
            } else if (!hasPassword && ChargeRequests.SUBSCRIBE_POLICIES[4].equals(payRule)) {
               parent.showView(new SecuritySetView(mContext, account, BillingView.this));
            } else if (isBtnReceive) {
               receiveProps(campaignInfo.get("campid"), packageInfo.get("packageid"), mPropsId, extraInfo);
            } else {
               Utils.log("GameSdk", "BillingView.Pay>>>");
               // Policy entries 1 and 2, with payconfirm "1" in the charge config, go through a
               // confirm dialog first; only its confirm button calls doPay.
               boolean hasConfirm = ChargeRequests.SUBSCRIBE_POLICIES[1].equals(payRule) || ChargeRequests.SUBSCRIBE_POLICIES[2].equals(payRule);
               final boolean needConfirm = "1".equals(BillingManager.getInstance().getChargeConfig().get("payconfirm"));
               if (hasConfirm && needConfirm) {
                  Utils.log("GameSdk", "BillingView.Pay>>>Confirm");
                  final BillingConfirmView confirmView = new BillingConfirmView(mContext);
                  confirmView.showConfirm(new OnClickListener() {

                     @Override
                     public void onClick(View v) {
                        confirmView.dismissDialog();
                        reportEvent("E0002_2");
                     }
                  }, new OnClickListener() {

                     @Override
                     public void onClick(View v) {
                        confirmView.dismissDialog();
                        doPay();
                        reportEvent("E0002_1");
                     }
                  });

                  reportEvent("E0002");
                  reportEvent("E0002_4");
               } else {
                  Utils.log("GameSdk", "BillingView.Pay>>>Charge");
                  doPay();
                  reportEvent(isSMSVer ? "E0002_5" : "E0002");
               }
            }
         }
      });

      button.setPadding(0, Dimens.SPACING_S, 0, Dimens.SPACING_S);
      button.setTextSize(Dimens.TEXT_SIZE_LARGE);
      return button;
   }

   /**
    * Dispatches by payMode: -4 gamepad, -3 and 1 the HTTP path, 0 the network check, 2 the request
    * for a verification code. An unknown mode does nothing, but the attempt counter still goes up.
    */
   private void doPay() {
      switch (payMode) {
         case GAMEPAD_MODE_CODE:
            chargeByGamepad();
            break;
         case SMS_VERIFIED_MODE_CODE:
            chargeByHttp();
            break;
         case 0:
            chargeByNetwork();
            break;
         case 1:
            chargeByHttp();
            break;
         case 2:
            chargeBySms();
            break;
         default:
            break;
      }
      recordChargeTimes();
   }

   /**
    * Validates the typed number (non-empty and matching the mobile pattern) and the network,
    * stores it in phoneNumber, then asks for a verification code. On success it switches to mode
    * -3, saves or removes the remembered number, and posts WHAT_SMS_CODE to show the code input.
    */
   private void chargeBySms() {
      Utils.log(TAG, "chargeByCmnet4GetVericode()1");

      if (phoneInput != null && !TextUtils.isEmpty(phoneInput.getText().toString())) {
         String phoneNumber = phoneInput.getText().toString();

         if (!Utils.matchesMobilePattern(phoneNumber)) {
            Utils.showToastString(mContext, "请输入有效的移动手机号码！");
         } else if (!Utils.isNetworkConnected(mContext)) {
            Utils.showToastString(mContext, "网络连接失败，请设置网络后重试！");
         } else {
            this.phoneNumber = phoneNumber;
            Utils.log(TAG, "chargeByCmnet4GetVericode()2");

            showProgressDialog("正在处理...", false);

            ChargeRequests.getVerifyCode(this.phoneNumber, billingInfo.get("consumercode"), new ResultCallback() {

               @Override
               public void onSuccess(Object res) {
                  dismissProgressDialog();
                  Utils.log(TAG, "chargeByCmnet4GetVericode()3");
                  payMode = SMS_VERIFIED_MODE_CODE;
                  if (rememberPhone) {
                     LoginManager.getInstance().savePhoneNumber(BillingView.this.phoneNumber);
                  } else {
                     DataStore.removeExternalData(mContext, "last_user_pay_num_" + Const.PI);
                  }

                  getHandler().sendEmptyMessage(WHAT_SMS_CODE);
               }

               @Override
               public void onFailure(String errorCode, String errorMsg) {
                  dismissProgressDialog();
                  Utils.showToastString(mContext, "短信验证码获取失败");
               }
            });
         }

      } else {
         Utils.showToastString(mContext, "请输入有效的移动手机号码！");
      }
   }

   /**
    * Uses the stored gamepad session or the default code, then asks the buy URL for an order with
    * the device id. The reply's transaction id, dice code and password flag go to gamepadView,
    * which shows the confirm dialog for needpw "0" and the password dialog otherwise.
    */
   private void chargeByGamepad() {
      String sessionId = DataStore.getInternalData(mContext, "_GamePad_Session");
      sessionCode = TextUtils.isEmpty(sessionId) ? DEFAULT_SESSION_CODE : sessionId;
      String smsurl = BillingManager.getInstance().getGameInfo().get("usr-buy-url");
      final String deviceCode = GamepadHelper.getOrCreateInstance().getGamepad().getDeviceId();

      showProgressDialog("正在处理...", false);
      ChargeRequests.requestUrl(smsurl, mPropsId, deviceCode, sessionCode, new ResultCallback() {
         @Override
         public void onSuccess(Object res) {
            // A response that is not an XmlNode is handled as a failure, with its own code and
            // message.
            if (!(res instanceof XmlNode)) {
               onFailure("-1", "No response of request to charge...");
               return;
            }

            dismissProgressDialog();
            XmlNode data = (XmlNode) res;
            String transId = data.get("transactionid");
            String diceCode = data.get("dicecode");
            String needPassword = data.get("needpw");
            GamepadHelper.getOrCreateInstance().getGamepad().setDiceCode(diceCode);
            Bundle bundle = new Bundle();
            bundle.putString("pid_index", billingIndex);
            bundle.putString("transId", transId);
            bundle.putString("dice_code", diceCode);
            bundle.putString("need_password", needPassword);
            gamepadView.setData(bundle);

            if ("0".equals(needPassword)) {
               gamepadView.showConfirmDialog();
            } else {
               gamepadView.showPasswordDialog();
            }

         }

         @Override
         public void onFailure(String errorCode, String errorMsg) {
            dismissProgressDialog();
            // Every failure reports 2 to payCallback, which finishes the view, and then shows a
            // toast chosen by the error code.
            if (payCallback != null) {
               payCallback.onResult(2, billingIndex, "Sending billing request failed.");
            }

            if ("201220".equals(errorCode)) {
               Utils.showToastString(mContext, "设备码查询失败！");
            } else if ("201221".equals(errorCode)) {
               Utils.showToastString(mContext, "支付码校验失败！");
            } else if ("201222".equals(errorCode)) {
               Utils.showToastString(mContext, "请求付费订单号失败！");
            } else {
               Utils.showToastString(mContext, "手机付费失败，请进入大厅确认手柄与手机绑定关系后，重试！");
            }
         }
      });
   }

   /**
    * No network or WiFi goes to chargeByRules. A known account name goes straight to chargeByHttp.
    * Otherwise the client phone number is fetched first: success leads to chargeByHttp and failure
    * to chargeByRules.
    */
   private void chargeByNetwork() {
      Utils.log("GameSdk", "BillingView.Pay>>>Charge>>>Check");

      if (!Utils.isNetworkConnected(mContext)) {
         Utils.log("GameSdk", "BillingView.Pay>>>Charge>>>NoNetwork");
         chargeByRules();
      } else if (Config.NetworkType.WIFI.equals(DeviceInfo.getNetworkType())) {
         Utils.log("GameSdk", "BillingView.Pay>>>Charge>>>WiFi");
         chargeByRules();
      } else if (!TextUtils.isEmpty(LoginManager.getInstance().getAccountName())) {
         chargeByHttp();
      } else {
         showProgressDialog("正在处理...", false);

         LoginManager.getClientTel(new SimpleCallback() {
            @Override
            public void onFailure(String resultInfo) {
               dismissProgressDialog();
               chargeByRules();
            }

            @Override
            public void onSuccess(String resultInfo) {
               dismissProgressDialog();
               chargeByHttp();
            }
         });
      }
   }

   /**
    * Charges by rule, with the over-limit check before each paid request. Entry 1 sends a
    * default-session order by SMS; entry 2 asks for a session first; entry 3 checks the captcha
    * with the server; entry 4 logs in with the password and then uses sendPayWithSession. Any
    * other rule goes to chargeByHttp.
    */
   private void chargeByRules() {
      Utils.log("GameSdk", "BillingView.Pay>>>Charge>>>Rules[" + payRule + "]");
      if (requesting) {
         return;
      }

      if (ChargeRequests.SUBSCRIBE_POLICIES[1].equals(payRule)) {
         if (isOverLimit()) {
            dismissProgressDialog();
            showErrorDialog(Utils.formatPlaceholders("过去{0}小时之内，您累计消费的金额过高哦\n为保护您的话费安全，请休息一会，稍后再试！", new String[] { limitCycle }));
         } else {
            Utils.log("GameSdk", "BillingView.Pay>>>Charge>>>Rules[1]>>>Limit");
            // requesting is set before the request is built, so a second tap during sending
            // returns at the guard above.
            requesting = true;
            showProgressDialog("正在处理...", false);

            String neededData = ChargeRequests.buildCompressedOrder(mContext, payRule, mPropsId, "@@" + DEFAULT_SESSION_CODE, extraInfo);
            String request = ChargeRequests.callSoIRC(mContext, neededData, "0");
            Utils.log("GameSdk", "BillingView.Pay>>>Charge>>>Rules[1]>>>Limit>>>Send");
            sendSmsRequest(request);
         }
      } else if (ChargeRequests.SUBSCRIBE_POLICIES[2].equals(payRule)) {
         if (isOverLimit()) {
            dismissProgressDialog();
            showErrorDialog(Utils.formatPlaceholders("过去{0}小时之内，您累计消费的金额过高哦\n为保护您的话费安全，请休息一会，稍后再试！", new String[] { limitCycle }));
         } else {
            Utils.log("GameSdk", "BillingView.Pay>>>Charge>>>Rules[2]>>>Limit");
            requesting = true;
            showProgressDialog("正在处理...", false);

            final String session = ChargeRequests.buildCompressedOrder(mContext, payRule, mPropsId, "@@" + DEFAULT_SESSION_CODE, extraInfo);
            String req = ChargeRequests.callSoIRD(mContext, session, "0");
            Utils.log("GameSdk", "BillingView.Pay>>>Charge>>>Rules[1]>>>Limit>>>Session");
            ChargeRequests.getThirdPartySession(req, mPropsId, null, new ChargeRequests.SessionCallback() {
               @Override
               public void onFailure(String resultInfo) {
                  requesting = false;
                  dismissProgressDialog();
                  payCallback.onResult(2, billingIndex, resultInfo);
               }

               @Override
               public void onSuccess(String result) {
                  if (TextUtils.isEmpty(result)) {
                     requesting = false;
                     dismissProgressDialog();
                     payCallback.onResult(2, billingIndex, "No session");

                     return;
                  }

                  String request = null;
                  if (result.length() != 8) {
                     String source = ChargeRequests.buildCompressedOrder(mContext, payRule, mPropsId, result, extraInfo);
                     request = ChargeRequests.callSoIRC(mContext, source, "0");
                  } else {
                     request = ChargeRequests.callSoIRE(mContext, session, result);
                  }
                  Utils.log("GameSdk", "BillingView.Pay>>>Charge>>>Rules[2]>>>Limit>>>BillingReq>>>Send");
                  sendSmsRequest(request);
               }
            });
         }
      } else if (ChargeRequests.SUBSCRIBE_POLICIES[3].equals(payRule)) { // 图形验证码
         if (captchaInput == null) {
            Utils.showToastString(mContext, "图形验证码验证失败");
         } else {
            final String captcha = captchaInput.getText().toString();
            // The captcha must be exactly 4 characters and its token exactly 6 before the server
            // check; after the check, the order carries the captcha followed by the token.
            if (TextUtils.isEmpty(captcha) || captcha.length() != 4) {
               Utils.showToastString(mContext, "图形验证码验证失败");
            } else if (TextUtils.isEmpty(sessionCode) || sessionCode.length() != 6) {
               Utils.showToastString(mContext, "获取图形验证码失败，请重试");
            } else {
               if (isOverLimit()) {
                  dismissProgressDialog();
                  showErrorDialog(Utils.formatPlaceholders("过去{0}小时之内，您累计消费的金额过高哦\n为保护您的话费安全，请休息一会，稍后再试！", new String[] { limitCycle }));
               } else {
                  showProgressDialog("正在处理...", false);
                  ChargeRequests.checkPicVerifyCode(billingInfo.get("consumercode"), captcha, sessionCode, new ResultCallback() {

                     @Override
                     public void onSuccess(Object res) {
                        String session = ChargeRequests.buildCompressedOrder(mContext, payRule, billingInfo.get("consumercode"), captcha + sessionCode, extraInfo);
                        String req = ChargeRequests.callSoIRC(mContext, session, "0");
                        sendSmsRequest(req);

                     }

                     @Override
                     public void onFailure(String errorCode, String errorMsg) {
                        dismissProgressDialog();

                        loadCaptcha(captchaImage);
                        Utils.showToastString(mContext, "图形验证码验证失败");
                     }
                  });
               }
            }
         }
      } else if (ChargeRequests.SUBSCRIBE_POLICIES[4].equals(payRule)) {
         if (passwordInput == null) {
            Utils.showToastString(mContext, "支付密码获取失败");
         } else {
            final String password = passwordInput.getText().toString();
            // Passwords must be 6 to 20 characters. The login uses currentTel, and the request is
            // sent whether or not the follow-up userTransLogin succeeds.
            if (TextUtils.isEmpty(password) || password.length() > 20 || password.length() < 6) {
               Utils.showToastString(mContext, "密码输入有误，请输入6-20的数字或字母！");
            } else {
               if (isOverLimit()) {
                  dismissProgressDialog();
                  showErrorDialog(Utils.formatPlaceholders("过去{0}小时之内，您累计消费的金额过高哦\n为保护您的话费安全，请休息一会，稍后再试！", new String[] { limitCycle }));
               } else {
                  showProgressDialog("正在处理...", false);
                  LoginManager.getInstance().loginByAccount(currentTel, password, new ResultCallback() {

                     @Override
                     public void onSuccess(Object res) {
                        if (rememberPassword) {
                           LoginManager.getInstance().saveUserPayPwd(password);
                        } else {
                           LoginManager.getInstance().clearUserPayPwd();
                        }

                        LoginManager.getInstance().userTransLogin((XmlNode) res, new ResultCallback() {

                           @Override
                           public void onSuccess(Object res) {
                              sendPayWithSession();
                           }

                           @Override
                           public void onFailure(String errorCode, String errorMsg) {
                              sendPayWithSession();
                           }
                        });
                     }

                     @Override
                     public void onFailure(String errorCode, String errorMsg) {
                        dismissProgressDialog();
                        if ("601000103".equals(errorCode)) { // 密码错误
                           Utils.showToastString(mContext, "密码输入有误，请输入6-20的数字或字母！");
                        } else {
                           Utils.showToastString(mContext, "登录失败");
                        }
                     }
                  });
               }
            }
         }
      } else { // 短信验证码
         chargeByHttp();
      }
   }

   /**
    * HTTP charging. On WiFi, any rule except policy entry 5 is handed to chargeByRules. Otherwise,
    * entries 1 and 2 get a session and go to verifyAndPay, entry 3 sends the captcha with its
    * token, entry 4 logs in with getBestTel and uses sendPayWithSessionSecond, and any other rule
    * sends phoneNumber with the typed SMS code.
    */
   private void chargeByHttp() {
      Utils.log("GameSdk", "BillingView.Pay>>>Charge>>>Http");
      if (Config.NetworkType.WIFI.equals(BillingManager.getNetworkType()) && !ChargeRequests.SUBSCRIBE_POLICIES[5].equals(payRule)) {
         chargeByRules();
         return;
      }

      if (requesting) {
         return;
      }

      if (ChargeRequests.SUBSCRIBE_POLICIES[1].equals(payRule) || ChargeRequests.SUBSCRIBE_POLICIES[2].equals(payRule)) {
         requesting = true;
         showProgressDialog("正在处理...", false);

         // Same session rule as the other paths: a result of exactly 8 characters goes to
         // callSoIRE with the first request; any other non-empty result is rebuilt into a new URL.
         final String session = ChargeRequests.buildSubscribeUrl(mContext, payRule, null, null, mPropsId, ChargeRequests.ZERO_PADDINGS[7], extraInfo);
         String req = ChargeRequests.callSoIRD(mContext, session, "1");
         ChargeRequests.getThirdPartySession(req, billingInfo.get("consumercode"), null, new ChargeRequests.SessionCallback() {
            @Override
            public void onFailure(String resultInfo) {
               dismissProgressDialog();
               requesting = false;
               payCallback.onResult(2, billingIndex, resultInfo);
            }

            @Override
            public void onSuccess(String result) {
               if (TextUtils.isEmpty(result)) {
                  dismissProgressDialog();
                  requesting = false;
                  payCallback.onResult(2, billingIndex, "No session");

                  return;
               }

               String request = null;
               if (result.length() != 8) {
                  String source = ChargeRequests.buildSubscribeUrl(mContext, payRule, null, null, mPropsId, result, extraInfo);
                  request = ChargeRequests.callSoIRC(mContext, source, "1");

               } else {
                  request = ChargeRequests.callSoIRE(mContext, session, result);
               }
               verifyAndPay(billingInfo.get("consumercode"), request, payCallback);
            }
         });
      } else if (ChargeRequests.SUBSCRIBE_POLICIES[3].equals(payRule)) { // 图形验证码
         if (captchaInput == null) {
            Utils.showToastString(mContext, "图形验证码验证失败");
            return;
         }
         String captcha = captchaInput.getText().toString();
         if (TextUtils.isEmpty(captcha) || captcha.length() != 4) {
            Utils.showToastString(mContext, "图形验证码验证失败");
         } else if (TextUtils.isEmpty(sessionCode) || sessionCode.length() != 6) {
            Utils.showToastString(mContext, "获取图形验证码失败，请重试");
         } else {
            String base = ChargeRequests.buildSubscribeUrl(mContext, payRule, null, captcha, mPropsId, sessionCode, extraInfo);
            String req = ChargeRequests.callSoIRC(mContext, base, "1");
            verifyAndPay(mPropsId, req, payCallback);
         }
      } else if (ChargeRequests.SUBSCRIBE_POLICIES[4].equals(payRule)) {
         if (passwordInput == null) {
            Utils.showToastString(mContext, "支付密码获取失败");
         } else {
            final String password = passwordInput.getText().toString();
            if (TextUtils.isEmpty(password) || password.length() > 20 || password.length() < 6) {
               Utils.showToastString(mContext, "密码输入有误，请输入6-20的数字或字母！");
            } else {
               final String tel = LoginManager.getInstance().getBestTel();
               showProgressDialog("正在处理...", false);
               LoginManager.getInstance().loginByAccount(tel, password, new ResultCallback() {

                  @Override
                  public void onSuccess(Object res) {
                     if (rememberPassword) {
                        LoginManager.getInstance().saveUserPayPwd(password);
                     } else {
                        LoginManager.getInstance().clearUserPayPwd();
                     }

                     LoginManager.getInstance().userTransLogin((XmlNode) res, new ResultCallback() {

                        @Override
                        public void onSuccess(Object res) {
                           sendPayWithSessionSecond();

                        }

                        @Override
                        public void onFailure(String errorCode, String errorMsg) {
                           sendPayWithSessionSecond();
                        }
                     });
                  }

                  @Override
                  public void onFailure(String errorCode, String errorMsg) {
                     dismissProgressDialog();
                     if ("601000103".equals(errorCode)) { // 密码错误
                        Utils.showToastString(mContext, "密码输入有误，请输入6-20的数字或字母！");
                     } else {
                        Utils.showToastString(mContext, "登录失败");
                     }
                  }
               });
            }
         }
      } else {
         if (!Utils.isNetworkConnected(mContext)) {
            Utils.showToastString(mContext, "网络不可用，开启网络才能享受和游戏的会员权益");
            payCallback.onResult(2, billingIndex, "Sending billing request failed.");
         } else if (TextUtils.isEmpty(phoneNumber)) { // 验证手机号码
            Utils.showToastString(mContext, "未找到手机号码，请重试！");
         } else {
            // The SMS code must be non-empty and at most 6 characters. smsCodeInput exists only
            // after createSmsCodeLayout has run, which happens in mode -3 under policy entry 5.
            String smsCode = smsCodeInput.getText().toString();
            if (TextUtils.isEmpty(smsCode)) { // 验证短信验证码
               Utils.showToastString(mContext, "请输入您收到的短信验证码！");
            } else if (smsCode.length() > 6) {
               Utils.showToastString(mContext, "请输入正确的短信验证码！");
            } else {
               String param = ChargeRequests.buildSubscribeUrl(mContext, payRule, phoneNumber, smsCode, mPropsId, null, extraInfo);
               String req = ChargeRequests.callSoIRC(mContext, param, "1");
               showProgressDialog("正在处理...", false);
               verifyAndPay(mPropsId, req, payCallback);
            }
         }
      }
   }

   /**
    * Default session used in orders built before a real session exists, and by chargeByGamepad
    * when no gamepad session is stored.
    */
   private static final String DEFAULT_SESSION_CODE = "00000000";

}
