/*
 * Builds a share screen that shows an image, the game name and share text above a row of share
 * buttons, in one of three modes (EXIT, USERCENTER, SCREENSHOT). The mode decides the frame size,
 * the header and whether a back bar is added. The constructor reads the Sina switch and the stored
 * share texts, then lays out through onOrientationChanged, which clears the children and calls the
 * portrait or landscape builder. createImageSection picks the screenshot or a cached PNG and
 * decodes it on a worker thread, which posts to handler so that updateImage runs on the thread
 * that created the view. showAsDialog wraps the view in a Dialog whose cancel rules also depend on
 * the mode.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.util.BillingUtil;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.util.DeviceInfo;
import cn.cmgame.sdk.util.Utils;

import java.io.File;

/**
 * 分享界面
 */
public class ShareView extends BaseView {

	/**
	 * Read in loadSettings and used by createShareRow to show or hide the Sina button.
	 */
	private boolean sinaEnabled = false;
	/**
	 * Set only when the passed URI names an existing file; together with SCREENSHOT mode it gives
	 * the image a non-square size.
	 */
	private boolean hasScreenshot = false;
	private ImageView imageView = null;
	private Uri imageUri = null;
	/**
	 * Once a cached PNG has replaced imageUri, this stays true, so later rebuilds, such as after
	 * rotation, skip the screenshot test and look for the cached file again.
	 */
	private boolean usingCachedImage = false;
	/**
	 * Written by the loader thread and read by updateImage; null means no image was decoded.
	 */
	private Bitmap imageBitmap = null;

	private String gameName = null;
	private String shareContent = null;
	private String shareLink = null;

	/**
	 * Overwritten by the constructor; a value other than the three constants lays out only the
	 * image section.
	 */
	private int viewType = EXIT;
	public static final int EXIT = 0;
	public static final int USERCENTER = 1;
	public static final int SCREENSHOT = 2;

	@Override
	public void onLayout() {

		if (viewType == EXIT) {
			// Portrait EXIT frame: five sixths of the screen width and four fifths of its height.
			setLayoutParams(new LinearLayout.LayoutParams((int)(DeviceInfo.screenWidth*0.8333333F),(int)(0.8F*DeviceInfo.screenHeight)));
			
			addView(createHeader());
		}
		else if (viewType == USERCENTER) {
			// USERCENTER sets no frame size of its own and uses the user-center title bars instead
			// of createHeader.
			addView(createLogoTitleBar());
			addView(createUserTitleBar("游戏分享"));
			addView(createColoredBar(true, Dimens.COLOR_DIVIDER, Dimens.PADDING_SMALL));
		}
		else if (viewType == SCREENSHOT) {
			
			// Portrait SCREENSHOT frame: five sixths of the width and three quarters of the
			// height.
			setLayoutParams(new LinearLayout.LayoutParams((int)(DeviceInfo.screenWidth*0.8333333F),(int)(0.75F*DeviceInfo.screenHeight)));
			addView(createHeader());
		}

		addView(createImageSection());

		// Only EXIT gets a bottom back bar; the other modes close through the dialog or back key.
		if (viewType == EXIT) {
			addView(createBackBar());
		}
	}

	@Override
	public void onLandscapeLayout() {

		if (viewType == EXIT) {
			// Landscape EXIT frame: 90% of the width and eleven twelfths of the height.
			setLayoutParams(new LinearLayout.LayoutParams((int)(0.9F*DeviceInfo.screenWidth),(int)(0.9166667F*DeviceInfo.screenHeight)));
			
			addView(createHeader());
		}
		else if (viewType == USERCENTER) {
			addView(createDefaultTitleBar("游戏分享"));
			addView(createColoredBar(true, Dimens.COLOR_DIVIDER, Dimens.PADDING_MEDIUM));
		}
		else if (viewType == SCREENSHOT) {
			 
			// Landscape SCREENSHOT frame: 80% of the width and five sixths of the height.
			setLayoutParams(new LinearLayout.LayoutParams((int)(0.8F*DeviceInfo.screenWidth),(int)(0.8333333F*DeviceInfo.screenHeight)));
			addView(createHeader());
		}

		addView(createImageSection());

		if (viewType == EXIT) {
			addView(createBackBar());
		}
	}

	@Override
	public void onOrientationChanged() {
		// Both builders only add views, so without this a rotation would stack a second copy of
		// every section.
		removeAllViews();

		if (landscape) {
			onLandscapeLayout();
		}
		else {
			onLayout();
		}
	}
	
	public ShareView(Context context, int viewType, Uri screenshotUri) {
		super(context);

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);

		this.viewType = viewType;
		this.imageUri = screenshotUri;
		// Settings and texts must load before the first layout, because createShareRow reads
		// sinaEnabled and the image section shows gameName and shareContent. This step also
		// creates the listener that showAsDialog needs.
		loadSettings();
		loadShareText();
		onOrientationChanged();
	}

	private void loadSettings() {
		sinaEnabled = BillingUtil.readBoolean(mContext, BillingUtil.SINA_SWITCH_KEY);
		backKeyListener = new BackKeyListener();
	}

	private void loadShareText() {
		gameName = BillingUtil.readString(mContext, "game_share", "game_name");
		shareContent = BillingUtil.readString(mContext, "game_share", "share_content");
		shareLink = BillingUtil.readString(mContext, "game_share", "share_link");
		// Falls back to the default game name when none is stored or it is empty.
		if (TextUtils.isEmpty(gameName)) {
			gameName = BillingUtil.getDefaultGameName(this.mContext);
		}
	}

	private TextView createShareButton(String text, Drawable icon) {
		TextView button = createLabel(text, Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
		if (icon != null) {
			button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		}
		// Landscape SCREENSHOT buttons are 18.75% of the screen width, other landscape buttons
		// 21.25%, and portrait buttons 25%. For example, a 1280-pixel-wide landscape screenshot
		// view gives 240-pixel buttons.
		int buttonSize =
				(int)(landscape ? 
						(viewType==SCREENSHOT ? 0.1875F*DeviceInfo.screenWidth : 0.2125F * DeviceInfo.screenWidth)
					:	(0.25F*DeviceInfo.screenWidth));
		
		LinearLayout.LayoutParams parameters =
			(LinearLayout.LayoutParams)button.getLayoutParams();
		parameters.width = buttonSize;

		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(0, Dimens.PADDING_SMALL, 0, Dimens.PADDING_SMALL);
		button.setGravity(Gravity.CENTER);
		// Shows the pressed colour on down and white on up or cancel. It returns false so the
		// button's click listener still receives the touch.
		button.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Dimens.COLOR_PRESSED);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundColor(Color.WHITE);
				}
				return false;
			}
		});
		return button;
	}

	private LinearLayout createHeader() {
		LinearLayout header =
				createLinearContainer(true, true, LinearLayout.VERTICAL, Gravity.NO_GRAVITY);

		TextView title = createLabel("游戏分享", Color.BLACK, Dimens.TEXT_SIZE_TITLE);
		title.setPadding(0, Dimens.PADDING_MEDIUM, 0, Dimens.PADDING_MEDIUM);
		title.setGravity(Gravity.CENTER);
		header.addView(title);
		header.addView(createDivider());

		return header;
	}

	private LinearLayout createBackBar() {
		LinearLayout parent =
				createLinearContainer(true, true, Gravity.BOTTOM,
						Gravity.NO_GRAVITY);
		((LinearLayout.LayoutParams)parent.getLayoutParams()).weight = 1;
		parent.addView(createColoredBar(true, Color.LTGRAY, 2));
		Button button = createFlaggedButton(false, false, "返回", Color.BLACK,
				Dimens.TEXT_SIZE_TITLE, 1, new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissDialog();
					}
				});
		button.setPadding(0, Dimens.PADDING_MEDIUM, 0, Dimens.PADDING_MEDIUM);
		button.setBackgroundColor(Color.WHITE);
		// Swaps to a rounded drawable while pressed and back to white on release. Returning false
		// keeps the click that dismisses the dialog working.
		button.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					button.setBackgroundDrawable(RoundDrawables.get(15));
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					button.setBackgroundColor(Color.WHITE);
				}
				return false;
			}
		});

		parent.addView(button);
		return parent;
	}
	/**
	 * Any message refreshes the image. The handler is created during construction, so it delivers
	 * on that thread's looper.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			updateImage();
		}
		
	};
	
	protected void updateImage() {
		// Shows a rounded copy of the decoded bitmap, or hides the image view when decoding
		// yielded nothing or there was no URI.
		if (imageBitmap != null) {
			imageView.setImageBitmap(Utils.roundBitmap(mContext, imageBitmap));
		}
		else {
			imageView.setVisibility(View.GONE);
		}
	}
	protected LinearLayout createImageSection() {
		LinearLayout venterLayout =
				createLinearContainer(true, true, Gravity.LEFT, Gravity.NO_GRAVITY);
		venterLayout.setPadding(Dimens.PADDING_SMALL, Dimens.PADDING_SMALL, Dimens.PADDING_SMALL,
				Dimens.PADDING_SMALL);
		// Image section
		imageView = new ImageView(this.mContext);
		LinearLayout.LayoutParams layoutParams;
		imageView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
			}
			
		});
		// Uses the passed screenshot only if it exists and has not already been replaced by the
		// cache. Otherwise it looks for a non-empty "<SCREENSHOT_DIR>/<usr-tb-cid>.png" and points
		// imageUri at it.
		if (imageUri != null && !usingCachedImage && new File(imageUri.getPath()).exists()) {
			this.hasScreenshot = true;
		} else {
			// 没有截图时使用本地缓存的图片
			File temp = new File(BillingUtil.SCREENSHOT_DIR + "/" + BillingManager.getInstance().getGameInfo().get("usr-tb-cid") + ".png");
			if (temp.exists() && temp.length() > 0) {
				imageUri = Uri.fromFile(temp);
				usingCachedImage = true;
			}
		}
		
		
		// A real screenshot in SCREENSHOT mode is 1.5 by 2.4 icon units, tall in portrait and wide
		// in landscape. With ICON_SIZE 100, portrait gives 150×240. All other cases give a square
		// icon.
		if(landscape == false){			
			if(viewType == SCREENSHOT && hasScreenshot){
			layoutParams = new LinearLayout.LayoutParams((int)(Dimens.ICON_SIZE*1.5F), (int)(Dimens.ICON_SIZE*2.4F));	
			imageView.setLayoutParams(layoutParams);
			}		
			else
			{
				layoutParams = new LinearLayout.LayoutParams(Dimens.ICON_SIZE, Dimens.ICON_SIZE);	
				imageView.setLayoutParams(layoutParams);
			}
		}
		else{
			if(viewType == SCREENSHOT && hasScreenshot){
				layoutParams = new LinearLayout.LayoutParams((int)(Dimens.ICON_SIZE*2.4F), (int)(Dimens.ICON_SIZE*1.5F));	
				imageView.setLayoutParams(layoutParams);
			}		
			else 
			{
				layoutParams = new LinearLayout.LayoutParams(Dimens.ICON_SIZE,Dimens.ICON_SIZE);
				imageView.setLayoutParams(layoutParams);
			}
		}
		
		// Decodes off the UI thread. The message is sent even when imageUri is null, so
		// updateImage can hide the empty image view. Each rebuild starts its own loader, and
		// updateImage writes to whichever imageView is current.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (imageUri != null) { 
					imageBitmap = BillingUtil.loadBitmap(imageUri.getPath());
				}
				handler.sendMessage(handler.obtainMessage());
			} 
		}).start();

		LinearLayout textLayout =
				createLinearContainer(true, true, Gravity.LEFT, Gravity.NO_GRAVITY);

		TextView nameLabel = createLabel(gameName, Color.BLACK, Dimens.TEXT_SIZE_LARGE);
		TextView contentLabel =
				createLabel(shareContent, Dimens.COLOR_TEXT_SECONDARY, Dimens.TEXT_SIZE_NORMAL);
		contentLabel.setPadding(0, Dimens.SPACING_SMALL, 0, 0);

		textLayout.addView(nameLabel);
		textLayout.addView(contentLabel);

		// Places the image to the left of the name and content column, with vertical centring
		// applied next.
		LinearLayout headLayout =
				alignViews(Dimens.Alignment.ALIGN_LEFT, true, Dimens.PADDING_MEDIUM, imageView, textLayout);
		headLayout.setGravity(Gravity.CENTER_VERTICAL);
		venterLayout.addView(headLayout);
		venterLayout.addView(createColoredBar(true, Color.TRANSPARENT, Dimens.PADDING_SMALL));
		venterLayout.addView(createShareRow());
		return venterLayout;
	}

	protected LinearLayout createShareRow() {

		// Both buttons share the same text: shareContent followed directly by shareLink; Sina also
		// gets the image URI.
		TextView sinaButton = createShareButton("新浪微博", getDrawable("gc_share_sina"));
		TextView smsButton = createShareButton("短信分享", getDrawable("gc_share_sms"));
		sinaButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BillingUtil.shareToSina(mContext, shareContent + shareLink, imageUri);
			}
		});
		smsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BillingUtil.sendSms(mContext, shareContent + shareLink);
			}
		});

		// The SMS button is always shown; Sina only when the stored switch is on.
		if (sinaEnabled) {
			sinaButton.setVisibility(View.VISIBLE);
		}
		else {
			sinaButton.setVisibility(View.GONE);
		}
		LinearLayout shareLayout =
				alignViews(Dimens.Alignment.ALIGN_LEFT, true, Gravity.NO_GRAVITY, sinaButton,
						smsButton);
		return shareLayout;
	}

	/**
	 * SCREENSHOT dialogs close on an outside touch or back; the other modes are not cancelable, so
	 * only the back button or BackKeyListener closes them.
	 */
	public void showAsDialog() {

		LinearLayout wrapLayout =
				createLinearContainer(true, false, Gravity.LEFT, Gravity.NO_GRAVITY);
		wrapLayout.addView(this);

		dialog = new Dialog(mContext);
		configureDialog(dialog);
		if (viewType == SCREENSHOT) {
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
		}
		else {
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
		dialog.setContentView(wrapLayout);
		dialog.show();
		dialog.setOnKeyListener(backKeyListener);
	}

	/**
	 * Dismisses the dialog on the first back press, ignoring key repeats. It returns false, so the
	 * key event is not marked as consumed.
	 */
	public class BackKeyListener implements DialogInterface.OnKeyListener {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				ShareView.this.dialog.dismiss();
			}
			return false;
		}
	}

	private BackKeyListener backKeyListener;

}
