/*
 * Builds a detail page for one recommended game from an XmlNode. The page has a header with icon,
 * name, rating, size and a download button, followed by info, description and screenshot sections.
 * In portrait these sections sit in one scrolled column; in landscape they sit in a fixed-height
 * row under the header. The constructor stores the node, icon and list position, lays out for the
 * current orientation, then starts fetching screenshots. Bitmaps arrive asynchronously and are
 * appended to the shared screenshots list that the adapter displays, with a notify after each
 * arrival.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.internal.GameRecommend;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.billing.util.Dimens.Alignment;
import cn.cmgame.billing.util.ScreenshotAdapter;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.callback.StringCallback;
import cn.cmgame.sdk.util.DeviceInfo;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class GameDetailView extends BaseView {

    /**
     * One list instance is handed to the adapter in both buildScreenshots and loadScreenshots, so
     * bitmaps added in a request callback show up once the adapter is notified.
     */
    private List<Bitmap> screenshots;
    private ScreenshotAdapter screenshotAdapter;
    private XmlNode gameInfo;
    private Bitmap icon;
    /**
     * Index of this game in the list it was opened from; it is logged and sent as a string with
     * the download event report.
     */
    private int position;
    private String TAG = "GameDetailView";

    public GameDetailView(Context context, XmlNode xml, Bitmap img, int p) {
        super (context);
        screenshots = new ArrayList<>();
        gameInfo = xml;
        icon = img;
        position = p;
        // screenshotAdapter is assigned only in buildScreenshots, which runs from the layout
        // methods, and loadScreenshots dereferences it, so the layout pass has to come before
        // loading.
        onOrientationChanged();
        loadScreenshots();
    }

    /**
     * Assembles a white panel with the icon and a column of name, rating and size on the left, and
     * the download button beside them.
     */
    private LinearLayout buildHeader() {
        LinearLayout panel = createLinearContainer(true, true, Gravity.LEFT | Gravity.CENTER_HORIZONTAL, Dimens.paddingMedium);
        panel.setBackgroundColor(0xFFFFFFFF);

        ImageView view_icon = new ImageView(mContext);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(Dimens.iconSize, Dimens.iconSize);
        view_icon.setLayoutParams(param);
        view_icon.setScaleType(ImageView.ScaleType.FIT_XY);
        // A null icon leaves the fixed iconSize square empty instead of failing.
        if (icon != null) {
            view_icon.setImageBitmap(icon);
        }

        LinearLayout panel_label = createLinearContainer(true, false, Gravity.LEFT, 0);
        panel_label.setPadding(Dimens.paddingMedium,0,0,0);
        panel_label.addView(createLabel(gameInfo.get("name"), Color.DKGRAY, Dimens.textSizeNormal));

        RatingBar ratingBar = new RatingBar(mContext, null, android.R.attr.ratingBarStyleSmall);
        // The rank text is parsed as a float, so "3.5" shows three and a half of five small stars;
        // a rank that is not a number makes parseFloat throw while the header is built.
        ratingBar.setRating(Float.parseFloat(gameInfo.get("rank")));
        ratingBar.setNumStars(5);
        LinearLayout.LayoutParams ratingParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingBar.setLayoutParams(ratingParam);
        panel_label.addView(ratingBar);
        panel_label.addView(createLabel(gameInfo.get("filesize"), Color.DKGRAY, Dimens.textSizeNormal));

        LinearLayout layout_left = alignViews(Alignment.ALIGN_LEFT, false, 0, view_icon, panel_label);
        Button btnDownload = createSelectableButton("下载", true, landscape ? 0.1f : 0.2f, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloading requires mounted external storage; without it a toast is shown and
                // neither the event report nor the URL request happens.
                if (!Utils.isExternalStorageMounted()) {
                    Utils.showToastString(mContext, "检测到您手机中没有SD卡，无法下载！");
                    return;
                }
                Utils.log(TAG, "positionIndex:" + position);
                // The download event is reported with the game id and list position before the URL
                // is requested, so it is reported even when the URL lookup later fails.
                GameRecommend.reportAdvEvent(mContext, "E0008_d", gameInfo.get("gameid"), position + "");
                // The download URL is resolved asynchronously; failures are ignored without
                // feedback, and only a non-empty result is opened through Utils.openUrl.
                GameRecommend.getDownloadUrl(gameInfo.get("gameid"), "GH_DEFAULT", "03", new StringCallback() {
                    @Override
                    public void onFailure(String detail) {
                    }

                    @Override
                    public void onSuccess(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            Utils.openUrl(mContext, result);
                        }
                    }
                });
            }
        });

        btnDownload.setPadding(Dimens.paddingMedium, Dimens.paddingSmall, Dimens.paddingMedium, Dimens.paddingSmall);
        panel.addView(alignViews(Alignment.ALIGN_ENDS_BOTH, true,0, layout_left, btnDownload));
        return panel;
    }

    /**
     * Builds the "details" section: a title, then provider, download count and category lines,
     * each line separated by a small colored spacer, with {0} in each template filled from the
     * node.
     */
    private LinearLayout buildInfo() {
        LinearLayout panel = createLinearContainer(true, true, Gravity.LEFT | Gravity.CENTER_HORIZONTAL, 0);
        panel.setPadding(Dimens.paddingMedium, Dimens.paddingSmall, Dimens.paddingMedium, Dimens.paddingSmall);
        panel.addView(createLabel("详情", Color.BLACK, Dimens.textSizeTitle));
        panel.addView(createColoredBar(true, 0, Dimens.paddingSmall));

        panel.addView(createLabel(Utils.formatPlaceholders("提供商：{0}", new String[]{gameInfo.get("cpname")}), Color.DKGRAY, Dimens.textSizeNormal));
        panel.addView(createColoredBar(true, 0, Dimens.paddingSmall));

        // Newlines are stripped from the download count before it is substituted, so the value
        // stays on the one label line.
        panel.addView(createLabel(Utils.formatPlaceholders("下载热度：{0}", new String[]{gameInfo.get("downloadtimes").replace("\n","")}), Color.DKGRAY, Dimens.textSizeNormal));
        panel.addView(createColoredBar(true, 0, Dimens.paddingSmall));

        panel.addView(createLabel(Utils.formatPlaceholders("类别：{0}", new String[]{gameInfo.get("category")}), Color.DKGRAY, Dimens.textSizeNormal));
        return panel;
    }

    /**
     * Builds the description section, with the description text inside a scroll view held by a
     * fixed-height container, so long text scrolls within that box.
     */
    private LinearLayout buildDescription() {
        LinearLayout panel = createLinearContainer(true, true, Gravity.LEFT | Gravity.CENTER_HORIZONTAL, 0);
        panel.setPadding(Dimens.paddingMedium, Dimens.paddingSmall, Dimens.paddingMedium, Dimens.paddingSmall);
        panel.addView(createLabel("介绍", Color.BLACK, Dimens.textSizeTitle));
        panel.addView(createColoredBar(true, 0, Dimens.paddingSmall));

        ScrollView scroll = createFsScrollView();
        LinearLayout panel2 = createLinearContainer(true, true, Gravity.LEFT | Gravity.CENTER_HORIZONTAL, 0);
        int descHeightV = 100;
        int descHeightH = 50;
        // When the dpi factor is at most 1.0, the box is 50 high in landscape and 100 in portrait;
        // above that it is 100 in both orientations.
        if (DeviceInfo.getDpi() <= 1.0f) {
            ((LinearLayout.LayoutParams)panel2.getLayoutParams()).height = landscape ? descHeightH : descHeightV;
        } else {
            ((LinearLayout.LayoutParams)panel2.getLayoutParams()).height = descHeightV;
        }
        ((LinearLayout.LayoutParams)panel2.getLayoutParams()).rightMargin = Dimens.paddingLarge;
        TextView desc = createLabel(gameInfo.get("description"), Color.DKGRAY, Dimens.textSizeNormal);
        scroll.addView(desc);
        panel2.addView(scroll);
        panel.addView(panel2);
        return panel;
    }

    /**
     * Builds the screenshot section. Landscape uses a vertical ListView for the narrow right-hand
     * column; portrait uses a horizontal Gallery.
     */
    private LinearLayout buildScreenshots() {
        LinearLayout panel = createLinearContainer(true, true, Gravity.LEFT | Gravity.CENTER_HORIZONTAL, 0);
        if (landscape) {
            panel.setPadding(Dimens.paddingMedium, 0, Dimens.paddingMedium, Dimens.paddingMedium);
        } else {
            panel.setPadding(Dimens.paddingMedium, Dimens.paddingSmall, Dimens.paddingMedium, Dimens.paddingSmall);
        }
        panel.addView(createLabel("截图", Color.BLACK, Dimens.textSizeTitle));
        panel.addView(createColoredBar(true, 0, Dimens.paddingSmall));

        // Each call creates a new adapter and overwrites the field, so later notifications from
        // loadScreenshots reach only the most recently built adapter.
        screenshotAdapter = new ScreenshotAdapter(mContext, Dimens.screenshotWidth, Dimens.screenshotHeight);
        screenshotAdapter.setBitmaps(screenshots);
        if (landscape) {
            ListView list = new ListView(mContext);
            list.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            list.setScrollingCacheEnabled(false);
            list.setCacheColorHint(0);
            list.setDivider(null);
            list.setDividerHeight(Dimens.paddingMedium);
            list.setOnItemClickListener(null);
            list.setOnLongClickListener(null);
            screenshotAdapter.setVertical(true);
            list.setAdapter(screenshotAdapter);
            panel.addView(list);
        } else {
            Gallery gallery = new Gallery(mContext);
            gallery.setGravity(Gravity.CENTER_HORIZONTAL);
            gallery.setSpacing(Dimens.spacingSmall);
            // The gallery selection is moved to index 1 only when at least two bitmaps are already
            // in the list at build time.
            if (screenshots.size() >= 2) {
                gallery.setSelection(1);
            }
            screenshotAdapter.setVertical(false);
            gallery.setAdapter(screenshotAdapter);
            panel.addView(gallery);
        }
        return panel;
    }

    /**
     * Clears the shared list, rebinds it to the adapter, then sends one request per child of the
     * "screenshots" node using its "img" value. Each success appends the bitmap and notifies the
     * adapter, so the display order follows arrival order, not XML order.
     */
    private void loadScreenshots() {
        if (gameInfo != null) {
            List<XmlNode> images = gameInfo.findNode("screenshots").getChildren();
            // A null child list sends no requests and leaves any existing bitmaps in place.
            if (images != null) {
                clearCache();
                screenshotAdapter.setBitmaps(screenshots);
                for (XmlNode shot : images) {
                    Utils.sendRequest(shot.get("img"), new ResultCallback() {
                        @Override
                        public void onSuccess(Object obj) {
                            Bitmap bm = (Bitmap) obj;
                            screenshots.add(bm);
                            screenshotAdapter.notifyDataSetChanged();
                        }

                        // A failed screenshot request is dropped; the other images still load.
                        @Override
                        public void onFailure(String code, String detail) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Empties the shared list in place, keeping the same instance the adapter holds, and then
     * requests a garbage collection.
     */
    private void clearCache() {
        if (screenshots != null) {
            for (int i = 0; i < screenshots.size(); i ++) {
                Bitmap bm = screenshots.get(i);
                if (bm != null && !bm.isRecycled()) {
                }
            }
            screenshots.clear();
        }
        System.gc();
    }

    /**
     * Portrait layout: header and divider at the top, then one scroll view holding info,
     * description and screenshots in a column as wide as Dimens.screenSize.
     */
    @Override
    public void onLayout() {
        this.setBackgroundColor(Dimens.backgroundColor);
        this.setOrientation(LinearLayout.VERTICAL);
        this.addView(buildHeader());
        this.addView(this.createDivider());
        ScrollView scroll = createFsScrollView();
        LinearLayout panel = createLinearContainer(true, true, Gravity.LEFT | Gravity.CENTER_HORIZONTAL, 0);
        ((LinearLayout.LayoutParams)panel.getLayoutParams()).width = Dimens.screenSize;

        panel.addView(buildInfo());
        panel.addView(this.createDivider());
        panel.addView(buildDescription());
        panel.addView(this.createDivider());
        panel.addView(buildScreenshots());
        scroll.addView(panel);
        this.addView(scroll);
    }

    /**
     * Landscape layout: header on top, then a row whose height is a third of screenSize. For
     * example, a screenSize of 900 gives a row 300 high. The left panel (weight 1) holds info and
     * description; the right panel holds the vertical screenshot list.
     */
    @Override
    public void onLandscapeLayout() {
        this.setBackgroundColor(0xFFFFFFFF);
        this.setOrientation(LinearLayout.VERTICAL);
        this.addView(buildHeader());
        LinearLayout panel_left = createLinearContainer(true, true, Gravity.LEFT | Gravity.CENTER_HORIZONTAL, 0);
        panel_left.setBackgroundColor(Dimens.backgroundColor);
        ((LinearLayout.LayoutParams)panel_left.getLayoutParams()).width = Dimens.screenSize / 2;
        ((LinearLayout.LayoutParams)panel_left.getLayoutParams()).weight = 1.0f;

        panel_left.addView(this.createDivider());
        panel_left.addView(buildInfo());
        panel_left.addView(this.createDivider());
        panel_left.addView(buildDescription());

        LinearLayout panel_right = createLinearContainer(true, false, Gravity.TOP | Gravity.RIGHT, 0);
        ((LinearLayout.LayoutParams)panel_right.getLayoutParams()).width = Dimens.screenshotWidth + 2 * Dimens.paddingLarge;
        panel_right.addView(buildScreenshots());

        int h = Dimens.screenSize / 3;
        LinearLayout layout2 = alignViews(Alignment.ALIGN_LEFT, false, Dimens.spacingSmall, panel_left, panel_right);
        ((LinearLayout.LayoutParams)layout2.getLayoutParams()).height = h;
        this.addView(layout2);
    }

    /**
     * Shows a one-button dialog with an empty message whose button dismisses it. Once shown, the
     * dialog is made cancelable if the base view's dialog field is set.
     */
    public void showTipDialog() {
        createOneButtonDialog("", "知道了", new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        }, this).show();
        if (dialog != null) {
            dialog.setCancelable(true);
        }
    }
}
