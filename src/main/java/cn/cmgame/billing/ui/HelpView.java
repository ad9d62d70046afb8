/*
 * Builds a help screen: a vertical white panel with a title bar, a scrolling list of FAQ questions
 * whose answers expand one at a time, and a footer with version text and a hidden channel label.
 * Both layout hooks clear the panel and rebuild everything. Each rebuild creates fresh question
 * and answer arrays with every answer collapsed. Tapping a question toggles its answer and closes
 * any other open one through hideAllAnswers. Five taps on the version label post a message to
 * channelHandler, which reveals the channel label made by the latest createFooter call.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.util.Dimens;

public class HelpView extends BaseView {
	private String TAG = "HelpView";
	private Context mContext;
	/**
	 * Serves only as the loop counter in addFaqItems. After the loop it holds the item count, so
	 * the click listeners read the view tag instead.
	 */
	private int index;
	private TextView[] questionViews;
	private TextView[] answerViews;
	private TextView channelView;

	/**
	 * A Handler built with no looper argument binds to the looper of the thread that constructs
	 * the view. It shows channelView, a field that each footer rebuild reassigns.
	 */
	private Handler channelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			channelView.setVisibility(View.VISIBLE);
		}
	};
	
	public HelpView(Context context) {
		super(context);
		mContext = context;

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// Runs the base view's orientation hook once the panel's own orientation, background and
		// gravity are set.
		onOrientationChanged();
	}

	/*
	 * Adds every FAQ question with its collapsible answer to the container
	 */
	private void addFaqItems(LinearLayout container, int orientation) {
		// Questions and answers pair by position. answerItems must have at least as many entries
		// as faqItems, or the lookup by index throws.
		final String[] faqItems = {
				"关于我的和游戏", 
				"点数", 
				"充值",
				"绑定手机号", 
				"绑定邮箱", 
				"密码支付"
		};
		
		final String[] answerItems = {
				"\t\t“和游戏”是星辰互娱商业主品牌，是星辰互娱全力打造的安全绿色的互动娱乐游戏平台，为您提供上万款最新最热的正版无病毒游戏。通过手机号码、邮箱注册即可加入和游戏大家庭，享受安全便捷的游戏支付和轻松愉悦的游戏体验。登录和游戏账号即可体验点数充值、安全设置、好友互动等多项功能。" +
				"\n\t\t和游戏为您提供 7*24小时不间断服务，让您享受最贴心的关怀，有什么问题需要帮助？请随时联系客服进行咨询。", 
				
				"\t\t和游戏点数是星辰通信手机游戏的统一货币，可用于在和游戏平台购买游戏业务以及道具消费（游戏玩家及包月业务除外）。每100点折合人民币1元。" +
				"\n\t\t和游戏点数适用于客户端网游/单机、网页网游/单机、试玩转激活多点/单点、PC网游、MP业务、短彩业务。",
				
				"\t\t在支付页面或和游戏账号页面点击“充值”按钮，即可为账号充值点数， " +
				"充值前请仔细核对充值账号，我们提供话费充值、星辰通信充值卡充值、赠送点数卡密充值、支付宝充值等多种充值方式供您选择，充值点数兑换比例为1：100（即1元兑换100点）。" +
				"每次用户成功进行游戏点数充值、游戏点数消费后，都会收到游戏业务平台的短信通知。",
				
				"\t\t为和游戏账号绑定专属手机号码，可享受更安全便捷的支付体验。如您忘记和游戏账号密码，可以通过绑定手机号码快速找回。未绑定手机号的用户支持游戏浏览、下载及安装，不支持点数充值，游戏付费仅支持好友代付方式。" +
				"注：暂不支持非星辰通信号码绑定，同一手机号码仅能与一个和游戏账号绑定，且绑定后不能更换绑定手机号码。",

				"\t\t绑定邮箱，为您的和游戏账号安全增加一重保障。如您忘记和游戏账号密码，可以通过绑定邮箱快速找回。在游戏账号中心或安全设置页面中点击“邮箱绑定”即可为和游戏账号绑定邮箱，绑定邮箱后可根据需要解绑或更换绑定的邮箱。",
				
				"\t\t启用密码支付，可避免因操作失误造成的损失，享受更安全的支付体验。启用密码支付功能后，每次支付时均需要验证您的和游戏账号登录密码。进入和游戏账号安全设置页面，可开启/关闭密码支付功能。"
		};
		
		questionViews = new TextView[faqItems.length];
		answerViews = new TextView[faqItems.length];
		// Each item adds five views in this order: spacer, question, answer, spacer, divider.
		for (index = 0; index < questionViews.length; index++) {
			questionViews[index] = createTouchText(faqItems[index]);
			questionViews[index].setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			// The tag stores the position. With six items the index field reaches 6 after the
			// loop, so reading it in onClick would go out of range. The tags hold 0 to 5.
			questionViews[index].setTag(index);
			questionViews[index].setPadding(Dimens.PADDING_HORIZONTAL, Dimens.PADDING_VERTICAL, Dimens.PADDING_HORIZONTAL, Dimens.PADDING_VERTICAL);

			questionViews[index].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int selectedIndex = (Integer) v.getTag();

					// Tapping an open answer closes it. Tapping another one, for example question
					// 4 while answer 2 is open, hides all answers and then shows answer 4, so at
					// most one is visible.
					if (answerViews[selectedIndex].getVisibility() == View.VISIBLE)
						answerViews[selectedIndex].setVisibility(View.GONE);
					else {
						hideAllAnswers();
						answerViews[selectedIndex].setVisibility(View.VISIBLE);
					}
				}
			});

			container.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.PADDING_VERTICAL));
			container.addView(questionViews[index]);
			// Answers are built with visibility false, so they are GONE and take no space until
			// their question is tapped.
			answerViews[index] = createItemText(answerItems[index], false);
			container.addView(answerViews[index]);
			container.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.PADDING_VERTICAL));
			container.addView(createDivider());
		}

	}

	private LinearLayout createContentLayout() {
		LinearLayout linearLayout = createLinearContainer(true, true, Gravity.LEFT, 0);

		addFaqItems(linearLayout, -1);
		
		return linearLayout;
	}

	private LinearLayout createFooter() {
		LinearLayout linearLayout = createLinearContainer(true, true, Gravity.CENTER, 0);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		linearLayout.setPadding(0, Dimens.PADDING_HORIZONTAL, Dimens.PADDING_HORIZONTAL, Dimens.PADDING_FOOTER_BOTTOM);

		linearLayout.addView(createLabel("和游戏", Color.GRAY, Dimens.TEXT_SIZE_FOOTER));
		
		//---> 给版本号添加版本号，同时暗藏渠道显示暗按钮
		RelativeLayout versionLayout = new RelativeLayout(mContext);
		versionLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		TextView versionView = createLabel("版本号 : 20018", Color.GRAY, Dimens.TEXT_SIZE_FOOTER);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		versionView.setLayoutParams(params);
		// This id anchors the channel label's RIGHT_OF rule below.
		versionView.setId(1111);
		versionView.setOnClickListener(new OnClickListener() {
			// clickCount belongs to this listener and never resets. Only the fifth tap sends the
			// message, later taps do nothing more, and a rebuilt footer starts a new count.
			int clickCount = 0;
			@Override
			public void onClick(View v) {
				clickCount++;
				if (clickCount == 5) {//点击五次触发
					channelHandler.sendEmptyMessage(0);		//显示渠道
				}
			}
		});
		
		versionLayout.addView(versionView);
		
		String channel = BillingManager.getInstance().getGameInfo().get("usr-tb-spreadchannelid");
		// TextUtils.isEmpty covers both a missing key (null) and an empty value, and either one
		// shows the fallback text.
		channelView = createLabel(TextUtils.isEmpty(channel) ? "无法查询" : channel, Dimens.COLOR_CHANNEL_TEXT, Dimens.TEXT_SIZE_FOOTER);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.RIGHT_OF, versionView.getId());
		param.setMargins(Dimens.PADDING_HORIZONTAL, 0, 0, 0);
		channelView.setLayoutParams(param);
		// The label is hidden but still laid out, so revealing it through channelHandler does not
		// resize the row.
		channelView.setVisibility(View.INVISIBLE);
		
		versionLayout.addView(channelView);
		linearLayout.addView(versionLayout);
		//---<
		
		linearLayout.addView(createLabel("www.game-center.example", Color.GRAY, Dimens.TEXT_SIZE_FOOTER));
		linearLayout.addView(createLabel("Copyright@2014星辰通信版权所有", Color.GRAY, Dimens.TEXT_SIZE_FOOTER));
		
		return linearLayout;
	}

	private TextView createItemText(String text, boolean visibility) {
		TextView textView = createLabel(text, Dimens.COLOR_ANSWER_TEXT, Dimens.TEXT_SIZE_CONTENT);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		// The side margins inset the shaded answer block from the edges of the list.
		params.setMargins(Dimens.PADDING_HORIZONTAL, 0, Dimens.PADDING_HORIZONTAL, 0);
		textView.setLayoutParams(params);

		if (visibility)
			textView.setVisibility(View.VISIBLE);
		else
			textView.setVisibility(View.GONE);

		textView.setBackgroundColor(Dimens.COLOR_ANSWER_BACKGROUND);
		textView.setPadding(Dimens.PADDING_HORIZONTAL, Dimens.PADDING_VERTICAL, Dimens.PADDING_HORIZONTAL, Dimens.PADDING_VERTICAL);
		return textView;
	}

	/*
	 * 创建帮助说明菜单
	 */
	public TextView createTouchText(String label) {
		final TextView textView = new TextView(mContext);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		textView.setText(label);
		textView.setTextColor(Color.GRAY);
		textView.setLayoutParams(params);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Dimens.TEXT_SIZE_CONTENT);

		textView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the click listener still receive the tap. The colour change
				// is only press feedback, and it is reset on release or on any movement.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					textView.setTextColor(Dimens.COLOR_PRESSED_TEXT);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					textView.setTextColor(Color.GRAY);
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					textView.setTextColor(Color.GRAY);
				}
				return false;
			}
		});

		return textView;
	}

	@Override
	public void onLayout() {
		// Clears the previous layout so that repeated orientation changes don't stack copies of
		// the views.
		removeAllViews();

		addView(createLogoTitleBar());
		addView(createUserTitleBar("帮助说明"));
		addView(createColoredBar(true, Dimens.COLOR_ANSWER_BACKGROUND, Dimens.PADDING_VERTICAL));

		ScrollView scrollView = createFsScrollView();
		scrollView.addView(createContentLayout());
		addView(scrollView);


		addView(createFooter());
	}

	@Override
	public void onLandscapeLayout() {
		removeAllViews();

		// Landscape uses a single default title bar in place of the logo and user bars.
		addView(createDefaultTitleBar("帮助说明"));
		addView(createColoredBar(true, Dimens.COLOR_ANSWER_BACKGROUND, Dimens.PADDING_VERTICAL));

		ScrollView scrollView = createFsScrollView();
		scrollView.addView(createContentLayout());
		addView(scrollView);

		addView(createFooter());

	}
	
	/*
	 * 隐藏所有答案行
	 */
	public void hideAllAnswers() {
		// answerViews is null before the first content build, when no arrays exist yet.
		if (answerViews != null)
			for (int i = 0; i < answerViews.length; i++) {
				answerViews[i].setVisibility(View.GONE);
			}

	}
}
