/*
 * Builds the shared widget toolkit for billing screens: a horizontal LinearLayout base whose
 * protected factory methods create title bars, buttons, text fields, labels, images, scroll areas
 * and modal dialogs sized from the Dimens values. Most factories build on createLinearContainer,
 * createLabel or createConfiguredButton, which set layout parameters, dip text sizes and
 * RoundDrawables backgrounds. Many also attach touch listeners that show a pressed look and return
 * false, so clicks still fire. Images are resolved through getDrawable, which tries BitmapLoader
 * before ResourceUtil; the image factories return null when neither finds the name, and callers
 * then choose a text fallback. Construction rewrites the global DeviceInfo screen size to match
 * the current orientation. The dialog and progressDialog fields hold the open dialogs so that
 * dismissDialog, dismissProgressDialog and goBack can release them, and goBack also pops the
 * attached Navigator.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.util.BitmapHolder;
import cn.cmgame.billing.util.BitmapLoader;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.util.DeviceInfo;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.Utils;

public class BaseView extends LinearLayout {
    /**
     * Context used for every view, dialog and resource lookup; it is assigned in the constructor
     * before initScreenSize reads the configuration through it.
     */
    protected Context mContext;
    /**
     * The dialog most recently built by createOneButtonDialog or createTwoButtonDialog; building
     * another replaces this reference, and dismissDialog closes and clears it.
     */
    protected Dialog dialog;
    /**
     * The dialog opened by showProgressDialog; dismissProgressDialog closes and clears it.
     */
    protected Dialog progressDialog;
    /**
     * Optional arguments handed in through the two-argument constructor; it stays null with the
     * one-argument constructor.
     */
    protected Bundle extras;
    /**
     * True when the configuration was landscape at construction; onOrientationChanged reads this
     * flag and does not query the configuration again.
     */
    protected boolean landscape;
    /**
     * Navigator that goBack pops; it is set through setParentObj.
     */
    protected Navigator parent;
    
    /**
     * Values for createEditText's type argument: NORMAL is plain text with the clear icon,
     * PASSWORD is masked, NUMBER is digits with the clear icon, and NUMBER_RAW is digits without
     * the watcher that shows the clear icon.
     */
    public static final int EDIT_TYPE_NORMAL = 0;
    public static final int EDIT_TYPE_PASSWORD = 1;
    public static final int EDIT_TYPE_NUMBER = 2;
    public static final int EDIT_TYPE_NUMBER_RAW = 3;

    /**
     * Records the context, normalises the global screen size for the current orientation and
     * initialises Dimens; the view is pushed onto the parent's view stack only when parent is
     * already non-null at this point.
     */
    public BaseView(Context context) {
        super(context);
        if (this.parent != null) {
            this.parent.getViewStack().push(this);
        }
        // This must come before initScreenSize, which reads the configuration through mContext.
        this.mContext = context;
        initScreenSize();
        // Runs on every construction, after DeviceInfo already holds the normalised size.
        Dimens.init();
    }

    /**
     * Runs the same setup as the single-argument constructor, then keeps the extras bundle.
     */
    public BaseView(Context context, Bundle extras) {
        this(context);
        this.extras = extras;
    }

    /**
     * Rewrites DeviceInfo's stored dimensions so that width is the longer side in landscape and
     * the shorter side in portrait. Example: for 720 and 1280, landscape stores width 1280 and
     * height 720, and portrait stores width 720 and height 1280.
     */
    private void initScreenSize() {
        this.landscape = this.mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int width = DeviceInfo.getScreenHeight();
        int height = DeviceInfo.getScreenWidth();
        // Taking the min and max makes the result independent of which getter returned which
        // value.
        int screenWidth = Math.min(width, height);
        int screenHeight = Math.max(width, height);
        if (this.landscape) {
            DeviceInfo.setScreenHeight(screenWidth);
            DeviceInfo.setScreenWidth(screenHeight);
        } else {
            DeviceInfo.setScreenHeight(screenHeight);
            DeviceInfo.setScreenWidth(screenWidth);
        }
    }

    /**
     * Attaches the Navigator that goBack pops.
     */
    public void setParentObj(Navigator parent) {
        this.parent = parent;
    }

    /**
     * Gives target the pressed background colour on touch down and makes it transparent again on
     * up or cancel.
     */
    protected void setPressHighlight(final View target) {
        OnTouchListener touchListener = new OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    target.setBackgroundColor(Dimens.colorPressed);
                }
                if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    target.setBackgroundColor(Color.TRANSPARENT);
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs.
                return false;
            }
        };
        target.setOnTouchListener(touchListener);
    }

    /**
     * Builds the title bar with no user-centre action; see createTitleBar.
     */
    protected LinearLayout createDefaultTitleBar(String title) {
        return createTitleBar(title, null);
    }

    /**
     * With no listener, this yields a back title bar with an invisible placeholder on the right.
     */
    protected LinearLayout createUserTitleBar(String title) {
        return createUserCenterBar(title, null);
    }

    /**
     * With a listener, builds a back title bar and adds a user-centre control on the right. That
     * control is the gc_user_center image if it loads, otherwise a styled "账号" text button, and
     * both receive the listener. Without a listener, the bar gets the invisible placeholder
     * instead.
     */
    protected LinearLayout createUserCenterBar(String title, View.OnClickListener l) {
        LinearLayout titleBar = null;

        if (l != null) {
            ImageView imageView = createImageView("gc_user_center");
            if (imageView != null) {
                imageView.setOnClickListener(l);
            }
            // The button is built even when the image exists, but only one of the two is added
            // below.
            Button button = createStyledButton("账号", -1.0F, l);
            button.setPadding(Dimens.margin, Dimens.smallSpacing, Dimens.margin, Dimens.smallSpacing);
            // Passes false because the right slot is filled by the user-centre control rather than
            // by a placeholder.
            titleBar = createBackTitleBar(title, false);
            titleBar.addView(imageView == null ? button : imageView);
        } else {
            titleBar = createBackTitleBar(title, true);
        }
        return titleBar;
    }

    /**
     * Delegates with showBack true, so the back arrow is shown.
     */
    protected LinearLayout createTitleBar(String title, View.OnClickListener l) {
        return createTitleBarWithArrow(title, l, true);
    }

    /**
     * Builds the logo-style bar only when all three images gc_title_logo, gc_title_arrow and
     * gc_user_center load. If any of them is missing, it falls back to createUserCenterBar, and
     * showBack then has no effect.
     */
    protected LinearLayout createTitleBarWithArrow(String title, View.OnClickListener l, boolean showBack) {
        ImageView logo = createImageView("gc_title_logo");
        ImageView arrow = createImageView("gc_title_arrow");
        ImageView userImg = createImageView("gc_user_center");
        LinearLayout titleBar = null;
        if ((userImg == null) || (arrow == null) || (logo == null)) {
            titleBar = createUserCenterBar(title, l);
        } else {
            // Children are added in this order: the arrow (only when showBack is true), the title
            // text, the logo container, then the user image when a listener is given.
            titleBar = createLinearContainer(false, true, Gravity.CENTER, Dimens.margin);
            arrow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    BaseView.this.goBack();
                }
            });
            // The logo container gets weight 1 so it takes the free width, which pushes the user
            // image to the right edge.
            LinearLayout logoContainer = createLinearContainer(false, true, Gravity.CENTER, 0);
            ((LinearLayout.LayoutParams) logoContainer.getLayoutParams()).weight = 1.0F;
            logoContainer.addView(logo);
            if (showBack) {
                titleBar.addView(arrow);
            }
            // The title label also gets a left margin of Dimens.margin so it keeps a gap from the
            // arrow.
            TextView titleText = createLabel(title, Color.BLACK, Dimens.textSizeSubtitle);
            ((LinearLayout.LayoutParams) titleText.getLayoutParams()).leftMargin = Dimens.margin;
            titleBar.addView(titleText);
            titleBar.addView(logoContainer);
            // Without a listener, the user image is left out entirely.
            if (l != null) {
                userImg.setOnClickListener(l);
                titleBar.addView(userImg);
            }
        }
        return titleBar;
    }

    /**
     * Hook for subclasses to build their portrait layout; it does nothing here.
     */
    public void onLayout() {
    }

    /**
     * Landscape hook; it falls back to the portrait layout unless a subclass overrides it.
     */
    public void onLandscapeLayout() {
        onLayout();
    }

    /**
     * Builds a small text button on background index 3, which createConfiguredButton pairs with
     * pressed index 19, with text in the title background colour. Callers pass -1 to get a
     * wrap-content width.
     */
    protected Button createStyledButton(String label, float widthRatio, View.OnClickListener l) {
        return createTextButton(3, label, Dimens.colorTitleBackground, widthRatio, l);
    }

    /**
     * Builds a small-style button on background index bg and attaches listener; the width follows
     * the weight rule of createConfiguredButton.
     */
    protected Button createTextButton(int bg, String label, int color, float weight, View.OnClickListener listener) {
        Button btn = createConfiguredButton(true, label, color, Dimens.textSizeNormal, weight, bg);
        btn.setOnClickListener(listener);
        return btn;
    }

    /**
     * Full-width horizontal bar Dimens.dividerHeight tall, in the divider colour.
     */
    protected View createDivider() {
        return createColoredBar(true, Dimens.colorDivider, Dimens.dividerHeight);
    }

    /**
     * Returns a full-width bar holding the logo when gc_title_logo loads. When it does not load,
     * the method instead returns a new empty LinearLayout with no layout parameters.
     */
    protected LinearLayout createLogoTitleBar() {
        LinearLayout titleBar = createLinearContainer(false, true, Gravity.CENTER, Dimens.margin);
        titleBar.setBackgroundColor(Dimens.colorUnfocused);
        ImageView imageView = createImageView("gc_title_logo");
        LinearLayout titleLabel = null;
        if (imageView == null) {
            titleLabel = new LinearLayout(this.mContext);
        } else {
            titleLabel = titleBar;
            titleBar.addView(imageView);
        }
        return titleLabel;
    }

    /**
     * Puts a back arrow or a "返回" button on the left and a centred title that takes the remaining
     * width. When noBack is true, it adds an invisible copy of the left control on the right.
     */
    protected LinearLayout createBackTitleBar(String title, boolean noBack) {
        LinearLayout titleBar = createLinearContainer(false, true, Gravity.CENTER, Dimens.margin);
        View.OnClickListener backTitle = new View.OnClickListener() {
            public void onClick(View arg0) {
                BaseView.this.goBack();
            }
        };
        // The arrow image is used when it loads; otherwise the text button built below takes its
        // place, and both share the same goBack listener.
        ImageView backImage = createImageView("gc_title_arrow");
        if (backImage != null) {
            backImage.setOnClickListener(backTitle);
        }
        Button backBtn = createStyledButton("返回", -1.0F, backTitle);
        backBtn.setPadding(Dimens.margin, Dimens.smallSpacing, Dimens.margin, Dimens.smallSpacing);
        TextView textView = createLabel(title, Color.BLACK, Dimens.textSizeSubtitle);
        // Weight 1 lets the title fill the space between the side controls, and centre gravity
        // centres the text within that space.
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        textView.setGravity(Gravity.CENTER);
        if (backImage != null) {
            titleBar.addView(backImage);
        } else {
            titleBar.addView(backBtn);
        }
        titleBar.addView(textView);
        if (noBack) {
            // Invisible placeholder keeps the title centred
            View emptyButton = null;
            // Uses the same kind of control as the left side; INVISIBLE still takes layout space,
            // unlike GONE, and no listener is attached.
            if (backImage != null) {
                emptyButton = createImageView("gc_title_arrow");
            } else {
                emptyButton = createStyledButton("返回", -1.0F, null);
            }
            emptyButton.setVisibility(View.INVISIBLE);
            titleBar.addView(emptyButton);
        }
        return titleBar;
    }

    /**
     * Looks the name up only through getDrawable, without the BitmapHolder fallback, so it returns
     * null when the image is not found.
     */
    protected ImageView createImageView(String imageName) {
        return loadImage(imageName , false);
    }

    /**
     * Wraps the text in underline tags and parses it with Html.fromHtml, so any markup inside text
     * is also interpreted; style is used as the text size in dip. While the link is pressed the
     * text takes Dimens.colorPressed, and color is restored on up.
     */
    protected TextView createUnderlinedLink(String text, final int color, int style, final View.OnClickListener l) {
        final TextView link = new TextView(this.mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        link.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style);
        link.setTextColor(color);
        link.setText(Html.fromHtml("<u>" + text + "</u>"));
        link.setLayoutParams(layoutParams);
        link.setOnClickListener(l);
        OnTouchListener touchListener = new OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    link.setTextColor(Dimens.colorPressed);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    link.setTextColor(color);
                }
                // Returning false keeps the click listener set above working.
                return false;
            }
        };
        link.setOnTouchListener(touchListener);
        return link;
    }

    /**
     * With horizontal true, builds a full-width bar dimension pixels tall; with false, a
     * full-height bar dimension pixels wide.
     */
    protected LinearLayout createColoredBar(boolean horizontal, int color, int dimension) {
        LinearLayout bar = new LinearLayout(this.mContext);
        bar.setLayoutParams(horizontal ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimension) : new LinearLayout.LayoutParams(dimension, LinearLayout.LayoutParams.MATCH_PARENT));
        bar.setBackgroundColor(color);
        return bar;
    }

    /**
     * Offsets the icon to the left of the centred text. Example: baseWidth 400, weight 0.5,
     * measured text 60 and intrinsic icon width 20 give availableWidth 200 and iconLeft (200 − 60)
     * / 2 − 40 = 30.
     */
    protected Button createIconButton(String label, Drawable icon, float weight, View.OnClickListener l) {
        int availableWidth = (int) (Dimens.baseWidth * weight);
        int textWidth = measureTextWidth(label);
        // Background index 1, which the touch listener pairs with pressed index 15.
        Button btn = createConfiguredButton(false, label, Color.WHITE, Dimens.textSizeNormal, weight, 1);
        if (icon != null) {
            int iconLeft = (availableWidth - textWidth) / 2 - icon.getIntrinsicWidth() * 2;
            icon.setBounds(iconLeft, 0, iconLeft + icon.getMinimumWidth(), icon.getMinimumHeight());
            // Because bounds were set explicitly, setCompoundDrawables uses them as given rather
            // than the intrinsic bounds.
            btn.setCompoundDrawables(icon, null, null, null);
        }
        btn.setOnClickListener(l);
        return btn;
    }

    /**
     * Selected buttons get background index 1 and others index 0; the touch listener swaps these
     * with pressed indexes 15 and 14.
     */
    protected Button createSelectableButton(String label, boolean selected, float weight, int textSize, View.OnClickListener listener) {
        Button btn = createConfiguredButton(false, label, Color.WHITE, textSize, weight, selected ? 1 : 0);
        btn.setOnClickListener(listener);
        return btn;
    }

    /**
     * Same as the overload above, using the normal text size.
     */
    protected Button createSelectableButton(String label, boolean selected, float weight, View.OnClickListener listener) {
        return createSelectableButton(label, selected, weight, Dimens.textSizeNormal, listener);
    }

    /**
     * Measures with a fresh Paint at its default text size and truncates the width to whole
     * pixels.
     */
    protected int measureTextWidth(String text) {
        Paint paint = new Paint();
        float width = paint.measureText(text);
        return (int) width;
    }

    /**
     * Width rule: a weight strictly between 0 and 1 takes that share of Dimens.baseWidth (0.5 of
     * 480 is 240). A weight of 1 or more fills the parent, and 0 or below, such as -1, wraps the
     * content.
     */
    protected Button createConfiguredButton(boolean small, String label, final int color, int textSize, float weight, final int bg) {
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        if ((weight < 1.0F) && (weight > 0.0F)) {
            width = (int) (Dimens.baseWidth * weight);
        } else if (weight >= 1.0F) {
            width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        LinearLayout.LayoutParams btnLayout = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        Button btn = null;
        // small selects the platform's small button style through the three-argument constructor.
        if (small) {
            btn = new Button(this.mContext, null, android.R.attr.buttonStyleSmall);
        } else {
            btn = new Button(this.mContext);
        }
        btn.setText(label);
        btn.setGravity(Gravity.CENTER);
        btn.setTextColor(color);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        btn.setPadding(Dimens.padding, Dimens.padding, Dimens.padding, Dimens.padding);
        btn.setLayoutParams(btnLayout);
        // bg indexes RoundDrawables, and the pressed handling below depends on the same index.
        btn.setBackgroundDrawable(RoundDrawables.get(bg));
        // Final reference so the anonymous listener can reach the button.
        final Button newBtn = btn;
        // Swaps between the normal and pressed background while touched; other styles change the text colour
        OnTouchListener touch = new OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent event) {
                // Each branch pairs a normal index with its pressed index: 11/12, 10/13, 0/14,
                // 1/15, 7/16, 5/17, 6/18, 3/19, 20/23, 21/24, 22/25. Down shows the pressed
                // background and up restores the normal one, so a bg given as a pressed index
                // still settles on the normal one after a touch.
                if ((bg == 11) || (bg == 12)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(12));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(11));
                    }
                } else if ((bg == 10) || (bg == 13)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(13));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(10));
                    }
                } else if ((bg == 0) || (bg == 14)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(14));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(0));
                    }
                } else if ((bg == 1) || (bg == 15)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(15));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(1));
                    }
                } else if ((bg == 7) || (bg == 16)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(16));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(7));
                    }
                } else if ((bg == 5) || (bg == 17)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(17));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(5));
                    }
                } else if ((bg == 6) || (bg == 18)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(18));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(6));
                    }
                } else if ((bg == 3) || (bg == 19)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(19));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(3));
                    }
                } else if ((bg == 20) || (bg == 23)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(23));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(20));
                    }
                } else if ((bg == 21) || (bg == 24)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(24));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(21));
                    }
                } else if ((bg == 22) || (bg == 25)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(25));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        newBtn.setBackgroundDrawable(RoundDrawables.get(22));
                    }
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        newBtn.setTextColor(Dimens.colorPressed);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        newBtn.setTextColor(color);
                    }
                }
                // Returning false lets the click listener still receive the tap.
                return false;
            }
        };
        btn.setOnTouchListener(touch);
        return btn;
    }

    /**
     * Uses the same background rule as createSelectableButton, but the caller chooses the small
     * style, colour and text size.
     */
    protected Button createFlaggedButton(boolean small, boolean selected, String text, int color, int textSize, float weight, View.OnClickListener listener) {
        Button btn = createConfiguredButton(small, text, color, textSize, weight, selected ? 1 : 0);
        btn.setOnClickListener(listener);
        return btn;
    }

    /**
     * Plain-text field.
     */
    protected EditText createEditText(String hint, float weight) {
        return createEditText(hint, weight, EDIT_TYPE_NORMAL);
    }

    /**
     * Builds a single-line gray field on background index 4, with the width from
     * createConfiguredButton's weight rule. type decides the input type and whether the clear icon
     * can appear; an empty or null hint leaves the hint unset.
     */
    protected EditText createEditText(String hint, float weight, int type) {
        final EditText editText = new EditText(this.mContext);
        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        if ((weight < 1.0F) && (weight > 0.0F)) {
            width = (int) (Dimens.baseWidth * weight);
        } else if (weight >= 1.0F) {
            width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        LinearLayout.LayoutParams editLayout = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(editLayout);
        editText.setTextColor(Color.GRAY);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Dimens.textSizeNormal);
        editText.setPadding(Dimens.padding, Dimens.padding, Dimens.padding, Dimens.padding);
        editText.setBackgroundDrawable(RoundDrawables.get(4));
        editText.setSingleLine();

        // NUMBER_RAW skips the watcher, so its right drawable stays null and the clear-on-tap
        // check below never matches.
        if (type != EDIT_TYPE_NUMBER_RAW) {
            editText.addTextChangedListener(new TextWatcher() {
                // Shows gc_edit_del on the right while there is text and removes it when the field
                // becomes empty; getDrawable runs again on every change.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!TextUtils.isEmpty(s)) {
                        Drawable drawable = BaseView.this.getDrawable("gc_edit_del");
                        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    } else {
                        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });
        }

        // Sets the raw input type 17 together with the masking transformation.
        if (type == EDIT_TYPE_PASSWORD) {
            editText.setInputType(17);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Both number types restrict the keyboard to digits.
        if ((type == EDIT_TYPE_NUMBER) || (type == EDIT_TYPE_NUMBER_RAW)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // Tapping the delete icon on the right clears the text
        editText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable.
                    Drawable drawable = editText.getCompoundDrawables()[2];
                    // The tap must land inside the strip the right drawable occupies, between
                    // width − totalPaddingRight and width − paddingRight. Example: width 300,
                    // paddingRight 10 and totalPaddingRight 40 accept x between 260 and 290.
                    if ((drawable != null) && (event.getX() > editText.getWidth() - editText.getTotalPaddingRight()) && (event.getX() < editText.getWidth() - editText.getPaddingRight())) {
                        editText.setText("");
                    }
                }
                // Returning false leaves focus and cursor handling to the EditText.
                return false;
            }
        });
        return editText;
    }

    /**
     * Substitutes params into text with Utils.formatPlaceholders, then parses the result as HTML;
     * the text size is in dip.
     */
    protected TextView createHtmlText(String text, int color, int textSize, String... params) {
        TextView prompt = new TextView(this.mContext);
        prompt.setTextColor(color);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        String p = Utils.formatPlaceholders(text, params);
        prompt.setText(Html.fromHtml(p));
        prompt.setLayoutParams(layoutParams);
        prompt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        return prompt;
    }

    /**
     * Same as the overload above, with gray text.
     */
    protected TextView createHtmlText(String text, int textSize, String... params) {
        TextView prompt = new TextView(this.mContext);
        prompt.setTextColor(Color.GRAY);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        String p = Utils.formatPlaceholders(text, params);
        prompt.setText(Html.fromHtml(p));
        prompt.setLayoutParams(layoutParams);
        prompt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        return prompt;
    }

    /**
     * Checkbox with its label size in dip; no layout parameters are set, so the parent supplies
     * defaults.
     */
    protected CheckBox createCheckBox(String label, int color, int textSize) {
        CheckBox box = new CheckBox(this.mContext);
        box.setText(label);
        box.setTextColor(color);
        box.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        return box;
    }

    /**
     * Tries getDrawable first. Only when that finds nothing and inJar is true does it try
     * BitmapHolder.load, and any exception there is printed and ignored. Returns null when nothing
     * loads.
     */
    protected ImageView loadImage(String imageName, boolean inJar) {
        ImageView image = null;
        Drawable d = getDrawable(imageName);
        if (d != null) {
            image = new ImageView(this.mContext);
            image.setImageDrawable(d);
        } else if (inJar) {
            try {
                BitmapHolder holder = BitmapHolder.load(imageName);
                if (holder != null) {
                    image = new ImageView(this.mContext);
                    image.setImageBitmap(holder.getBitmap());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    /**
     * Always returns a view, an empty ImageView when the image is missing, sized to the given
     * pixels and stretched with FIT_XY.
     */
    protected ImageView createScaledImageView(String image, int width, int height) {
        ImageView imageView = createImageView(image);
        if (imageView == null) {
            imageView = new ImageView(this.mContext);
        }
        imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    /**
     * Builds one horizontal cell per step, spread evenly across the width. Steps with an index up
     * to progress use gc_step_focused and the focus colour; later steps use gc_step_unfocus and
     * gray. Example: progress 1 with three steps shows the first two as focused.
     */
    protected LinearLayout createStepIndicator(int progress, String... steps) {
        View[] views = new View[steps.length];
        int counter = 0;
        for (String step : steps) {
            int color = !(counter > progress) ? Dimens.colorFocused : Color.GRAY;
            Drawable img = counter > progress ? getDrawable("gc_step_unfocus") : getDrawable("gc_step_focused");
            LinearLayout stepBox = createLinearContainer(false, true, Gravity.CENTER, Dimens.smallSpacing);
            TextView label = createDrawableText(step, img, color, Dimens.textSizeNormal);
            // Cells 0 to 2 take their background from Dimens.stepColors, and any further cells use
            // colorUnfocused.
            stepBox.setBackgroundColor(counter <= 2 ? Dimens.stepColors[counter] : Dimens.colorUnfocused);
            stepBox.addView(label);
            views[(counter++)] = stepBox;
        }
        // ALIGN_SPREAD gives each cell weight 1, with no gap between cells.
        return alignViews(Dimens.Alignment.ALIGN_SPREAD, true, 0, views);
    }

    /**
     * Sets gc_piccode as the image, sized to twice Dimens.imageWidth and imageHeight, in a
     * vertical left-aligned container; picCodeNum is placed below the image when it is non-null.
     */
    protected LinearLayout createPicCodeRow(ImageView imageView, TextView picCodeNum) {
        LinearLayout picRow = createLinearContainer(true, false, Gravity.LEFT, 0);
        imageView.setImageResource(ResourceUtil.getDrawableId("gc_piccode"));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(Dimens.imageWidth * 2, Dimens.imageHeight * 2);
        imageView.setLayoutParams(imageLayout);
        picRow.addView(imageView);
        if (picCodeNum != null) {
            picRow.addView(picCodeNum);
        }
        return picRow;
    }

    /**
     * Wraps views in a horizontal container laid out by alignment. LEFT and CENTER pack the views
     * with margin after each but the last, and RIGHT puts margin before each view. ENDS_BOTH
     * splits two views into equal halves pinned left and right, and SPREAD gives each view weight
     * 1 with margin between. Existing params are edited in place and must be
     * LinearLayout.LayoutParams.
     */
    protected LinearLayout alignViews(Dimens.Alignment alignment, boolean fill, int margin, View... views) {
        LinearLayout mainLayout = null;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if ((alignment == Dimens.Alignment.ALIGN_LEFT) || (alignment == Dimens.Alignment.ALIGN_CENTER)) {
            int g = alignment == Dimens.Alignment.ALIGN_LEFT ? Gravity.LEFT : Gravity.CENTER;
            mainLayout = createLinearContainer(false, fill, g, 0);
            int counter = 0;
            for (View view : views) {
                if (view.getLayoutParams() != null) {
                    if (counter != views.length - 1) {
                        ((LinearLayout.LayoutParams) view.getLayoutParams()).rightMargin = margin;
                    }
                } else {
                    if (counter != views.length - 1) {
                        params.rightMargin = margin;
                    }
                    view.setLayoutParams(params);
                }
                counter++;
                mainLayout.addView(view);
            }
        } else if (alignment == Dimens.Alignment.ALIGN_RIGHT) {
            mainLayout = createLinearContainer(false, fill, Gravity.RIGHT, 0);
            for (View view : views) {
                if (view.getLayoutParams() != null) {
                    ((LinearLayout.LayoutParams) view.getLayoutParams()).leftMargin = margin;
                } else {
                    params.leftMargin = margin;
                    view.setLayoutParams(params);
                }
                mainLayout.addView(view);
            }
        } else if (alignment == Dimens.Alignment.ALIGN_ENDS_BOTH) {
            // Any count other than two falls back to ALIGN_LEFT with the same arguments.
            if ((views == null) || (views.length != 2)) {
                mainLayout = alignViews(Dimens.Alignment.ALIGN_LEFT, fill, margin, views);
            } else {
                mainLayout = createLinearContainer(false, fill, Gravity.CENTER, 0);
                LinearLayout left = createLinearContainer(false, false, Gravity.LEFT, 0);
                LinearLayout right = createLinearContainer(false, false, Gravity.RIGHT, 0);
                ((LinearLayout.LayoutParams) left.getLayoutParams()).weight = 1.0F;
                left.addView(views[0]);
                ((LinearLayout.LayoutParams) right.getLayoutParams()).weight = 1.0F;
                right.addView(views[1]);
                mainLayout.addView(left);
                mainLayout.addView(right);
            }
        } else if (alignment == Dimens.Alignment.ALIGN_SPREAD) {
            mainLayout = createLinearContainer(false, fill, Gravity.CENTER, 0);
            int counter = 0;
            for (View view : views) {
                if (view.getLayoutParams() != null) {
                    ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = 1.0F;
                    if (counter != views.length - 1) {
                        ((LinearLayout.LayoutParams) view.getLayoutParams()).rightMargin = margin;
                    }
                } else {
                    params.weight = 1.0F;
                    if (counter != views.length - 1) {
                        params.rightMargin = margin;
                    }
                    view.setLayoutParams(params);
                }
                counter++;
                mainLayout.addView(view);
            }
        }
        // An alignment that matches no branch leaves mainLayout null.
        return mainLayout;
    }

    /**
     * Wrap-content label with its size in dip.
     */
    protected TextView createLabel(String label, int textColor, int textSize) {
        TextView textField = new TextView(this.mContext);
        LinearLayout.LayoutParams btnLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textField.setText(label);
        textField.setTextColor(textColor);
        textField.setLayoutParams(btnLayout);
        textField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        return textField;
    }

    /**
     * Places the drawable on the left at its intrinsic bounds, separated from the text by
     * smallSpacing; a null drawable leaves plain text.
     */
    protected TextView createDrawableText(String label, Drawable drawable, int textColor, int textSize) {
        TextView textField = new TextView(this.mContext);
        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textField.setText(label);
        textField.setTextColor(textColor);
        textField.setLayoutParams(textLayout);
        textField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        if (drawable != null) {
            textField.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            textField.setCompoundDrawablePadding(Dimens.smallSpacing);
        }
        return textField;
    }

    /**
     * Full-width row with bgColor and the given gravity, holding one label; margin is applied as
     * padding on all four sides.
     */
    protected LinearLayout createLabelRow(String text, int bgColor, int alignment, int textSize, int textColor, int margin) {
        LinearLayout titleBar = createLinearContainer(false, true, alignment, margin);
        titleBar.setBackgroundColor(bgColor);
        TextView titleText = createLabel(text, textColor, textSize);
        titleBar.addView(titleText);
        return titleBar;
    }

    /**
     * Left-aligned row with gray text.
     */
    protected LinearLayout createLabelRow(String text, int bgColor, int textSize, int margin) {
        return createLabelRow(text, bgColor, Gravity.LEFT, textSize, Color.GRAY, margin);
    }

    /**
     * vertical picks the orientation and fill picks a MATCH_PARENT or WRAP_CONTENT width; the
     * height always wraps and padding is applied to all four sides.
     */
    protected LinearLayout createLinearContainer(boolean vertical, boolean fill, int gravity, int padding) {
        LinearLayout subContainer = new LinearLayout(this.mContext);
        int width = fill ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        subContainer.setGravity(gravity);
        subContainer.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        subContainer.setPadding(padding, padding, padding, padding);
        subContainer.setLayoutParams(params);
        return subContainer;
    }

    /**
     * Scroll view that fills the parent's height.
     */
    public ScrollView createFsScrollView() {
        return createScrollView(1.0F);
    }

    /**
     * Removes the title bar and blurs and dims whatever lies behind. requestWindowFeature has to
     * run before setContentView, which is why the dialog builders call this method first.
     */
    protected void configureDialog(Dialog dialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Vertical white panel with an optional title strip, then contentView, a 2px light gray rule
     * and a full-width button. Without a listener the button closes the dialog through
     * dismissDialog. The dialog is not cancelable, so only the button closes it, and it is stored
     * in this.dialog but not shown here.
     */
    public Dialog createOneButtonDialog(String title, String btnText, final View.OnClickListener l, View contentView) {
        LinearLayout mainLayout = createLinearContainer(true, false, Gravity.CENTER, 0);
        mainLayout.setBackgroundColor(Color.WHITE);
        if (!TextUtils.isEmpty(title)) {
            TextView dialogTitle = createLabel(title, Color.WHITE, Dimens.textSizeTitle);
            dialogTitle.setPadding(0, Dimens.padding, 0, Dimens.padding);
            dialogTitle.setBackgroundColor(Dimens.colorTitleBackground);
            dialogTitle.setGravity(Gravity.CENTER);
            ((LinearLayout.LayoutParams) dialogTitle.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
            mainLayout.addView(dialogTitle);
        }
        mainLayout.addView(contentView);
        mainLayout.addView(createColoredBar(true, Color.LTGRAY, 2));
        Button confirmButton = createFlaggedButton(false, false, btnText, Color.BLACK, Dimens.textSizeNormal, 1.0F, new View.OnClickListener() {
            public void onClick(View v) {
                if (l == null) {
                    BaseView.this.dismissDialog();
                } else {
                    l.onClick(v);
                }
            }
        });
        confirmButton.setPadding(0, Dimens.padding, 0, Dimens.padding);
        // A plain white background replaces the RoundDrawables one; the touch listener shows index
        // 15 only while pressed.
        confirmButton.setBackgroundColor(Color.WHITE);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    confirmButton.setBackgroundDrawable(RoundDrawables.get(15));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    confirmButton.setBackgroundColor(Color.WHITE);
                }
                return false;
            }
        });
        mainLayout.addView(confirmButton);
        this.dialog = new Dialog(this.mContext);
        configureDialog(this.dialog);
        this.dialog.setCancelable(false);
        this.dialog.setContentView(mainLayout);
        return this.dialog;
    }

    /**
     * Same panel as createOneButtonDialog, but with two buttons side by side. The left button
     * shows btnText1 and runs cancelListener, or dismissDialog when that is null. The right button
     * shows btnText2 and runs confirmListener directly.
     */
    public Dialog createTwoButtonDialog(String title, String btnText1, String btnText2, final View.OnClickListener cancelListener, View.OnClickListener confirmListener, View contentView) {
        LinearLayout mainLayout = createLinearContainer(true, false, Gravity.CENTER, 0);
        mainLayout.setBackgroundColor(Color.WHITE);
        if (!TextUtils.isEmpty(title)) {
            TextView dialogTitle = createLabel(title, Color.WHITE, Dimens.textSizeTitle);
            dialogTitle.setPadding(0, Dimens.padding, 0, Dimens.padding);
            dialogTitle.setBackgroundColor(Dimens.colorTitleBackground);
            dialogTitle.setGravity(Gravity.CENTER);
            ((LinearLayout.LayoutParams) dialogTitle.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
            mainLayout.addView(dialogTitle);
        }
        mainLayout.addView(contentView);
        mainLayout.addView(createColoredBar(true, Color.LTGRAY, 2));
        Button confirmButton = createFlaggedButton(false, false, btnText1, Color.BLACK, Dimens.textSizeNormal, 1.0F, new View.OnClickListener() {
            public void onClick(View v) {
                if (cancelListener == null) {
                    BaseView.this.dismissDialog();
                } else {
                    cancelListener.onClick(v);
                }
            }
        });
        confirmButton.setPadding(0, Dimens.padding, 0, Dimens.padding);
        confirmButton.setBackgroundColor(Color.WHITE);
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    confirmButton.setBackgroundDrawable(RoundDrawables.get(15));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    confirmButton.setBackgroundColor(Color.WHITE);
                }
                return false;
            }
        });
        Button cancelButton = createFlaggedButton(false, false, btnText2, Color.BLACK, Dimens.textSizeNormal, 1.0F, confirmListener);
        cancelButton.setPadding(0, Dimens.padding, 0, Dimens.padding);
        cancelButton.setBackgroundColor(Color.WHITE);
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelButton.setBackgroundDrawable(RoundDrawables.get(15));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    cancelButton.setBackgroundColor(Color.WHITE);
                }
                return false;
            }
        });
        // The light gray row background shows through the 2px margin between the two white buttons
        // and acts as a divider.
        LinearLayout btnRow = alignViews(Dimens.Alignment.ALIGN_SPREAD, true, 2, new View[] { confirmButton, cancelButton });
        btnRow.setBackgroundColor(Color.LTGRAY);
        mainLayout.addView(btnRow);
        this.dialog = new Dialog(this.mContext);
        configureDialog(this.dialog);
        this.dialog.setCancelable(false);
        this.dialog.setContentView(mainLayout);
        return this.dialog;
    }

    /**
     * A weight of 1 or more fills the parent height, a weight between 0 and 1 takes that share of
     * Dimens.baseHeight, and 0 or less wraps. Layout weight 1 is set in every case. Example:
     * baseHeight 800 with weight 0.25 gives height 200.
     */
    public ScrollView createScrollView(float weight) {
        ScrollView scroll = new ScrollView(this.mContext);
        scroll.setAlwaysDrawnWithCacheEnabled(true);
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        if (weight >= 1.0F) {
            height = LinearLayout.LayoutParams.MATCH_PARENT;
        } else if (weight > 0.0F) {
            height = (int) (Dimens.baseHeight * weight);
        }
        LinearLayout.LayoutParams scrollLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        scrollLayout.weight = 1.0F;
        scroll.setLayoutParams(scrollLayout);
        return scroll;
    }

    /**
     * Builds and shows a title-less dialog with a small spinner and white text on a dark panel
     * inside a 2px light gray frame. Any exception is printed and swallowed, and the caller
     * continues without a visible dialog.
     */
    protected void showProgressDialog(String progressText, boolean cancelable) {
        try {
            LinearLayout mainLayout = createLinearContainer(false, false, Gravity.CENTER, 2);
            mainLayout.setBackgroundColor(Color.LTGRAY);
            LinearLayout dialogLayout = createLinearContainer(false, false, Gravity.CENTER, Dimens.padding);
            // Alpha 153 of 255 gives 60% opacity.
            dialogLayout.setBackgroundColor(Color.argb(153, 60, 60, 60));
            dialogLayout.addView(new ProgressBar(this.mContext, null, android.R.attr.progressBarStyleSmallInverse));
            TextView text = createLabel(progressText, Color.WHITE, Dimens.textSizeNormal);
            dialogLayout.addView(text);
            mainLayout.addView(dialogLayout);
            this.progressDialog = new Dialog(this.mContext);
            configureDialog(this.progressDialog);
            this.progressDialog.setCancelable(cancelable);
            this.progressDialog.setContentView(mainLayout);
            this.progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops the references to both dialogs without calling dismiss; closing them is done by
     * dismissDialog and dismissProgressDialog.
     */
    protected void finish() {
        if (this.dialog != null) {
            this.dialog = null;
        }
        if (this.progressDialog != null) {
            this.progressDialog = null;
        }
    }

    /**
     * Clears the dialog references, then asks the Navigator to pop when one is attached.
     */
    protected void goBack() {
        finish();
        if (this.parent != null) {
            this.parent.pop();
        }
    }

    /**
     * Once the reference has been cleared, further calls do nothing.
     */
    protected void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    /**
     * Once the reference has been cleared, further calls do nothing.
     */
    protected void dismissProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * A BitmapLoader result is wrapped in a BitmapHolder and turned into a BitmapDrawable using
     * the context's resources. When the loader yields null, ResourceUtil.getDrawable is asked
     * instead, and that may also return null.
     */
    protected Drawable getDrawable(String imageName) {
        Drawable drawable = null;
        Bitmap bitmap = BitmapLoader.load(this.mContext, imageName);
        if (bitmap != null) {
            BitmapHolder holder = new BitmapHolder(bitmap);
            drawable = new BitmapDrawable(this.mContext.getResources(), holder.getBitmap());
        } else {
            drawable = ResourceUtil.getDrawable(imageName);
        }
        return drawable;
    }

    /**
     * Calls the landscape or portrait hook according to the flag recorded at construction.
     */
    public void onOrientationChanged() {
        if (this.landscape) {
            onLandscapeLayout();
        } else {
            onLayout();
        }
    }
}
