/*
 * Pays for a billing item with a gamepad. It shows either a plain confirm dialog or a password
 * dialog, fills the password from gamepad keys mapped to digits, and submits a charge using the
 * gamepad's pay id. setData must supply the pid index and transaction id first, since both feed
 * the request and the result callback. The key listener, installed by the constructor and removed
 * after a failure, also lets A retry and B go back on the owning BillingView. Success stores the
 * returned session id, finishes the billing view and reports result 1; failures report result 2.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.ChargeRequests;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.billing.util.Dimens.Alignment;
import cn.cmgame.gamepad.GamepadClient;
import cn.cmgame.gamepad.api.KeyState;
import cn.cmgame.gamepad.context.GamepadHelper;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.DesCrypto;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

public class GamepadView extends BaseView {

    /**
     * Overwritten by the "sessionid" from a successful charge response, which is also written to
     * internal data under "_GamePad_Session".
     */
    private String sessionId = "00000000";
    private String pidIndex;
    private String transId;
    /**
     * Records which dialog was last shown, so the START key confirms with or without a password to
     * match it.
     */
    private boolean usePasswordConfirm;
    private EditText editPassword;
    private BillingView billingView;
    /**
     * Only the password dialog is kept here; the key listener checks whether it is showing before
     * editing the password field.
     */
    private Dialog payDialog;

    /**
     * Bundle keys for the payment extras; setData reads only the pid index and transaction id
     * entries.
     */
    public static final String KEY_DICE_ID = "dice_code";
    public static final String KEY_NEED_PWD = "need_password";
    public static final String KEY_PID_INDEX = "pid_index";
    public static final String KEY_TRANS_ID = "transId";

    public GamepadView(Context context, BillingView billing) {
        super(context);
        billingView = billing;
        // Per setInputFromGamepad's contract, false installs the key listener, so the gamepad
        // drives this view from construction on.
        setInputFromGamepad(false);
    }

    /**
     * Shows a blocking progress dialog, then sends the auth request. Only an XmlNode result counts
     * as success; any other object is routed to onFailure with code "-1".
     */
    private void submitPayment(String transId, String payId, String payPass) {
        showProgressDialog("正在处理...", false);
        ChargeRequests.sendGamePadAuth(transId, payId, payPass, new ResultCallback() {

            @Override
            public void onSuccess(Object obj) {
                if (obj instanceof  XmlNode) {
                    dismissProgressDialog();
                    dismissDialog();
                    XmlNode xml = (XmlNode) obj;
                    sessionId = xml.get("sessionid");
                    DataStore.setInternalData(mContext, "_GamePad_Session", sessionId);
                    // finish billing page
                    if (billingView != null) {
                        billingView.finish();
                    }
                    // The pay callback gets result 1 with the pid index from setData.
                    if (BillingManager.getPayCallback() != null) {
                        BillingManager.getPayCallback().onResult(1, pidIndex, "Pay by gamepad SUCCESS");
                    }
                } else {
                    onFailure("-1", "No response of request to charge...");
                }
            }

            @Override
            public void onFailure(String code, String detail) {
                dismissProgressDialog();
                dismissDialog();
                // Passing true removes the key listener, so gamepad keys stop reaching this view
                // after a failed charge.
                setInputFromGamepad(true);
                // Three server codes get their own toast; any other code, including the "-1" from
                // a non-XML response, gets the generic bind-and-retry message.
                if ("201220".equals(code)) {
                    Utils.showToastString(mContext, "设备码查询失败！");
                } else if ("201221".equals(code)) {
                    Utils.showToastString(mContext, "支付码校验失败！");
                } else if ("201222".equals(code)) {
                    Utils.showToastString(mContext, "请求付费订单号失败！");
                } else {
                   Utils.showToastString(mContext, "手机付费失败，请进入大厅确认手柄与手机绑定关系后，重试！");
                }
                if (BillingManager.getPayCallback() != null) {
                    BillingManager.getPayCallback().onResult(2, pidIndex, detail);
                }
            }
        });
    }

    /**
     * Builds the password dialog body: a key-map logo, a hint that LT resets the input, and the
     * password field. Landscape places hint and field side by side; portrait stacks them with a
     * spacer.
     */
    private LinearLayout buildPasswordLayout() {
        LinearLayout panel = createLinearContainer(true, false,
                Gravity.CENTER, Dimens.paddingMedium);
        ImageView logo = createImageView("gc_gamepad_map_key");
        TextView tip = createLabel(Utils.formatPlaceholders("{0}（{1}）", new String[]{
                "请输入手柄支付密码", "按LT键重置"
        }), Color.BLACK, Dimens.textSizeDialog);
        // Rebuilding the layout replaces editPassword, so the key listener and checkAndPay always
        // use the field from the latest password dialog.
        editPassword = createEditText(
                "请输入手柄支付密码",
                landscape ? 0.3f : 0.5f);
        panel.addView(logo);
        panel.addView(createColoredBar(true, 0, Dimens.spacingSmall));
        if(landscape) {
            panel.addView(alignViews(Alignment.ALIGN_CENTER, false,
                    Dimens.spacingMedium, tip, editPassword));
        } else {
            panel.addView(tip);
            panel.addView(createColoredBar(true, 0, Dimens.spacingSmall));
            panel.addView(editPassword);
        }
        return panel;
    }

    private LinearLayout buildConfirmLayout() {
        LinearLayout panel = createLinearContainer(true, false,
                Gravity.CENTER, Dimens.paddingLarge);
        TextView tip = createLabel(
                "您即将通过游戏手柄完成购买，是否确认？", Color.BLACK, Dimens.textSizeDialog);
        panel.addView(tip);
        return panel;
    }

    /**
     * Returns false without sending anything when a password is required but the field is missing
     * or empty; a toast is shown and the dialog stays open. Also returns false when the gamepad
     * has no pay id; the dialog then closes, the listener is removed and result 2 is reported.
     * Otherwise it starts the charge and returns true before the result is known.
     */
    private boolean checkAndPay(boolean usePwd) {
        boolean startPay = true;
        String payPwd = "";
        String payId = GamepadHelper.getOrCreateInstance().getGamepad().getPayId();
        if (usePwd) {
            if (editPassword == null) {
                Utils.showToastString(mContext, "请输入有效的支付密码！");
                return false;
            }
            payPwd = editPassword.getText().toString();
            if (TextUtils.isEmpty(payPwd)) {
                Utils.showToastString(mContext, "请输入有效的支付密码！");
                return false;
            }
        }
        if (TextUtils.isEmpty(payId)) {
            dismissDialog();
            setInputFromGamepad(true);
            if(BillingManager.getPayCallback() != null) {
                BillingManager.getPayCallback().onResult(2, pidIndex, "Pay by gamepad failed：no pay id");
            }
            startPay = false;
        } else {
            // Only a non-empty password is encrypted, via DesCrypto.encryptToHex with the
            // transaction id; the confirm-only path sends an empty string as the password.
            if (!TextUtils.isEmpty(payPwd)) {
                payPwd = DesCrypto.encryptToHex(payPwd, transId);
            }
            submitPayment(transId, payId, payPwd);
        }
        return startPay;
    }

    /** 弹出输入密码界面 */
    public void showPasswordDialog() {
        // The cancel button has no listener of its own; the pay button validates the typed
        // password. The dialog is kept in payDialog so the key listener can tell when it is
        // showing.
        payDialog = createTwoButtonDialog(null,
                ResourceUtil.getRString("gc_gamepad_confirm_cancel"), ResourceUtil.getRString("gc_gamepad_confirm_pay"),
                null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndPay(true);
            }
        }, buildPasswordLayout());
        payDialog.show();
        // Set after showing, so a START press after this point confirms with the password.
        usePasswordConfirm = true; // using password confirm
    }

    public void showConfirmDialog() {
        // This dialog is not stored in payDialog, so while it shows, gamepad digits are not
        // appended to any password field.
        createTwoButtonDialog(null,
                ResourceUtil.getRString("gc_gamepad_confirm_cancel"), ResourceUtil.getRString("gc_gamepad_confirm_pay"),
                null, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkAndPay(false);
                    }
                }, buildConfirmLayout()).show();
        usePasswordConfirm = false; // not using password confirm
    }

    /**
     * Missing keys leave pidIndex or transId null, and those values are then passed on to the
     * callback and the charge request.
     */
    public void setData(Bundle data) {
        extras = data;
        pidIndex = extras.getString(KEY_PID_INDEX);
        transId = extras.getString(KEY_TRANS_ID);
    }

    /** true removes the gamepad key listener, false installs it. */
    public void setInputFromGamepad(boolean on) {
        // Nothing changes unless both the helper and its gamepad exist.
        if(GamepadHelper.getOrCreateInstance()!= null
                && GamepadHelper.getOrCreateInstance().getGamepad()!= null) {
            if(on) {
                GamepadHelper.getOrCreateInstance().getGamepad().setInputCallback((GamepadClient.KeyStateListener)null);
            } else {
                GamepadHelper.getOrCreateInstance().getGamepad().setInputCallback(new GamepadClient.KeyStateListener() {
                    @Override
                    public void onKeyStates(KeyState[] keys) {
                        // Only keys with a non-zero state are handled. Mapping: up 1, left 2, down
                        // 3, right 4, Y 5, X 6, A 7, B 8, R1 9, L1 0.
                        if(keys != null && keys.length!= 0) {
                            String text = "";
                            // Checked once per batch of key states; digits go into the field only
                            // while the password dialog is showing.
                            boolean isPasswordDialogShowing = payDialog != null && payDialog.isShowing();
                            for( KeyState key : keys) {
                                if( key!= null && key.getKeyState()!=0) {
                                    switch (key.getKeyCode()) {
                                        case KeyEvent.KEYCODE_DPAD_UP:
                                            text = "1";
                                            break;
                                        case KeyEvent.KEYCODE_DPAD_DOWN:
                                            text = "3";
                                            break;
                                        case KeyEvent.KEYCODE_DPAD_LEFT:
                                            text = "2";
                                            break;
                                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                                            text = "4";
                                            break;
                                        // A and B still set a digit, and they also call retry or
                                        // back on the billing view.
                                        case KeyEvent.KEYCODE_BUTTON_A:
                                            text = "7";
                                            if (billingView != null) {
                                                billingView.chargeByGamepadRetry();
                                            }
                                            break;
                                        case KeyEvent.KEYCODE_BUTTON_B:
                                            text = "8";
                                            if (billingView != null) {
                                                billingView.goBack();
                                            }
                                            break;
                                        case KeyEvent.KEYCODE_BUTTON_X:
                                            text = "6";
                                            break;
                                        case KeyEvent.KEYCODE_BUTTON_Y:
                                            text = "5";
                                            break;
                                        case KeyEvent.KEYCODE_BUTTON_L1:
                                            text = "0";
                                            break;
                                        case KeyEvent.KEYCODE_BUTTON_R1:
                                            text = "9";
                                            break;
                                        // L2 clears the password field, but only while the
                                        // password dialog is showing.
                                        case KeyEvent.KEYCODE_BUTTON_L2:
                                            if (editPassword != null && isPasswordDialogShowing) {
                                                editPassword.setText("");
                                            }
                                            break;
                                        // START confirms in the mode of the last dialog shown;
                                        // SELECT just dismisses the dialog.
                                        case KeyEvent.KEYCODE_BUTTON_START:
                                            checkAndPay(usePasswordConfirm);
                                            break;
                                        case KeyEvent.KEYCODE_BUTTON_SELECT:
                                            dismissDialog();
                                            break;
                                        default:
                                            break;
                                    }
                                    // Appends the digit and moves the cursor to the end: a field
                                    // holding "12" plus DPAD_UP becomes "121" with the selection
                                    // at 3.
                                    if (editPassword!= null && isPasswordDialogShowing) {
                                        String old = editPassword.getText().toString();
                                        editPassword.setText(old + text);
                                        editPassword.setSelection(old.length() + text.length());
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
