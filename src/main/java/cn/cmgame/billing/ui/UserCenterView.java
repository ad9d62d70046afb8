/*
 * Shows the account center for the logged-in user: an avatar, a nickname that can be edited in
 * place, the balance, activity rows, the account name, the bound phone and email, menu items for
 * recharge, security, help and game sharing, and a logout button. The constructor picks the user,
 * starts the account query on a new thread and builds the first layout through
 * onOrientationChanged. That method clears the view and rebuilds either the portrait tree or the
 * landscape tree from the state fields. Server callbacks only update those fields (nikename,
 * point, accountName, phoneNumber, email, activityList) and post codes to mHandler, which triggers
 * a full rebuild. So a display change means changing a field and rebuilding, never editing the
 * current views. Sub-screens open through showSubView.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.DataPlan;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.internal.RechargeManager;
import cn.cmgame.billing.util.AccountApi;
import cn.cmgame.billing.util.BillingUtil;
import cn.cmgame.billing.util.BitmapHolder;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.billing.util.Dimens.Alignment;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.util.DeviceInfo;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view reference fields (nicknameView, balanceView, editIcon, bind buttons and so on) are
 * reassigned on every rebuild, so they point only at the tree currently shown.
 */
public class UserCenterView extends BaseView {
	/**
	 * Codes handled by mHandler. WHAT_UPDATE_PHONE and WHAT_UPDATE_MAIL read the new value from
	 * msg.obj.toString(), so whoever sends them must set obj.
	 */
	public static final int WHAT_UPDATE_ACCOUNT_OK = 0;
	public static final int WHAT_UPDATE_PHONE = 1;
	public static final int WHAT_UPDATE_MAIL = 2;
	public static final int WHAT_UPDATE_SOFTKEYBOARD = 3;
	public static final int WHAT_UPDATE_POINT_OK = 5;
	public static final int WHAT_UPDATE_POINT_FAIL = 6;
	private XmlNode userInfo, marketNode;
	private List<XmlNode> accountList;
	/**
	 * Stays false until the account list has arrived once. Until then the bind buttons are built
	 * GONE, because an empty phoneNumber or email only means "not loaded yet".
	 */
	private boolean accountsLoaded = false;
	/**
	 * -1 means the balance is unknown, and the balance label then shows empty text instead of a
	 * number of points.
	 */
	private int point = -1;
	private TextView nicknameView, balanceView, emailView, phoneView;
	private String nikename, accountName, phoneNumber, email;
	private List<XmlNode> rechargeOptions, activityList;
	private EditText nicknameEdit;
	private ImageView editIcon;
	private BillingView parentView;
	private Button bindPhoneButton, bindEmailButton;
	/**
	 * Maps an activity row index to PNG bytes of its downloaded icon. Each rebuild creates new
	 * ImageViews, so this lets later rebuilds decode locally instead of requesting the URL again.
	 */
	private Map<Integer, byte[]> iconCache;
	/**
	 * Fallback icons for activity rows 0, 1 and 2 when the row has no icon URL.
	 */
	private String[] defaultIconNames = new String[] { "gc_recommend_flow_one", "gc_recommend_flow_two",
			"gc_recommend_flow_third" };
	/**
	 * True when userInfo's "point" is already current. When false, loadUserInfo fetches the
	 * balance from the server. The value is also passed on to RechargeModeView.
	 */
	private boolean mIsQuerySuccess = false;

	public UserCenterView(Context context, boolean isQuerySuccess, BillingView parent) {
		super(context);
		accountList = new ArrayList<XmlNode>();
		activityList = new ArrayList<XmlNode>();
		iconCache = new HashMap<Integer, byte[]>();
		mIsQuerySuccess = isQuerySuccess;
		parentView = parent;
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// Width is 87.5% of the screen in landscape and 83.33% in portrait. For example, a
		// 1280-pixel landscape width gives (int)(1280 * 0.875) = 1120.
		int screenWidth = landscape ? (int) (DeviceInfo.screenWidth * 0.875f) : (int) (DeviceInfo.screenWidth * 0.8333333f);
		LayoutParams params = new LayoutParams(screenWidth, LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		// Runs last so that the lists, the cache and the parent reference exist before the first
		// build. Field initializers, mHandler included, have already run by this point, so early
		// callbacks can post to it.
		initView();
	}

	/**
	 * When no primary or secondary user exists, userInfo stays null and nothing is built, which
	 * leaves this view empty.
	 */
	private void initView() {
		loadUserInfo();
		if (userInfo != null) {
			// The account query starts from a separate thread. Its results come back through
			// mHandler, which does the rebuild on the handler's thread.
			new Thread(new Runnable() {
				public void run() {
					loadAccountInfo();
				}
			}).start();
			XmlNode config = RechargeManager.getInstance().getMarketConfig();
			if (config != null) {
				XmlNode market = config.findNode("cardMarket");
				// The market node is kept only when "cardMarket" has children. It decides both the
				// sale badge on recharge and whether activity rows with event "3" appear.
				marketNode = market == null || market.isLeaf() ? null : market;
			}
			// The first build happens here, after the point and nickname have been read by
			// loadUserInfo.
			onOrientationChanged();
		}
	}

	/**
	 * Builds the portrait tree as a single scrolling column: header, balance row, activities,
	 * account rows, action grid and share row, with the logout button pinned below the scroll.
	 */
	private LinearLayout buildPortraitLayout() {

		// Weight 1 lets the scroll area take the height left after the logout button.
		LinearLayout contentView = createLinearContainer(true, true, Gravity.LEFT, 0);
		contentView.setBackgroundColor(Dimens.backgroundColor);
		contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

		LinearLayout topLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
		LinearLayout titleLayout = createLinearContainer(true, true, Gravity.CENTER, 0);
		titleLayout.setPadding(Dimens.margin, Dimens.margin, Dimens.margin, 0);
		ImageView imageIcon = createScaledImageView("gc_default_icon", Dimens.iconSize, Dimens.iconSize);
		Bitmap icon = LoginManager.getInstance().getUserIcon();
		// Shows the user's picture, rounded by Utils.roundBitmap, when LoginManager has one;
		// otherwise gc_default_icon stays.
		if (icon != null) {
			icon = Utils.roundBitmap(mContext, icon);
			imageIcon.setImageBitmap(icon);
		}
		RelativeLayout nikeLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams nikeParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		nikeLayout.setLayoutParams(nikeParams);

		// nicknameView
		nicknameView = createLabel(TextUtils.isEmpty(nikename) ? "请设置昵称" : nikename, Dimens.titleTextColor,
				Dimens.textSizeLarge);
		nicknameView.setGravity(Gravity.CENTER);
		nicknameView.setSingleLine(true);
		RelativeLayout.LayoutParams nicknameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				Dimens.margin * 2);
		nicknameParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		nicknameView.setMaxEms(6);
		nicknameView.setLayoutParams(nicknameParams);
		// Ids 1 and 2 are the anchors for the RIGHT_OF rule on the edit icon. This lets the icon
		// move to follow whichever of the label or the input box is visible.
		nicknameView.setId(1);

		// nicknameEdit
		final RelativeLayout.LayoutParams nicknameEditParams = new RelativeLayout.LayoutParams(Dimens.itemHeight * 5,
				Dimens.margin * 2);
		nicknameEditParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		nicknameEdit = new EditText(mContext);
		nicknameEdit.setPadding(Dimens.spaceSmall, 0, Dimens.spaceSmall, 0);
		nicknameEdit.setTextSize(Dimens.textSizeNormal);
		nicknameEdit.setLayoutParams(nicknameEditParams);
		nicknameEdit.setBackgroundDrawable(RoundDrawables.get(4));
		nicknameEdit.setSingleLine();
		nicknameEdit.setId(2);
		nicknameEdit.setTextColor(Dimens.textColor);
		// The 11-character limit matches the truncation at the start of editing, so the prefilled
		// text always fits the filter.
		nicknameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
		nicknameEdit.setVisibility(View.GONE);

		// bitmapEdit
		RelativeLayout.LayoutParams bitmapEditParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				Dimens.margin * 2);
		// The icon starts to the right of the label (id 1), which is display mode.
		bitmapEditParams.addRule(RelativeLayout.RIGHT_OF, 1);
		bitmapEditParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		bitmapEditParams.leftMargin = Dimens.margin;

		editIcon = createImageView("gc_center_edit");
		editIcon = editIcon == null ? new ImageView(mContext) : editIcon;
		editIcon.setLayoutParams(bitmapEditParams);
		// Toggles edit mode. The first tap swaps in the save icon and shows the input box. The
		// second tap either cancels, when the text is empty or unchanged, or calls updateNickname.
		// Success there rebuilds the tree, which is what leaves edit mode; on failure the input
		// box stays open.
		editIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String nickName = nicknameEdit.getText().toString();
				if (nicknameEdit.getVisibility() == View.VISIBLE) { // 编辑状态
					if (TextUtils.isEmpty(nickName) || nickName.equals(nikename)) {
						editIcon.setImageDrawable(getDrawable("gc_center_edit"));
						bitmapEditParams.addRule(RelativeLayout.RIGHT_OF, 1);
						editIcon.setLayoutParams(bitmapEditParams);
						nicknameView.setVisibility(View.VISIBLE);
						nicknameEdit.setVisibility(View.GONE);
					} else {
						updateNickname(nickName);
					}
				} else {
					editIcon.setImageDrawable(getDrawable("gc_center_save"));
					bitmapEditParams.addRule(RelativeLayout.RIGHT_OF, 2);
					editIcon.setLayoutParams(bitmapEditParams);
					nicknameView.setVisibility(View.GONE);
					nicknameEdit.setVisibility(View.VISIBLE);
					// Shortens the stored nickname itself, not just the shown text, so that it
					// fits the 11-character filter. For example, a 14-character name becomes its
					// first 11 characters.
					if (nikename.length() > 11) {
						nikename = nikename.substring(0, 11);
					}
					nicknameEdit.setText(nikename);
					nicknameEdit.setSelection(nikename.length());
					// After 500 ms a timer thread shows the soft keyboard and then cancels itself.
					// A further 500 ms later, WHAT_UPDATE_SOFTKEYBOARD makes mHandler request
					// focus on the input box, so focus arrives about one second after the tap.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							InputMethodManager imm = (InputMethodManager) nicknameEdit.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(nicknameEdit, 0);
							imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
							getHandler().sendEmptyMessageDelayed(WHAT_UPDATE_SOFTKEYBOARD, 500);
						}
					}, 500);
				}
			}
		});

		nikeLayout.addView(nicknameView);
		nikeLayout.addView(nicknameEdit);
		nikeLayout.addView(editIcon);

		titleLayout.addView(imageIcon);
		titleLayout.addView(createColoredBar(true, 0, Dimens.spaceMedium));
		titleLayout.addView(nikeLayout);
		topLayout.addView(titleLayout);

		// A known balance of 120 becomes "120点", cut to Dimens.maxTextLength; an unknown balance
		// (-1) becomes empty text.
		String pointText;
		if (point > -1) {
			pointText = Utils.truncateText(point + "点", Dimens.maxTextLength, false);
		} else {
			pointText = Utils.truncateText("", Dimens.maxTextLength, false);
		}
		RelativeLayout.LayoutParams balanceParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		balanceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		balanceParams.addRule(RelativeLayout.CENTER_VERTICAL);
		balanceView = createHtmlText("账号余额：{0}", Dimens.textColor, Dimens.textSizeNormal, new String[] { pointText });
		balanceView.setLayoutParams(balanceParams);

		Button rech = createTextButton(RelativeLayout.ALIGN_PARENT_RIGHT, "充值", Dimens.textColor,
				landscape ? 0.1f : 0.2f, new OnClickListener() {

					public void onClick(View v) {
						// Reuses options cached by an earlier openRechargeOptions success;
						// otherwise it queries them first, and that query opens the recharge
						// screen itself.
						if (rechargeOptions != null && !rechargeOptions.isEmpty()) {
							showSubView(new RechargeModeView(mContext, UserCenterView.this, null, userInfo,
									mIsQuerySuccess, rechargeOptions));
						} else {
							openRechargeOptions();
						}
					}
				});
		rech.setTextSize(Dimens.textSizeNormal);
		rech.setPadding(0, Dimens.spaceTiny, 0, Dimens.spaceTiny);
		float btnWeight = landscape ? 0.1f : 0.2f;
		// The button width is a share of Dimens.layoutWidth. For example, with layoutWidth 1000 in
		// portrait it is (int)(0.2 * 1000) = 200.
		int rechWidth = (int) (btnWeight * Dimens.layoutWidth);
		RelativeLayout.LayoutParams rechParams = new RelativeLayout.LayoutParams(rechWidth, LayoutParams.WRAP_CONTENT);
		rechParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rechParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rech.setLayoutParams(rechParams);

		RelativeLayout balanceLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams balanceLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				Dimens.itemHeight + Dimens.margin);
		balanceLayout.setLayoutParams(balanceLayoutParams);
		balanceLayout.setPadding(Dimens.margin, 0, Dimens.margin, 0);
		balanceLayout.addView(balanceView);
		balanceLayout.addView(rech);
		ImageView saleImage = createImageView("gc_recharge_sale");
		// The sale badge needs both the image resource and a market config with children.
		if (saleImage != null && marketNode != null) {
			RelativeLayout.LayoutParams saleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			saleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			saleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			saleImage.setLayoutParams(saleParams);
			balanceLayout.addView(saleImage);
		}
		topLayout.addView(balanceLayout);

		// activity
		ScrollView detailView = createFsScrollView();
		// activityList is filled by the account query, so this section appears only after a
		// rebuild triggered by that query.
		if (activityList != null && activityList.size() > 0) {
			topLayout.addView(createDivider3());
			topLayout.addView(buildActivityList());
		}
		if (!TextUtils.isEmpty(accountName)) {
			topLayout.addView(createDivider3());
			TextView accTxt = createLabel(Utils.formatPlaceholders("个性帐号：{0}", new String[] { accountName }),
					Dimens.textColor, Dimens.textSizeNormal);
			topLayout.addView(wrapRow(accTxt));
		}
		topLayout.addView(createDivider3());
		// An unbound phone gets a bind button. BindView type "3" matches accounttype "3", which
		// mHandler maps to phoneNumber.
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneView = createLabel(Utils.formatPlaceholders("手机号：{0}", new String[] { "尚未绑定" }), Dimens.textColor,
					Dimens.textSizeNormal);
			bindPhoneButton = createTextButton(RelativeLayout.ALIGN_PARENT_RIGHT, "绑定", Dimens.textColor,
					landscape ? 0.1f : 0.2f, new OnClickListener() {
						public void onClick(View v) {
							BindView mobileView = new BindView(mContext, "3", userInfo, null);
							mobileView.setHandler(false, getHandler());
							showSubView(mobileView);
						}
					});
			bindPhoneButton.setTextSize(Dimens.textSizeNormal);
			bindPhoneButton.setPadding(0, Dimens.spaceTiny, 0, Dimens.spaceTiny);
			bindPhoneButton.setVisibility(accountsLoaded ? View.VISIBLE : View.GONE);
			topLayout.addView(wrapRow(alignViews(Alignment.ALIGN_ENDS_BOTH, true, 0, phoneView, bindPhoneButton)));
		} else {
			phoneView = createLabel(Utils.formatPlaceholders("手机号：{0}", new String[] { phoneNumber }),
					Dimens.textColor, Dimens.textSizeNormal);
			topLayout.addView(wrapRow(phoneView));
		}
		topLayout.addView(createDivider3());
		// Same pattern for email, with BindView type "2", which mHandler maps to email.
		if (TextUtils.isEmpty(email)) {
			emailView = createLabel(Utils.formatPlaceholders("邮箱：{0}", new String[] { "尚未绑定" }), Dimens.textColor,
					Dimens.textSizeNormal);
			bindEmailButton = createTextButton(RelativeLayout.ALIGN_PARENT_RIGHT, "绑定", Dimens.textColor,
					landscape ? 0.1f : 0.2f, new OnClickListener() {
						public void onClick(View v) {
							BindView mobileView = new BindView(mContext, "2", userInfo, null);
							mobileView.setHandler(false, getHandler());
							showSubView(mobileView);
						}
					});
			bindEmailButton.setTextSize(Dimens.textSizeNormal);
			bindEmailButton.setPadding(0, Dimens.spaceTiny, 0, Dimens.spaceTiny);
			bindEmailButton.setVisibility(accountsLoaded ? View.VISIBLE : View.GONE);
			topLayout.addView(wrapRow(alignViews(Alignment.ALIGN_ENDS_BOTH, true, 0, emailView, bindEmailButton)));
		} else {
			emailView = createLabel(Utils.formatPlaceholders("邮箱：{0}", new String[] { email }), Dimens.textColor,
					Dimens.textSizeNormal);
			topLayout.addView(wrapRow(emailView));
		}
		topLayout.addView(createDivider3());
		topLayout.addView(createColoredBar(true, 0, Dimens.margin));
		topLayout.addView(buildActionRow());
		topLayout.addView(buildGameShareRow());
		detailView.addView(topLayout);
		contentView.addView(detailView);
		// The logout button is left out when BillingManager.isGameTypeTwo() returns true.
		if (!BillingManager.isGameTypeTwo()) {
			contentView.addView(createLogoutButton());
		}
		return contentView;
	}

	/**
	 * Builds the landscape tree as two columns weighted 7:9. On the left are the profile header
	 * and the scrolling detail rows; on the right is the action grid. Logout goes under both
	 * columns.
	 */
	private LinearLayout buildLandscapeLayout() {
		LinearLayout contentView = createLinearContainer(true, true, Gravity.LEFT, 0);
		contentView.setPadding(0, Dimens.margin, 0, 0);
		contentView.setBackgroundColor(Dimens.backgroundColor);
		contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout rootLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
		((LayoutParams) rootLayout.getLayoutParams()).weight = 1;

		// A horizontal container holding the left and right columns side by side.
		LinearLayout contentLayout = createLinearContainer(false, true, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0);
		LinearLayout leftLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
		((LayoutParams) leftLayout.getLayoutParams()).weight = 7;

		LinearLayout topLayout = createLinearContainer(false, true, Gravity.LEFT, 0);
		topLayout.addView(buildProfileHeader());

		leftLayout.addView(topLayout);
		leftLayout.addView(buildProfileScroll());

		LinearLayout rightLayout = createLinearContainer(true, true, Gravity.RIGHT, 0);
		((LayoutParams) rightLayout.getLayoutParams()).leftMargin = Dimens.margin;
		((LayoutParams) rightLayout.getLayoutParams()).weight = 9;
		rightLayout.addView(buildActionRow());
		contentLayout.addView(leftLayout);
		contentLayout.addView(rightLayout);
		rootLayout.addView(contentLayout);
		contentView.addView(rootLayout);
		contentView.addView(createColoredBar(true, 0, Dimens.spaceLarge));
		if (!BillingManager.isGameTypeTwo()) {
			contentView.addView(createLogoutButton());
		}
		return contentView;
	}

	/**
	 * Landscape header: avatar on the left, then the nickname and balance stacked. It uses the
	 * same edit toggle as portrait, but inside a LinearLayout, so no RIGHT_OF rules are needed.
	 * Focus is requested directly, without the timed keyboard steps.
	 */
	private LinearLayout buildProfileHeader() {
		LinearLayout titleLayout = createLinearContainer(false, true, Gravity.LEFT, 0);
		titleLayout.setPadding(Dimens.margin, 0, Dimens.margin, 0);
		ImageView imageIcon = createScaledImageView("gc_default_icon", Dimens.iconSize, Dimens.iconSize);
		Bitmap icon = LoginManager.getInstance().getUserIcon();
		if (icon != null) {
			icon = Utils.roundBitmap(mContext, icon);
			imageIcon.setImageBitmap(icon);
		}
		LinearLayout nikeLayout = createLinearContainer(false, true, Gravity.CENTER_VERTICAL, 0);
		nicknameView = createLabel(TextUtils.isEmpty(nikename) ? "请设置昵称" : nikename, Dimens.titleTextColor,
				Dimens.textSizeLarge);
		nicknameView.setSingleLine(true);
		// Allows up to 7 ems, against 6 in portrait.
		nicknameView.setMaxEms(7);

		LinearLayout.LayoutParams nicknameEditParams = new LinearLayout.LayoutParams(Dimens.itemHeight * 5,
				Dimens.margin * 2);
		nicknameEdit = new EditText(mContext);
		nicknameEdit.setPadding(Dimens.spaceSmall, 0, Dimens.spaceSmall, 0);
		nicknameEdit.setTextSize(Dimens.textSizeNormal);
		nicknameEdit.setLayoutParams(nicknameEditParams);
		nicknameEdit.setBackgroundDrawable(RoundDrawables.get(4));
		nicknameEdit.setSingleLine();
		nicknameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
		nicknameEdit.setTextColor(Dimens.textColor);
		nicknameEdit.setVisibility(View.GONE);

		LinearLayout.LayoutParams bitmapEditParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		bitmapEditParams.leftMargin = Dimens.margin;
		editIcon = createImageView("gc_center_edit");
		editIcon = editIcon == null ? new ImageView(mContext) : editIcon;
		editIcon.setLayoutParams(bitmapEditParams);
		editIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String nickName = nicknameEdit.getText().toString();
				if (nicknameEdit.getVisibility() == View.VISIBLE) { // 编辑状态
					if (TextUtils.isEmpty(nickName) || nickName.equals(nikename)) {
						editIcon.setImageDrawable(getDrawable("gc_center_edit"));
						nicknameView.setVisibility(View.VISIBLE);
						nicknameEdit.setVisibility(View.GONE);
					} else {
						updateNickname(nickName);
					}
				} else {
					editIcon.setImageDrawable(getDrawable("gc_center_save"));
					nicknameView.setVisibility(View.GONE);
					nicknameEdit.setVisibility(View.VISIBLE);
					if (nikename.length() > 11) {
						nikename = nikename.substring(0, 11);
					}
					nicknameEdit.setText(nikename);
					nicknameEdit.setSelection(nikename.length());
					nicknameEdit.requestFocus();
				}
			}
		});
		nikeLayout.addView(nicknameView);
		nikeLayout.addView(nicknameEdit);
		nikeLayout.addView(editIcon);
		titleLayout.addView(imageIcon);
		LinearLayout bottomLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
		((LayoutParams) bottomLayout.getLayoutParams()).height = LayoutParams.MATCH_PARENT;
		bottomLayout.setPadding(Dimens.spaceLarge, 0, 0, 0);
		bottomLayout.addView(nikeLayout);

		LinearLayout balanceLayout = createLinearContainer(true, true, Gravity.BOTTOM, 0);
		balanceLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1));
		balanceLayout.addView(buildBalanceRow());
		bottomLayout.addView(balanceLayout);
		titleLayout.addView(bottomLayout);
		return titleLayout;
	}

	/**
	 * Builds the balance label plus recharge button. On low-density screens (getDpi() <= 1) it
	 * uses the shorter "余额" title so the label fits.
	 */
	private RelativeLayout buildBalanceRow() {
		String pointText;
		if (point > -1) {
			pointText = Utils.truncateText(point + "点", Dimens.maxTextLength, false);
		} else {
			pointText = Utils.truncateText("", Dimens.maxTextLength, false);
		}
		String balanceTitle = "账号余额：{0}";
		if (DeviceInfo.getDpi() <= 1f) {
			balanceTitle = "余额：{0}";
		}
		balanceView = createHtmlText(balanceTitle, Dimens.textSizeNormal, new String[] { pointText });
		balanceView.setTextColor(Dimens.textColor);
		RelativeLayout.LayoutParams balanceParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		balanceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		balanceParams.addRule(RelativeLayout.CENTER_VERTICAL);
		balanceView.setLayoutParams(balanceParams);

		Button rech = createTextButton(RelativeLayout.ALIGN_PARENT_RIGHT, "充值", Dimens.textColor,
				landscape ? 0.1f : 0.2f, new OnClickListener() {

					public void onClick(View v) {
						if (rechargeOptions != null && !rechargeOptions.isEmpty()) {
							showSubView(new RechargeModeView(mContext, UserCenterView.this, null, userInfo,
									mIsQuerySuccess, rechargeOptions));
						} else {
							openRechargeOptions();
						}
					}
				});
		rech.setTextSize(Dimens.textSizeNormal);
		rech.setPadding(0, Dimens.spaceTiny, 0, Dimens.spaceTiny);

		// In landscape this is 10% of Dimens.layoutWidth; for example, 1000 gives 100.
		float btnSize = landscape ? 0.1f : 0.2f;
		RelativeLayout.LayoutParams rechParams = new RelativeLayout.LayoutParams((int) (Dimens.layoutWidth * btnSize),
				LayoutParams.WRAP_CONTENT);
		rechParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rechParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rech.setLayoutParams(rechParams);

		RelativeLayout balanceLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams balanceLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		balanceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		balanceLayout.setLayoutParams(balanceLayoutParams);
		balanceLayout.addView(balanceView);
		balanceLayout.addView(rech);
		ImageView saleImage = createImageView("gc_recharge_sale");
		if (saleImage != null && marketNode != null) {
			RelativeLayout.LayoutParams saleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			saleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			saleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			saleImage.setLayoutParams(saleParams);
			balanceLayout.addView(saleImage);
		}
		return balanceLayout;
	}

	/**
	 * Builds the recharge, security and help grid. In portrait it is one row of three equal cells.
	 * In landscape it is two rows of two: recharge and security on top, help and game share below.
	 */
	private LinearLayout buildActionRow() {
		LinearLayout actionLayout = createLinearContainer(true, true, Gravity.LEFT, 0);

		// 充值
		TextView recharge = createMenuItem("充值", getDrawable("gc_center_recharge"));
		recharge.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (rechargeOptions != null && !rechargeOptions.isEmpty()) {
					showSubView(new RechargeModeView(mContext, UserCenterView.this, null, userInfo, mIsQuerySuccess,
							rechargeOptions));
				} else {
					openRechargeOptions();
				}
			}
		});

		// 安全
		TextView safety = createMenuItem("安全设置", getDrawable("gc_center_safely"));
		safety.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showSubView(new SecuritySetView(mContext, userInfo, parentView));
			}
		});

		// 帮助
		TextView help = createMenuItem("帮助", getDrawable("gc_center_help"));
		help.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showSubView(new HelpView(mContext));
			}
		});

		RelativeLayout topLayout = new RelativeLayout(mContext);
		topLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		RelativeLayout rechLayout = new RelativeLayout(mContext);
		rechLayout.setGravity(Gravity.CENTER);
		RelativeLayout secuLayout = new RelativeLayout(mContext);
		secuLayout.setGravity(Gravity.CENTER);
		RelativeLayout helpLayout = new RelativeLayout(mContext);
		helpLayout.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		itemParams.weight = 1;
		if (landscape) {
			// In landscape the grid spans 35% of layoutWidth and each cell takes half of that.
			int width = (int) (0.35f * Dimens.layoutWidth);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width / 2, LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width / 2, LayoutParams.WRAP_CONTENT);
			params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rechLayout.setLayoutParams(params1);
			helpLayout.setLayoutParams(params3);

			RelativeLayout shareLayout = new RelativeLayout(mContext);
			shareLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			RelativeLayout shareRechLayout = new RelativeLayout(mContext);
			shareRechLayout.setGravity(Gravity.CENTER);
			RelativeLayout shareCancelLayout = new RelativeLayout(mContext);
			shareCancelLayout.setGravity(Gravity.CENTER);
			shareRechLayout.setLayoutParams(params1);
			shareCancelLayout.setLayoutParams(params3);

			rechLayout.addView(recharge, itemParams);
			ImageView saleImage = createImageView("gc_recharge_sale");
			if (saleImage != null && marketNode != null) {
				RelativeLayout.LayoutParams saleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				saleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// Puts the badge 3/5 of the way across the recharge cell, in integer steps. For
				// example, layoutWidth 1000 gives width 350, then 175, then 525, then 105.
				saleParams.leftMargin = width / 2 * 3 / 5;
				saleImage.setLayoutParams(saleParams);
				rechLayout.addView(saleImage);
			}
			shareRechLayout.addView(help, itemParams);
			helpLayout.addView(safety, itemParams);
			shareCancelLayout.addView(createShareItem(), itemParams);

			topLayout.addView(rechLayout);
			topLayout.addView(helpLayout);
			shareLayout.addView(shareRechLayout);
			shareLayout.addView(shareCancelLayout);
			actionLayout.addView(topLayout);
			actionLayout.addView(shareLayout);
		} else {
			// In portrait each of the three cells is a third of 83.33% of layoutWidth.
			int width = (int) (0.8333333f * Dimens.layoutWidth);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width / 3, LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width / 3, LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.CENTER_IN_PARENT);
			RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width / 3, LayoutParams.WRAP_CONTENT);
			params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rechLayout.setLayoutParams(params1);
			secuLayout.setLayoutParams(params2);
			helpLayout.setLayoutParams(params3);

			rechLayout.addView(recharge, itemParams);
			ImageView saleImage = createImageView("gc_recharge_sale");
			if (saleImage != null && marketNode != null) {
				RelativeLayout.LayoutParams saleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				saleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// Places the badge 3/5 across the cell. For example, layoutWidth 1000 gives width
				// 833, then 277, then 831, then 166.
				saleParams.leftMargin = width / 3 * 3 / 5;
				saleImage.setLayoutParams(saleParams);
				rechLayout.addView(saleImage);
			}
			secuLayout.addView(safety, itemParams);
			helpLayout.addView(help, itemParams);
			topLayout.addView(rechLayout);
			topLayout.addView(secuLayout);
			topLayout.addView(helpLayout);
			actionLayout.addView(topLayout);
		}
		return actionLayout;
	}

	/**
	 * Adds the game share item only in portrait, in the first of three equal cells, so it lines up
	 * with the recharge column above it. In landscape the row stays empty because the share item
	 * is part of the action grid.
	 */
	private LinearLayout buildGameShareRow() {
		LinearLayout rowLayout = createLinearContainer(true, true, Gravity.LEFT, 0);

		TextView gameshare = createShareItem(); // 游戏分享

		if (!landscape) {
			LinearLayout bottomLayout = createLinearContainer(false, true, Gravity.TOP, 0);
			LinearLayout gameRechLayout = createLinearContainer(true, true, Gravity.CENTER, 0);
			((LayoutParams) gameRechLayout.getLayoutParams()).weight = 1;
			LinearLayout centerLayout = createLinearContainer(true, true, Gravity.CENTER, 0);
			((LayoutParams) centerLayout.getLayoutParams()).weight = 1;
			LinearLayout gameRightLayout = createLinearContainer(true, true, Gravity.CENTER, 0);
			((LayoutParams) gameRightLayout.getLayoutParams()).weight = 1;
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			itemParams.weight = 1;
			gameRechLayout.addView(gameshare, itemParams);

			bottomLayout.addView(gameRechLayout);
			bottomLayout.addView(centerLayout);
			bottomLayout.addView(gameRightLayout);
			rowLayout.addView(bottomLayout);
		}
		return rowLayout;
	}

	/**
	 * 游戏分享
	 */
	private TextView createShareItem() {
		// Sharing opens at once when BillingUtil says no share data is needed. Otherwise the data
		// is loaded first under a progress dialog, and a failed load just closes the dialog.
		Drawable gameIcon = getDrawable("gc_center_gameshare");
		TextView gameshare = createMenuItem("游戏分享", gameIcon);
		gameshare.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (!BillingUtil.needsShareData(mContext)) {
					showSubView(new ShareView(mContext, 1, null));
				} else {
					showProgressDialog("正在加载分享数据,请稍后", false);
					BillingUtil.loadShareData(mContext, new ResultCallback() {
						@Override
						public void onSuccess(Object data) {
							dismissProgressDialog();
							showSubView(new ShareView(mContext, 1, null));
						}

						@Override
						public void onFailure(String code, String message) {
							dismissProgressDialog();
						}
					});
				}
			}

		});
		// The item is hidden when sharing is disabled or its icon resource is missing.
		if (!BillingUtil.isShareEnabled(mContext) || gameIcon == null) {
			gameshare.setVisibility(View.GONE);
		} else {
			gameshare.setVisibility(View.VISIBLE);
		}
		return gameshare;
	}

	/**
	 * The logout button sits at the bottom with weight 0, so the weighted content above takes the
	 * rest of the height.
	 */
	private LinearLayout createLogoutButton() {
		LinearLayout logoutLayout = createLinearContainer(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
		LinearLayout.LayoutParams layputParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 0);
		layputParams.gravity = Gravity.BOTTOM;
		logoutLayout.setLayoutParams(layputParams);
		Button logout = createConfiguredButton(false, "退出账号", Color.WHITE, Dimens.textSizeLarge,
				landscape ? 0.5f : 0.7f, 10);
		logout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showLogoutConfirm();
			}
		});
		logoutLayout.addView(logout);
		logoutLayout.addView(createColoredBar(true, 0, Dimens.margin));
		return logoutLayout;
	}

	/**
	 * 横屏时左侧可滚动的活动与账号绑定信息
	 */
	private ScrollView buildProfileScroll() {
		// Landscape counterpart of the detail rows in the portrait builder: activities, account
		// name, phone and email, each with the same bind rules.
		ScrollView detailView = createFsScrollView();
		LinearLayout topLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
		topLayout.addView(createColoredBar(true, 0, Dimens.spaceMedium));
		if (activityList != null && activityList.size() > 0) {
			topLayout.addView(createDivider3());
			topLayout.addView(buildActivityList());
		}

		if (!TextUtils.isEmpty(accountName)) {
			topLayout.addView(createDivider3());
			TextView accTxt = createLabel(Utils.formatPlaceholders("个性帐号：{0}", new String[] { accountName }),
					Dimens.textColor, Dimens.textSizeNormal);
			topLayout.addView(wrapRow(accTxt));
		}

		topLayout.addView(createDivider3());
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneView = createLabel(Utils.formatPlaceholders("手机号：{0}", new String[] { "尚未绑定" }), Dimens.textColor,
					Dimens.textSizeNormal);
			bindPhoneButton = createTextButton(RelativeLayout.ALIGN_PARENT_RIGHT, "绑定", Dimens.textColor,
					landscape ? 0.1f : 0.2f, new OnClickListener() {
						public void onClick(View v) {
							BindView mobileView = new BindView(mContext, "3", userInfo, null);
							mobileView.setHandler(false, getHandler());
							showSubView(mobileView);
						}
					});
			bindPhoneButton.setTextSize(Dimens.textSizeNormal);
			bindPhoneButton.setPadding(0, Dimens.spaceTiny, 0, Dimens.spaceTiny);
			bindPhoneButton.setVisibility(accountsLoaded ? View.VISIBLE : View.GONE);
			topLayout.addView(wrapRow(alignViews(Alignment.ALIGN_ENDS_BOTH, true, 0, phoneView, bindPhoneButton)));
		} else {
			phoneView = createLabel(Utils.formatPlaceholders("手机号：{0}", new String[] { phoneNumber }),
					Dimens.textColor, Dimens.textSizeNormal);
			topLayout.addView(wrapRow(phoneView));
		}

		topLayout.addView(createDivider3());
		if (TextUtils.isEmpty(email)) {
			emailView = createLabel(Utils.formatPlaceholders("邮箱：{0}", new String[] { "尚未绑定" }), Dimens.textColor,
					Dimens.textSizeNormal);
			bindEmailButton = createTextButton(RelativeLayout.ALIGN_PARENT_RIGHT, "绑定", Dimens.textColor,
					landscape ? 0.1f : 0.2f, new OnClickListener() {
						public void onClick(View v) {
							BindView mobileView = new BindView(mContext, "2", userInfo, null);
							mobileView.setHandler(false, getHandler());
							showSubView(mobileView);
						}
					});
			bindEmailButton.setTextSize(Dimens.textSizeNormal);
			bindEmailButton.setPadding(0, Dimens.spaceTiny, 0, Dimens.spaceTiny);
			bindEmailButton.setVisibility(accountsLoaded ? View.VISIBLE : View.GONE);
			topLayout.addView(wrapRow(alignViews(Alignment.ALIGN_ENDS_BOTH, true, 0, emailView, bindEmailButton)));
		} else {
			emailView = createLabel(Utils.formatPlaceholders("邮箱：{0}", new String[] { email }), Dimens.textColor,
					Dimens.textSizeNormal);
			topLayout.addView(wrapRow(emailView));
		}
		topLayout.addView(createDivider3());
		detailView.addView(topLayout);
		return detailView;
	}

	/**
	 * Builds one row per activity node. Rows with event "3" are skipped unless a market config
	 * with children exists. The row index i also serves as the icon cache key, so skipped rows do
	 * not shift the keys of later rows.
	 */
	private LinearLayout buildActivityList() {
		LinearLayout layout = createLinearContainer(true, true, Gravity.LEFT, 0);
		for (int i = 0; i < activityList.size(); i++) {
			final XmlNode node = activityList.get(i);
			String eventType = node.get("event");
			// 卡券市场活动只在市场配置可用时显示
			if ("3".equals(eventType) && (marketNode == null || marketNode.isLeaf())) {
				continue;
			}

			LinearLayout itemLayout = createLinearContainer(false, true, Gravity.LEFT, 0);
			itemLayout.setGravity(Gravity.CENTER_VERTICAL);
			ImageView imageView = new ImageView(mContext);
			imageView.setAdjustViewBounds(true);
			loadIcon(node.get("icon"), i, imageView);

			TextView nameView = createLabel(node.get("name"), Dimens.textColor, Dimens.textSizeNormal);
			nameView.setSingleLine(true);
			// The name is capped at 37.5% of screen width in landscape and 66.67% in portrait,
			// with an ellipsis at the end.
			int width = landscape ? (int) (DeviceInfo.screenWidth * 0.375f) //
					: (int) (DeviceInfo.screenWidth * 0.6666667f);
			nameView.setMaxWidth(width);
			nameView.setEllipsize(TextUtils.TruncateAt.END);

			LinearLayout left = alignViews(Alignment.ALIGN_LEFT, false, Dimens.spaceLarge, imageView, nameView);
			left.setGravity(Gravity.CENTER_VERTICAL);
			ImageView lookImage = createImageView("gc_center_look");
			View arrowImage = alignViews(Alignment.ALIGN_ENDS_BOTH, true, 0, left, lookImage != null ? lookImage
					: new ImageView(mContext));
			itemLayout.addView(arrowImage);

			final LinearLayout item = wrapRow(itemLayout);
			// Only changes the background on press and release. Returning false lets the click
			// listener still receive the tap.
			item.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						item.setBackgroundColor(Dimens.pressedColor);
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						item.setBackgroundColor(Dimens.backgroundColor);
					}
					return false;
				}
			});
			// For eventtype "1": event "1" or "2" queries the data plan, and event "3" opens the
			// card market. For eventtype "2", the row's url opens when it is not empty.
			item.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					String type = node.get("eventtype");
					if (type.equals("1")) {
						String event = node.get("event");
						if ("1".equals(event) || "2".equals(event)) {
							queryTraffic(event);
						} else if ("3".equals(event) && marketNode != null && !marketNode.isLeaf()) {
							showSubView(new RechargeMarketView(mContext, marketNode, UserCenterView.this, userInfo));
						}
					} else if (type.equals("2")) {
						String url = node.get("url");
						if (!TextUtils.isEmpty(url)) {
							Utils.openUrl(mContext, url);
						}
					}
				}
			});
			layout.addView(item);
			// A divider follows each row except the one at the last list index.
			if (i != activityList.size() - 1) {
				layout.addView(createDivider3());
			}
		}
		return layout;
	}

	/**
	 * A thin line in the divider color, inset by Dimens.margin on both sides.
	 */
	private LinearLayout createDivider3() {
		LinearLayout layout = createColoredBar(true, Dimens.dividerColor, Dimens.spaceTiny);
		((LayoutParams) layout.getLayoutParams()).leftMargin = Dimens.margin;
		((LayoutParams) layout.getLayoutParams()).rightMargin = Dimens.margin;
		return layout;
	}

	/**
	 * Cancel only closes the dialog. Confirm starts logout, which shows its own progress dialog,
	 * and then closes this one.
	 */
	private void showLogoutConfirm() {
		LinearLayout layout = createLinearContainer(true, true, Gravity.CENTER, Dimens.itemHeight);
		TextView label = createLabel("是否确定退出该账号?", Color.BLACK, Dimens.textSizeXLarge);
		layout.addView(label);
		createTwoButtonDialog(null, "取消", "确定", new OnClickListener() {
			public void onClick(View v) {
				dismissDialog();
			}
		}, new OnClickListener() {
			public void onClick(View v) {
				logout();
				dismissDialog();
			}
		}, layout).show();
	}

	/**
	 * On success it replaces accountList and posts WHAT_UPDATE_ACCOUNT_OK so mHandler can work out
	 * the account name, phone and email. activityList is replaced only when "newactivitylist" is
	 * present; otherwise the earlier list stays. On failure it shows a toast, and the bind buttons
	 * stay hidden.
	 */
	private void loadAccountInfo() {
		AccountApi.queryAccountInfo(userInfo.get("uid"), userInfo.get("ub"), new ResultCallback() {
			@Override
			public void onSuccess(Object data) {
				if (data instanceof XmlNode) {
					XmlNode node = (XmlNode) data;
					XmlNode accountNode = node.findNode("accountlist");
					accountList.clear();
					accountList.addAll(accountNode.getChildren());
					XmlNode activityNode = node.findNode("newactivitylist");
					if (activityNode != null) {
						activityList = activityNode.getChildren();
					}
					getHandler().sendEmptyMessage(UserCenterView.WHAT_UPDATE_ACCOUNT_OK);
				}
			}

			@Override
			public void onFailure(String code, String message) {
				Utils.showToastString(mContext, "获取用户信息失败！");
			}
		});
	}

	/**
	 * Chooses among three sources. An empty URL uses a default resource picked by index. Cached
	 * bytes are decoded locally. Otherwise the URL is requested, and the bitmap is both shown and
	 * stored as PNG under the index so the next rebuild skips the download. A failed request
	 * leaves the image blank.
	 */
	private void loadIcon(String url, final int index, final ImageView imageView) {
		if (TextUtils.isEmpty(url)) {
			String name = index > 2 ? "" : defaultIconNames[index];
			Drawable drawable = getDrawable(name);
			if (drawable != null) {
				imageView.setImageBitmap(((BitmapDrawable) drawable).getBitmap());
			}
		} else {
			byte[] bytes = getIconBytes(index);
			if (bytes != null) {
				Bitmap bitmap = Utils.decodeBitmap(bytes);
				imageView.setImageBitmap(bitmap);
			} else {
				Utils.sendRequest(url, new ResultCallback() {
					@Override
					public void onSuccess(Object data) {
						Bitmap bitmap = (Bitmap) data;
						if (bitmap != null) {
							BitmapHolder holder = new BitmapHolder(bitmap);
							imageView.setImageDrawable(new BitmapDrawable(mContext.getResources(), holder.getBitmap()));
						}
						byte[] bt = Utils.bitmapToPngBytes(bitmap);
						iconCache.put(index, bt);
					}

					@Override
					public void onFailure(String code, String message) {
					}
				});
			}
		}
	}

	/**
	 * Event "1" opens TrafficPackageView and "2" opens TrafficDetailsView with the returned node.
	 * Failure codes "-1" and "-2" show a generic retry toast; any other code shows the server
	 * message.
	 */
	private void queryTraffic(final String event) {
		showProgressDialog("正在处理...", false);
		DataPlan.queryUserDataPlan(userInfo.get("uid"), userInfo.get("ub"), event, new ResultCallback() {
			public void onSuccess(Object data) {
				dismissProgressDialog();
				if (!(data instanceof XmlNode)) {
					return;
				}
				XmlNode node = (XmlNode) data;
				if ("1".equals(event)) {
					showSubView(new TrafficPackageView(mContext, userInfo, node));
				} else if ("2".equals(event)) {
					showSubView(new TrafficDetailsView(mContext, userInfo, node));
				}
			}

			public void onFailure(String code, String message) {
				dismissProgressDialog();
				if (code.equals("-1") || code.equals("-2")) {
					Utils.showToastString(mContext, "加载失败，请稍候重试！");
				} else {
					Utils.showToastString(mContext, message);
				}
			}
		});
	}

	/**
	 * On success it stores the name in the field and in userInfo, rebuilds the tree (which also
	 * ends edit mode) and passes the name to the parent view. On failure it only closes the
	 * progress dialog.
	 */
	private void updateNickname(final String nickName) {
		showProgressDialog("请稍后...", false);
		AccountApi.updateNickname(userInfo.get("uid"), userInfo.get("ub"), nickName, new ResultCallback() {
			public void onSuccess(Object data) {
				dismissProgressDialog();
				nikename = nickName;
				userInfo.set("nickname", nickName);
				onOrientationChanged();
				if (parentView != null) {
					parentView.updateUserName(nickName);
				}
			}

			public void onFailure(String code, String message) {
				dismissProgressDialog();
			}
		});
	}

	/**
	 * A secondary user takes precedence over the primary one. When the passed-in balance is
	 * trusted, "point" is read directly, and an empty value becomes -1. Otherwise the balance is
	 * fetched asynchronously and point stays -1 until the reply.
	 */
	private void loadUserInfo() {
		XmlNode primary = LoginManager.getInstance().getPrimaryUser();
		XmlNode secondary = LoginManager.getInstance().getSecondaryUser();
		if (secondary != null) {
			userInfo = secondary;
		} else {
			if (primary != null) {
				userInfo = primary;
			}
		}
		if (userInfo != null) {
			if (mIsQuerySuccess) {
				String point = userInfo.get("point");
				int pointInt = TextUtils.isEmpty(point) ? -1 : Integer.valueOf(point);
				setCurrentPoint(pointInt);
			} else {
				loadPointFromServer();
			}
			nikename = userInfo.get("nickname");
		}
	}

	/**
	 * Stores the returned options in rechargeOptions, so later taps on any recharge entry open
	 * RechargeModeView without another query.
	 */
	private void openRechargeOptions() {
		showProgressDialog("正在处理...", false);
		AccountApi.queryRechargeOptions(new ResultCallback() {
			public void onSuccess(Object data) {
				dismissProgressDialog();
				if (data instanceof XmlNode) {
					XmlNode node = (XmlNode) data;
					node = node.findNode("rechargeoptions");
					rechargeOptions = node.getChildren();
					showSubView(new RechargeModeView(mContext, UserCenterView.this, null, userInfo, mIsQuerySuccess,
							rechargeOptions));
				}
			}

			public void onFailure(String code, String message) {
				dismissProgressDialog();
				RechargeManager.showRechargeError(mContext, code, message);
			}
		});
	}

	/**
	 * Wraps a view in a padded row of fixed height itemHeight + margin, so all detail rows share
	 * one height.
	 */
	private LinearLayout wrapRow(View view) {
		LinearLayout layout = createLinearContainer(true, true, Gravity.CENTER_VERTICAL, 0);
		layout.setPadding(Dimens.margin, 0, Dimens.margin, 0);
		((LayoutParams) layout.getLayoutParams()).height = Dimens.itemHeight + Dimens.margin;
		layout.addView(view);
		return layout;
	}

	/**
	 * On success it turns auto-login back on and sends code 1003 to the parent view's handler. On
	 * failure it only closes the progress dialog.
	 */
	private void logout() {
		showProgressDialog("正在退出", false);
		LoginManager.getInstance().logout(userInfo.get("uid"), userInfo.get("ub"), new ResultCallback2() {

			public void onFailure(String message) {
				dismissProgressDialog();
			}

			public void onSuccess(String code) {
				dismissProgressDialog();
				LoginManager.getInstance().setAutoLoginEnabled(true);
				parentView.getHandler().sendEmptyMessage(1003);
			}
		});
	}

	/**
	 * Builds a menu entry with its icon above the text and a pressed-color background while
	 * touched. The touch listener returns false so click listeners still work.
	 */
	private TextView createMenuItem(String text, Drawable icon) {
		final TextView item = createLabel(text, Dimens.textColor, Dimens.textSizeNormal);
		if (icon != null) {
			item.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		}
		item.setBackgroundColor(Color.TRANSPARENT);
		item.setPadding(0, Dimens.margin, 0, Dimens.margin);
		item.setGravity(Gravity.CENTER);
		item.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					item.setBackgroundColor(Dimens.pressedColor);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					item.setBackgroundColor(Dimens.backgroundColor);
				}
				return false;
			}
		});
		return item;
	}

	/**
	 * Called with the balance as text. For example, "250" stores point 250 and later shows "250点".
	 * It marks the balance as trusted and posts WHAT_UPDATE_POINT_OK, so the rebuild runs on
	 * mHandler's thread instead of the caller's.
	 */
	public void updatePoint(String point) {
		userInfo.set("point", point);
		this.point = Integer.valueOf(point);
		mIsQuerySuccess = true;
		getHandler().sendEmptyMessage(WHAT_UPDATE_POINT_OK);
		if (parentView != null) {
			parentView.updateBalance(point);
		}
	}

	/**
	 * When the parent view and its parent field are both set, the screen is added through
	 * ViewUtil.addSubView; otherwise it goes to this view's inherited parent.showView.
	 */
	public void showSubView(BaseView next) {
		if (parentView != null && parentView.parent != null) {
			ViewUtil.addSubView(mContext, next, false);
		} else {
			parent.showView(next);
		}
	}

	@Override
	public void onLayout() {
		LinearLayout layout = buildPortraitLayout();
		addView(layout);
	}

	@Override
	public void onLandscapeLayout() {
		LinearLayout layout = buildLandscapeLayout();
		addView(layout);
	}

	@Override
	public void onOrientationChanged() {
		// Every refresh path ends here. All children are removed and the tree matching the current
		// landscape flag is rebuilt from the fields.
		removeAllViews();
		if (landscape) {
			onLandscapeLayout();
		} else {
			onLayout();
		}
	}

	/**
	 * On success it passes the reply's "total" to updatePoint. On failure it posts
	 * WHAT_UPDATE_POINT_FAIL, which leaves the balance text as it was.
	 */
	public void loadPointFromServer() {
		AccountApi.queryBalance(userInfo.get("uid"), userInfo.get("ub"), new ResultCallback() {
			@Override
			public void onSuccess(Object data) {
				if (data instanceof XmlNode) {
					XmlNode node = (XmlNode) data;
					String total = node.get("total");
					updatePoint(total);
				}
			}

			@Override
			public void onFailure(String code, String message) {
				getHandler().sendEmptyMessage(WHAT_UPDATE_POINT_FAIL);
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Overrides View.getHandler so that this class, and the BindView screens given this handler,
	 * post to mHandler, or to whatever setHandler installed.
	 */
	@Override
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this view, and
	 * that is where every rebuild triggered by a message runs.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_UPDATE_ACCOUNT_OK: {
				// Account type "1" sets accountName, "3" sets phoneNumber and "2" sets email. A
				// later entry of the same type overwrites an earlier one.
				if (accountList != null) {
					for (XmlNode node : accountList) {
						if ("1".equals(node.get("accounttype"))) {
							accountName = node.get("accountname");
						}

						if ("3".equals(node.get("accounttype"))) {
							phoneNumber = node.get("accountname");
						}

						if ("2".equals(node.get("accounttype"))) {
							email = node.get("accountname");
						}
					}
					accountsLoaded = true;
					onOrientationChanged();
				}
			}
				break;
			case WHAT_UPDATE_PHONE:
				phoneNumber = msg.obj.toString();
				onOrientationChanged();
				break;
			case WHAT_UPDATE_MAIL:
				email = msg.obj.toString();
				onOrientationChanged();
				break;
			case WHAT_UPDATE_SOFTKEYBOARD:
				nicknameEdit.requestFocus();
				break;
			// Re-reads "point" from userInfo, where updatePoint stored it, and treats empty as -1
			// before rebuilding.
			case WHAT_UPDATE_POINT_OK: {
				String point = userInfo.get("point");
				int p = TextUtils.isEmpty(point) ? -1 : Integer.valueOf(point);
				setCurrentPoint(p);
				onOrientationChanged();
				break;
			}
			case WHAT_UPDATE_POINT_FAIL:
				break;
			}
		};
	};

	/**
	 * Scans the cache for the row index; it returns null while that row's icon has not been
	 * downloaded.
	 */
	public byte[] getIconBytes(int index) {
		for (Map.Entry<Integer, byte[]> item : iconCache.entrySet()) {
			if (item.getKey() == index) {
				return item.getValue();
			}
		}
		return null;
	}

	public void setCurrentPoint(int point) {
		this.point = point;
	}

	/**
	 * Replaces the handler returned by getHandler. Codes this class posts afterwards go to the new
	 * handler instead of the built-in switch, so they no longer rebuild this view.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
}
