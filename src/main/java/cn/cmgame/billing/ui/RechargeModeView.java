/*
 * Shows an account recharge screen: the account name and point balance, one radio button per
 * recharge method in rechargeOptions, and a next button that leads to a RechargeInfoView. The
 * constructor stores its collaborators, runs init to pick the balance source and read an optional
 * hint title, then builds a portrait or landscape layout through onOrientationChanged. Each radio
 * listener writes its option's numeric value into selectedOption, which onNextClicked reads to
 * choose the next screen. A balance query reply is stored in balance, and the label is refreshed
 * by posting WHAT_UPDATE_POINT_OK to mHandler. Option value 1 needs a bound phone number;
 * otherwise a dialog offers binding or falls back to option 2.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.internal.RechargeManager;
import cn.cmgame.billing.util.AccountApi;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.StatusCallback;
import cn.cmgame.sdk.util.DeviceInfo;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class RechargeModeView extends BaseView {
	private String TAG = "RechargeModeView";

	private UserCenterView userCenterView;
	private BillingView billingView;
	private XmlNode userInfo;
	private boolean mIsQuerySuccess;
	/**
	 * Each node is read through its "value" child, parsed as an int, and its "name" child, used as
	 * the label; the default empty list makes both layouts draw no option buttons.
	 */
	private List<XmlNode> rechargeOptions = new ArrayList<XmlNode>();
	/**
	 * Shown as "0" until init copies userInfo "point" or a balance query reply arrives.
	 */
	private String balance = "0";
	private TextView balanceView;
	/**
	 * Holds an option's "value", not its list index; onNextClicked compares it with 1 and 4.
	 */
	private int selectedOption = 1;

	/**
	 * Filled only by the landscape layout, in list order.
	 */
	private RadioButton[] optionButtons;
	
	public static final int WHAT_UPDATE_POINT_OK = 1;
	public static final int WHAT_UPDATE_POINT_FAIL = 2;
	private RadioGroup optionGroup;
	private RadioGroup leftGroup;
	private RadioGroup rightGroup;
    private String rechargeTitle;
	/**
	 * Balance query callbacks post here, so the label is touched from this handler rather than
	 * from the callback; any what other than WHAT_UPDATE_POINT_OK leaves the label unchanged.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_UPDATE_POINT_OK:
				// Only the portrait layout assigns balanceView; the landscape layout builds its
				// own untracked balance label, and before any layout this field is null.
				if (balanceView != null) {
					balanceView.setText(Utils.formatPlaceholders("当前账号余额:{0}点",
							new String[]{balance}));
				}
				break;
			}
		}

	};

	/**
	 * Fields must be set before init, which reads userInfo and mIsQuerySuccess, and init must run
	 * before the layout, which reads balance and rechargeTitle. The entry event is logged only
	 * after the view is built.
	 */
	public RechargeModeView(Context context, UserCenterView view,
			BillingView billingView, XmlNode userInfo, boolean isQuerySuccess,
			List<XmlNode> depositMethods) {
		super(context);
		this.userCenterView = view;
		this.billingView = billingView;
		this.userInfo = userInfo;
		this.mIsQuerySuccess = isQuerySuccess;
		// A null or empty list keeps the default empty list; a non-empty list is stored by
		// reference, so later changes by the caller show up on the next layout.
		if (depositMethods != null && depositMethods.size() > 0) {
			this.rechargeOptions.clear();
			this.rechargeOptions = depositMethods;
		}
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		init();
		onOrientationChanged();
		RechargeManager.logRechargeEvent(context, "E0011_0", null, null,
				null, null);
	}

	/**
	 * Fills the group's width and wraps its height; the caller attaches the listener and adds the
	 * button to a group.
	 */
	private RadioButton createRadioButton(String text) {
		RadioGroup.LayoutParams llp = new RadioGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		RadioButton radioButton = new RadioButton(mContext);

		// 需要显示的文字
		radioButton.setText(text);

		// 字体颜色
		radioButton.setTextColor(Color.BLACK);

		// 位置
		radioButton.setGravity(Gravity.CENTER_VERTICAL);

		radioButton.setLayoutParams(llp);
		return radioButton;
	}

	/**
	 * Fetches the amount choices for the selected method behind a progress dialog, which both
	 * callbacks dismiss. On success the children of the "depositoptions" node become the list
	 * handed to RechargeInfoView together with the current selection and title; a reply that is
	 * not an XmlNode dismisses the dialog and opens nothing.
	 */
	private void queryDepositOptions(final String title) {
		String message = "正在处理...";
		showProgressDialog(message, false);
		RechargeManager.queryDepositOption(new ResultCallback() {

			@Override
			public void onResult(Object object) {

				dismissProgressDialog();
				if (object instanceof XmlNode) {
                    XmlNode rootNode = (XmlNode) object;
                    XmlNode depositOptionsNode = rootNode.findNode("depositoptions");
					RechargeInfoView view = new RechargeInfoView(
							RechargeModeView.this.mContext,
							RechargeModeView.this.getSelectedOption(), title,
							RechargeModeView.this.userInfo,
							RechargeModeView.this.userCenterView,
							RechargeModeView.this.billingView, 
							depositOptionsNode.getChildren());
					parent.showView(view);
				}
			}

			@Override
			public void onError(String code, String message) {
				dismissProgressDialog();
				Utils.showToastString(
						RechargeModeView.this.mContext, message);
			}

		});

	}

	/**
	 * Asks for the balance using the account's "uid" and "ub" values. On success the "total" value
	 * is written both to userInfo "point" and to balance before the message is posted, so the
	 * handler reads the new value. getHandler is used, so a handler installed through setHandler
	 * receives these messages instead.
	 */
	private void refreshBalance() {

		AccountApi.queryBalance(
				RechargeModeView.this.userInfo.get("uid"),
				RechargeModeView.this.userInfo.get("ub"),

				new ResultCallback() {

					@Override
					public void onResult(Object object) {

						if (object instanceof XmlNode) {
							XmlNode dataNode = (XmlNode) object;
							String point = dataNode.get("total");
							RechargeModeView.this.userInfo.set("point", point);
							RechargeModeView.this.balance = point;
							getHandler().sendEmptyMessage(WHAT_UPDATE_POINT_OK);
						}

					}

					@Override
					public void onError(String code, String message) {
						getHandler().sendEmptyMessage(WHAT_UPDATE_POINT_FAIL);
					}

				});
	}

	/**
	 * Logs the selected value, checks the phone binding for option 1, resolves the display name
	 * and opens the next screen.
	 */
	private void onNextClicked() {
	    RechargeManager.logRechargeEvent(mContext,
	            "E0011_1", getSelectedOption()+"", null, null, null);

		// 如果是话费充值，则需要判断账号是否绑定手机号码
		boolean isTelBound = true;
		// Only option 1 requires a non-empty "tel"; every other option skips this check.
		if (1 == getSelectedOption()) {
			String tel = userInfo.get("tel");
			if (TextUtils.isEmpty(tel))
				isTelBound = false;
		}
		if(!isTelBound)
		{
			showBindPhoneDialog();
			return;
		}
		String name = "";
		// Scans every option, so if two share a value the last one's name wins; with no match the
		// name stays empty.
		for (XmlNode option : getRechargeOptions()) {
			String value = option.get("value");
			if (value.equals(getSelectedOption() + ""))
				name = option.get("name");
		}
		// Options 1 and 4 load their amount list asynchronously before RechargeInfoView opens; any
		// other option opens at once with a null list.
		if (4 == getSelectedOption() || 1 == getSelectedOption()) {
			queryDepositOptions(name);
		} else {
			RechargeInfoView view = new RechargeInfoView(mContext,
					getSelectedOption(), name, userInfo, userCenterView,
					billingView,null);
			parent.showView(view);
		}
	}
	
	/**
	 * Asks the user to bind a phone before using option 1.
	 */
	private void showBindPhoneDialog() {
		LinearLayout vGroup = createLinearContainer(true, false,
				Gravity.CENTER, Dimens.spacingMedium * 2);
		TextView textView;
		String text = "您尚未绑定手机号无法使用话费充值，是否进行手机号绑定？";
		int color = Color.DKGRAY;
		int sg = Dimens.textSizeNormal;
		textView = createLabel(text, color, sg);
		vGroup.addView(textView);
		createTwoButtonDialog("", "暂不绑定", "绑定",
		// 取消
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissDialog();
						// Falls back to option 2, then clears and rebuilds the layout because
						// onOrientationChanged only appends views.
						RechargeModeView.this.setSelectedOption(2);
						RechargeModeView.this.removeAllViews();
						RechargeModeView.this.onOrientationChanged();
					}
				},
				// 绑定
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The bind screen is pushed before this dialog is dismissed; only a bind
						// failure rebuilds this screen, and success does nothing here.
						BindView view = new BindView(mContext,
								"3", userInfo, null);
						view.setBindCallback(new StatusCallback() {

							@Override
							public void onSuccess(String message) {
							}

							@Override
							public void onFailure(String message) {
								setSelectedOption(2);
								removeAllViews();
								onOrientationChanged();
							}
						});
						parent.showView(view);
						dismissDialog();
					}
				}, vGroup).show();
	}
	
	/**
	 * Same two-button pattern as the bind dialog: declining falls back to option 2 and rebuilds,
	 * while accepting clears this view and opens SecuritySetView.
	 */
	private void showSetPasswordDialog() {
		LinearLayout vGroup = createLinearContainer(true, false,
				Gravity.CENTER, Dimens.spacingMedium * 2);
		TextView textView; 
		String text = "您的账户尚未设置和游戏账号密码，无法使用话费充值，是否进行密码设置？";
		int color = Color.DKGRAY; 
		int sg =  Dimens.textSizeNormal;
		textView = createLabel(text, color, sg);
		vGroup.addView(textView);
		createTwoButtonDialog("", "暂不设置", "设置",
		// 取消
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissDialog();
						RechargeModeView.this.setSelectedOption(2);
						RechargeModeView.this.removeAllViews();
						RechargeModeView.this.onOrientationChanged();
					}
				},
				// 设置
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissDialog();
						RechargeModeView.this.removeAllViews();
						SecuritySetView securitySetView = new SecuritySetView(mContext, RechargeModeView.this.userInfo,
								RechargeModeView.this.billingView);
						parent.showView(securitySetView);
					}
				}, vGroup).show();
	}

	/**
	 * If the caller's balance query failed, a new query runs in the background and the label
	 * starts at "0"; otherwise userInfo "point" is used directly.
	 */
	private void init() {
		setSelectedOption(1);
		if (!mIsQuerySuccess) {
			refreshBalance();
		} else {
			balance = userInfo.get("point");
		}
        XmlNode node = RechargeManager.getInstance().getMarketConfig();
        // With no market config, rechargeTitle stays null, which TextUtils.isEmpty treats as
        // empty, so no hint label is drawn.
        if(null != node){
	        XmlNode child = node.findNode("rechargetitle");
	        // The title is read only when the "rechargetitle" node has children; a leaf or missing
	        // node gives "".
	        rechargeTitle = (null != child && !child.isLeaf()) ? child.get("rechargetitle") : "";
        }
	}

	/**
	 * Portrait layout: header bars, account and balance labels, one vertical RadioGroup inside a
	 * rounded gray border, and a bottom next button.
	 */
	@Override
	public void onLayout() {

		addView(createLogoTitleBar());
		addView(createUserTitleBar("账号充值"));
		addView(createColoredBar(true, Dimens.barColor, Dimens.spacingSmall));
		addView(createLabelRow("选择充值方式", Dimens.labelRowColor, Dimens.textSizeNormal, Dimens.spacingSmall));
		LinearLayout vGroup = createLinearContainer(true, true,
				Gravity.LEFT, Dimens.spacingLarge);
		vGroup.addView(createLabel(Utils.formatPlaceholders("当前账号:{0}",
				new String[]{userInfo.get("name")}),
				Color.BLACK,
				Dimens.textSizeNormal));
		balanceView = createLabel(Utils.formatPlaceholders("当前账号余额:{0}点",
				new String[]{balance}), Color.BLACK, Dimens.textSizeNormal);
		vGroup.addView(balanceView);

		LinearLayout grayRound = createLinearContainer(true, true,
				Gravity.LEFT, 0);
		LinearLayout.LayoutParams groupLp = (LinearLayout.LayoutParams) grayRound
				.getLayoutParams();
		groupLp.setMargins(0, Dimens.spacingMedium, Dimens.spacingMedium, Dimens.spacingMedium);
		grayRound.setBackgroundDrawable(Utils.createRoundedBackground(
				2, Color.LTGRAY, 10, Color.WHITE));

		optionGroup = new RadioGroup(mContext);
		RadioGroup.LayoutParams llp = new RadioGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		/*
		 * 可以针对Radio的方向像LinearLayout一样进行设置 RadioGroup.VERTICAL | RadioGroup.HORIZONTAL;
		 */
		optionGroup.setOrientation(RadioGroup.VERTICAL);
		optionGroup.setLayoutParams(llp);

		for (int i = 0; i < getRechargeOptions().size(); i++) {
			final XmlNode option = getRechargeOptions().get(i);
			// The value must be an integer string; otherwise Integer.valueOf throws while the
			// layout is being built.
			final int mc = Integer.valueOf(option.get("value"));
			RadioButton radioButton = createRadioButton(option.get("name"));
			radioButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton button,
								boolean isChecked) {
							// Unchecked events are ignored; a single RadioGroup already unchecks
							// the previous button, so only the newly checked one updates
							// selectedOption.
							if (isChecked) {
								button.setChecked(isChecked);
								RechargeModeView.this.setSelectedOption(mc);
							}
						}
					});
			optionGroup.addView(radioButton);
	        // The red hint appears under the option with value 2 only when a non-empty title was
	        // found.
	        if (2 == mc && !TextUtils.isEmpty(rechargeTitle)){
			 TextView rechargeText = createLabel(rechargeTitle, Color.RED, Dimens.textSizeSmall);
			 rechargeText.setPadding(Dimens.spacingMedium, 0, 0, Dimens.spacingSmall);
			 optionGroup.addView(rechargeText); 
	        }
			// Dividers go between buttons, so n options get n-1 dividers.
			if (i != getRechargeOptions().size() - 1) {
				View div = createDivider();
				optionGroup.addView(div);
			}
			// Checking the first button fires its listener, so after each layout selectedOption
			// equals the first option's value, replacing what init or a dialog had set.
			if (0 == i) {
				radioButton.setChecked(true);
			}
		}

		grayRound.addView(optionGroup);
		vGroup.addView(grayRound);

		LinearLayout buttonGroup = createLinearContainer(true, true,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
		LinearLayout.LayoutParams buttonGroupLp = (LinearLayout.LayoutParams) buttonGroup
				.getLayoutParams();
		// Weight 1 gives the button group the leftover height, and its bottom gravity keeps the
		// button at the bottom of the screen.
		buttonGroupLp.weight = 1;

		Button nextButton = createSelectableButton("下一步", false, 1,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onNextClicked();
					}

				});
		nextButton.setTextSize(Dimens.textSizeLarge);
		nextButton.setPadding(0, Dimens.spacingMedium, 0, Dimens.spacingMedium);

		buttonGroup.addView(nextButton);

		addView(vGroup);
		addView(buttonGroup);
	}

	/**
	 * Landscape layout: account and balance side by side, options split over two RadioGroups, and
	 * the next button below them.
	 */
	@Override
	public void onLandscapeLayout() {
		addView(createDefaultTitleBar("账号充值"));
		addView(createColoredBar(true, Dimens.barColor, Dimens.spacingSmall));
		addView(createLabelRow("选择充值方式", Dimens.labelRowColor, Dimens.textSizeNormal, Dimens.spacingSmall));
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		TextView currAccount = createLabel(Utils.formatPlaceholders("当前账号:{0}",
				new String[]{userInfo.get("name")}),
				Color.BLACK,
				Dimens.textSizeNormal);
		TextView currAccountInfo = createLabel(Utils.formatPlaceholders("当前账号余额:{0}点",
				new String[]{balance}), Color.BLACK, Dimens.textSizeNormal);

		LinearLayout top = createLinearContainer(true, true, Gravity.LEFT,
				Dimens.spacingMedium);

		LinearLayout topLeft = createLinearContainer(false, true,
				Gravity.LEFT, 0);
		LinearLayout.LayoutParams leftLp = (LinearLayout.LayoutParams) topLeft
				.getLayoutParams();
		leftLp.weight = 1;
		// A single line capped at 12 ems keeps a long account name from pushing the balance column
		// aside.
		currAccount.setSingleLine();
		currAccount.setMaxEms(12);
		topLeft.addView(currAccount);

		LinearLayout topRight = createLinearContainer(false, true, Gravity.LEFT,
				0);
		LinearLayout.LayoutParams rightLp = (LinearLayout.LayoutParams) topRight
				.getLayoutParams();
		rightLp.weight = 1;
		topRight.addView(currAccountInfo);
		top.addView(alignViews(Dimens.Alignment.ALIGN_LEFT, true, Dimens.spacingMedium * 2, topLeft, topRight));

		addView(top);
		View div;
		div = createDivider();
		addView(div);

		// 所有支付方式数目
		int optionCount = getRechargeOptions().size();
		
		RadioGroup.LayoutParams llp = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		llp.weight = 1;
		llp.rightMargin = Dimens.spacingMedium * 2;

		// 创建左RadioGroup，并初始化
		leftGroup = new RadioGroup(mContext);
		leftGroup.setOrientation(RadioGroup.VERTICAL);
		// 设置左RadioGroup中的控件的排列位置为左
		leftGroup.setGravity(Gravity.LEFT);
		leftGroup.setLayoutParams(llp);

		llp = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		llp.weight = 1;
		
		// 创建右RadioGroup，并初始化
		rightGroup = new RadioGroup(mContext);
		rightGroup.setOrientation(RadioGroup.VERTICAL);
		// 设置右RadioGroup中的控件的排列位置为右
		rightGroup.setGravity(Gravity.RIGHT);
		rightGroup.setLayoutParams(llp);

		optionButtons = new RadioButton[optionCount];
		// 计算左RadioGroup应该保留的条目数。如果是偶数个，则左右RadioGroup中的条目等量分配；
		// 如果是奇数个，则左RadioGroup中的条目比右RadioGroup中的条目多1个。
		int whichNum = optionCount % 2 == 0 ? optionCount / 2
				: optionCount / 2 + 1;
		for (int i = 0; i < optionCount; i++) {
			final XmlNode option = getRechargeOptions().get(i);
			final int mc = Integer.valueOf(option.get("value"));
			RadioButton radioButton = createRadioButton(option.get("name"));
			optionButtons[i] = radioButton;

			radioButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton button,
								boolean isChecked) {
							Utils.log(TAG, "onCheckedChanged()");
							// Two separate RadioGroups do not uncheck each other, so a change in
							// one clears the other to keep a single selection overall. This runs
							// on both check and uncheck events, and the tag must be set before the
							// first setChecked call.
							if (button.getTag().equals("0")) {
								rightGroup.clearCheck();
							} else {
								leftGroup.clearCheck();
							}
							if (isChecked) {
								button.setChecked(isChecked);
								RechargeModeView.this.setSelectedOption(mc);
							}

						}
					});

			// Indices from whichNum on go to the right group; with 5 options whichNum is 3, so
			// indices 0-2 go left and 3-4 go right. The tag records the side for the listener.
			if (i > whichNum - 1) {
				radioButton.setTag("1");
				rightGroup.addView(radioButton);
			} else {
				radioButton.setTag("0");
				leftGroup.addView(radioButton);
			}
	        // The hint label is always appended to the left group, after whatever was added there
	        // last.
	        if (2 == mc && !TextUtils.isEmpty(rechargeTitle)){
	        	TextView rechargeText = createLabel(rechargeTitle, Color.RED, Dimens.textSizeSmall);
				rechargeText.setPadding(Dimens.spacingMedium, 0, 0, Dimens.spacingSmall);
				leftGroup.addView(rechargeText); 
	        }
			
			if (i == 0) {
				radioButton.setChecked(true);
			}
		}
		
		LinearLayout vGroup = createLinearContainer(true, true,
				Gravity.LEFT, 0);
		LinearLayout.LayoutParams groupParam = (LinearLayout.LayoutParams) vGroup
		.getLayoutParams();
		groupParam.weight = 1;
		
		LinearLayout topGroup = createLinearContainer(false, true,
				Gravity.LEFT, Dimens.spacingMedium);
		LinearLayout.LayoutParams paramLeft = (LinearLayout.LayoutParams) leftGroup
				.getLayoutParams();
		// Negative left margins pull both groups left by half of spacingNormal.
		paramLeft.leftMargin = -(Dimens.spacingNormal) / 2;
		LinearLayout.LayoutParams paramRight = (LinearLayout.LayoutParams) rightGroup
				.getLayoutParams();
		// 设置左右RadioGroup 里面每个控件为靠左
		paramRight.leftMargin = -(Dimens.spacingNormal) / 2;
		topGroup.addView(leftGroup);
		topGroup.addView(rightGroup);
		vGroup.addView(topGroup);
        // The options scroll only when a hint title is shown and the screen height is at most 480;
        // otherwise the group is added directly.
        if (TextUtils.isEmpty(rechargeTitle) || DeviceInfo.screenHeight > 480)
    		addView(vGroup);
        else{
	    	ScrollView scrollRoot = createFsScrollView();
	    	scrollRoot.addView(vGroup);
	    	addView(scrollRoot);
        }
		LinearLayout buttonGroup = createLinearContainer(true, true,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
		// Weight 0 here, unlike the portrait layout, so the group only wraps the button, with a
		// small bottom margin.
		LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
		buttonLp.bottomMargin = Dimens.spacingSmall;
		buttonGroup.setLayoutParams(buttonLp);
		Button nextButton = createSelectableButton("下一步", false, 0.5f, Dimens.textSizeLarge, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onNextClicked();
			}

		});
		nextButton.setPadding(0, Dimens.spacingMedium, 0, Dimens.spacingMedium);
		buttonGroup.addView(nextButton);

		addView(buttonGroup);
	}

	/**
	 * Uses the inherited landscape flag to pick the layout. Both layouts append to the existing
	 * children, so any rebuild must call removeAllViews first, as the dialog handlers do.
	 */
	@Override
	public void onOrientationChanged() {
		if (landscape)
			onLandscapeLayout();
		else
			onLayout();
	}

	public int getSelectedOption() {
		return selectedOption;
	}

	public List<XmlNode> getRechargeOptions() {
		return rechargeOptions;
	}

	@Override
	public void finish() {
		// The exit event is logged after the base class finishes.
		super.finish();
		RechargeManager.logRechargeEvent(mContext, "E0011_4", null, null,
				null, null);
	}

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Replacing the handler sends balance messages to the new one, and the default label refresh
	 * then no longer runs.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Takes effect only on the next layout; existing buttons are not rebuilt.
	 */
	public void setRechargeOptions(List<XmlNode> options) {
		this.rechargeOptions = options;
	}

	public void setSelectedOption(int selectedOption) {
		this.selectedOption = selectedOption;
	}

	/**
	 * Changes only labels built afterward; the label already on screen is not updated.
	 */
	public void setmBlance(String mBlance) {
		this.balance = mBlance;
	}

}
