package cn.cmgame.billing.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.cmgame.sdk.util.Utils;

/**
 * Counts down the wait before a verification code may be requested again: the "获取验证码"
 * control (the label, else the button) is disabled and shows the seconds left, and is enabled
 * again when the time is up or when the request fails (the error is shown).
 */
public class CountdownTimer {
    private static final long WAIT_MS = 60 * 1000L;

    private Context mContext;
    private TextView label;
    private Button button;
    private CharSequence originalText;
    private CountDownTimer timer;

    public CountdownTimer(Context context, TextView label, Button button) {
        this.mContext = context;
        this.label = label;
        this.button = button;
    }

    private TextView control() {
        return label != null ? label : button;
    }

    public void setButton(Button button) {
        this.button = button;
    }

    public void setVisible(boolean visible) {
        if (control() != null) {
            control().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void start() {
        final TextView view = control();
        if (view == null) {
            return;
        }
        if (timer != null) {
            timer.cancel();
        } else {
            originalText = view.getText();
        }
        view.setEnabled(false);
        timer = new CountDownTimer(WAIT_MS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                view.setText((millisUntilFinished / 1000) + "秒后重新获取");
            }

            @Override
            public void onFinish() {
                reset();
            }
        }.start();
    }

    private void reset() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        TextView view = control();
        if (view != null) {
            view.setEnabled(true);
            view.setText(originalText);
        }
    }

    public void onError(String code, String msg) {
        reset();
        Utils.showToastString(mContext, TextUtils.isEmpty(msg) ? "获取验证码失败(" + code + ")" : msg);
    }
}
