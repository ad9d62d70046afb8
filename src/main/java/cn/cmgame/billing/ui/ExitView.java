/*
 * Builds and shows the exit dialog of the billing SDK: a title, a grid of recommended-game icons,
 * an optional advert image, links to more games, the game hall and sharing, and a back/exit button
 * bar. The constructor first fills the icon list and advert bitmap from the dialog helper's icon
 * map and stored id lists, then builds a portrait or landscape layout from them. Tapping an icon
 * fetches that game's detail from the server through requestGameDetail and opens a detail view.
 * The exit callback is told whether the player went back or confirmed the exit, and showAsDialog
 * puts the view into a dialog that only these buttons close.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.base.ListenerBillingProvider;
import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.GameRecommend;
import cn.cmgame.billing.util.BillingUtil;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.request.RequestParams;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.DeviceInfo;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExitView extends BaseView {
    private String TAG = "ExitView";
    /**
     * Called by both bottom buttons without a null check, so the constructor must receive a
     * non-null callback.
     */
    private GameInterface.GameExitCallback exitCallback;
    // 用于资源缓存
    private Map<String, Bitmap> gameIcons = new HashMap<String, Bitmap>();
    /**
     * Icons in the order given by the stored "game_ids" list; a position here is the slot number
     * used in reports and in the detail view.
     */
    private List<Bitmap> gameBitmaps = new ArrayList<Bitmap>();
    /**
     * Stays null when no stored advert id matches an icon, and then no advert is laid out.
     */
    private Bitmap advBitmap;

    /**
     * Loads the bitmaps before building the layout, because both layout methods read gameBitmaps
     * and advBitmap to decide sizes and which parts to add. The show event is reported only after
     * the layout is built.
     */
    public ExitView(Context context, GameInterface.GameExitCallback callback) {
        super(context);
        this.exitCallback = callback;
        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        loadGameBitmaps();

        onOrientationChanged();
        BillingManager.reportEvent(mContext, "E0005_0");
    }

    /**
     * Puts the drawable above the text, so each footer link is an icon with a caption under it.
     */
    private TextView createMenuItem(String text, Drawable drawable) {
        TextView tv = createLabel(text, Dimens.menuTextColor, Dimens.menuTextSize);
        if (drawable != null) {
            tv.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setPadding(0, Dimens.contentPadding, 0, Dimens.contentPadding);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.BLACK);
        return tv;
    }

    private LinearLayout createTitleLayout() {
        LinearLayout container = createLinearContainer(true, true, Gravity.CENTER_HORIZONTAL, 0);

        TextView tvTitle = createLabel("退出游戏", Color.BLACK, Dimens.titleTextSize);
        tvTitle.setPadding(0, Dimens.itemPadding, 0, Dimens.itemPadding);
        tvTitle.setGravity(Gravity.CENTER);
        container.addView(tvTitle);

        container.addView(createDivider());

        return container;
    }

    /**
     * Both buttons close the dialog before calling the callback, so the dialog is gone before the
     * host reacts to the choice.
     */
    private LinearLayout createButtonBar() {
        LinearLayout buttonContainer = createLinearContainer(true, true, Gravity.CENTER, 0);

        // Two-pixel light grey strip that separates the content above from the buttons.
        buttonContainer.addView(createColoredBar(true, Color.LTGRAY, 2));
        // 返回
        final Button backBtn = createFlaggedButton(false, false, "返回",
                Color.BLACK, Dimens.titleTextSize, 1,
                new OnClickListener() {
                    public void onClick(View v) {
                        dismissDialog();
                        exitCallback.onCancelExit();
                    }
                });
        backBtn.setPadding(0, Dimens.itemPadding, 0, Dimens.itemPadding);
        backBtn.setBackgroundColor(Color.WHITE);
        // Shows a pressed background on touch down and restores white on touch up. Returning false
        // lets the button still handle the touch and fire its click listener.
        backBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    backBtn.setBackgroundDrawable(RoundDrawables.get(15));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    backBtn.setBackgroundColor(Color.WHITE);
                }
                return false;
            }
        });

            // 游戏退出
            final Button confirmBtn = createFlaggedButton(false, false, "退出",
                    Color.BLACK, Dimens.titleTextSize, 1,
                    new OnClickListener() {
                        public void onClick(View v) {
                            // The confirm path reports event "E0005" and calls
                            // BillingManager.exitApp before the host's onConfirmExit, so the
                            // report is issued before the exit steps run.
                            dismissDialog();
                            BillingManager.reportEvent(mContext, "E0005");
                            BillingManager.exitApp();
                            exitCallback.onConfirmExit();
                        }
                    });
            confirmBtn.setPadding(0, Dimens.itemPadding, 0, Dimens.itemPadding);
            confirmBtn.setBackgroundColor(Color.WHITE);
            confirmBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        confirmBtn.setBackgroundDrawable(RoundDrawables.get(15));
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        confirmBtn.setBackgroundColor(Color.WHITE);
                    }
                    return false;
                }
            });

            LinearLayout buttonBar = alignViews(Dimens.Alignment.ALIGN_SPREAD, true, 2, backBtn, confirmBtn);
            buttonBar.setBackgroundColor(Color.LTGRAY);
            buttonContainer.addView(buttonBar);

        return buttonContainer;
    }



    /**
     * Returns an empty plain layout when there are no icons, so callers can add the result
     * unconditionally. Otherwise the first four icons fill the top row and the rest fill a second
     * row with a small top padding. With six icons, for example, indexes 0 to 3 go on top and 4
     * and 5 below.
     */
    private LinearLayout createGameIcons() {
        LinearLayout bar = new LinearLayout(mContext);
        if (gameBitmaps == null || gameBitmaps.size() == 0) {
            return bar;
        }
        final int size = gameBitmaps.size();
        bar = createLinearContainer(true, true, Gravity.CENTER, 0);
        bar.setPadding(0, Dimens.contentPadding, 0, Dimens.contentPadding);

        LinearLayout layout1 = createLinearContainer(false, true, Gravity.CENTER_VERTICAL, 0);
        LinearLayout layout2 = createLinearContainer(false, true, Gravity.CENTER_VERTICAL, 0);
        layout2.setPadding(0, Dimens.itemPadding, 0, 0);

        for(int i = 0; i < size; i++) {
            // Copied into a final local so each click listener keeps its own position.
            final int index = i;
            ImageView gameView = new ImageView(mContext);
            LinearLayout.LayoutParams imgParam =
                    new LinearLayout.LayoutParams(Dimens.gameIconSize, Dimens.gameIconSize);
            gameView.setLayoutParams(imgParam);
            gameView.setImageBitmap(gameBitmaps.get(i));
            gameView.setAdjustViewBounds(true);

            gameView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Without a network the tap only shows a toast; no event is reported and no
                    // request is made.
                    if(!Utils.isNetworkConnected(mContext)){
                        Utils.showToastString(mContext, "找不到可用网络，请设置网络后重试！");
                        return;
                    }

                    final Bitmap bitmap = gameBitmaps.get(index);
                    if(bitmap != null){
                        String tmpGameId = null;
                        // Finds the game id by matching the same Bitmap object (reference
                        // equality) among the map values, because the list keeps only bitmaps and
                        // not their ids. If nothing matches, the id stays null and is still sent
                        // in the report and the request.
                        Iterator<Map.Entry<String, Bitmap>> iter = gameIcons.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, Bitmap> entry = iter.next();
                            if(bitmap == entry.getValue()) {
                                tmpGameId = entry.getKey();
                                break;
                            }
                        }

                        final String gameId = tmpGameId;
                        // Slots are reported as 1-based, so the third icon (index 2) sends
                        // "E0008_3" with "3" as its position.
                        GameRecommend.reportAdvEvent(mContext, "E0008_" + (index+1), gameId, new StringBuilder().append(index+1).toString() );
                        // The progress dialog is closed in both result branches, so it cannot stay
                        // on screen after the request ends.
                        showProgressDialog("正在处理...", false);
                        requestGameDetail(gameId, "GH_DEFAULT", "03", new ResultCallback(){
                            @Override
                            public void onSuccess(Object msg) {
                                dismissProgressDialog();
                                if(msg != null){
                                    // The success result is the "gamedetail" node that
                                    // requestGameDetail extracts. A null node only closes the
                                    // progress dialog.
                                    GameDetailView gamedv = new GameDetailView(mContext, (XmlNode)msg, bitmap, index+1);
                                    gamedv.showTipDialog();
                                }
                            }

                            @Override
                            public void onFailure(String code, String msg) {
                                dismissProgressDialog();
                            }

                        });
                    }
                } 	//end onClick
            });

            // Each icon sits in a weight-1 cell, so the icons in a row share its width equally.
            LinearLayout ll = createLinearContainer(false, false,Gravity.CENTER, 0);
            LinearLayout.LayoutParams lp1 = (LayoutParams) ll.getLayoutParams();
            lp1.weight = 1;
            ll.addView(gameView);
            if(i < 4) {
                layout1.addView(ll);
            } else {
                layout2.addView(ll);
            }

        } // end for
        bar.addView(layout1);
        bar.addView(layout2);
        return bar;
    }




    private ImageView createAdView() {
        ImageView advView = new ImageView(mContext);
        LinearLayout.LayoutParams imgParam =
                new LinearLayout.LayoutParams(Dimens.advWidth, Dimens.advHeight);
        advView.setLayoutParams(imgParam);
        // FIT_XY stretches the advert to exactly advWidth by advHeight without keeping its aspect
        // ratio.
        advView.setScaleType(ImageView.ScaleType.FIT_XY);
        advView.setImageBitmap(advBitmap);
        advView.setOnClickListener(createAdClickListener(advBitmap));
        return advView;
    }

    /**
     * The URL is read from DataStore when the advert is clicked, not when the view is built. The
     * click is reported as slot "E0008_9", with an empty game id.
     */
    private OnClickListener createAdClickListener(Bitmap bitmap) {
        return new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String url = DataStore.getInternalData(mContext, "game_advs_url");
                Utils.openUrl(mContext, url);
                GameRecommend.reportAdvEvent(mContext, "E0008_9", "", null );
            }
        };
    }

    /**
     * Replaces the field with the helper's map, which may be null; in that case the list stays
     * empty and no advert is set. The ids in "game_ids" are split on underscores and looked up one
     * by one, so the icon order follows the stored list, not the map order. For example,
     * "101_205_300" with icons for 101 and 300 gives two bitmaps, 101 first, and 205 is skipped.
     */
    private void loadGameBitmaps(){
        gameIcons = BillingManager.getInstance().getDialogHelper().getGameIcons();
        gameBitmaps.clear();
        if(gameIcons != null && gameIcons.size() > 0) {
            String gameIdList = DataStore.getInternalData(mContext, "game_ids");
            if(!TextUtils.isEmpty(gameIdList)) {
                String[] idList = gameIdList.split("_");
                for(int i=0; i<idList.length; i++) {
                    Iterator<Map.Entry<String, Bitmap>> iter = gameIcons.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, Bitmap> entry = iter.next();
                        if(idList[i].equals(entry.getKey())) {
                            gameBitmaps.add( entry.getValue() );
                            gameIcons.remove(entry.getValue());
                            break;
                        }
                    } // end
                } // end for
            }

            // The advert bitmap comes from the same icon map, using the key stored under
            // "game_advs_id".
            String advId = DataStore.getInternalData(mContext, "game_advs_id");
            if(!TextUtils.isEmpty(advId)) {
                Iterator<Map.Entry<String, Bitmap>> iter = gameIcons.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Bitmap> entry = iter.next();
                    if(entry.getKey().equals(advId)) {
                        advBitmap = entry.getValue();
                        break;
                    }
                } // end
            }

        }

    }


    /** 请求游戏介绍 */
    public static void requestGameDetail(String gameId, String channelId, String clientPlatform, final ResultCallback callback){
        RequestParams reqParams = new RequestParams();
        reqParams.put("gameId", gameId);
        reqParams.put("channelId", channelId);
        // Every request sends this fixed ua value, whatever the device is.
        reqParams.put("ua", "HTC_Desire");
        reqParams.put("clientPlatform", clientPlatform);
        ListenerBillingProvider prot = new ListenerBillingProvider(reqParams){
            @Override
            public String getUrl() {
                return "http://drm.example/egsb/recommendGame/gameInfo";
            }

            @Override
            public void onSuccess(Object xelem) {
                if(callback != null){
                    XmlNode root = (XmlNode) xelem;
                    callback.onSuccess(root.findNode("gamedetail"));
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                if(callback != null){
                    callback.onFailure(code, msg);
                }

            }
        };

        // launch sends the request; the result comes back through the overridden onSuccess and
        // onFailure above.
        prot.launch();

    }


    /**
     * Portrait layout. The width is five sixths of the screen, so 720 px gives 600 px. The height
     * wraps its content unless there are icons; then it is fixed at four fifths of the screen, so
     * 1280 px gives 1024 px. Children are added top to bottom: title, icons, advert with a spacer
     * above and below, footer links, a spacer, then the button bar.
     */
    @Override
    public void onLayout() {
        // 宽
        int dialogWidth = (int) (5f/6f * DeviceInfo.screenWidth);
        // 高
        int dialogHeight = LayoutParams.WRAP_CONTENT;
        if(gameBitmaps != null && gameBitmaps.size() > 0) {
            dialogHeight = (int) (4f/5f * DeviceInfo.screenHeight);
        }
        setLayoutParams(new LinearLayout.LayoutParams(dialogWidth,dialogHeight));
        // 标题
        addView(createTitleLayout());
        // 游戏推荐
        LinearLayout container = createLinearContainer(true, true, Gravity.CENTER, 0);
        container.setPadding(Dimens.contentPadding, 0, Dimens.contentPadding, 0);
        container.addView(createGameIcons());
        addView(container);

        if(advBitmap != null) {
            // Spacer bars (colour 0) of contentPadding height that separate the advert from the
            // parts around it.
            addView(createColoredBar(true, 0, Dimens.contentPadding ));
            addView(createAdView());
            addView(createColoredBar(true, 0, Dimens.contentPadding ));
        }
        container = createLinearContainer(true, true, Gravity.CENTER, 0);
        container.setPadding(Dimens.contentPadding, 0, Dimens.contentPadding, 0);
        container.addView(createFooterLinks());
        addView(container);
        addView(createColoredBar(true, 0, Dimens.footerSpacing ));
        // 底部确认、取消
        LinearLayout buttonbarly = createLinearContainer(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
        // Weight 1 lets the bar take the remaining height so Gravity.BOTTOM keeps the buttons at
        // the bottom.
        buttonbarly.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        buttonbarly.addView(createButtonBar());
        addView(buttonbarly);
    }

    /**
     * Landscape layout. With no icons the dialog is half the screen width, wraps its height, and
     * shows only the title and footer links. With icons it takes 0.9 of the width and 11/12 of the
     * height (1280x720 gives 1152x660), and places the icons and footer links side by side, each
     * column 0.4 of the screen width (512 px).
     */
    @Override
    public void onLandscapeLayout() {
        LinearLayout container;
        LayoutParams params;
        if(gameBitmaps == null || gameBitmaps.size() <= 0){
            setLayoutParams(new LinearLayout.LayoutParams((int)(0.5f * DeviceInfo.screenWidth), LayoutParams.WRAP_CONTENT));
            addView(createTitleLayout());

            container = createLinearContainer(true, true, Gravity.CENTER_HORIZONTAL, 0);
            container.setPadding(Dimens.contentPadding, 0, Dimens.contentPadding, 0);
            container.addView(createFooterLinks());
            addView(container);
        } else{
            setLayoutParams(new LinearLayout.LayoutParams((int)(0.9f * DeviceInfo.screenWidth), (int)(11f/12f * DeviceInfo.screenHeight)));
            addView(createTitleLayout());

            container = createLinearContainer(false, true, Gravity.TOP, 0);
            container.setPadding(Dimens.contentPadding, 0, Dimens.contentPadding, 0);
            LinearLayout ll1 = createLinearContainer(true, false, Gravity.CENTER, 0);
            params = (LinearLayout.LayoutParams) ll1.getLayoutParams();
            params.width = (int)(DeviceInfo.screenWidth * 0.4f);
            ll1.addView(createGameIcons());
            LinearLayout ll2 = createLinearContainer(true, true, Gravity.CENTER, 0);
            params = (LinearLayout.LayoutParams) ll2.getLayoutParams();
            params.width = (int)(DeviceInfo.screenWidth * 0.4f);
            // The left margin keeps the footer column apart from the icon column.
            params.leftMargin = Dimens.contentPadding;

            ll2.addView(createFooterLinks());
            container.addView(ll1);
            container.addView(ll2);
            addView(container);
        }

        // Unlike portrait, the advert gets a spacer only below it, of itemPadding height.
        if(advBitmap != null) {
            container = createLinearContainer(true, true, Gravity.CENTER_HORIZONTAL, 0);
            container.addView(createAdView());
            addView(container);
            addView(createColoredBar(true, 0, Dimens.itemPadding ));
        }
        // 底部确认、取消
        LinearLayout buttonbarly = createLinearContainer(true, true, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
        // Weight 1 gives the bar the leftover height, so Gravity.BOTTOM pushes the buttons to the
        // bottom of the fixed-height dialog.
        buttonbarly.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        buttonbarly.addView(createButtonBar());
        addView(buttonbarly);
    }

    // 横竖屏
    @Override
    public void onOrientationChanged() {
        // The landscape flag is read from the base view, and the constructor builds the layout
        // through this method.
        if (landscape) {
            onLandscapeLayout();
        } else {
            onLayout();
        }
    }

    /**
     * Returns an empty container for special channels, so no links are shown there. Otherwise,
     * when sharing is enabled and its icon exists, the three links go into equal-weight cells
     * aligned left, centre and right. Without that, the share item is hidden and the other two are
     * spread across the row.
     */
    protected LinearLayout createFooterLinks() {
        final boolean createTable = BillingUtil.isShareEnabled(mContext);
        LinearLayout ll = createLinearContainer(true, true,
                createTable ? Gravity.LEFT : Gravity.CENTER, 0);

        if (!BillingManager.isSpecialChannel()) {
            TextView moreGames = createMenuItem("更多游戏",
                    getDrawable("gc_more_game"));
            moreGames.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    BillingManager.openPortal(mContext);
                    GameRecommend.reportAdvEvent(mContext, "E0008_b", null, null );
                }
            });

            TextView openGame = createMenuItem("和游戏",
                    getDrawable("gc_gamehall"));
            openGame.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    BillingManager.openGameHall(mContext);
                    GameRecommend.reportAdvEvent(mContext, "E0008_c", null, null );
                }

            });

            Drawable shareBtnDrawable = getDrawable("gc_exit_share");
            TextView share = createMenuItem("游戏分享", shareBtnDrawable);
            share.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    // When no share data is needed the share view opens at once. Otherwise a
                    // progress dialog stays up while the data loads; success opens the share view,
                    // and failure only closes the progress dialog.
                    if (!BillingUtil.needsShareData(mContext)) {
                        ShareView shareview = new ShareView(mContext, 0, null);
                        shareview.showAsDialog();
                    } else {
                        final ProgressDialog progressdialog = new ProgressDialog(mContext);
                        progressdialog.setMessage("正在加载分享数据,请稍后");
                        progressdialog.show();
                        BillingUtil.loadShareData(mContext,new ResultCallback() {
                            @Override
                            public void onSuccess(Object msg) {
                                if (progressdialog != null&& progressdialog.isShowing()) {
                                    progressdialog.dismiss();
                                }
                                ShareView shareview = new ShareView(mContext, 0, null);
                                shareview.showAsDialog();

                            }

                            @Override
                            public void onFailure(String code, String msg) {
                                if (progressdialog != null&& progressdialog.isShowing()) {
                                    progressdialog.dismiss();
                                }
                            }
                        });

                    }
                }
            });

            // Requires both the share setting and its drawable; if the drawable resource is
            // missing, the two-item row is used instead.
            if (createTable && shareBtnDrawable != null) {
                share.setVisibility(View.VISIBLE);
                LinearLayout ll1 = createLinearContainer(false, true,
                        Gravity.CENTER_VERTICAL, 0);
                LinearLayout ll2 = createLinearContainer(false, false,
                        Gravity.LEFT, 0);
                LayoutParams param1 = (LinearLayout.LayoutParams) ll2
                        .getLayoutParams();
                param1.weight = 1;
                LinearLayout ll3 = createLinearContainer(false, false,
                        Gravity.CENTER, 0);
                LayoutParams param2 = (LinearLayout.LayoutParams) ll3
                        .getLayoutParams();
                param2.weight = 1;
                LinearLayout ll4 = createLinearContainer(false, false,
                        Gravity.RIGHT, 0);
                LayoutParams param3 = (LinearLayout.LayoutParams) ll4
                        .getLayoutParams();
                param3.weight = 1;

                ll2.addView(moreGames);
                ll3.addView(openGame);
                ll4.addView(share);

                ll1.addView(ll2);
                ll1.addView(ll3);
                ll1.addView(ll4);
                ll.addView(ll1);
            } else {
                share.setVisibility(View.GONE);
                LinearLayout ll1 = alignViews(
                        Dimens.Alignment.ALIGN_SPREAD, true, 0, moreGames,
                        openGame);
                ll.addView(ll1);
            }
        }

        return ll;
    }


    /**
     * Wraps the view in a centred parent and shows it in a new dialog set up by configureDialog.
     * The dialog is not cancelable, so Back and outside touches do not close it; only the two
     * buttons call dismissDialog, so the exit callback always gets either onCancelExit or
     * onConfirmExit.
     */
    public void showAsDialog() {
        LinearLayout parent = createLinearContainer(
                true, false, Gravity.CENTER, 0);
        parent.addView(this);
        dialog = new Dialog(mContext);
        configureDialog(dialog);
        dialog.setCancelable(false);
        dialog.setContentView(parent);
        dialog.show();
    }
}
