/*
 * Shows a scrolling screen of a user's billing and data-plan details: an optional traffic trend
 * chart, the balance with a refresh button, usage of the opened plan, and tips. The constructor
 * stores the user and billing nodes, and loadData copies child nodes of the billing node into
 * fields. onOrientationChanged then clears the view and rebuilds everything through onLayout or
 * onLandscapeLayout, and both of those call buildContent. refresh fetches a new billing node
 * asynchronously; on success it repeats loadData and the full rebuild, so views are never patched
 * in place.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.internal.DataPlan;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.XmlNode;
import cn.cmgame.sdk.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class TrafficDetailsView extends BaseView { // 流量包详情

	private Context mContext;
	private XmlNode userInfo;
	private XmlNode billingData;
	private String balance;
	private XmlNode tips;
	/**
	 * loadData replaces this starting list and sets it to null when the billing node has no
	 * history child, so readers must check for both null and empty.
	 */
	private List<XmlNode> trafficHistory = new ArrayList<XmlNode>();
	private XmlNode openedBiz;
	
	public TrafficDetailsView(Context context, XmlNode userInfo, 
			XmlNode billingData) {
		super(context);
		this.mContext = context;
		this.userInfo = userInfo;
		this.billingData = billingData;

		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// loadData must run before the first layout, because the layout methods read only the
		// fields it fills.
		loadData();
		onOrientationChanged();
	}
	
	private void loadData(){
		XmlNode tf = billingData.getChild("traffichistory");
		trafficHistory = tf == null ? null : tf.getChildren();
		XmlNode obj = billingData.getChild("balance");
		// A missing balance node yields an empty string, so the balance row still appears, with an
		// empty value.
		balance = obj == null ? "" : obj.get("balance");
		openedBiz = billingData.getChild("openedbiz");
		tips = billingData.getChild("tips");
	}

	private LinearLayout buildContent(){
		LinearLayout vBox, hBox;
		
		vBox = createLinearContainer(true, true, Gravity.LEFT, 0);
		vBox.addView(createColoredBar(true, 0, Dimens.SPACING_LARGE));
		vBox.addView(createLabelRow("本月资费", Dimens.THEME_COLOR, Gravity.CENTER, Dimens.TEXT_SIZE_NORMAL, Color.BLACK, 0));

		hBox = createLinearContainer(true, true, Gravity.LEFT, Dimens.SPACING_MEDIUM);
		// The balance is wrapped in color markup and then substituted for {0} in the HTML label on
		// the next line.
		String text = Utils.colorText(balance, "#aa0000", false);
		TextView tv = createHtmlText("话费余额：{0}", Color.BLACK, Dimens.TEXT_SIZE_NORMAL, new String[]{text});
		// The button's weight is 0.1 in landscape and 0.2 in portrait, so it takes a smaller share
		// of the wider row.
		Button btn = createStyledButton("刷新", landscape ? 0.1f : 0.2f, new OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		btn.setPadding(0, Dimens.BUTTON_PADDING, 0, Dimens.BUTTON_PADDING);
		hBox.addView(alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, tv, btn));
		vBox.addView(hBox);

		if (openedBiz != null) {
			tv = createLabel("已订购流量业务：", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
			TextView tv2 = createLabel(openedBiz.get("name"), Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
			// This row is appended to hBox, below the balance and refresh row, rather than to
			// vBox.
			LinearLayout bizRow = alignViews(Dimens.Alignment.ALIGN_LEFT, true, 0, tv, tv2);
			bizRow.setPadding(0, Dimens.SPACING_SMALL, 0, 0);
			hBox.addView(bizRow);

			vBox.addView(createLabelRow("套餐流量使用情况", Dimens.THEME_COLOR, Gravity.CENTER, Dimens.TEXT_SIZE_NORMAL, Color.BLACK, 0));
			LinearLayout usageBox = createLinearContainer(true, true, Gravity.LEFT, Dimens.SPACING_MEDIUM);
			usageBox.addView(createLabel(Utils.formatPlaceholders("已使用流量：{0}", new String[]{openedBiz.get("useddata")}), Color.BLACK, Dimens.TEXT_SIZE_NORMAL));
			usageBox.addView(createColoredBar(true, 0, Dimens.SPACING_MEDIUM));
			usageBox.addView(createLabel(Utils.formatPlaceholders("剩余流量：{0}", new String[]{openedBiz.get("leftdata")}), Color.BLACK, Dimens.TEXT_SIZE_NORMAL));
			vBox.addView(usageBox);
		}
		
		// The tips section appears only when the billing data has a tips node; its title and
		// content are read from that node.
		if (tips != null) {
			vBox.addView(createLabelRow(tips.get("title"), Dimens.THEME_COLOR, Gravity.CENTER, Dimens.TEXT_SIZE_NORMAL, Color.BLACK, 0));
			vBox.addView(createLabel(tips.get("content"), Color.BLACK, Dimens.TEXT_SIZE_SMALL));
		}
        return vBox;
	}
	
	private void refresh(){
		showProgressDialog("正在刷新...", false);
		// The progress dialog is dismissed in both callbacks, so every outcome of the query closes
		// it.
		DataPlan.queryUserDataPlan(userInfo.get("uid"), userInfo.get("ub"), "2", new ResultCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				dismissProgressDialog();
				// A result that is not a XmlNode only closes the dialog; the old data and views
				// stay on screen.
				if(obj instanceof XmlNode){
					billingData = (XmlNode)obj;
					loadData();
					// The rebuild shows the new data only because loadData has already replaced
					// the fields.
					onOrientationChanged();
				}
			}
			
			@Override
			public void onFailure(String code, String msg) {
				dismissProgressDialog();
				// On failure the message is shown as a toast, and the current data and views stay
				// unchanged.
				Utils.showToastString(mContext, msg);
			}
		});
	}
	
	@Override
	public void onLayout() {
		addView(createLogoTitleBar());
		addView(createUserTitleBar("活动详情"));
		addView(createColoredBar(true, Dimens.THEME_COLOR, Dimens.SPACING_LARGE));
		addView(createColoredBar(true, 0, Dimens.SPACING_LARGE));

		ScrollView sv = createFsScrollView();
		LinearLayout vBox = createLinearContainer(true, true, Gravity.LEFT, 0);
		// The trend chart is added only when the history list is non-null and non-empty.
		if (trafficHistory != null && trafficHistory.size() > 0) {
			vBox.addView(new TrafficTrendsView(mContext, trafficHistory));
		}
		vBox.addView(buildContent());
		sv.addView(vBox);
		addView(sv);
	}

	@Override
	public void onLandscapeLayout() {
		// The landscape header uses the default title bar and thinner spacing bars instead of the
		// logo and user title bars.
		addView(createDefaultTitleBar("活动详情"));
		addView(createColoredBar(true, Dimens.THEME_COLOR, Dimens.SPACING_SMALL));
		addView(createColoredBar(true, 0, Dimens.SPACING_MEDIUM));

		ScrollView sv = createFsScrollView();
		LinearLayout vBox = createLinearContainer(true, true, Gravity.LEFT, 0);
		if (trafficHistory != null && trafficHistory.size() > 0) {
			vBox.addView(new TrafficTrendsView(mContext, trafficHistory));
		}
		vBox.addView(buildContent());
		sv.addView(vBox);
		addView(sv);
	}
	
	@Override
	public void onOrientationChanged() {
		// Clearing first stops a rebuild, whether from rotation or refresh, from stacking a second
		// copy of the bars and content.
		removeAllViews();
		if(landscape){
			onLandscapeLayout();
		}else{
			onLayout();
		}
	}

}
