/*
 * Builds the game's start screen (a sound switch, a user-agreement checkbox, and enter and login
 * controls) and then plays a launch animation before handing control back through the launch
 * callback. The constructor loads resources and display metrics, checks the manifest, and lays out
 * the page for the current orientation. Entering calls showSplash, which uses one of two animation
 * paths. One is built from views and timed by AnimHandler messages. The other is drawn frame by
 * frame: LoopHandler messages call SplashView.runFrame, which advances the stage in update() and
 * redraws through drawSplash. The static sIsMusicOn flag is shared by the sound controls, the
 * music start-up code and the completion callback.
 */
package cn.cmgame.billing.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.ChargeRequests;
import cn.cmgame.billing.internal.LoginManager;
import cn.cmgame.billing.util.BitmapHolder;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.billing.util.Dimens.Alignment;
import cn.cmgame.billing.util.GameCanvas;
import cn.cmgame.billing.util.MusicSource;
import cn.cmgame.billing.util.StatisticsReporter;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.callback.StringCallback;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.sms.SmsHelper;

import java.io.FileDescriptor;
import java.util.Iterator;
import java.util.List;

public class StartView extends BaseView {

	/**
	 * Set by the sound switch or checkbox and reset to true each time createSoundLayout runs.
	 * showSplash and update read it to decide whether to start music, and it is passed to
	 * onAnimationCompleted.
	 */
	public static boolean sIsMusicOn = false;
	/**
	 * Set to densityDpi / 240 by initMetrics; for example, 320 dpi gives about 1.33 and 160 dpi
	 * gives about 0.67. It selects the portrait icon scale (above 1), the logo gap (above 1.5 the
	 * gap is multiplied by 4) and, in launch, whether to skip straight to the splash (below 0.5).
	 */
	public static float sDpi = 1;
	/**
	 * Bottom padding, in pixels, of the title area in createSplashLayout, and the distance the
	 * title rises in MSG_FINISH_ANIM. It is static, so once showSplash lowers it to 25 it stays at
	 * 25 for later layouts in the same process.
	 */
	private static int titlePadding = 50;
	static boolean sInitialized = false;
	/**
	 * While true, runFrame keeps ticking; once false, the next tick tears the splash down through
	 * destroySplash.
	 */
	private boolean alive;
	/**
	 * Gates whether runFrame redraws and schedules another tick; loadResources sets it and
	 * releaseResources or the finished state clear it.
	 */
	private boolean running;
	/**
	 * Either STATE_PLAYING or STATE_FINISHED; drawSplash draws only while playing, and update
	 * switches on it.
	 */
	private int state;
	/**
	 * Created anew on every onDraw and recycled in releaseResources.
	 */
	private Bitmap canvasBitmap;
	private GameCanvas drawCanvas;
	private int screenWidth; // 宽度
	private int screenHeight;
	/**
	 * Three separate part images for stage 0; if any of them fails to load, loadResources falls
	 * back to combinedLogo.
	 */
	private BitmapHolder[] animFrames;
	private BitmapHolder[] rotateFrames;
	/**
	 * Three logos, one per third of the rocker width, drawn in stages 2 and 3; slots 0 and 2 come
	 * from assets.
	 */
	private BitmapHolder[] logoFrames;
	private BitmapHolder combinedLogo;
	private BitmapHolder rocker;
	/**
	 * Animation stage from 0 to 3; update advances it once frameIndex reaches that stage's frame
	 * count.
	 */
	private int stage;
	/**
	 * Incremented once per drawSplash call and reset to 0 by update at each stage change, so stage
	 * lengths are counted in drawn frames.
	 */
	private int frameIndex;
	private MediaPlayer musicPlayer;
	private Activity activity;
	private GameInterface.ILaunchCallback launchCallback;
	private Resources resources;
	private SplashView splashView;
	private LoopHandler loopHandler;
	private LinearLayout loginLayout;
	private CheckBox agreeBox;
	private Button enterButton;
	private ImageView titleImage;
	private ImageView leftCover;
	private ImageView rightCover;
	private ImageView arrowLittle;
	private ImageView arrowBig;
	private AnimHandler animHandler;

	/**
	 * AnimHandler codes: 0 starts the view animation and 3 lifts the title; they are separate from
	 * LoopHandler's code 0.
	 */
	private static final int MSG_START_ANIM = 0;
	private static final int MSG_FINISH_ANIM = 3;

	/**
	 * View id given to the arrow text image, so the two white covers can align to its left and
	 * right edges.
	 */
	private static final int ID = 10;

	/**
	 * Pixel offset used in stage 2: state -2 draws the logo 2 × 3 = 6 px lower, state -4 draws it
	 * 3 px higher, and state -3 draws it at rest.
	 */
	private int logoShift = 3;
	/**
	 * Target frame period; runFrame subtracts the time update took from it.
	 */
	private static final long FRAME_DELAY_MS = 85;

	// Per-frame state of the three logos: >= 0 draws the rotating frame,
	// -2/-3/-4 draw the logo at different heights, -1 draws nothing.
	private int[][] stageOffsets = new int[][] {
			{ -1, -1, -1 },
			{ -1, 0, -1 },
			{ -1, -1, -1 },
			{ -1, 0, 1 },
			{ 1, -1, 2 },
			{ 2, 0, 1 },
			{ 1, -1, 2 },
			{ -1, -2, 0 },
			{ 0, -4, -1 },
			{ -1, -3, 0 },
			{ -2, -3, -1 },
			{ -4, -3, 0 },
			{ -3, -3, -1 },
			{ -3, -3, -2 },
			{ -3, -3, -3 }
	};

	/**
	 * The context must be an Activity, because initialize casts it. onOrientationChanged runs last
	 * because the layout builders need the metrics and Dimens values that initialize sets up.
	 */
	public StartView(Context context, boolean isTwo, boolean setDpi,
			GameInterface.ILaunchCallback callback) {
		super(context);
		this.alive = true;
		this.state = STATE_PLAYING;
		this.logoShift = 3;
		this.resources = null;

		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.WHITE);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		// The Activity context drives resource lookup, metrics and the manifest check; the
		// callback is stored for the end of the animation.
		initialize((Activity) context, isTwo, setDpi, callback);
		onOrientationChanged();
	}

	private void initialize(Activity activity, boolean isTwo, boolean setDpi,
			GameInterface.ILaunchCallback callback) {
		// ResourceUtil and the static BitmapHolder.activity are primed before any drawable or
		// bitmap lookup in this class.
		ResourceUtil.init(activity);
		this.activity = activity;
		BitmapHolder.activity = activity;
		this.launchCallback = callback;
		// If this lookup fails, resources stays null, and the later getIdentifier calls for the
		// opening sound in showSplash and update end up in their catch blocks.
		try {
			this.resources = activity.getPackageManager()
					.getResourcesForApplication(
							activity.getApplicationInfo());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		initMetrics(setDpi);
		Dimens.init();
		
		// Construction fails unless an activity of this app's own package answers the launch
		// action and category declared at the bottom of the class.
		if (!hasGameActivity()) {
			throw new RuntimeException(
					"Please add intent-filter of China Mobile Games in AndroidManifest.xml");
		}
		// The default Handler constructor binds to the calling thread's Looper, so frame ticks and
		// refresh messages run on that thread.
		this.loopHandler = new LoopHandler();
	}

	/**
	 * Paints the whole screen-sized area transparent before each frame, so the previous stage's
	 * logos do not remain.
	 */
	private void clearCanvas(GameCanvas canvas) {
		canvas.setColor(Color.TRANSPARENT);
		canvas.fillRect(0, 0, this.screenWidth, this.screenHeight);
	}

	private LinearLayout createCmccLayout() {
		// Weight 0 keeps the header at its natural height, so the weighted logo area below gets
		// the rest of the screen.
		LinearLayout container = createLinearContainer(false, true, Gravity.LEFT, 0);
		((LinearLayout.LayoutParams) container.getLayoutParams()).weight = 0;

		ImageView cmccIcon = createImageView("gc_start_cmcc");
		if (cmccIcon != null) {
			container.addView(cmccIcon);
			// Left padding is applied only when the header icon exists; otherwise the container
			// stays empty and takes no space.
			container.setPadding(Dimens.padding, 0, 0, 0);
		}
		return container;
	}

	private LinearLayout createSoundLayout() {
		// Chooses between two controls: an image toggle when the "gc_sound_on" drawable exists,
		// and a checkbox otherwise. Either way, music starts out on.
		TextView descView = createLabel("音效设置：", Color.GRAY, Dimens.labelTextSize);

		final ImageView soundImage = createImageView("gc_sound_on");
		final TextView onText, offText;

		LinearLayout soundLayout = null;
		if (soundImage != null) {
			onText = createLabel("开", Color.GRAY, Dimens.labelTextSize);
			offText = createLabel("关", Color.GRAY, Dimens.labelTextSize);
			// The tag "1" or "0" is the toggle's only state. One tap from "1" sets "0", shows the
			// off image, clears sIsMusicOn and swaps the visible label to off; the next tap
			// reverses all of that.
			soundImage.setTag("1");
			soundImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if ("1".equals(soundImage.getTag())) {
						soundImage.setTag("0");
						soundImage.setImageDrawable(getDrawable("gc_sound_off"));
						sIsMusicOn = false;
						onText.setVisibility(View.INVISIBLE);
						offText.setVisibility(View.VISIBLE);
					} else {
						soundImage.setTag("1");
						soundImage.setImageDrawable(getDrawable("gc_sound_on"));
						sIsMusicOn = true;
						onText.setVisibility(View.VISIBLE);
						offText.setVisibility(View.INVISIBLE);
					}
				}
			});
			// This overrides any earlier choice each time the layout is rebuilt, for example after
			// an orientation change.
			sIsMusicOn = true;
			onText.setVisibility(View.VISIBLE);
			offText.setVisibility(View.INVISIBLE);
			soundLayout = alignViews(Alignment.ALIGN_CENTER, true, Dimens.itemSpacing, 
					descView, offText, soundImage, onText); 
		} else {
			// In the checkbox variant, sIsMusicOn follows isChecked directly and a single label
			// switches its text.
			sIsMusicOn = true;
			final TextView speakerText = createLabel("开", Color.GRAY, Dimens.labelTextSize);
			final CheckBox musicBox = createCheckBox("", 0, Dimens.bodyTextSize);
			musicBox.setChecked(true);
			musicBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					sIsMusicOn = isChecked;
					speakerText.setText(isChecked ? "开" : "关");
				}
			});
			soundLayout = alignViews(Alignment.ALIGN_CENTER, true, Dimens.itemSpacing, 
					descView, musicBox, speakerText); 
		}
		return soundLayout;
	}

	private View createEnterLayout() {
		// A type-two game on a device with SMS gets two buttons: quick enter and account login.
		// Every other case gets one enter button.
		final boolean existSms = SmsHelper.isSmsEnabled(mContext);
		LinearLayout enterLayout;
		if (BillingManager.isGameTypeTwo() && existSms) {
			Button loginButton;
			// Landscape stacks the two buttons with a padding bar between them; portrait lines
			// them up with ALIGN_ENDS_BOTH and shrinks the icon scale to 0.42 when sDpi is above
			// 1.
			if (landscape) {
				enterButton = createConfiguredButton(false, "快速进入", Color.WHITE, Dimens.buttonTextSize,
						0.4f, 7);
				loginButton = createFlaggedButton(false, true, "和游戏账号登录",
						Color.WHITE, Dimens.buttonTextSize, 0.4f, null);
				enterLayout = createLinearContainer(true, true, Gravity.CENTER, 0);
				enterLayout.addView(enterButton);
				enterLayout.addView(createColoredBar(true, 0, Dimens.padding));
				enterLayout.addView(loginButton);
			} else {
				float iconScale = 0.48f;
				if (sDpi > 1) {
					iconScale = 0.42f;
				}
				enterButton = createConfiguredButton(false, "快速进入", Color.WHITE, Dimens.buttonTextSize,
						iconScale, 6);
				loginButton = createConfiguredButton(false, "和游戏账号登录",
						Color.WHITE, Dimens.buttonTextSize, iconScale, 5);
				 enterLayout = alignViews(Alignment.ALIGN_ENDS_BOTH,
						true, 0, enterButton, loginButton);
			}
			// enterButton is a field, so each rebuild replaces the reference held by the view.
			enterButton.setPadding(0, Dimens.padding, 0, Dimens.padding);
			enterButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both buttons check the network and then the agreement before doing anything
					// else, and stop early with a toast or without one.
					if (!Utils.isNetworkConnected(mContext)) {
						Utils.showToastString(mContext, "找不到可用网络，请设置网络后重试！");
						return;
					}
					if (!checkAgreement()) {
						return;
					}
					// The progress dialog is dismissed in both login callbacks; only a successful
					// login goes on to enterGame and the splash.
					showProgressDialog("正在为您登录...", false);
					LoginManager.getInstance().loginFlow(new ResultCallback() {
						@Override
						public void onSuccess(Object data) {
							dismissProgressDialog();
							enterGame();
						}

						@Override
						public void onFailure(String info, String fid) {
							Utils.showToastString(mContext, "登录失败");
							dismissProgressDialog();
						}
					});
				}
			});
			loginButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utils.isNetworkConnected(mContext)) {
						Utils.showToastString(mContext, "找不到可用网络，请设置网络后重试！");
						return;
					}
					if (!checkAgreement()) {
						return;
					}
					openLogin();
				}
			});
		} else {
			enterButton = createIconButton("进入游戏", getDrawable("gc_start_game"),
					landscape ? 0.4f : 0.7f, new OnClickListener() {

						@Override
						public void onClick(View v) {
							// This branch runs only when the first branch was not taken. If
							// isGameTypeTwo answers the same as before, a type-two game here has
							// no SMS, so the tap goes to login after the agreement check; any
							// other game goes to enterGame, which checks the agreement itself.
							if (!BillingManager.isGameTypeTwo() || existSms) {
								enterGame();
							} else {
								if (!checkAgreement()) {
									return;
								}
								openLogin();
							}
						}
					});
			enterButton.setTextSize(Dimens.buttonTextSize);
			enterButton.setPadding(0, Dimens.padding, 0, Dimens.padding);
			enterLayout = alignViews(Alignment.ALIGN_CENTER, true, 0, 
					enterButton);
		}
		return enterLayout;
	}

	private LinearLayout createLoginLayout() {
		// Falls back to an empty ImageView, so alignViews always receives two views.
		ImageView userIcon = createImageView("gc_user_center");
		if (userIcon == null) {
			userIcon = new ImageView(mContext);
		}
		TextView loginText = createUnderlinedLink("和游戏账号登录", Dimens.linkColor, Dimens.buttonTextSize, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!checkAgreement()) {
					return;
				}
				openLogin();
			}
		});
		
		// Stored in the loginLayout field, so the callbacks in launch can reveal it later.
		loginLayout = alignViews(Alignment.ALIGN_CENTER, true, Dimens.padding, 
				userIcon, loginText);
		String tempConfig = DataStore.getInternalData(mContext,
				"last_get_login_rules_" + Const.PI);
		String loginRules = DataStore.getInternalData(mContext,
				"login_rules_" + Const.PI);

		// 执行过登录策略或者缓存了登录策略后才显示登录入口
		boolean shouldCheck = true;
		// The entry stays hidden until one of the two cached keys is non-empty. With rules "3" it
		// is visible; with "1" or "2" it is hidden; with no rules but a stored fetch record it is
		// visible.
		if (TextUtils.isEmpty(loginRules) && TextUtils.isEmpty(tempConfig)) {
			shouldCheck = false;
		}

		boolean loginHidden = "2".equals(loginRules) || "1".equals(loginRules);

		if (shouldCheck && !loginHidden) {
			this.loginLayout.setVisibility(View.VISIBLE);
		} else {
			this.loginLayout.setVisibility(View.GONE);
		}
		return loginLayout;
	}
	
	private boolean hasGameActivity() {
		// Asks the package manager for activities that answer the launch action and category, then
		// scans them for one in this application's package.
		Intent i = new Intent(ACTION_GAME_LAUNCH);
		i.addCategory(CATEGORY_GAME);
		List<ResolveInfo> result = this.activity.getPackageManager().queryIntentActivities(
				i, 0);
		String str = this.activity.getApplication().getPackageName();
		Iterator<ResolveInfo> iterator = result.iterator();
		// The do-while returns false as soon as the list is used up and ends the loop on the first
		// activity whose package name matches, which then returns true; an empty list returns
		// false straight away.
		do {
			if (!iterator.hasNext()) {
				return false;
			}
		} while (!iterator.next().activityInfo.packageName
				.equals(str));
		return true;
	}

	private LinearLayout createSplashLayout() {
		//////// 根布局
		LinearLayout baseLayout = new LinearLayout(mContext);
		LinearLayout.LayoutParams baseParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		baseLayout.setLayoutParams(baseParam);
		baseLayout.setBackgroundColor(Color.WHITE);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		//////// Logo布局
		LinearLayout logoLayout = new LinearLayout(mContext);
		LinearLayout.LayoutParams logoParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 0, 3);
		logoLayout.setLayoutParams(logoParam);
		//////// 箭头布局
		RelativeLayout arrowLayout = new RelativeLayout(mContext);
		LinearLayout.LayoutParams arrowParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 0, 2);
		arrowLayout.setLayoutParams(arrowParam);

		baseLayout.addView(logoLayout);
		baseLayout.addView(arrowLayout);

		// 获取图片宽高
		Drawable logoDrawable = this.getDrawable("gc_anim_title");
		int logoWidth = logoDrawable.getMinimumWidth();
		int logoHeight = logoDrawable.getMinimumHeight();
		titleImage = new ImageView(mContext);
		titleImage.setImageDrawable(logoDrawable);

		logoLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		logoLayout.setPadding(0, 0, 0, titlePadding);
		
		// The title is scaled to keep its aspect ratio. For example, a 200×100 title in landscape
		// on a 720 px high screen gets a height of 216 and a width of 200 × 216 / 100 = 432. In
		// portrait its width is a quarter of the screen width.
		if (landscape) {
			titleImage.setLayoutParams(new LinearLayout.LayoutParams(logoWidth * (screenHeight * 3 / 10) / logoHeight,
					screenHeight * 3 / 10));
		} else {
			titleImage.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 4,
					logoHeight * (screenWidth / 4) / logoWidth));
		}
		logoLayout.addView(titleImage);
		// The title stays hidden until MSG_SLIDE_TITLE makes it visible and slides it in.
		titleImage.setVisibility(View.GONE);

		Drawable textDrawable = this.getDrawable("gc_arrow_text");
		int textWidth = textDrawable.getMinimumWidth();
		int textHeight = textDrawable.getMinimumHeight();
		ImageView textImage = new ImageView(mContext);
		textImage.setImageDrawable(textDrawable);

		RelativeLayout.LayoutParams textParam;
		// Orientation is read from the resource configuration here rather than from the landscape
		// field. The text image is one fifth of the screen height in landscape, or four fifths of
		// the screen width in portrait.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			textParam = new RelativeLayout.LayoutParams(textWidth
					* (screenHeight / 5) / textHeight, screenHeight / 5);
		} else {
			textParam = new RelativeLayout.LayoutParams(
					screenWidth * 4 / 5, textHeight
							* (screenWidth * 4 / 5) / textWidth);
		}
		textParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textImage.setLayoutParams(textParam);
		textImage.setId(ID);
		arrowLayout.addView(textImage);

		// 小箭头
		Drawable arrowDrawableLittle = this.getDrawable("gc_arrow_little");
		arrowDrawableLittle.getMinimumWidth();
		arrowDrawableLittle.getMinimumHeight();
		arrowLittle = new ImageView(mContext);

		arrowLittle.setImageDrawable(arrowDrawableLittle);
		// Both arrows reuse the text image's params, so they share its size and centring and sit
		// exactly over it.
		arrowLittle.setLayoutParams(textParam);
		arrowLayout.addView(arrowLittle);

		// 大箭头
		Drawable arrowDrawableBig = this.getDrawable("gc_arrow_big");
		arrowDrawableBig.getMinimumWidth();
		arrowDrawableBig.getMinimumHeight();
		arrowBig = new ImageView(mContext);

		arrowBig.setImageDrawable(arrowDrawableBig);
		arrowBig.setLayoutParams(textParam);
		arrowLayout.addView(arrowBig);
		// Only the little arrow shows at first; AnimHandler swaps the two arrows.
		arrowBig.setVisibility(View.GONE);

		// 盖住文字左侧的布局
		leftCover = new ImageView(mContext);
		leftCover.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams leftParam = new RelativeLayout.LayoutParams(
				textParam.width * 2 / 5, RelativeLayout.LayoutParams.FILL_PARENT);
		leftParam.addRule(RelativeLayout.ALIGN_LEFT, ID);
		leftCover.setLayoutParams(leftParam);
		arrowLayout.addView(leftCover);

		// 盖住文字右侧的布局
		rightCover = new ImageView(mContext);
		rightCover.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams rightParam = new RelativeLayout.LayoutParams(
				textParam.width * 17 / 45, RelativeLayout.LayoutParams.FILL_PARENT);
		rightParam.addRule(RelativeLayout.ALIGN_RIGHT, ID);
		rightCover.setLayoutParams(rightParam);
		arrowLayout.addView(rightCover);

		return baseLayout;
	}

	private void openLogin() {
		// Opens LoginAutoView when the stored auto-login index parses as true (Boolean.valueOf
		// ignores case), otherwise LoginPwdView when a user name is saved, otherwise
		// LoginAccountView; each one gets this view as a reference.
		String autoLoginIndex = LoginManager.getInstance().getAutoLoginIndex();
		if (!TextUtils.isEmpty(autoLoginIndex)
				&& Boolean.valueOf(autoLoginIndex).booleanValue()) {
			parent.showView(new LoginAutoView(mContext, this));
		} else if (!TextUtils.isEmpty(LoginManager.getInstance().getUserName())) {
			parent.showView(new LoginPwdView(mContext, this));
		} else {
			parent.showView(new LoginAccountView(mContext, this));
		}
	}

	private void enterGame() {
		// Also reached from LoopHandler when refresh posts MSG_REFRESH.
		if (!checkAgreement()) {
			return;
		}
		this.showSplash();
	}

	private boolean checkAgreement() {
		// agreeBox is null when no agreement row was built (not a first start), so the check
		// passes.
		if ((agreeBox == null) || agreeBox.isChecked()) {
			return true;
		}
		Utils.showToastString(mContext, "请确认用户协议后继续");
		return false;
	}

	private LinearLayout createAgreementLayout(boolean isFirst) {
		// isFirst is true while the "start_flag" value is empty. Only then does the page show a
		// checkbox, pre-checked, plus underlined text that opens the agreement in a scrolling
		// one-button dialog; otherwise an empty layout is returned.
		LinearLayout agreementLayout;
		if (isFirst) {
			agreeBox = new CheckBox(mContext);
			agreeBox.setChecked(true);
			CompoundButton.OnCheckedChangeListener onAgreeCheck = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton,
						boolean checked) {
					compoundButton.setChecked(checked);
				}
			};
			agreeBox.setOnCheckedChangeListener(onAgreeCheck);

			TextView agreeText = createLabel("我已阅读并同意用户协议", Color.GRAY,
					Dimens.labelTextSize);
			agreeText.setText(Html.fromHtml("<u>我已阅读并同意用户协议</u>"));
			agreeText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ScrollView agreeView = createFsScrollView();
					LinearLayout vLayout = createLinearContainer(true,
							false, Gravity.LEFT, Dimens.itemSpacing);
					TextView textView = createLabel(
							"　尊敬的用户，您好！欢迎进入和游戏，中国移动游戏基地不断为广大的中国移动手机客户提供丰富、安全、正版的游戏。"
									+ "使用游戏业务前，特别提醒用户审慎阅读并充分理解《中国移动\"和游戏\"服务协议》（以下简称\"本协议\"）中内容，并选择是否接受。"
									+ "如您接受本协议，即视为您已经了解并完全同意本协议各项内容（包括本公司对服务协议所做的任何修改），成为中国移动\"和游戏\"用户。"
									+ "如您未满18周岁，请在法定监护人的陪同下阅读本协议。\r\n"
									+ "一、释义\r\n"
									+ "本协议由用户与本公司双方，就用户注册、下载、使用中国移动\"和游戏\"的游戏相关服务所订立的协议。\r\n"
									+ "二、服务协议\r\n"
									+ "1、游戏中的所有数据均属于本公司所有，任何用户不得进行私自交易，如果用户因私下进行用户中心账号或游戏中虚拟商品交易所导致的损失，官方不做任何补偿。\r\n"
									+ "2、我们会采取合理的安全手段保护用户已存储的个人信息，除非根据法律或政府的强制性规定，在未得到用户许可之前，我们不会将用户的任何个人信息提供给任何无关的第三方（包括公司或个人）。\r\n"
									+ "3、请用户提高安全防范意识，妥善保管游戏和个人用户中心的账号和密码等数据，因账号保管不善或被盗造成的损失，由用户自行负责。\r\n"
									+ "4、用户需对自己游戏中或用户中心等账号中的所有活动和事件负责，须遵守互联网信息发布的有关法律、法规及互联网一般道德和礼仪规范，用户将自行承担其所发布的信息内容的责任。\r\n"
									+ "5、为了保障游戏安全、稳定的运行，保障合法客户的权利不受侵犯，您在使用前须进行身份认证，系统将通过短信发送关联账户信息作为中国移动“和游戏”用户身份鉴权和账户安全验证的依据,此条信息为免费发送，中国移动不收取任何费用。\r\n"
									+ "6、为方便您的游戏操作，并享受相关用户权益，我们会为您的手机号码快速注册用户中心账号。用户中心提供好友代付、好友排行等功能，该功能需要调用用户手机通讯录。本公司承诺：未经用户授权，不会已任何形式保存，存储，或上传用户个人通讯录，不会泄露用户个人通讯录隐私信息。\r\n"
									+ "7、用户在某些地区使用游戏业务时，游戏中付费操作可能会产生短信通信费用。按照地区的不同，每条会产生0.1元-0.15元不等的费用。\r\n"
									+ "8、中国移动游戏基地鼓励用户报告游戏或服务中出现的问题和漏洞，一经证实将获得奖励;所有利用游戏或服务中的漏洞进行非法谋利或恶意攻击的行为被严格禁止，一经发现，将会采取相应处罚。\r\n"
									+ "9、用户对我们提供的服务或处罚如有意见或解释，可联系移动客服进行说明，客服人员有权根据实际情况决定是否更改处理办法和回复结果。\r\n"
									+ "10、用户需同意并遵循中国移动游戏基地发布、变更的服务规则，用户不得通过不正当或不公平的手段使用和游戏产品、服务或参与我们的活动。\r\n"
									+ "三、本协议的解释、变更和添加\r\n"
									+ "本协议的解释、效力及适用以中华人民共和国法律为依据。如果本协议的任何内容与法律相抵触，以法律规定为准。在此前提下，中国移动\"和游戏\"保留解释、更改和添加本协议的权利，"
									+ " 本协议的解释、更改和添加自公布之时起生效。",
							Color.BLACK, Dimens.bodyTextSize);
					vLayout.addView(textView);
					vLayout.setBackgroundColor(Color.WHITE);
					agreeView.addView(vLayout);
					createOneButtonDialog("中国移动\"和游戏\"服务协议", "知道了",
							null, agreeView).show();
				}
			});

			agreementLayout = alignViews(Alignment.ALIGN_CENTER, true, 0, 
					agreeBox, agreeText);
		} else {
			agreementLayout = new LinearLayout(mContext);
		}

		return agreementLayout;
	}

	private LinearLayout createBottomLayout(boolean isFirst) {
		// Bottom strip at natural height (weight 0): the agreement row, then, for games that are
		// not type two, a dark login bar.
		LinearLayout bottomLayout = createLinearContainer(true, true, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0);
		
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		bottomLayout.setPadding(0, Dimens.padding, 0, 0);
		bottomLayout.setLayoutParams(lParams);
		bottomLayout.addView(createAgreementLayout(isFirst));

		if (!BillingManager.isGameTypeTwo()) {
			ImageView userIcon = createImageView("gc_start_login");
			if (userIcon == null) {
				userIcon = new ImageView(mContext);
			}

			TextView loginText = createUnderlinedLink("和游戏账号登录",
					Color.WHITE, Dimens.buttonTextSize, new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!checkAgreement()) {
								return;
							}
							openLogin();
						}
					});

			loginLayout = alignViews(Alignment.ALIGN_CENTER, true, Dimens.padding, 
					userIcon, loginText);
			loginLayout.setPadding(0, Dimens.padding, 0, Dimens.padding);
			loginLayout.setBackgroundColor(0xFF444444);

			// Same visibility rule as createLoginLayout: one of the cached keys must be non-empty,
			// and the rules must not be "1" or "2".
			String tempConfig = DataStore.getInternalData(mContext,
					"last_get_login_rules_" + Const.PI);
			String loginRules = DataStore.getInternalData(mContext,
					"login_rules_" + Const.PI);

			// 执行过登录策略或者缓存了登录策略后才显示登录入口
			boolean shouldCheck = true;
			if (TextUtils.isEmpty(loginRules) && TextUtils.isEmpty(tempConfig)) {
				shouldCheck = false;
			}

			boolean loginHidden = "2".equals(loginRules) || "1".equals(loginRules);

			if (shouldCheck && !loginHidden) {
				this.loginLayout.setVisibility(View.VISIBLE);
			} else {
				this.loginLayout.setVisibility(View.GONE);
			}

			bottomLayout.addView(loginLayout);
		}
		return bottomLayout;
	}
	
	@Override
	public void onLayout() {
		addView(this.createCmccLayout());

		/*** Logo和问候界面的容器 ***/
		LinearLayout logoLayout = createLinearContainer(true, true, Gravity.CENTER_HORIZONTAL, 0);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1);
		logoLayout.setLayoutParams(param);

		/*** 添加LOGO ***/
		ImageView logoImage = createImageView("gc_start_logo");
		logoLayout.setGravity(Gravity.CENTER);

		if (logoImage != null) {
			logoLayout.addView(logoImage);
			logoLayout.addView(createColoredBar(true, 0, sDpi > 1.5 ? Dimens.gap * 4 : Dimens.gap));
		}

		// Read before the bottom strip is built, because it decides whether the agreement checkbox
		// exists at all.
		boolean isFirst = TextUtils.isEmpty(DataStore.getInternalData(
				mContext, "start_flag"));

		/*** 添加音效设置 ***/
		logoLayout.addView(createSoundLayout());

		/*** 添加提示语 ***/
		logoLayout.addView(createColoredBar(true, 0, Dimens.gap));
		logoLayout.addView(createLabel("温馨提示：在公共场所请关闭游戏音效", Color.GRAY, Dimens.labelTextSize));
		logoLayout.addView(createColoredBar(true, 0, Dimens.gap));

		/*** 添加快速进入、登录、游戏按钮 ***/
		logoLayout.addView(createEnterLayout());

		addView(logoLayout);

		/*** 添加底部获取登录策略布局 ***/
		// 是否第一次启动
		LinearLayout bottomLayout = createBottomLayout(isFirst);

		addView(bottomLayout);
	}
	
	@Override
	public void onLandscapeLayout() {
		//////// 横屏布局
		ImageView logoImage = createImageView("gc_start_logo");
		boolean isFirst = TextUtils.isEmpty(DataStore.getInternalData(mContext, "start_flag"));
		if (logoImage == null) {
			/*** 横屏LOGO和问候界面的容器 ***/
			LinearLayout normalLayout = createLinearContainer(true, true, Gravity.CENTER, 0);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT, 1);
			normalLayout.setLayoutParams(param);

			normalLayout.addView(createSoundLayout());
			normalLayout.addView(createColoredBar(true, 0, Dimens.padding));
			normalLayout.addView(alignViews(Alignment.ALIGN_CENTER, true, 0,
					createLabel("温馨提示：在公共场所请关闭游戏音效", Color.GRAY, Dimens.labelTextSize)));
			normalLayout.addView(createColoredBar(true, 0, Dimens.sectionGap));
			normalLayout.addView(createEnterLayout());
			// Only games that are not type two get the separate login link in landscape.
			if (!BillingManager.isGameTypeTwo()) {
				normalLayout.addView(createColoredBar(true, 0, Dimens.sectionGap));
				normalLayout.addView(createLoginLayout());
			}

			LinearLayout bottomLayout = createLinearContainer(true, true, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0);
			
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 0);

			bottomLayout.setLayoutParams(lParams);
			bottomLayout.addView(createAgreementLayout(isFirst));
			bottomLayout.addView(createColoredBar(true, 0, Dimens.gap));

			addView(normalLayout);
			addView(bottomLayout);
		} else {
			 FrameLayout baseLayout = new FrameLayout(mContext);
			 baseLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1));

			baseLayout.addView(this.createCmccLayout());

			LinearLayout logoLayout = createLinearContainer(true, true, Gravity.CENTER, 0);
			((LinearLayout.LayoutParams) logoLayout.getLayoutParams()).gravity = Gravity.CENTER;
			((LinearLayout.LayoutParams) logoLayout.getLayoutParams()).height = LinearLayout.LayoutParams.FILL_PARENT;
			((LinearLayout.LayoutParams) logoLayout.getLayoutParams()).weight = 1;

			// rightLayout (logo and agreement, weight 5) and leftLayout (sound, tip, enter and
			// login, weight 4) are handed to alignViews in that order and pinned left and bottom.
			LinearLayout rightLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
			((LinearLayout.LayoutParams) rightLayout.getLayoutParams()).weight = 5;
			((LinearLayout.LayoutParams) rightLayout.getLayoutParams()).topMargin = Dimens.gap;
			rightLayout.addView(logoImage);
			rightLayout.addView(createColoredBar(true, 0, Dimens.padding));
			rightLayout.addView(createAgreementLayout(isFirst));

			LinearLayout leftLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
			((LinearLayout.LayoutParams) leftLayout.getLayoutParams()).weight = 4;
			leftLayout.addView(createSoundLayout());
			leftLayout.addView(createColoredBar(true, 0, Dimens.padding));
			leftLayout.addView(alignViews(Alignment.ALIGN_CENTER, true, 0,
					createLabel("温馨提示：在公共场所请关闭游戏音效", Color.GRAY, Dimens.labelTextSize)));
			leftLayout.addView(createColoredBar(true, 0, Dimens.sectionGap));
			leftLayout.addView(createEnterLayout());
			if (!BillingManager.isGameTypeTwo()) {
				leftLayout.addView(createColoredBar(true, 0, Dimens.sectionGap));
				leftLayout.addView(createLoginLayout());
			}
			leftLayout.setPadding(0, 0, 0, Dimens.gap);

			LinearLayout logoContainer = alignViews(Alignment.ALIGN_LEFT,
					true, Dimens.columnSpacing, rightLayout, leftLayout);
			logoContainer.setGravity(Gravity.LEFT | Gravity.BOTTOM);
			
			logoLayout.addView(logoContainer);
			baseLayout.addView(logoLayout);
			addView(baseLayout);
		}
	}

	protected void drawSplash(GameCanvas canvas) {
		// Draws one frame, and only in STATE_PLAYING: the rocker centred, then the logos for the
		// current stage. Stage 1 draws the rocker alone.
		switch (this.state) {
		case STATE_PLAYING:
			clearCanvas(canvas);
			canvas
					.drawBitmap(this.rocker, (this.screenWidth - this.rocker
							.getWidth()) / 2,
							(this.screenHeight - this.rocker.getHeight()) / 2,
							96);

			switch (this.stage) {
			case 0:
				// 动画
				if (combinedLogo != null) {
					canvas.drawBitmap(combinedLogo,
							(screenWidth - combinedLogo.getWidth()) / 2,
							(screenHeight - combinedLogo.getHeight()) / 2,
							96);
				} else {
					int rockerWidth = this.rocker.getWidth();
					int rockerBaseX = (this.screenWidth - rockerWidth) / 2;

					// Each part is centred in its third of the rocker width. For example, with a
					// rocker 300 wide on a 480 screen and a part 60 wide, j = 1 gives (100 − 60) /
					// 2 + 90 + 100 = 210.
					for (int j = 0; j < 3; ++j) {
						canvas
								.drawBitmap(
										this.animFrames[j],
										(rockerWidth / 3 - this.animFrames[j]
												.getWidth()) / 2 + rockerBaseX
												+ j * rockerWidth / 3,
										(this.screenHeight - this.animFrames[j]
												.getHeight()) / 2,
										96);
					}
				}
				break;
			case 2: {
				int rockerWidth = this.rocker.getWidth();
				int rockerBaseX = (this.screenWidth - rockerWidth) / 2;

				for (int j = 0; j < 3; ++j) {
					// Reads the row for the current frame. Values of 0 or more draw the rotate
					// image, while -2, -3 and -4 draw the logo 6 px lower, at rest, or 3 px
					// higher; any other value skips that logo.
					int shiftUnit = this.stageOffsets[this.frameIndex][j];
					int anchorX = (rockerWidth / 3 - this.logoFrames[j].getWidth()) / 2
							+ rockerBaseX + j * rockerWidth / 3;
					int anchorY = (screenHeight - logoFrames[j].getHeight()) / 2;

					if (shiftUnit >= 0) {
						int rotateX = (rockerWidth / 3 - this.rotateFrames[j].getWidth())
								/ 2 + rockerBaseX + j * rockerWidth / 3;
						int rotateY = (this.screenHeight - this.rotateFrames[j]
								.getHeight()) / 2;
						canvas.drawBitmap(rotateFrames[j], rotateX,
								rotateY, 96);
						continue;
					}

					if (shiftUnit == -2) {
						canvas.drawBitmap(this.logoFrames[j], anchorX,
								anchorY + this.logoShift * 2, 96);
						continue;
					}

					if (shiftUnit == -3) {
						canvas.drawBitmap(this.logoFrames[j], anchorX,
								anchorY, 96);
						continue;
					}

					if (shiftUnit != -4)
						continue;
					canvas.drawBitmap(this.logoFrames[j], anchorX,
							anchorY - this.logoShift, 96);
				}
				break;
			}
			// Final stage: all three logos at rest until update ends the animation.
			case 3: {
				int rockerWidth = this.rocker.getWidth();
				int logoOffsetX = (this.screenWidth - rockerWidth) / 2;

				for (int i = 0; i < 3; ++i) {
					int targetX = (rockerWidth / 3 - this.logoFrames[i].getWidth()) / 2
							+ logoOffsetX + i * rockerWidth / 3;
					int targetY = (this.screenHeight - this.logoFrames[i]
							.getHeight()) / 2;
					canvas.drawBitmap(this.logoFrames[i], targetX,
							targetY, 96);
				}
				break;
			}
			default:
				break;
			}
			break;
		default:
			break;
		}
		// Counted on every call, in any state; update uses this count to time the stage changes.
		++this.frameIndex;
	}

	@Override
	public void onOrientationChanged() {
		if (this.landscape) {
			onLandscapeLayout();
		} else {
			onLayout();
		}
	}

	public void destroySplash() {
		// Releases bitmaps and music, then drops pending frame ticks; any exception is printed
		// rather than thrown.
		try {
			releaseResources();
			stopLoop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void releaseResources() {
		// running is cleared first, so a tick already queued does not redraw or schedule another
		// one.
		this.running = false;

		// Each of the three slots is recycled and nulled on its own, so partly loaded arrays from
		// a failed loadResources are handled.
		for (int i = 0; i < 3; ++i) {
			if ((this.logoFrames != null) && (this.logoFrames[i] != null)) {
				this.logoFrames[i].recycle();
				this.logoFrames[i] = null;
			}
			if ((this.rotateFrames != null) && (this.rotateFrames[i] != null)) {
				this.rotateFrames[i].recycle();
				this.rotateFrames[i] = null;
			}
			if ((this.animFrames != null) && (this.animFrames[i] != null)) {
				this.animFrames[i].recycle();
				this.animFrames[i] = null;
			}

		}

		if ((this.canvasBitmap != null) && (!this.canvasBitmap.isRecycled())) {
			this.canvasBitmap.recycle();
		}

		if (this.combinedLogo != null) {
			this.combinedLogo.recycle();
		}

		if (this.rocker != null) {
			this.rocker.recycle();
		}

		this.animFrames = null;
		this.logoFrames = null;
		this.rotateFrames = null;
		this.rocker = null;
		this.canvasBitmap = null;
		this.drawCanvas = null;
		this.loopHandler = null;

		// If stopping or releasing throws, the player reference is kept and only a GC is
		// requested.
		if (this.musicPlayer != null) {
			try {
				if (this.musicPlayer.isPlaying()) {
					this.musicPlayer.stop();
				}
				this.musicPlayer.release();
				this.musicPlayer = null;
			} catch (Exception e) {
				System.gc();
			}

		}
		Runtime.getRuntime().gc();
	}

	public void stopLoop() {
		// Removes pending code-0 messages, the only code used for frame ticks, so no further
		// runFrame call comes from the queue.
		if (getLoopHandler() != null) {
			getLoopHandler().removeMessages(0);
			this.loopHandler = null;
		}
	}

	public void showSplash() {
		// The "gc_arrow_little" drawable selects the mode. Without it, the reused SplashView
		// becomes the content and frames begin 50 ms later through loadResources. With it, the
		// view-based layout is shown, music starts, and AnimHandler runs the sequence.
		Drawable logoDrawable = this.getDrawable("gc_arrow_little");
		if (logoDrawable == null) {
			if (splashView == null) {
				splashView = new SplashView(activity);
			}
			this.parent.setContentView(splashView);
			loadResources(50);
		} else {
			this.parent.setContentView(createSplashLayout());
			// For example, 480×640 gives a longest side of 640, so padding drops to 25; 480×800
			// keeps 50.
			if (Math.max(screenWidth, screenHeight) < 800) {
				titlePadding = 25;
			}
			// Music starts only once and only when switched on. A descriptor from MusicSource is
			// preferred; otherwise the app's raw "opening_sound" resource is used.
			if ((this.musicPlayer == null) && (sIsMusicOn)) {
				try {
					FileDescriptor fd = MusicSource.getMusicFileDescriptor();
					if (fd != null) {
						musicPlayer = new MediaPlayer();
						musicPlayer.setDataSource(fd);
						musicPlayer.prepare();
					} else {
						musicPlayer = MediaPlayer.create(activity,
								resources.getIdentifier("opening_sound", "raw",
										activity.getPackageName()));
					}
					musicPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			animHandler = new AnimHandler();
			animHandler.sendEmptyMessage(MSG_START_ANIM);
		}
	}

	public LoopHandler getLoopHandler() {
		return this.loopHandler;
	}

	@Override
	public void finish() {
		super.finish();
		if (this.parent != null)
			this.parent.dismiss();

		if ((this.activity == null) || (this.activity.isFinishing())) {
			return;
		}

		this.activity.finish();
	}

	public void launch(boolean splash) {
		// Goes straight to the splash when density is below 0.5, when no splash is requested, or
		// on API levels 11 to 13. Otherwise it stays on the start page and may fetch login rules.
		if (sDpi < 0.5 || !splash
				|| (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 14)) {
			this.showSplash();
		} else {
			final String lastTimeConfig = BillingManager.isGameTypeTwo() ? "" : DataStore
					.getInternalData(mContext, "last_get_login_rules_"
							+ Const.PI);
			// The fetch happens only for games that are not type two, with no stored fetch record
			// and a network connection. In that case the login layout is shown after 2 s whatever
			// the outcome, and sooner if the rules come back as "3"; a failure is treated like
			// "3".
			if (!BillingManager.isGameTypeTwo() && TextUtils.isEmpty(lastTimeConfig)
					&& Utils.isNetworkConnected(mContext)) {
				BillingManager.getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (StartView.this.loginLayout != null) {
							StartView.this.loginLayout
									.setVisibility(View.VISIBLE);
						}
					}
				}, 2000);

				ChargeRequests.refreshLoginRules(mContext,
						new StringCallback() {
							@Override
							public void onSuccess(String loginRules) {
								if ((StartView.this.loginLayout != null)
										&& ("3".equals(loginRules)))
									StartView.this.loginLayout
											.setVisibility(View.VISIBLE);
							}

							@Override
							public void onFailure(String error) {
								onSuccess("3");
							}
						});
			}
		}
	}

	public void loadResources(int msTime) {
		// Puts the drawn animation back at STATE_PLAYING and running before any frame is
		// scheduled.
		this.state = STATE_PLAYING;
		this.running = true;
		try {
			animFrames = new BitmapHolder[3];
			animFrames[0] = BitmapHolder.loadBitmap(mContext,
					"gc_animation_and", false);
			animFrames[1] = BitmapHolder.loadBitmap(mContext,
					"gc_animation_cmcc", false);
			animFrames[2] = BitmapHolder.loadBitmap(mContext,
					"gc_animation_game", false);
			// If any of the three part images is missing, stage 0 draws the single combined logo
			// instead.
			if (animFrames[0] == null || animFrames[1] == null
					|| animFrames[2] == null) {
				combinedLogo = BitmapHolder.loadBitmap(mContext,
						"g_logo_cmgc", true);
			}

			logoFrames = new BitmapHolder[3];
			logoFrames[0] = BitmapHolder.loadAsset("g_logo_sp");
			logoFrames[1] = BitmapHolder.loadBitmap(mContext,
					"g_logo_cmcc", true);
			logoFrames[2] = BitmapHolder.loadAsset("g_logo_cp");

			rotateFrames = new BitmapHolder[3];
			rotateFrames[0] = BitmapHolder.loadBitmap(mContext,
					"g_rotate_left", true);
			rotateFrames[1] = BitmapHolder.loadBitmap(mContext,
					"g_rotate_mid", true);
			rotateFrames[2] = BitmapHolder.loadBitmap(mContext,
					"g_rotate_right", true);

			rocker = BitmapHolder.loadBitmap(mContext, "g_rocker", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Needs loopHandler, which initialize creates and releaseResources and stopLoop clear; the
		// first tick runs msTime ms later.
		getLoopHandler().sleep(msTime);
	}

	public void initMetrics(boolean setDpi) {
		// Screen width and height are taken in pixels from the default display, and density is
		// scaled against 240 dpi.
		DisplayMetrics dm = new DisplayMetrics();
		Display display = this.activity.getWindowManager()
				.getDefaultDisplay();

		display.getMetrics(dm);
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		sDpi = dm.densityDpi / 240.0f;

		// Only an exact 240 dpi density is scaled when setDpi is set, so 1.0 becomes 0.7.
		if (setDpi && 240 == dm.densityDpi) {
			sDpi *= 0.7;
		}
	}

	public void refresh() {
		// Posts MSG_REFRESH, which LoopHandler turns into an enterGame call on its own thread; it
		// does nothing once the handler has been cleared.
		if (this.loopHandler != null) {
			this.loopHandler.sendEmptyMessage(MSG_REFRESH);
		}
	}

	public void update() {
		switch (state) {
		case STATE_PLAYING:
			// Starts music on the drawn path, where showSplash itself starts none; any failure is
			// ignored.
			if (this.musicPlayer == null && sIsMusicOn) {
				try {
					musicPlayer = MediaPlayer.create(activity,
							resources.getIdentifier("opening_sound", "raw",
									activity.getPackageName()));
					musicPlayer.start();
				} catch (Exception e) {
				}
			}

			// Stage lengths in drawn frames: 8, then 3, then the 15 rows of stageOffsets, then 20,
			// about 46 frames in all, or roughly 3.9 s at 85 ms per frame.
			switch (stage) {
			case 0:
				if (this.frameIndex >= 8) {
					this.frameIndex = 0;
					this.stage = 1;
				}
				return;
			case 1:
				if (this.frameIndex >= 3) {
					this.frameIndex = 0;
					this.stage = 2;
				}
				return;
			case 2:
				if (this.frameIndex >= this.stageOffsets.length) {
					this.frameIndex = 0;
					this.stage = 3;
				}
				return;
			case 3:
				if (this.frameIndex < 20)
					return;
				this.frameIndex = 0;
				this.state = STATE_FINISHED;
				return;
			default:
				break;
			}

			break;
		// Stops the loop flags, reports to the callback with the music choice (and dismisses the
		// dialog only when there is a callback), then releases everything.
		case STATE_FINISHED:
			this.alive = false;
			this.running = false;
			if (launchCallback != null) {
				launchCallback.onAnimationCompleted(sIsMusicOn);
				if (parent != null)
					parent.dismiss();
			}

			this.destroySplash();
			break;
		default:
			break;
		}
	}
	
	class SplashView extends View {
		/**
		 * Drawing surface for the frame-by-frame path; LoopHandler ticks call runFrame on it.
		 */
		public SplashView(Context context) {
			super(context);
		}

		/**
		 * One tick: update, then, if still running, request a redraw and schedule the next tick.
		 * The delay keeps the period near 85 ms: 20 ms of work gives a 65 ms wait, and 100 ms of
		 * work gives 10 ms.
		 */
		public void runFrame() {
			if (StartView.this.alive) {
				long now = System.currentTimeMillis();
				StartView.this.update();
				if (StartView.this.running) {
					postInvalidate();
					final long delay = System.currentTimeMillis() - now;
					if (delay < FRAME_DELAY_MS) {
						StartView.this.getLoopHandler().sleep(
								FRAME_DELAY_MS - delay);
					} else {
						StartView.this.getLoopHandler().sleep(10);
					}
				}
			} else {
				StartView.this.destroySplash();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			try {
				canvasBitmap = Bitmap.createBitmap(screenWidth,
						screenHeight, Bitmap.Config.ARGB_8888);
				drawCanvas = new GameCanvas(canvas, canvasBitmap);
				StartView.this.drawSplash(drawCanvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class LoopHandler extends Handler {
		/**
		 * Code 0 runs a frame and MSG_REFRESH enters the game. A null splashView, as on the
		 * view-based path, ends in the NullPointerException catch.
		 */
		@Override
		public void handleMessage(Message message) {
			try {
				if (message.what == 0) {
					StartView.this.splashView.runFrame();
				}
				if (message.what == MSG_REFRESH) {
					enterGame();
				}
			} catch (NullPointerException ne) {
				ne.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Clearing pending code-0 messages first keeps at most one frame tick queued.
		 */
		public void sleep(long millis) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), millis);
		}
	}

	class AnimHandler extends Handler {
		/**
		 * Chained timeline: start, then 300 ms later the big arrow replaces the little one, then
		 * 300 ms later the title drops in from one screen height above over 800 ms while the
		 * covers slide apart over 1200 ms. The title's end triggers a 400 ms lift by titlePadding,
		 * and 500 ms after that the callback runs.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_START_ANIM) {
				animHandler.sendEmptyMessageDelayed(MSG_SHOW_ARROW, 300);
			} else if (msg.what == MSG_SHOW_ARROW) {
				arrowBig.setVisibility(View.VISIBLE);
				arrowLittle.setVisibility(View.GONE);
				animHandler.sendEmptyMessageDelayed(MSG_SLIDE_TITLE, 300);
			} else if (msg.what == MSG_SLIDE_TITLE) {
				arrowBig.setVisibility(View.GONE);
				arrowLittle.setVisibility(View.VISIBLE);
				titleImage.setVisibility(View.VISIBLE);

				// fillAfter keeps the title at its final offset of 0, so the later lift starts
				// from where this slide ended.
				TranslateAnimation anim = new TranslateAnimation(
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
						Animation.ABSOLUTE, -screenHeight, Animation.ABSOLUTE,
						0);
				anim.setFillAfter(true);
				anim.setDuration(800);
				titleImage.startAnimation(anim);

				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						animHandler.sendEmptyMessage(MSG_FINISH_ANIM);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});

				// The left cover moves left and the right cover moves right, each by its own
				// layout width, which reveals the ends of the text underneath.
				TranslateAnimation leftAnim = new TranslateAnimation(
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						-leftCover.getLayoutParams().width,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
				leftAnim.setFillAfter(true);
				leftAnim.setDuration(1200);
				leftCover.startAnimation(leftAnim);

				TranslateAnimation rightAnim = new TranslateAnimation(
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						rightCover.getLayoutParams().width,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
				rightAnim.setFillAfter(true);
				rightAnim.setDuration(1200);
				rightCover.startAnimation(rightAnim);
				
				// The start is reported each time the title slide begins.
				StatisticsReporter.getInstance().reportStart(mContext);
			} else if (msg.what == MSG_FINISH_ANIM) {
				TranslateAnimation anim = new TranslateAnimation(
						Animation.ABSOLUTE, 0,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
						Animation.ABSOLUTE, -titlePadding);
				anim.setFillAfter(true);
				anim.setDuration(400);
				titleImage.startAnimation(anim);

				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// Without a callback the sequence just stops here, leaving the page on
						// screen.
						if (launchCallback != null) {
							animHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									launchCallback.onAnimationCompleted(sIsMusicOn);
									if (parent != null)
										parent.dismiss();
								}
							}, 500);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
			}
		}
	}

	/**
	 * The action and category that hasGameActivity looks for; the host manifest must declare them
	 * for this package.
	 */
	private static final String ACTION_GAME_LAUNCH = "android.intent.action.CHINAMOBILE_OMS_GAME";
	private static final String CATEGORY_GAME = "android.intent.category.CHINAMOBILE_GAMES";

	/**
	 * State and message codes overlap numerically with other constants, but each is only compared
	 * within its own switch or handler.
	 */
	private static final int STATE_PLAYING = 2;
	private static final int STATE_FINISHED = 3;

	private static final int MSG_REFRESH = 4;
	private static final int MSG_SHOW_ARROW = 1;
	private static final int MSG_SLIDE_TITLE = 2;
}
