/*
 * Builds a billing announcement panel from one campaign node, shows it in a dialog, and starts
 * package orders from its buttons. The constructor reads the campaign list, package info,
 * promotion info and status from the node. It maps the status to an announce type and a dialog
 * title, then lays the panel out for the current orientation. buildContentLayout uses that type to
 * choose which sections appear. The counters, the package type and the dialog fields are shared
 * between layout building and the click callbacks. showAnnounceDialog must be called after
 * construction, because cancelListener and the order callbacks dismiss the announceDialog it
 * stores, and they report promotion events as they go.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.internal.SubscribeManager;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.XmlNode;
import cn.cmgame.sdk.util.Utils;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

/**
 * An announcement panel built from one campaign node. Its status picks which sections appear. The
 * portrait and landscape layouts differ only in size and footer, because each one pairs with a
 * different dialog in showAnnounceDialog.
 */
public class AnnounceView extends BaseView {

    /**
     * Log tag passed to every Utils.log call in this class.
     */
    private String TAG = "AnnounceView";

    /**
     * Holds the loop position last written by buildPackageList; each order button keeps its own
     * copy as its tag.
     */
    private int index = 1;
    /**
     * Root campaign node given to the constructor; its "status" attribute decides the announce
     * type.
     */
    private XmlNode campaignInfo;
    /**
     * Children of the "campaignlist" node; stays null when that node is missing or is a leaf, and
     * every reader checks for null or empty.
     */
    private List<XmlNode> campaignList;
    /**
     * Tracks whether the "我的权益" section is open; buildEquityLayout resets it to false and its
     * header click flips it.
     */
    private boolean equityExpanded;
    /**
     * Tracks whether the "套餐推荐" section is open; buildRecommendLayout resets it to false and its
     * header click flips it.
     */
    private boolean recommendExpanded;
    /**
     * Mirrors the "七天内不再显示" checkbox; cancelListener reads it to decide whether to save the
     * dismissal time.
     */
    private boolean noShowChecked;
    /**
     * Dialog created by showAnnounceDialog; stays null until then, which is why every dismiss call
     * checks it first.
     */
    private Dialog announceDialog;
    /**
     * Title chosen by resolveAnnounceType; it stays null for a status that matches no branch.
     */
    private String dialogTitle;
    /**
     * Set only when buildPackageLayout runs with package info present; the order click handlers
     * read it to choose an ordering path.
     */
    private String packageType;
    /**
     * Counts unsubscribed entries ("issubscribe" equal to "0"). buildPackageList adds to it on
     * every pass and nothing resets it, so it grows with each list build.
     */
    private int unsubscribedCount;
    /**
     * Counts entries not marked "0" in the same way; buildEquityLayout and buildRecommendLayout
     * test it for zero.
     */
    private int equityCount;
    private XmlNode packageInfo;
    private XmlNode promotionInfo;
    /**
     * Stays "-1" when the status matches no branch in resolveAnnounceType, and buildContentLayout
     * then returns an empty container.
     */
    private String announceType = "-1";
    /**
     * Raw "status" attribute of the campaign node, stored as a string.
     */
    private String status;


    /**
     * The field initializers, including cancelListener, run after super(context) returns and
     * before the rest of this body. So the listener already exists when onOrientationChanged
     * builds the landscape button row.
     */
    public AnnounceView(Context context, XmlNode campaignInfo) {
        super(context);
        this.campaignInfo = campaignInfo;
        // The campaign list is taken only when the node has children; otherwise it stays null and
        // the package lists come out empty.
        if (campaignInfo.findNode("campaignlist") != null
                && !campaignInfo.findNode("campaignlist").isLeaf()) {
            this.campaignList = campaignInfo.findNode("campaignlist").getChildren();
        }
        this.packageInfo = campaignInfo.findNode("packageinfo");
        this.promotionInfo = campaignInfo.findNode("promotioninfo");
        this.status = this.campaignInfo.get("status");
        Utils.log(TAG, "mStatus:" + status);
        // Must run after packageInfo and promotionInfo are read, because statuses "1"/"3" and "2"
        // take the title from them.
        resolveAnnounceType();
        Utils.log(TAG, "mAnnounceType:" + this.announceType);
        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);
        // Builds the child views now, so status, the announce type and the three nodes must all be
        // set before this call.
        onOrientationChanged();
    }

    /**
     * Orders through SubscribeManager.subscribe. The pay type is "1" when the manager already
     * holds package info and "2" when it does not; the fee code and channel come from the game
     * info of BillingManager.
     */
    private void orderPackage(String packageId) {
        // Shows a non-cancelable progress dialog; both callback branches dismiss it.
        this.showProgressDialog("正在订购...", false);
        String payType = (SubscribeManager.getInstance().getPackageInfo() != null) ? "1" : "2";
        String feeCode = BillingManager.getInstance().getGameInfo().get("usr-tb-cid");
        SubscribeManager.subscribe(packageId,
                BillingManager.getInstance().getGameInfo().get("usr-tb-chid"), payType, feeCode,
                new ResultCallback() {
                    // Both outcomes close every dialog; success shows the submitted notice and
                    // failure says the order failed.
                    @Override
                    public void onSuccess(Object obj) {
                        AnnounceView.this.dismissProgressDialog();
                        AnnounceView.this.dismissDialog();
                        if (AnnounceView.this.announceDialog != null) {
                            AnnounceView.this.announceDialog.dismiss();
                        }
                        AnnounceView.this.showSubmittedDialog();
                    }

                    @Override
                    public void onFailure(String error, String details) {
                        AnnounceView.this.dismissProgressDialog();
                        AnnounceView.this.dismissDialog();
                        if (AnnounceView.this.announceDialog != null) {
                            AnnounceView.this.announceDialog.dismiss();
                        }
                        Utils.showToastString(AnnounceView.this.mContext, "订购失败，请稍后重试！");
                    }
                });
    }

    /**
     * Builds the block for an entry the player has already ordered: a greeting with the package
     * name, a line about this month's benefits, then its props with no horizontal padding
     * (mustDiffAlpha false).
     */
    private LinearLayout buildSubscribedView(final List<XmlNode> propsList,
                                             String subscribeProName) {
        LinearLayout propsLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
        propsLayout.setPadding(Dimens.paddingMedium, Dimens.paddingSmall, Dimens.paddingMedium, Dimens.paddingSmall);
        TextView subscribeLable1 = createLabel(Utils
                        .formatPlaceholders("尊敬的玩家，您已订购{0}包业务", new String[] {subscribeProName}), Color.GRAY,
                Dimens.textSizeMedium);
        TextView subscribeLable2 = createLabel("在订购期间，本月会享受以下优惠:", Color.GRAY, Dimens.textSizeMedium);
        propsLayout.addView(subscribeLable1);
        propsLayout.addView(subscribeLable2);
        LinearLayout propslistLayout = buildPropsLayout(propsList, false);
        propsLayout.addView(propslistLayout);
        return propsLayout;
    }

    /**
     * Builds one row per campaign entry and sorts each row into an unsubscribed container or a
     * subscribed container by its "issubscribe" value. Only one container is returned, chosen by
     * isSubscribe, so callers that want both must call twice, and each call walks the whole list
     * and adds to the counters again. A null list gives an empty container.
     */
    private LinearLayout buildPackageList(final List<XmlNode> packageList, boolean isSubscribe) {
        Utils.log(TAG, "noOrderLayout");
        LinearLayout noSubscribeLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
        LinearLayout subscribeLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
        int packageSize = packageList != null ? packageList.size() : 0;
        for (int i = 0; i < packageSize; i++) {
            LinearLayout layout = createLinearContainer(true, true, Gravity.LEFT, 0);
            // An anonymous listener cannot read the changing loop variable, so the position is
            // copied into the field and then into the button tag.
            this.index = i;
            String packageDesc = packageList.get(i).get("packagedesc");
            Utils.log(TAG, "packageDesc:" + packageDesc);
            String isDisport = packageList.get(i).get("issubscribe");
            Utils.log(TAG, "isSubscribe:" + isDisport);
            String campaginName = packageList.get(i).get("cname");
            // Only the exact string "0" counts as unsubscribed; null or any other value goes to
            // the subscribed branch.
            if ("0".equals(isDisport)) {
                this.unsubscribedCount++;
                TextView tv = createLabel(packageDesc, Color.GRAY, Dimens.textSizeMedium);
                tv.setPadding(Dimens.paddingMedium, 0, Dimens.paddingMedium, 0);
                Button button =
                        createSelectableButton("立即订购", true, 0.2f, Dimens.textSizeMedium, null);
                button.setPadding(0, Dimens.paddingSmall, 0, Dimens.paddingSmall);
                ((LinearLayout.LayoutParams) button.getLayoutParams()).gravity = Gravity.RIGHT;
                ((LinearLayout.LayoutParams) button.getLayoutParams()).rightMargin = Dimens.paddingMedium;
                // The tag carries the entry position into onClick, which uses it to pick the right
                // XmlNode from packageList.
                button.setTag(Integer.valueOf(this.index));
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads back the position stored at build time; for example, the button of
                        // the third entry carries 2 and orders packageList.get(2).
                        int index = (Integer) v.getTag();
                        // Both outcomes close the base dialog only; announceDialog stays open.
                        AnnounceView.this.subscribeCampaign(packageList.get(index),
                                new ResultCallback2() {
                                    @Override
                                    public void onFailure(String error) {
                                        AnnounceView.this.dismissDialog();
                                    }

                                    @Override
                                    public void onSuccess(String result) {
                                        AnnounceView.this.dismissDialog();
                                    }
                                });
                    }
                });

                layout.addView(tv);
                layout.addView(button);
            } else {
                this.equityCount++;

                String packageName = packageList.get(i).get("packagename");

                // Subscribed entries show their props here under the subscription header and again
                // below through the padded buildPropsLayout call, so they appear twice.
                layout.addView(buildSubscribedView(
                        (packageList.get(i).findNode("propslist")).getChildren(), packageName));
            }
            // Separator between the entry body and its campaign date text.
            layout.addView(createColoredBar(true, 0, Dimens.paddingSmall));
            String startDate = packageList.get(i).get("startdate");
            String endDate = packageList.get(i).get("enddate");
            Utils.log(TAG, "startTime:" + startDate);
            Utils.log(TAG, "endTime:" + endDate);
            // Produces text like "<cname>活动:<start>至<end>期间,", with both dates formatted by
            // Utils.formatChineseDateTime.
            StringBuffer buffer = new StringBuffer();
            buffer.append(campaginName + "活动:");
            buffer.append(Utils.formatChineseDateTime(startDate) + "至").append(
                    Utils.formatChineseDateTime(endDate) + "期间,");
            TextView noSubscribeLable1 = createLabel(buffer.toString(), Color.GRAY, Dimens.textSizeMedium);
            noSubscribeLable1.setPadding(Dimens.paddingMedium, Dimens.paddingSmall, Dimens.paddingMedium, Dimens.paddingSmall);
            TextView noSubscribeLable2 = createLabel("(活动介绍)", Color.GRAY, Dimens.textSizeMedium);
            noSubscribeLable2.setPadding(Dimens.paddingMedium, Dimens.paddingSmall, Dimens.paddingMedium, Dimens.paddingSmall);
            layout.addView(noSubscribeLable1);
            layout.addView(noSubscribeLable2);
            // Props are added for every entry, with padding on (mustDiffAlpha true).
            layout.addView(buildPropsLayout(
                    (packageList.get(i).findNode("propslist")).getChildren(), true));
            if ("0".equals(isDisport)) {
                noSubscribeLayout.addView(layout);
            } else {
                subscribeLayout.addView(layout);
            }

        }

        // Both containers are always filled; this flag only picks which one is returned.
        if (isSubscribe) {
            return subscribeLayout;
        }

        return noSubscribeLayout;
    }

    /**
     * Picks the sections by announce type: "1" shows equity, a spacer and recommendations; "2"
     * shows subscribed rows, unsubscribed rows and the promotion; "3" shows the single package
     * offer; "4" shows only the promotion; "5" shows both package lists. Any other type yields an
     * empty container.
     */
    private LinearLayout buildContentLayout() {
        LinearLayout layout = createLinearContainer(true, true, Gravity.LEFT, 0);
        Utils.log(TAG, "mAnnounceType=>" + this.announceType);
        if ("1".equals(this.announceType)) {
            // Each builder is called once for the null test and again for the view actually added,
            // so the counters grow on every call. Equity is built before recommendations, so
            // buildRecommendLayout sees a non-zero equityCount when subscribed entries exist.
            if (buildEquityLayout() != null) {
                layout.addView(buildEquityLayout());
            }
            // The spacer is added even when one or both sections come back null.
            layout.addView(createColoredBar(true, 0, Dimens.paddingSmall));
            if (buildRecommendLayout() != null) {
                layout.addView(buildRecommendLayout());
            }

        } else if ("2".equals(this.announceType)) {
            // Subscribed rows first, then unsubscribed rows; each call walks the full list.
            layout.addView(buildPackageList(this.campaignList, true));
            layout.addView(buildPackageList(this.campaignList, false));
            // Requires promotionInfo, since buildActivityLayout reads it without a null check.
            layout.addView(buildActivityLayout());
        }

        else if ("3".equals(this.announceType)) {
            layout.addView(buildPackageLayout());
        } else if ("4".equals(this.announceType)) {
            layout.addView(buildActivityLayout());
        } else if ("5".equals(this.announceType)) {
            layout.addView(buildPackageList(this.campaignList, true));
            layout.addView(buildPackageList(this.campaignList, false));
        }
        return layout;
    }

    /**
     * Right-aligned checkbox row. Both layouts use it: portrait puts it under the scroll view,
     * landscape puts it in the right cell of the button row. Every checkbox it creates writes to
     * the same noShowChecked field.
     */
    private LinearLayout buildNoShowLayout() {
        LinearLayout checkBoxLayout =
                createLinearContainer(false, true, Gravity.RIGHT, Dimens.paddingSmall);
        CheckBox checkBox = createCheckBox("七天内不再显示", Color.GRAY, Dimens.textSizeSmall);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                noShowChecked = isChecked;
            }
        });
        checkBoxLayout.addView(checkBox);
        return checkBoxLayout;
    }

    /**
     * Three-cell footer for landscape. The left and right cells share equal weight (2 each) so the
     * "知道了" button stays centred between them, and the right cell holds the no-show checkbox.
     */
    private LinearLayout buildButtonsLayout() {
        LinearLayout buttonsLayout =
                createLinearContainer(false, true, Gravity.CENTER, Dimens.paddingMedium);
        LinearLayout.LayoutParams leftParams =
                new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT);
        leftParams.weight = 2;
        LinearLayout.LayoutParams rightParams =
                new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT);
        rightParams.weight = 2;
        LinearLayout leftLayout = createLinearContainer(false, true, Gravity.LEFT, 0);
        leftLayout.setLayoutParams(leftParams);
        LinearLayout rightLayout =
                createLinearContainer(false, true, Gravity.RIGHT, 0);
        rightLayout.addView(buildNoShowLayout());
        rightLayout.setLayoutParams(rightParams);

        Button submitButton =
                createConfiguredButton(true, "知道了", Color.BLACK, Dimens.textSizeLarge, -1.0f, 9);
        // Closes through the same listener as portrait's dialog button, so the no-show choice is
        // saved and the close is reported the same way.
        submitButton.setOnClickListener(cancelListener);
        buttonsLayout.addView(leftLayout);
        buttonsLayout.addView(submitButton);
        buttonsLayout.addView(rightLayout);
        return buttonsLayout;
    }

    /**
     * Builds one line per prop. Equity type "1" is a discount and "2" is a free-use count; any
     * other type adds nothing. mustDiffAlpha adds horizontal padding to each row and to the
     * discount note.
     */
    private LinearLayout buildPropsLayout(List<XmlNode> propsList,
                                          boolean mustDiffAlpha) {
        Utils.log(TAG, "propslistLayout");
        LinearLayout propslistLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
        int propsSize = propsList != null ? propsList.size() : 0;
        for (int i = 0; i < propsSize; i++) {
            LinearLayout propsLayout = createLinearContainer(false, true, Gravity.LEFT, 0);
            if(mustDiffAlpha){
                propsLayout.setPadding(Dimens.paddingMedium, 0, Dimens.paddingMedium, 0);
            }
            String propsName = propsList.get(i).get("propsname");
            Utils.log(TAG, "propsName:" + propsName);
            TextView propsNameLabel = createLabel(propsName, Color.RED, Dimens.textSizeMedium);
            String equityValue = propsList.get(i).get("equityvalue");
            // For a discount, equityvalue is in tenths: "85" becomes 8.5 and reads "可享8.5折优惠". An
            // empty value leaves out the whole prop, name included.
            if ("1".equals(propsList.get(i).get("equitytype"))) {
                if (!TextUtils.isEmpty(equityValue)) {
                    // Float.valueOf throws NumberFormatException on text that is not a number, so
                    // a malformed value ends the layout build.
                    float f = Float.valueOf(equityValue).floatValue() / 10.0f;
                    String equityLabel =
                            Utils.formatPlaceholders("可享{0}折优惠",
                                    new String[] {f + ""});
                    TextView equityPercentLable2 =
                            createLabel("(具体折扣以实际支付时为准)", Color.GRAY, Dimens.textSizeMedium);
                    if(mustDiffAlpha){
                        equityPercentLable2.setPadding(Dimens.paddingMedium, Dimens.paddingSmall, Dimens.paddingMedium, Dimens.paddingSmall);
                    } else{
                        equityPercentLable2.setPadding(0, Dimens.paddingSmall, 0, Dimens.paddingSmall);
                    }
                    TextView equityPercentLable1 =
                            createLabel(equityLabel, Color.GRAY, Dimens.textSizeMedium);
                    propsLayout.addView(propsNameLabel);
                    propsLayout.addView(equityPercentLable1);
                    propslistLayout.addView(propsLayout);
                    // The price note goes directly into the list container, on its own line below
                    // the name row rather than beside it.
                    propslistLayout.addView(equityPercentLable2);
                }
            } else if ("2".equals(propsList.get(i).get("equitytype"))) {
                TextView equityLable = null;
                // Only when both equityvalue and remainequityvalue are exactly "0" is use shown
                // without a count; otherwise the count is equityValue as given, even when it is
                // null.
                if ("0".equals(propsList.get(i).get("equityvalue"))
                        && "0".equals(propsList.get(i).get("remainequityvalue"))) {
                    equityLable = createLabel(Utils
                            .formatPlaceholders("可免费使用", new String[0]), Color.GRAY, Dimens.textSizeMedium);
                } else {
                    equityLable =
                            createLabel(Utils.formatPlaceholders("可免费使用{0}次",
                                    new String[] {equityValue}), Color.GRAY, Dimens.textSizeMedium);
                }
                propsLayout.addView(propsNameLabel);
                propsLayout.addView(equityLable);
                propslistLayout.addView(propsLayout);
            }
        }
        return propslistLayout;
    }

    /**
     * Builds the collapsible "我的权益" section from the subscribed rows of the campaign list. It
     * returns null when equityCount is still zero after the list is built, and equityCount also
     * carries totals from earlier builds.
     */
    private LinearLayout buildEquityLayout() {
        LinearLayout mEquityLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
        final LinearLayout contentLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
        LinearLayout subscribeTitle =
                createColoredBar(true, Dimens.titleBarColor, Dimens.titleBarHeight);
        subscribeTitle.setGravity(Gravity.CENTER_VERTICAL);
        TextView subscribeLabel = createLabel("我的权益", Color.GRAY, Dimens.textSizeMedium);
        LinearLayout collapseLayout =
                createLinearContainer(false, false, Gravity.CENTER, Dimens.paddingLarge);
        setPressHighlight(collapseLayout);
        final ImageView iconView = createImageView("gc_icon_shrink");
        final TextView collapseLable = createLabel("<隐藏", Color.GRAY, Dimens.textSizeMedium);
        // The section starts closed: the flag is false and the content is hidden. The first header
        // tap opens it.
        this.equityExpanded = false;
        contentLayout.setVisibility(View.GONE);
        collapseLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (AnnounceView.this.equityExpanded) {
                    AnnounceView.this.equityExpanded = false;
                    if (iconView != null) {
                        iconView.setImageDrawable(getDrawable("gc_icon_shrink"));
                    }
                    collapseLable.setText("展开>");
                    contentLayout.setVisibility(View.GONE);
                } else {
                    AnnounceView.this.equityExpanded = true;
                    if (iconView != null) {
                        iconView.setImageDrawable(getDrawable("gc_icon_extend"));
                    }
                    collapseLable.setText("<隐藏");
                    contentLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Falls back to the text label when the icon is unavailable
        collapseLayout.addView(iconView != null ? iconView : collapseLable);
        // Puts the title at one end of the bar and the toggle at the other; landscape uses the
        // larger side padding.
        LinearLayout headLayout = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0,
                subscribeLabel, collapseLayout);
        if(landscape){
            headLayout.setPadding(Dimens.paddingLarge, 0, Dimens.paddingLarge, 0);
        } else{
            headLayout.setPadding(Dimens.paddingMedium, 0, Dimens.paddingMedium, 0);
        }
        subscribeTitle.addView(headLayout);
        // This call is what raises equityCount, so the zero test below must come after it.
        LinearLayout contentLayoutAll = buildPackageList(this.campaignList, true);
        contentLayout.addView(contentLayoutAll);
        Utils.log(TAG, "getEquityLayout():" + this.equityCount);
        if (this.equityCount == 0) {
            mEquityLayout = null;
        } else {
            mEquityLayout.addView(subscribeTitle);
            mEquityLayout.addView(contentLayout);
        }
        return mEquityLayout;
    }

    /**
     * Builds the "套餐推荐" section: the package offer, a spacer, then the unsubscribed rows. It
     * returns null only when no unsubscribed entries were counted and packageInfo is absent.
     */
    private LinearLayout buildRecommendLayout() {
        LinearLayout mRecommendLayout =
                createLinearContainer(true, true, Gravity.LEFT, 0);
        final LinearLayout contentLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
        LinearLayout recommendTitle =
                createColoredBar(true, Dimens.titleBarColor, Dimens.titleBarHeight);
        recommendTitle.setGravity(Gravity.CENTER_VERTICAL);
        TextView recommendLabel = createLabel("套餐推荐", Color.GRAY, Dimens.textSizeMedium);
        LinearLayout collapseLayout =
                createLinearContainer(false, false, Gravity.CENTER, Dimens.paddingLarge);
        setPressHighlight(collapseLayout);
        final ImageView iconView = createImageView("gc_icon_extend");
        final TextView collapseLable = createLabel("展开>", Color.GRAY, Dimens.textSizeMedium);
        // The flag starts false, but the content is never hidden here, so it begins visible. The
        // first tap marks it open and keeps it visible; the second tap hides it.
        this.recommendExpanded = false;
        collapseLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (AnnounceView.this.recommendExpanded) {
                    AnnounceView.this.recommendExpanded = false;
                    if (iconView != null) {
                        iconView.setImageDrawable(getDrawable("gc_icon_shrink"));
                    }
                    collapseLable.setText("展开>");
                    contentLayout.setVisibility(View.GONE);
                } else {
                    AnnounceView.this.recommendExpanded = true;
                    if (iconView != null) {
                        iconView.setImageDrawable(getDrawable("gc_icon_extend"));
                    }
                    collapseLable.setText("<隐藏");
                    contentLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        collapseLayout.addView(iconView != null ? iconView : collapseLable);

        LinearLayout headLayout = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0,
                recommendLabel, collapseLayout);
        if(landscape){
            headLayout.setPadding(Dimens.paddingLarge, 0, Dimens.paddingLarge, 0);
        } else{
            headLayout.setPadding(Dimens.paddingMedium, 0, Dimens.paddingMedium, 0);
        }

        recommendTitle.addView(headLayout);
        LinearLayout contentLayoutAll = buildPackageLayout();
        contentLayout.addView(contentLayoutAll);
        contentLayout.addView(createColoredBar(true, 0, Dimens.paddingSmall));
        // This pass adds to unsubscribedCount before the check below, and the total includes
        // earlier passes.
        contentLayout.addView(buildPackageList(this.campaignList, false));
        Utils.log(TAG, "getRecommendLayout():" + this.unsubscribedCount);
        if (this.unsubscribedCount == 0) {
            if (this.packageInfo != null) {
                // The header with its toggle is added only when an equity section exists as well;
                // otherwise the content appears with no title bar.
                if (this.equityCount != 0) {
                    mRecommendLayout.addView(recommendTitle);
                }

                mRecommendLayout.addView(contentLayout);
            } else {
                mRecommendLayout = null;
            }

        } else {
            if (this.equityCount != 0) {
                mRecommendLayout.addView(recommendTitle);
            }

            mRecommendLayout.addView(contentLayout);
        }
        return mRecommendLayout;
    }


    /**
     * Shows the promotion period and its benefit. It needs promotionInfo to be non-null.
     */
    private LinearLayout buildActivityLayout() {
        LinearLayout activityLayout = createLinearContainer(true, true, Gravity.LEFT, Dimens.paddingMedium);
        String startDate = this.promotionInfo.get("startdate");
        String endDate = this.promotionInfo.get("enddate");
        String proType = this.promotionInfo.get("protype");
        String proRate = this.promotionInfo.get("prorate");
        StringBuffer buffer = new StringBuffer();
        buffer.append(promotionInfo.get("proname") + "活动：");
        buffer.append(Utils.formatChineseDateTime(startDate) + "至").append(
                Utils.formatChineseDateTime(endDate) + "期间,");
        TextView tv =
                createLabel(buffer.toString(), Color.GRAY, Dimens.textSizeMedium);
        tv.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        String tv1Text = null;
        // Type "1" is a discount in tenths: prorate "75" gives 7.5, shown as "可享7.5折优惠". An empty
        // rate leaves the text null.
        if ("1".equals(proType)) {
            if (!TextUtils.isEmpty(proRate)) {
                float f = Float.valueOf(proRate).floatValue() / 10.0f;
                tv1Text = Utils.formatPlaceholders("可享{0}折优惠",
                        new String[] {f + ""});
            }
        } else if ("2".equals(proType)) {
            // Type "2" is an amount in hundredths of a yuan: prorate "500" gives 5.0, shown as
            // "可享5.0元". Unlike type "1" there is no empty check, so an empty or null rate throws
            // here.
            float f = Float.valueOf(proRate).floatValue() / 100.0f;
            tv1Text = Utils.formatPlaceholders("可享{0}元",
                    new String[] {f + ""});
        }

        // The label is created even when tv1Text is null, which happens for an unknown protype or
        // an empty type "1" rate.
        TextView tloginfoTv1 = createLabel(tv1Text, Color.GRAY, Dimens.textSizeMedium);
        activityLayout.addView(tv);
        activityLayout.addView(tloginfoTv1);
        return activityLayout;
    }


    /**
     * With no package info this returns a bare empty layout. Otherwise it shows the marketing text
     * with an order button and records packageType for the click handlers.
     */
    private LinearLayout buildPackageLayout() {
        LinearLayout layout;
        if (this.packageInfo == null) {
            layout = new LinearLayout(this.mContext);
        } else {
            String descr = this.packageInfo.get("marketcontent");
            this.packageType = this.packageInfo.get("packagetype");
            Utils.log(TAG, "mPackageType:" + this.packageType);
            if (TextUtils.isEmpty(descr)) {
                descr = "";
            }

            // Replaces every Const.LINE_BREAK_TOKEN with a real newline so the server text wraps
            // as intended.
            if (descr.contains(Const.LINE_BREAK_TOKEN)) {
                descr = descr.replace(Const.LINE_BREAK_TOKEN, "\n");
            }

            layout = createLinearContainer(true, true, Gravity.LEFT, Dimens.paddingMedium);
            TextView tv = createLabel(descr, Color.GRAY, Dimens.textSizeMedium);
            Button button = createSelectableButton("立即订购", true, 0.2f, Dimens.textSizeMedium, null);
            button.setPadding(0, Dimens.paddingSmall, 0, Dimens.paddingSmall);
            ((LinearLayout.LayoutParams) button.getLayoutParams()).gravity = Gravity.RIGHT;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The click is reported as E0004_1 before any dialog opens, even if the player
                    // later cancels.
                    SubscribeManager.reportPromotionEvent("E0004_1",
                            AnnounceView.this.packageInfo.get("packageid"),
                            AnnounceView.this.packageInfo.get("markettitle"), null, null,
                            null, null, null, null, null);
                    // Package types "2", "3" and "5" go to SubscribeView's confirmation; every
                    // other value, null included, goes to this class's own confirm dialog.
                    if (("2").equals(AnnounceView.this.packageType)
                            || ("3").equals(AnnounceView.this.packageType)
                            || ("5").equals(AnnounceView.this.packageType)) {
                        Utils.log(TAG, "独立包订购" + AnnounceView.this.packageType);
                        subscribeWith(new ResultCallback2() {
                            @Override
                            public void onFailure(String error) {
                                AnnounceView.this.dismissDialog();
                            }

                            @Override
                            public void onSuccess(String result) {
                                AnnounceView.this.dismissDialog();
                            }
                        });
                    } else {
                        showConfirmDialog();
                    }
                }
            });
            layout.addView(tv);
            layout.addView(button);
        }

        return layout;
    }

    /**
     * Orders packageInfo's package through disportPackage with flag "1". As in orderPackage, success
     * ends in the submitted notice and failure in a toast.
     */
    private void subscribeDirect() {
        this.showProgressDialog("正在订购...", false);
        SubscribeManager.getInstance().disportPackage(this.packageInfo.get("packageid"), "1",
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        AnnounceView.this.dismissProgressDialog();
                        AnnounceView.this.dismissDialog();
                        if (AnnounceView.this.announceDialog != null) {
                            AnnounceView.this.announceDialog.dismiss();
                        }
                        AnnounceView.this.showSubmittedDialog();
                    }

                    @Override
                    public void onFailure(String error, String details) {
                        AnnounceView.this.dismissProgressDialog();
                        AnnounceView.this.dismissDialog();
                        if (AnnounceView.this.announceDialog != null) {
                            AnnounceView.this.announceDialog.dismiss();
                        }
                        Utils.showToastString(AnnounceView.this.mContext, "订购失败，请稍后重试！");
                    }

                });

    }

    /**
     * Confirmation for package types outside "2", "3" and "5". It reads packageType, so it relies
     * on buildPackageLayout having run first, which holds because only that method's button calls
     * it.
     */
    private void showConfirmDialog() {
        LinearLayout layout = createLinearContainer(true, true, Gravity.CENTER, Dimens.dialogPadding);
        // Without confirmcontent, the price is shown from packageprice divided by 1000. "5000"
        // gives 5.0 and "#.00" formats it as "5.00"; "500" gives ".50", since this pattern has no
        // leading zero.
        if (TextUtils.isEmpty(this.packageInfo.get("confirmcontent"))) {
            double b = Double.valueOf(this.packageInfo.get("packageprice")).doubleValue() / 1000.0d;
            DecimalFormat df = new DecimalFormat("#.00");
            TextView tv1 = createLabel(Utils.formatPlaceholders("套餐名称：{0}",
                    new String[] {this.packageInfo.get("markettitle")}), Color.BLACK, Dimens.textSizeLarge);
            TextView tv2 = createLabel(Utils.formatPlaceholders("资费：{0}元/月",
                    new String[] {df.format(b) + ""}), Color.BLACK, Dimens.textSizeLarge);
            layout.addView(tv1);
            layout.addView(tv2);
        } else {
            String descr = this.packageInfo.get("confirmcontent");
            if (descr.contains(Const.LINE_BREAK_TOKEN)) {
                descr = descr.replace(Const.LINE_BREAK_TOKEN, "\n");
            }

            TextView tv = createLabel(descr, Color.BLACK, Dimens.textSizeMedium);
            layout.addView(tv);
        }

        // "取消" reports E0004_6 and closes the base dialog; "订购" reports E0004_5 and then orders.
        Dialog submitDialog = createTwoButtonDialog("", "取消", "订购", new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SubscribeManager.reportPromotionEvent("E0004_6",
                        AnnounceView.this.packageInfo.get("packageid"),
                        AnnounceView.this.packageInfo.get("markettitle"), null, null,
                        null, null, null, null, null);
                AnnounceView.this.dismissDialog();
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SubscribeManager.reportPromotionEvent("E0004_5",
                        AnnounceView.this.packageInfo.get("packageid"),
                        AnnounceView.this.packageInfo.get("markettitle"), null, null,
                        null, null, null, null, null);
                // Type "1" orders through orderPackage and type "4" through subscribeDirect; for
                // any other type the click is reported and nothing is ordered.
                if ("1".equals(AnnounceView.this.packageType)) {
                    Utils.log(TAG, "订购0元套餐包");
                    orderPackage(AnnounceView.this.packageInfo.get("packageid"));
                }

                else if ("4".equals(AnnounceView.this.packageType)) {
                    Utils.log(TAG, "订购MM套餐包");
                    subscribeDirect();
                }
            }
        }, layout);
        submitDialog.show();
    }


    /**
     * Confirms that the order was submitted. Its single button closes both the base dialog and the
     * announcement.
     */
    private void showSubmittedDialog() {
        LinearLayout layout = createLinearContainer(true, true, Gravity.CENTER, Dimens.dialogPadding);
        TextView tv = createLabel("您的订购请求已提交！", Color.BLACK, Dimens.textSizeMedium);
        layout.addView(tv);
        Dialog dialog = createOneButtonDialog("", "确定", new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AnnounceView.this.dismissDialog();
                if (AnnounceView.this.announceDialog != null) {
                    AnnounceView.this.announceDialog.dismiss();
                }

            }
        }, layout);

        dialog.show();
    }

    /**
     * Maps status to announce type and title: "5"/"7"→"1", "6"→"2", "1"/"3"→"3", "2"→"4", "4"→"5".
     * Statuses "1"/"3" require packageinfo and "2" requires promotioninfo, since their titles are
     * read without a null check.
     */
    private void resolveAnnounceType() {
        if (("5".equals(this.status) || "7".equals(this.status))) {
            this.announceType = "1";
            this.dialogTitle = "公告页";
        } else if ("6".equals(this.status)) {
            this.announceType = "2";
            this.dialogTitle = "公告页";
        } else if ("1".equals(this.status) || "3".equals(this.status)) {
            this.announceType = "3";
            this.dialogTitle = this.packageInfo.get("markettitle");
        } else if ("2".equals(this.status)) {
            this.announceType = "4";
            this.dialogTitle = this.promotionInfo.get("proname");
        } else if ("4".equals(this.status)) {
            this.announceType = "5";
            this.dialogTitle = "公告页";
        }
    }

    /**
     * Id used in the promotion reports. It prefers package info, then the first campaign entry,
     * and falls back to "" when neither exists.
     */
    private String getPackageId() {
        String packageId = "";
        if (this.packageInfo != null) {
            packageId = this.packageInfo.get("packageid");
        } else if (this.campaignList != null && this.campaignList.size() != 0) {
            packageId = this.campaignList.get(0).get("packageid");
        }

        return packageId;
    }

    /**
     * Hands the single package offer to a SubscribeView confirmation; the callback receives its
     * outcome.
     */
    private void subscribeWith(ResultCallback2 callback) {
        SubscribeView view = new SubscribeView(this.mContext, this.packageInfo, null, false, true);
        view.showConfirmDialog(callback);
    }

    /**
     * Name paired with getPackageId in the reports, using the same fallback order: markettitle,
     * then the first entry's packagename, then "".
     */
    private String getPackageName() {
        String packageName = "";
        if (this.packageInfo != null) {
            packageName = this.packageInfo.get("markettitle");
        } else if (this.campaignList != null && this.campaignList.size() != 0) {
            packageName = this.campaignList.get(0).get("packagename");
        }

        return packageName;
    }

    /**
     * Landscape dialog: an optional coloured title bar, the given view, and a 2-pixel light grey
     * divider, with no buttons. Closing relies on the view's own footer button.
     */
    public Dialog createDialog(String title, final OnClickListener onFloatClick,
                               View view) {
        LinearLayout layout = createLinearContainer(true, false, Gravity.CENTER, 0);
        layout.setBackgroundColor(Color.WHITE);
        if (!TextUtils.isEmpty(title)) {
            TextView label = createLabel(title, Color.WHITE, Dimens.textSizeLarge);
            label.setPadding(0, Dimens.titlePadding, 0, Dimens.titlePadding);
            label.setBackgroundColor(Dimens.dialogTitleColor);
            label.setGravity(Gravity.CENTER);
            ((LinearLayout.LayoutParams) label.getLayoutParams()).width = ViewGroup.LayoutParams.FILL_PARENT;
            layout.addView(label);
        }
        layout.addView(view);
        layout.addView(createColoredBar(true, Color.LTGRAY, 2));
        // The dialog is stored in the inherited dialog field as well as returned, so
        // showAnnounceDialog's result and this field refer to the same object.
        this.dialog = new Dialog(this.mContext);
        configureDialog(this.dialog);
        // Not cancelable, so the back key and outside taps cannot close it; only cancelListener
        // does.
        this.dialog.setCancelable(false);
        this.dialog.setContentView(layout);
        return this.dialog;
    }

    /**
     * Orders one campaign entry through a SubscribeView confirmation. With no current charge item
     * or a null entry, it shows a toast and returns without calling the callback.
     */
    public void subscribeCampaign(XmlNode mCampaignInfo, ResultCallback2 callback) {
        try {
            XmlNode user = BillingManager.getCurrentChargeItem();
            Utils.log(TAG, "user:" + user + ";mCampaignInfo:" + mCampaignInfo + ";");
            if (user == null || mCampaignInfo == null) {
                Utils.showToastString(this.mContext, "订购失败，请稍后重试！");
                return;
            }

            String campaignId = mCampaignInfo.get("packageid");
            String cid = mCampaignInfo.get("cid");
            // The report carries the entry's cid in the ninth slot, which the single package path
            // leaves null.
            SubscribeManager.reportPromotionEvent("E0004_1", campaignId,
                    mCampaignInfo.get("packagename"), null, null, null, null, null, cid, null);
            SubscribeView view =
                    new SubscribeView(this.mContext, mCampaignInfo, null, false, false);
            view.showConfirmDialog(callback);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception closes the announcement, which relies on showAnnounceDialog having
            // already set announceDialog.
            this.announceDialog.dismiss();
        }
    }

    /**
     * Portrait body: a fixed-size white container with a top spacer, the scrolling content and the
     * no-show checkbox. The "知道了" button comes from the one-button dialog in showAnnounceDialog.
     */
    @Override
    public void onLayout() {
        LinearLayout container = createLinearContainer(true, true, Gravity.LEFT, 0);
        // The height is two panels plus one block; the width is four blocks plus a side margin on
        // each side.
        int containerHeight = 2 * Dimens.panelSize + Dimens.blockSize;
        container.setLayoutParams(
                new LinearLayout.LayoutParams(Dimens.blockSize * 4 + Dimens.sideMargin * 2,
                containerHeight));
        container.setBackgroundColor(Color.WHITE);
        container.addView(createColoredBar(true, 0, Dimens.paddingMedium));
        ScrollView sv = createFsScrollView();
        sv.addView(buildContentLayout());
        container.addView(sv);
        container.addView(buildNoShowLayout());
        addView(container);
    }

    /**
     * Landscape body: the same scroll content, but its footer is buildButtonsLayout, because
     * createDialog adds no buttons of its own.
     */
    @Override
    public void onLandscapeLayout() {
        LinearLayout container = createLinearContainer(true, true, Gravity.LEFT, 0);
        int containerHeight = Dimens.blockSize * 4 - Dimens.blockInset;
        container.setLayoutParams(
                new LinearLayout.LayoutParams(3 * Dimens.panelSize + Dimens.titleBarHeight,
                containerHeight));
        container.setBackgroundColor(Color.WHITE);
        container.addView(createColoredBar(true, 0, Dimens.paddingMedium));
        ScrollView sv = createFsScrollView();
        sv.addView(buildContentLayout());
        container.addView(sv);
        container.addView(buildButtonsLayout());
        addView(container);
    }

    /**
     * Wraps this view in the dialog matching the current orientation, shows it, then reports
     * E0004_0 with the package id and name.
     */
    public void showAnnounceDialog() {
        Utils.log(TAG, "showAnnounceDialog()");
        if (landscape) {
            this.announceDialog = createDialog(this.dialogTitle, this.cancelListener, this);
        } else {
            this.announceDialog =
                    createOneButtonDialog(this.dialogTitle, "知道了", this.cancelListener, this);
        }
        this.announceDialog.show();

        SubscribeManager.reportPromotionEvent("E0004_0", getPackageId(),
                getPackageName(), null, null, null, null, null, null, null);
    }

    /**
     * Shared close handler for both orientations. It does nothing until announceDialog exists.
     */
    public OnClickListener cancelListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (AnnounceView.this.announceDialog != null) {
                // Saves the current time in milliseconds under LAST_ANNOUNCE_TIME only when the
                // box is ticked; this class never reads the value back.
                if (AnnounceView.this.noShowChecked) {
                    DataStore.setExternalData(AnnounceView.this.mContext, Const.LAST_ANNOUNCE_TIME,
                            String.valueOf((new Date()).getTime()));
                }
                AnnounceView.this.announceDialog.dismiss();
                // Reported after the dismissal as E0004_2, using the same id and name fallbacks as
                // the opening report.
                SubscribeManager.reportPromotionEvent("E0004_2", getPackageId(),
                        getPackageName(), null, null, null, null, null, null, null);
            }

        }
    };
}
