/*
 * Builds a scrollable screen of data packages, activities and data plans from a parsed response
 * node, and lets the user order or unsubscribe an item through a dialog that requires an SMS
 * verification code. The constructor stores the account and response nodes, parseData splits the
 * response into list fields, and onOrientationChanged builds either the portrait or the landscape
 * layout. Both layouts choose a header from which lists exist and then call refreshListView, which
 * fills the reused listContainer for the current tabIndex. An order request goes through
 * requestOrderChange; on success, refreshPackageData fetches a new response, parses it again and
 * rebuilds only the list.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.internal.DataPlan;
import cn.cmgame.billing.util.AccountApi;
import cn.cmgame.billing.util.CountdownTimer;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.billing.util.Dimens.Alignment;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.XmlNode;
import cn.cmgame.sdk.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A vertical, white, full-size screen whose content depends on tabIndex and on the list fields
 * that parseData fills; every rebuild reads these fields, so they must be set before any layout
 * method runs.
 */
public class TrafficPackageView extends BaseView {

    /**
     * The empty initial list is replaced by parseData in the constructor before any layout reads
     * it, and can become null when the response lacks the matching section.
     */
    private List<XmlNode> recommendPackages = new ArrayList<XmlNode>(); // 推荐流量包
    private List<XmlNode> recommendPackages4g = new ArrayList<XmlNode>();  //4G推荐流量包
    private List<XmlNode> activities = new ArrayList<XmlNode>(); // 活动列表
    private List<XmlNode> recommendPlans = new ArrayList<XmlNode>(); // 推荐流量套餐
    private List<XmlNode> recommendPlans4g = new ArrayList<XmlNode>();// 4G推荐流量套餐
    private XmlNode tips; // 温馨提示
    /**
     * The whole response node; parseData reads it, and refreshPackageData replaces it with a newly
     * queried node.
     */
    private XmlNode data;
    /**
     * The account fields used are name (dialog header), tel and ub (SMS request), and uid and ub
     * (order and query requests).
     */
    private XmlNode account;  // 帐号信息
    /**
     * These three values come from the userinfo node in parseData and are passed unchanged to
     * DataPlan.orderDataPlan.
     */
    private String openUserId;
    private String brandNum;
    private String cityNum;
    private CountdownTimer smsCountdown;    // 短信验证倒计时
    private int tabIndex = 0;  // tab页下标 0为2g3g标签被选中， 1为4g标签被选中
    /**
     * codeInput and codeButton are reassigned each time a dialog body is built, so they always
     * point at the most recently opened dialog.
     */
    private EditText codeInput;  // 验证码输入框
    /**
     * Created once by refreshListView and then cleared and refilled, so the same container
     * instance is kept across tab switches and data refreshes.
     */
    private LinearLayout listContainer; // 流量列表容器
    private Button codeButton; // 获取验证码按钮
    private String[] defaultIconNames = {"gc_recommend_flow_one", "gc_recommend_flow_two", "gc_recommend_flow_third"};   // 默认图标
    private Map<String, byte[]> iconCache = new HashMap<String, byte[]>();    // 图标缓存
    private Button firstTabButton;
    private Button secondTabButton;
    // 订单状态
    public static final String DATABIZ_STATE_ONE = "1";
    /**
     * The builders compare the node's state attribute with these strings: 1 and 4 give an order
     * button with isOrdered false, and 2 and 3 give an unsubscribe button with isOrdered true.
     */
    public static final String DATABIZ_STATE_SECOND = "2";
    public static final String DATABIZ_STATE_THIRD = "3";
    public static final String DATABIZ_STATE_FORTH = "4";
    private Context mContext;
    /**
     * The steps must run in this order: the fields must be assigned before parseData reads data,
     * and parseData must run before onOrientationChanged, because the layout methods test the list
     * fields parseData sets.
     */
    public TrafficPackageView(Context context, XmlNode account1, XmlNode data1) {
        super(context);

        mContext = context;
        account = account1;
        data = data1;

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        setLayoutParams(layoutParams);
        parseData();    // 读取数据
        onOrientationChanged();
    }

    /**
     * Builds the portrait layout. If at least one 2G/3G list and at least one 4G list are
     * non-null, it shows a tab bar and keeps the current tabIndex. Otherwise it shows a single
     * label and forces tabIndex to the only group present.
     */
    @Override
    public void onLayout() {

        // 添加公共头部标题栏
        this.addView(createLogoTitleBar());
        this.addView(createUserTitleBar("\u6d3b\u52a8\u8be6\u60c5"));

        ScrollView scrollView = createFsScrollView();
        // A list that is present but empty still counts as present here. For example, if only
        // bizlist4g is in the response, recommendPackages and recommendPlans are null, so the
        // third branch sets tabIndex to 1 and the 4G list is shown. If neither group is present,
        // no header is added and tabIndex keeps its value.
        if(((recommendPackages != null || recommendPlans != null)) && (recommendPackages4g != null || recommendPlans4g != null)) {
            //4G2g3g同时存在
            addView(createColoredBar(true, Dimens.COLOR_BAR, Dimens.SPACING_XLARGE));
            addView(createColoredBar(true, 0, Dimens.SPACING_XLARGE));
            // 添加tab标签页
            this.addView(createTabBar());
        }else if(recommendPackages != null || recommendPlans != null){
            // 没有4G只有2g3g
            tabIndex =0;
            this.addView(createColoredBar(true, Dimens.COLOR_BAR, Dimens.SPACING_NORMAL));
            this.addView(createLabelRow("2G/3G\u6d41\u91cf\u5305", Dimens.COLOR_LIGHT_BACKGROUND, Dimens.TEXT_SIZE_NORMAL, Dimens.SPACING_NORMAL));
        }else if(recommendPackages4g != null || recommendPlans4g != null){
            // 没有2g3g只有4G
            tabIndex =1;
            this.addView(createColoredBar(true, Dimens.COLOR_BAR, Dimens.SPACING_NORMAL));
            this.addView(createLabelRow("4G\u6d41\u91cf\u5305", Dimens.COLOR_LIGHT_BACKGROUND, Dimens.TEXT_SIZE_NORMAL, Dimens.SPACING_NORMAL));
        }

        // refreshListView must run before listContainer is added, because it creates the container
        // the first time.
        refreshListView();
        scrollView.addView(listContainer);
        this.addView(scrollView);

    }


    /**
     * Uses the same branch rules as onLayout. The colored bar is added right after the title for
     * every branch, and the tab branch adds a large spacer before the tabs.
     */
    @Override
    public void onLandscapeLayout() {
        // 添加公共头部标题栏
        this.addView(createDefaultTitleBar("\u6d3b\u52a8\u8be6\u60c5"));
        this.addView(createColoredBar(true, Dimens.COLOR_BAR, Dimens.SPACING_NORMAL));

        ScrollView scrollView = createFsScrollView();
        if(((recommendPackages != null || recommendPlans != null)) && (recommendPackages4g != null || recommendPlans4g != null)) {
            //4G2g3g同时存在
            addView(createColoredBar(true, 0, Dimens.SPACING_LARGE));
            // 添加tab标签页
            this.addView(createTabBar());
        }else if(recommendPackages != null || recommendPlans != null){
            // 没有4G只有2g3g
            tabIndex =0;
            this.addView(createLabelRow("2G/3G\u6d41\u91cf\u5305", Dimens.COLOR_LIGHT_BACKGROUND, Dimens.TEXT_SIZE_NORMAL, Dimens.SPACING_NORMAL));
        }else if(recommendPackages4g != null || recommendPlans4g != null){
            // 没有2g3g只有4G
            tabIndex =1;
            this.addView(createLabelRow("4G\u6d41\u91cf\u5305", Dimens.COLOR_LIGHT_BACKGROUND, Dimens.TEXT_SIZE_NORMAL, Dimens.SPACING_NORMAL));
        }

        refreshListView();
        scrollView.addView(listContainer);
        this.addView(scrollView);

    }


    /**
     * 根据缓存的key，获取缓存的图片byte数组，没有缓存时返回null
     */
    public byte[] getCachedIcon(String key) {
        // Returns the value of the first entry whose key equals the given key, found by a scan
        // over all entries, or null when no entry matches.
        for (Map.Entry<String, byte[]> entry : iconCache.entrySet()) {
            if (entry.getKey().equals(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 创建一条流量包行，包括 图标、名称、价格、按钮
     */
    private LinearLayout createPackageRow(final XmlNode data, int dataIndex) {
        // Each row shows the icon and name on the left and the price and order button on the
        // right, spread to both ends by ALIGN_ENDS_BOTH.
        LinearLayout wrapper = createLinearContainer(false, true, Gravity.LEFT, Dimens.SPACING_LARGE);

        ImageView iconView = new ImageView(mContext);
        iconView.setAdjustViewBounds(true);
        // The icon may arrive later: loadIcon can finish asynchronously and set the bitmap on this
        // same ImageView.
        loadIcon(data,dataIndex,TYPE_ICON_BY_PACKAGE_LIST,iconView);

        TextView labelName = createLabel(data.get("name"), Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
        LinearLayout labelWrapper = alignViews(Alignment.ALIGN_LEFT, false, Dimens.SPACING_SMALL, iconView, labelName);
        labelWrapper.setGravity(Gravity.CENTER_VERTICAL);

        // The price text is the price and priceunit attributes joined with no separator.
        TextView labelPrice = createLabel(data.get("price") + data.get("priceunit"), Color.BLACK, Dimens.TEXT_SIZE_SMALL);

        // The click passes this row's own node, so the dialog and the request read its isOrdered
        // and bizid values. The width fraction is smaller in landscape.
        Button orderButton = createStyledButton("\u8ba2\u8d2d", landscape ? 0.1f : 0.2f, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOrderDialog(data);
            }
        });
        orderButton.setPadding(0, Dimens.SPACING_SMALL, 0, Dimens.SPACING_SMALL);

        LinearLayout right = alignViews(Alignment.ALIGN_RIGHT, false, Dimens.SPACING_SMALL, labelPrice, orderButton);
        wrapper.addView(alignViews(Alignment.ALIGN_ENDS_BOTH, true, 0, labelWrapper, right));

        return wrapper;
    }


    /**
     * These constants choose the cache key in loadIcon: package rows use the bizid attribute, and
     * hall (activity) rows use their list index.
     */
    private static final int TYPE_ICON_BY_PACKAGE_LIST = 0; // 套餐列表的图标
    private static final int TYPE_ICON_BY_HALL_LIST = 1; // 服务大厅推荐列表的图标

    /**
     * 根据url，加载图标
     *
     * @param data      节点信息
     * @param dataIndex 节点在列表中的索引
     * @param viewType  加载图标的模块 0-套餐列表  1-服务大厅推荐列表
     * @param iconView  用于显示图标的ImageView控件
     */
    private void loadIcon(final XmlNode data, final int dataIndex, final int viewType, final ImageView iconView) {
        // Chooses among a local drawable, a cached PNG, or a network fetch. A null node does
        // nothing.
        String key = "";
        if (data != null) {
            if (viewType == TYPE_ICON_BY_PACKAGE_LIST) {
                key = data.get("bizid"); // 以数据项的id作为缓存key
                // Default icons are chosen by position: rows 0 to 2 get the three names in
                // defaultIconNames, and a row at index 3 or higher passes an empty name.
                if (TextUtils.isEmpty(data.get("icon")) || TextUtils.isEmpty(key)) { // 如果服务器返回的图标地址或缓存key为空,则取本地图标
                    iconView.setImageDrawable(getDrawable(dataIndex >= defaultIconNames.length ? "" : defaultIconNames[dataIndex]));
                    return;
                } else if (getCachedIcon(key) != null) {
                    // Cached entries are stored as PNG bytes, so they are decoded again on every
                    // hit. Because the cache lives on the view, a tab switch or list refresh
                    // reuses icons that were already fetched.
                    iconView.setImageBitmap(Utils.decodeBitmap(getCachedIcon(key)));
                    return;
                }
            } if (viewType == TYPE_ICON_BY_HALL_LIST) {
                // Activity rows are keyed by position, so the 2G/3G and 4G lists share cache
                // entries for the same activity index.
                key = String.valueOf(dataIndex); // 以下标作为缓存key
                if (TextUtils.isEmpty(data.get("icon"))) { // 如果服务器返回的图标地址为空,则取本地图标
                    iconView.setImageDrawable(getDrawable("gc_recommend_hall"));
                    return;
                } else if (getCachedIcon(key) != null) {
                    iconView.setImageBitmap(Utils.decodeBitmap(getCachedIcon(key)));
                    return;
                }
            }
            // 按图标地址加载图标并缓存
            Utils.sendRequest(data.get("icon"), new ResultCallback() {
                // The result is cast to Bitmap and shown, and it is cached under the same key the
                // lookup used: bizid for package rows and the index for hall rows.
                @Override
                public void onSuccess(Object t) {
                    Bitmap bt = (Bitmap) t;
                    iconView.setImageBitmap(bt);
                    if (viewType == TYPE_ICON_BY_PACKAGE_LIST) {
                        iconCache.put(data.get("bizid"), Utils.bitmapToPngBytes(bt));
                    } else if (TYPE_ICON_BY_HALL_LIST == viewType) {
                        iconCache.put(String.valueOf(dataIndex), Utils.bitmapToPngBytes(bt));
                    }
                }

                // On failure the ImageView keeps what it already had: the hall default set by the
                // caller, or nothing for a package row.
                @Override
                public void onFailure(String errCode, String errMsg) {

                }
            });
        }
    }


    /**
     * 显示订购/退订对话框。
     *
     * @param data 流量包信息节点
     */
    private void showOrderDialog(final XmlNode data) {
        // A null node opens no dialog.
        if (null != data) {
            View.OnClickListener onOk = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The listener reads the codeInput field when it is clicked, which is the
                    // input created by buildOrderDialogBody for this dialog. An empty code only
                    // shows a toast and sends no request.
                    String verifyCode = codeInput.getText().toString();
                    if (TextUtils.isEmpty(verifyCode)) {
                        Utils.showToastString(mContext, "\u8bf7\u8f93\u5165\u77ed\u4fe1\u9a8c\u8bc1\u7801");
                    } else {
                        requestOrderChange(verifyCode, data);
                    }
                }
            };
            View.OnClickListener onCanceled = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            };
            // Boolean.valueOf returns false for a missing or unrecognized isOrdered value, so such
            // a node is treated as not ordered and gets the order label; only "true" gives the
            // unsubscribe label.
            String okButtonText = !Boolean.valueOf(data.get("isOrdered")) ? "\u8ba2\u8d2d" : "\u9000\u8ba2";
            // buildOrderDialogBody runs here, before show, so it starts the countdown and sends
            // the SMS request as soon as the dialog is built.
            createTwoButtonDialog("", "\u53d6\u6d88", okButtonText, onCanceled, onOk, buildOrderDialogBody(data)).show();
        }
    }

    /**
     * 创建订购/退订对话框消息主体内容。
     *
     * @param data 流量包信息节点
     * @return 对话框布局
     */
    private LinearLayout buildOrderDialogBody(XmlNode data) {
        LinearLayout bodyLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
        LinearLayout lineLayout = null;
        TextView tv = null;
        String info = "";

        lineLayout = createLinearContainer(false, true, Gravity.LEFT, Dimens.SPACING_NORMAL);
        lineLayout.setBackgroundColor(Dimens.COLOR_LIGHT_BACKGROUND);
        // The account name is colored and placed into the placeholder of the header line through
        // createHtmlText.
        String user = Utils.colorText(account.get("name"), Dimens.COLOR_HIGHLIGHT, false);
        lineLayout.addView(createHtmlText("\u661f\u8fb0\u8d26\u53f7\uff1a{0}", Dimens.TEXT_SIZE_NORMAL, new String[]{user}));
        bodyLayout.addView(lineLayout);

        lineLayout = createLinearContainer(false, true, Gravity.LEFT, Dimens.SPACING_NORMAL);
        // The item name falls back to bizname when name is empty, which covers plan nodes that are
        // labeled by bizname.
        info = !Boolean.valueOf(data.get("isOrdered")) ? "\u8ba2\u8d2d\uff1a{0}" : "\u9000\u8ba2\uff1a{0}";
        info = Utils.formatPlaceholders(info, new String[]{TextUtils.isEmpty(data.get("name")) ? data.get("bizname") : data.get("name")});
        tv = createLabel(info, Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
        lineLayout.addView(tv);
        bodyLayout.addView(lineLayout);

        bodyLayout.addView(createDivider());

        lineLayout = createLinearContainer(false, true, Gravity.LEFT, Dimens.SPACING_NORMAL);
        // The price line shows price together with priceunit, while the deduction line below uses
        // price alone.
        info = Utils.formatPlaceholders("\u4ef7\u683c\uff1a{0}", new String[]{data.get("price") + data.get("priceunit")});
        tv = createLabel(info, Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
        lineLayout.addView(tv);
        bodyLayout.addView(lineLayout);

        bodyLayout.addView(createDivider());

        lineLayout = createLinearContainer(false, true, Gravity.LEFT, Dimens.SPACING_NORMAL);
        info = Utils.formatPlaceholders("\u6263\u9664\uff1a\u624b\u673a\u8bdd\u8d39{0}\u5143", new String[]{data.get("price")});
        tv = createLabel(info, Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
        lineLayout.addView(tv);
        bodyLayout.addView(lineLayout);

        bodyLayout.addView(createDivider());
        // 验证码输入
        lineLayout = createLinearContainer(true, true, Gravity.LEFT, Dimens.SPACING_NORMAL);
        tv = createLabel("\u8bf7\u8f93\u5165\u77ed\u4fe1\u9a8c\u8bc1\u7801", Color.GRAY, Dimens.TEXT_SIZE_NORMAL);
        lineLayout.addView(tv);

        // Assigning these fields replaces any references kept from an earlier dialog; the OK
        // listener and the 1006 failure branch act on these new instances.
        codeInput = createEditText("", landscape ? 0.3f : 0.4f);

        // A manual tap restarts the countdown and sends another SMS request for the same account.
        codeButton = createSelectableButton("\u83b7\u53d6\u9a8c\u8bc1\u7801", true, landscape ? 0.2f : 0.4f, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                smsCountdown.start();
                sendVerifyCode();
            }
        });
        // The countdown must exist before sendVerifyCode runs, because that request's failure
        // callback calls smsCountdown.onError.
        smsCountdown = new CountdownTimer(mContext, null, codeButton);
        // Building the body already starts the countdown and sends one code, so opening the dialog
        // on its own causes an SMS request.
        smsCountdown.start();
        sendVerifyCode();

        codeButton.setPadding(0, Dimens.SPACING_SMALL, 0, Dimens.SPACING_SMALL);
        LinearLayout codeLinear = alignViews(Alignment.ALIGN_LEFT, true, Dimens.SPACING_LARGE, codeInput, codeButton);
        codeLinear.setGravity(Gravity.CENTER_VERTICAL);
        codeLinear.setPadding(Dimens.SPACING_NORMAL, 0, Dimens.SPACING_NORMAL, Dimens.SPACING_NORMAL);

        bodyLayout.addView(lineLayout);
        bodyLayout.addView(codeLinear);
        bodyLayout.addView(createColoredBar(true, 0, Dimens.SPACING_NORMAL));
        return bodyLayout;
    }

    /**
     * 解析联网返回数据。
     */
    @SuppressWarnings("unchecked")
    private void parseData() {
        // userinfo is dereferenced without a null check, so the response must contain that node;
        // each list section, by contrast, may be missing.
        XmlNode userinfo = data.findNode("userinfo");

        this.openUserId = userinfo.get("openuserid");
        this.brandNum   = userinfo.get("brandnum");
        this.cityNum    = userinfo.get("citynum");

        XmlNode activityNode = data.findNode("webactivitylist");
        // A missing section gives null, not an empty list. The layout methods treat null as
        // absent, and the list builders check both null and size.
        this.activities = activityNode == null ? null : activityNode.getChildren(); // 获取活动列表

        XmlNode recommendNode = data.findNode("recommendservice");
        this.recommendPackages = recommendNode == null ? null : recommendNode.getChildren(); // 获取推荐流量包

        XmlNode recommend4gNode = data.findNode("recommendservice4g");
        this.recommendPackages4g = recommend4gNode == null ? null : recommend4gNode.getChildren(); // 获取4G推荐流量包

        XmlNode bizNode = data.findNode("bizlist");
        this.recommendPlans = bizNode == null ? null : bizNode.getChildren(); // 获取推荐流量套餐

        XmlNode biz4gNode = data.findNode("bizlist4g");
        this.recommendPlans4g = biz4gNode == null ? null : biz4gNode.getChildren(); // 获取4G推荐流量套餐

        this.tips = data.findNode("tips"); // 用户温馨提示

    }

    /**
     * 刷新列表中的数据。
     */
    private void refreshListView() {
        // The container is created lazily on first use and then reused, so every later call only
        // clears it and refills it.
        if (listContainer == null) {
            listContainer = createLinearContainer(true, true, Gravity.LEFT, 0);
        }
        // 重置数据列表
        listContainer.removeAllViews();
        // 添加套餐项或订购项
        if(tabIndex == 0) {
            listContainer.addView(createFlowList2g3g());
        }else {
            listContainer.addView(createFlowList4g());
        }
    }

    // 创建tab页
    private LinearLayout createTabBar() {
        // These values are passed unchanged to createTextButton and RoundDrawables.get, indexed by
        // tabIndex. TAB_LABEL_COLORS makes the selected tab's text white.
        final int[] TAB_FRAME_COLORS = {0x05, 0x14}; //第一个tab的背景
        final int[] TAB_BG_COLORS = {0x15, 0x16}; //第二个tab的背景
        final int[] TAB_LABEL_COLORS = {Color.WHITE, Dimens.COLOR_TAB_TEXT}; //tab字体颜色
        final String[] TAB_TITLES = {"2G/3G\u6d41\u91cf\u5305", "4G\u6d41\u91cf\u5305"};

        // tab按钮的布局参数
        LinearLayout.LayoutParams layouParamste = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // One LayoutParams object with weight 1 is shared by both buttons, so each fills its
        // equally weighted half.
        layouParamste.weight = 1;

        LinearLayout tabLayout = createLinearContainer(false, true, Gravity.LEFT, 0);
        tabLayout.setPadding(Dimens.SPACING_LARGE,0,Dimens.SPACING_LARGE,0);
        LinearLayout firstTab = null;
        firstTab = createLinearContainer(true, true, Gravity.CENTER, 0);
        ((LinearLayout.LayoutParams) firstTab.getLayoutParams()).weight = 1;
        // The initial look is read from tabIndex when the bar is built; createTabBar is called
        // only from the branch where both groups exist.
        firstTabButton = createTextButton(TAB_FRAME_COLORS[tabIndex], TAB_TITLES[tabIndex],
                TAB_LABEL_COLORS[tabIndex], 0.5f, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // tabIndex is updated first because every line below reads it. With index
                        // 0, the first button gets TAB_FRAME_COLORS[0] and white text, and the
                        // second gets TAB_BG_COLORS[0] and TAB_LABEL_COLORS[1].
                        setTabIndex(0);
                        firstTabButton.setBackgroundDrawable(RoundDrawables.get(TAB_FRAME_COLORS[tabIndex]));
                        firstTabButton.setText(TAB_TITLES[tabIndex]);
                        firstTabButton.setTextColor(TAB_LABEL_COLORS[tabIndex]);

                        secondTabButton.setBackgroundDrawable(RoundDrawables.get(TAB_BG_COLORS[tabIndex]));
                        secondTabButton.setText(TAB_TITLES[tabIndex+1]);
                        secondTabButton.setTextColor(TAB_LABEL_COLORS[tabIndex+1]);

                        refreshListView();
                    }
                });
        // Returning false from onTouch does not consume the event, so the button's normal press
        // handling and its click listener still run.
        firstTabButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        firstTabButton.setLayoutParams(layouParamste);
        firstTab.addView(firstTabButton);
        LinearLayout secondTab = createLinearContainer(true, true, Gravity.CENTER, 0);
        ((LinearLayout.LayoutParams) secondTab.getLayoutParams()).weight = 1;
        secondTabButton = createTextButton(TAB_BG_COLORS[tabIndex], TAB_TITLES[1],
                TAB_LABEL_COLORS[1], 0.5f, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With index 1, the first button keeps its own title through TAB_TITLES[0]
                        // but gets TAB_FRAME_COLORS[1] and TAB_LABEL_COLORS[1], while the second
                        // button gets TAB_BG_COLORS[1] and white text from TAB_LABEL_COLORS[0].
                        setTabIndex(1);
                        firstTabButton.setBackgroundDrawable(RoundDrawables.get(TAB_FRAME_COLORS[tabIndex]));
                        firstTabButton.setText(TAB_TITLES[tabIndex-1]);
                        firstTabButton.setTextColor(TAB_LABEL_COLORS[tabIndex]);

                        secondTabButton.setBackgroundDrawable(RoundDrawables.get(TAB_BG_COLORS[tabIndex]));
                        secondTabButton.setText(TAB_TITLES[tabIndex]);
                        secondTabButton.setTextColor(TAB_LABEL_COLORS[tabIndex-1]);

                        // setTabIndex only stores the index, so the list must be rebuilt
                        // explicitly here.
                        refreshListView();
                    }
                });
        secondTabButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        secondTabButton.setLayoutParams(layouParamste);
        secondTab.addView(secondTabButton);

        tabLayout.addView(firstTab);
        tabLayout.addView(secondTab);

        return tabLayout;
    }

    /**
     * 创建2G/3G流量列表
     */
    private LinearLayout createFlowList2g3g() {
        LinearLayout listLayout = null;
        LinearLayout infoLayout = null;
        ImageView iconView = null;
        TextView tv = null;
        int gap = 0;
        listLayout = createLinearContainer(true, true, Gravity.LEFT, 0);

        // The sections are added in a fixed order: packages, then activities, then plans, then
        // tips. Dividers go only between items of the same section.
        if (recommendPackages != null && recommendPackages.size() > 0) {
            for (int i = 0; i < recommendPackages.size(); i++) {
                final XmlNode data = recommendPackages.get(i);
                // Every 2G/3G package node is overwritten to not ordered on each rebuild, so its
                // dialog always offers ordering and sends status open.
                data.set("isOrdered","false"); // 推荐流量包均按未订购处理
                infoLayout = createPackageRow(data, i);
                listLayout.addView(infoLayout);
                if (i != recommendPackages.size() - 1) {
                    listLayout.addView(createDivider());
                }
            }
        }

        if (activities != null && activities.size() > 0) {
            // This leading divider separates the activity block from whatever comes before it, and
            // it is added even when no packages precede it.
            listLayout.addView(createDivider());
            for (int i = 0; i < activities.size(); i++) {
                final XmlNode hData = activities.get(i);
                gap = Dimens.SPACING_LARGE;
                infoLayout = createLinearContainer(false, true, Gravity.LEFT, gap);
                iconView = new ImageView(mContext);

                // The local hall icon is set first, so the row shows it until loadIcon replaces it
                // with a cached or fetched image.
                iconView.setImageDrawable(getDrawable("gc_recommend_hall"));

                loadIcon(hData,i,TYPE_ICON_BY_HALL_LIST,iconView);

                tv = createLabel(hData.get("name"), Color.BLUE, Dimens.TEXT_SIZE_NORMAL);
                LinearLayout actLabelWrapper = alignViews(Alignment.ALIGN_LEFT, false, Dimens.SPACING_SMALL, iconView, tv);
                actLabelWrapper.setGravity(Gravity.CENTER_VERTICAL);
                Button subButton = createStyledButton(hData.get("button"), landscape ? 0.1f : 0.2f, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button opens the activity's url attribute.
                        Utils.openUrl(mContext, hData.get("url"));
                    }
                });
                subButton.setPadding(0, Dimens.SPACING_SMALL, 0, Dimens.SPACING_SMALL);// 会覆盖createStyledButton生成的padding属性
                LinearLayout parts = alignViews(Alignment.ALIGN_ENDS_BOTH, true, 0, actLabelWrapper, subButton);
                infoLayout.addView(parts);
                
                listLayout.addView(infoLayout);
                if (i != activities.size() - 1) {
                    // 不是末尾项时才添加分隔符
                    listLayout.addView(createDivider());
                }
            }
        }

        if (recommendPlans != null && recommendPlans.size() > 0) {
            listLayout.addView(createLabelRow("\u63a8\u8350\u6d41\u91cf\u5957\u9910", Dimens.COLOR_BAR, Gravity.CENTER, Dimens.TEXT_SIZE_NORMAL, Color.BLACK, 0));

            for (int i = 0; i < recommendPlans.size(); i++) {
                final XmlNode data = recommendPlans.get(i);
                infoLayout = createLinearContainer(false, true, Gravity.LEFT, Dimens.SPACING_LARGE);

                tv = createLabel(data.get("bizname"), Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
                TextView priceView = createLabel("", Color.GRAY, Dimens.TEXT_SIZE_SMALL);

                // The state both picks the status text and decides isOrdered. For example, state
                // "3" gives the reserved-activation label and isOrdered true, so the dialog sends
                // status close. A state outside 1 to 4 leaves the status and button text empty and
                // does not change isOrdered.
                String state = data.get("state"); // 订单状态
                if(DATABIZ_STATE_ONE.equals(state)) {// 未开通 -订购
                    priceView.setText("\u672a\u5f00\u901a");
                } else if(DATABIZ_STATE_SECOND.equals(state)) {// 已开通 -退订
                    priceView.setText("\u5df2\u5f00\u901a");
                } else if(DATABIZ_STATE_THIRD.equals(state)) {// 预约开通 -退订
                    priceView.setText("\u9884\u7ea6\u5f00\u901a");
                } else if(DATABIZ_STATE_FORTH.equals(state)) {// 预约关闭 -订购
                    priceView.setText("\u9884\u7ea6\u5173\u95ed");
                }

                LinearLayout nameWrapper = alignViews(Alignment.ALIGN_LEFT, false, Dimens.SPACING_SMALL, tv, priceView);

                nameWrapper.setGravity(Gravity.CENTER_VERTICAL);
                String bottonText = "";
                if(DATABIZ_STATE_ONE.equals(state) || DATABIZ_STATE_FORTH.equals(state)) {// 订购
                    bottonText = "\u8ba2\u8d2d";
                    data.set("isOrdered","false");
                } else if(DATABIZ_STATE_SECOND.equals(state) || DATABIZ_STATE_THIRD.equals(state)) {// 退订
                    bottonText = "\u9000\u8ba2";
                    data.set("isOrdered","true");
                }
                Button orderButton = createStyledButton(bottonText, landscape ? 0.1f : 0.2f, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showOrderDialog(data);
                    }
                });

                orderButton.setPadding(0, Dimens.SPACING_SMALL, 0, Dimens.SPACING_SMALL);// 会覆盖createStyledButton生成的padding属性
                LinearLayout right = alignViews(Alignment.ALIGN_ENDS_BOTH, true, 0, nameWrapper, orderButton);
                infoLayout.addView(right);
                listLayout.addView(infoLayout);
                if (i != recommendPlans.size() - 1) {
                    listLayout.addView(createDivider());
                }
            }
        }

        // The tips block is a title row followed by the content text, and it is appended at the
        // end of each tab's list.
        if (this.tips != null) {
            listLayout.addView(createLabelRow(this.tips.get("title"), Dimens.COLOR_BAR, Gravity.CENTER, Dimens.TEXT_SIZE_NORMAL, Color.BLACK, 0));
            TextView tvInfo = createLabel(this.tips.get("content"), Color.BLACK, Dimens.TEXT_SIZE_SMALL);
            listLayout.addView(tvInfo);
        }
        return listLayout;
    }
    /**
     * 创建4G流量列表
     */
    private LinearLayout createFlowList4g() {
        LinearLayout listLayout = null;
        LinearLayout infoLayout = null;
        ImageView iconView = null;
        TextView tv = null;
        int gap = 0;
        listLayout = createLinearContainer(true, true, Gravity.LEFT, 0);

        // Unlike the 2G/3G builder, this one does not set isOrdered on package nodes, so their
        // dialog uses whatever isOrdered value the node already carries.
        if (recommendPackages4g != null && recommendPackages4g.size() > 0) {
            for (int i = 0; i < recommendPackages4g.size(); i++) {
                final XmlNode data = recommendPackages4g.get(i);
                infoLayout = createPackageRow(data, i);
                listLayout.addView(infoLayout);
                if (i != recommendPackages4g.size() - 1) {
                    listLayout.addView(createDivider());
                }
            }
        }

        // The activity block is the same as in the 2G/3G list and uses the same activities field,
        // so it appears under both tabs.
        if (activities != null && activities.size() > 0) {
            listLayout.addView(createDivider());
            for (int i = 0; i < activities.size(); i++) {
                final XmlNode hData = activities.get(i);
                gap = Dimens.SPACING_LARGE;
                infoLayout = createLinearContainer(false, true, Gravity.LEFT, gap);
                iconView = new ImageView(mContext);

                iconView.setImageDrawable(getDrawable("gc_recommend_hall"));

                loadIcon(hData,i,TYPE_ICON_BY_HALL_LIST,iconView);

                tv = createLabel(hData.get("name"), Color.BLUE, Dimens.TEXT_SIZE_NORMAL);
                LinearLayout actLabelWrapper = alignViews(Alignment.ALIGN_LEFT, false, Dimens.SPACING_SMALL, iconView, tv);
                actLabelWrapper.setGravity(Gravity.CENTER_VERTICAL);
                Button subButton = createStyledButton(hData.get("button"), landscape ? 0.1f : 0.2f, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.openUrl(mContext, hData.get("url"));
                    }
                });
                subButton.setPadding(0, Dimens.SPACING_SMALL, 0, Dimens.SPACING_SMALL);// 会覆盖createStyledButton生成的padding属性

                LinearLayout parts = alignViews(Alignment.ALIGN_ENDS_BOTH, true, 0, actLabelWrapper, subButton);
                infoLayout.addView(parts);

                listLayout.addView(infoLayout);
                if (i != activities.size() - 1) {
                    // 不是末尾项时才添加分隔符
                    listLayout.addView(createDivider());
                }
            }
        }

        if (recommendPlans4g != null && recommendPlans4g.size() > 0) {
            listLayout.addView(createLabelRow("\u63a8\u8350\u6d41\u91cf\u5957\u9910", Dimens.COLOR_BAR, Gravity.CENTER, Dimens.TEXT_SIZE_NORMAL, Color.BLACK, 0));

            for (int i = 0; i < recommendPlans4g.size(); i++) {
                final XmlNode data = recommendPlans4g.get(i);
                infoLayout = createLinearContainer(false, true, Gravity.LEFT, Dimens.SPACING_LARGE);

                tv = createLabel(data.get("bizname"), Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
                TextView priceView = createLabel("", Color.GRAY, Dimens.TEXT_SIZE_SMALL);

                // The state rules are the same as in the 2G/3G plan list: 1 and 4 give ordering
                // with isOrdered false, and 2 and 3 give unsubscribing with isOrdered true.
                String state = data.get("state"); // 订单状态
                if(DATABIZ_STATE_ONE.equals(state)) {// 未开通 -订购
                    priceView.setText("\u672a\u5f00\u901a");
                } else if(DATABIZ_STATE_SECOND.equals(state)) {// 已开通 -退订
                    priceView.setText("\u5df2\u5f00\u901a");
                } else if(DATABIZ_STATE_THIRD.equals(state)) {// 预约开通 -退订
                    priceView.setText("\u9884\u7ea6\u5f00\u901a");
                } else if(DATABIZ_STATE_FORTH.equals(state)) {// 预约关闭 -订购
                    priceView.setText("\u9884\u7ea6\u5173\u95ed");
                }

                LinearLayout nameWrapper = alignViews(Alignment.ALIGN_LEFT, false, Dimens.SPACING_SMALL, tv, priceView);

                nameWrapper.setGravity(Gravity.CENTER_VERTICAL);
                String bottonText = "";
                if(DATABIZ_STATE_ONE.equals(state) || DATABIZ_STATE_FORTH.equals(state)) {// 订购
                    bottonText = "\u8ba2\u8d2d";
                    data.set("isOrdered","false");
                } else if(DATABIZ_STATE_SECOND.equals(state) || DATABIZ_STATE_THIRD.equals(state)) {// 退订
                    bottonText = "\u9000\u8ba2";
                    data.set("isOrdered","true");
                }
                Button orderButton = createStyledButton(bottonText, landscape ? 0.1f : 0.2f, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showOrderDialog(data);
                    }
                });
                orderButton.setPadding(0, Dimens.SPACING_SMALL, 0, Dimens.SPACING_SMALL);// 会覆盖createStyledButton生成的padding属性
                LinearLayout right = alignViews(Alignment.ALIGN_ENDS_BOTH, true, 0, nameWrapper, orderButton);
                infoLayout.addView(right);
                listLayout.addView(infoLayout);
                if (i != recommendPlans4g.size() - 1) {
                    listLayout.addView(createDivider());
                }
            }
        }

        if (this.tips != null) {
            listLayout.addView(createLabelRow(this.tips.get("title"), Dimens.COLOR_BAR, Gravity.CENTER, Dimens.TEXT_SIZE_NORMAL, Color.BLACK, 0));
            TextView tvInfo = createLabel(this.tips.get("content"), Color.BLACK, Dimens.TEXT_SIZE_SMALL);
            listLayout.addView(tvInfo);
        }
        return listLayout;
    }
    /**
     * 发送验证码请求。
     */
    private void sendVerifyCode() {
        // The code is requested for the account's tel and ub, with an empty second argument.
        AccountApi.requestSmsCode(account.get("tel"), "", account.get("ub"), new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                Utils.showToastString(mContext, "\u9a8c\u8bc1\u7801\u5df2\u7ecf\u4e0b\u53d1\u5230\u60a8\u6240\u7ed1\u5b9a\u7684\u624b\u673a\u4e0a\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85");
            }

            @Override
            public void onFailure(String code, String message) {
                // The failure is passed to the countdown so it can react to the error; no toast is
                // shown here.
                smsCountdown.onError(code, message);
            }
        });
    }

    /**
     * 发送订购/退订请求。
     *
     * @param verifyCode 动态验证码
     * @param data       流量包节点
     */
    private void requestOrderChange(String verifyCode, final XmlNode data) {

        // The progress text and the status below both come from the same isOrdered test, so they
        // always match.
        String message = !Boolean.valueOf(data.get("isOrdered")) ? "\u6b63\u5728\u8ba2\u8d2d..." : "\u6b63\u5728\u9000\u8ba2...";

        showProgressDialog(message, false);

        // For example, isOrdered "true" gives "close" (unsubscribe), while "false" or a missing
        // value gives "open".
        String status = !Boolean.valueOf(data.get("isOrdered")) ? "open" : "close";

        // 订购/退订商品
        DataPlan.orderDataPlan(account.get("uid"), account.get("ub"), verifyCode, brandNum,cityNum,
                openUserId, data.get("bizid"), status, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                // The dialog is closed, but the progress indicator stays up until
                // refreshPackageData's callback dismisses it.
                dismissDialog();
                // 重新读取已订购列表
                refreshPackageData();

                if (obj instanceof XmlNode) {
                    XmlNode resultNode = (XmlNode) obj;
                    String result = resultNode.get("message");
                    // This reads the node captured before the refresh, whose isOrdered is
                    // unchanged, so the toast uses the same label as the request and then appends
                    // the server's message.
                    String planName = TextUtils.isEmpty(data.get("name")) ? data.get("bizname") : data.get("name");
                    String message = !Boolean.valueOf(data.get("isOrdered")) ? "\u8ba2\u8d2d" : "\u9000\u8ba2";
                    Utils.showToastString(mContext, planName + message + result);
                }
            }

            @Override
            public void onFailure(String code, String message) {
                dismissProgressDialog();
                // Code 1006 keeps the dialog open and only clears the input so the user can enter
                // a code again. Every other code closes the dialog, and -1 shows a fixed text
                // instead of the server message.
                if("1006".equals(code)) {
                    codeInput.setText("");
                    Utils.showToastString(mContext, message);
                }else {
                    dismissDialog();
                    if (code.equals("-1")) {
                        Utils.showToastString(mContext, "\u5904\u7406\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5\uff01");
                    } else {
                        Utils.showToastString(mContext, message);
                    }
                }
            }
        });
    }

    /**
     * 刷新流量订购列表。
     */
    private void refreshPackageData() {
        // The account is queried again with the fixed argument "1". On success the new node
        // replaces data, and both parsing and list building are repeated.
        DataPlan.queryUserDataPlan(account.get("uid"), account.get("ub"),"1", new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                dismissProgressDialog();
                if (obj instanceof XmlNode) {
                    data = (XmlNode) obj;
                    // Only the list is rebuilt. The header and tab bar chosen by the last layout
                    // stay as they were, even if the new response changes which groups are
                    // present.
                    parseData();    // 重新读取数据
                    refreshListView();
                }
            }

            @Override
            public void onFailure(String code, String message) {
                dismissProgressDialog();
                Utils.showToastString(mContext, message);
            }
        });
    }

    public int getTabIndex() {
        return tabIndex;
    }

    /**
     * Changing the index has no visible effect until refreshListView runs.
     */
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    @Override
    public void onOrientationChanged() {
        // Everything is removed and rebuilt from the current fields. listContainer itself is not
        // recreated, because refreshListView reuses the existing instance.
        removeAllViews();
        // landscape is the flag inherited from BaseView, and it decides which of the two layout
        // builders runs.
        if(landscape) {
            onLandscapeLayout();
        } else {
            onLayout();
        }
    }
}
