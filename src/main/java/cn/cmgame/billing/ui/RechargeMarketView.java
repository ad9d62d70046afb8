/*
 * Shows the details of one recharge activity, taken from the title, cycle, scope, content and rule
 * fields of activityInfo, in a scrolling column under the logo and user title bars. In the content
 * text, runs wrapped in '@' pairs lose their markers and are colored with the highlight color. The
 * recharge button opens a RechargeInfoView through parent and passes on the userInfo and
 * userCenterView that this view only holds.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值活动详情
 */
public class RechargeMarketView extends BaseView {

	private Context mContext;
	private UserCenterView userCenterView = null;
	private XmlNode userInfo;
	private XmlNode activityInfo;

	public RechargeMarketView(Context paramContext, XmlNode mActivityInfo,
			UserCenterView mUserCenterView, XmlNode mUserInfo) {
		super(paramContext);
		mContext = paramContext;
		activityInfo = mActivityInfo;
		userCenterView = mUserCenterView;
		userInfo = mUserInfo;
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// The view fills its parent before onOrientationChanged runs.
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		onOrientationChanged();

	}

	/**
	 * 去掉成对的 '@' 标记，并高亮其间的文字
	 */
	private SpannableString formatHighlightText(String t) {
		// Null or empty text gives an empty span.
		if (TextUtils.isEmpty(t)) {
			return new SpannableString("");
		}
		// Each entry is a [start, end) range in the text after unwrapping, so the ranges match the
		// final string.
		List<int[]> highlightAried = new ArrayList<int[]>();
		String text = t;
		// Example "a@bc@d": pos=1 and pos2=4 give "@bc@" and highlightText "bc", so h=3, the text
		// becomes "abcd" and the range [1,3) covers "bc"; no '@' remains. A single '@' without a
		// partner makes pos2 -1, which ends the loop and leaves the '@' in place.
		int pos = text.indexOf("@", 0);
		while (pos > -1) {
			int pos2 = text.indexOf("@", pos + 1);
			if (pos2 >= pos) {
				String formatText = text.substring(pos, pos2 + 1);
				// An empty pair "@@" has length 2 and is left as it is; the search resumes at its
				// closing '@', which can start a new pair.
				if (formatText.length() > 2) {
					String highlightText = formatText.substring(1,
							formatText.length() - 1);
					int h = pos + highlightText.length();
					text = text.replace(formatText, highlightText);
					highlightAried.add(new int[] { pos, h });
					pos2 = h;
				}
				// After unwrapping, the text has shrunk by two characters, so the search resumes
				// right after the run just unwrapped; otherwise it resumes at the closing index.
				pos = text.indexOf("@", pos2);
			} else {
				pos = -1;
			}
		}
		SpannableString spanText = new SpannableString(text);
		for (int[] l : highlightAried) {
			spanText.setSpan(new ForegroundColorSpan(Dimens.highlightColor),
					l[0], l[1],
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spanText;
	}

	private LinearLayout buildDetailLayout() {
		LinearLayout lay = createLinearContainer(true, true,
				3, 0);
		lay.setPadding(Dimens.padding, 0, Dimens.padding, Dimens.padding);

		LinearLayout titleLay = createLinearContainer(false, true,
				Gravity.CENTER, 0);
		lay.addView(titleLay);
		titleLay.addView(createLabel(activityInfo.get("title"), Color.BLACK,
				Dimens.titleTextSize));

		lay.addView(createColoredBar(true, 0, Dimens.padding));
		TextView t1 = createLabel("活动时间：", Color.BLACK, Dimens.bodyTextSize);
		TextView t2 = createLabel(activityInfo.get("cycle"), Color.BLACK,
				Dimens.bodyTextSize);
		LinearLayout timeLay = alignViews(Dimens.Alignment.ALIGN_LEFT, true, 0, t1, t2);
		lay.addView(timeLay);
		lay.addView(createColoredBar(true, 0, Dimens.smallSpacing));

		TextView scopeLab = createLabel(Utils.formatPlaceholders(
				"活动范围：{0}", new String[] { activityInfo.get("scope") }),
				Color.BLACK, Dimens.bodyTextSize);
		lay.addView(scopeLab);
		lay.addView(createColoredBar(true, 0, Dimens.smallSpacing));

		TextView t3 = createLabel("活动内容：", Color.BLACK, Dimens.bodyTextSize);
		TextView t4 = createLabel("", Color.BLACK, Dimens.bodyTextSize);
		t4.setText(formatHighlightText(activityInfo.get("content")));
		LinearLayout contentLay = alignViews(Dimens.Alignment.ALIGN_LEFT, true, 0, t3, t4);
		lay.addView(contentLay);

		lay.addView(createColoredBar(true, 0, Dimens.padding));

		Button rechargeBtn = createSelectableButton("立即充值", true,
				1.0f, Dimens.buttonTextSize, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// userInfo and userCenterView are passed through unchanged with 2 and the
						// title text.
						parent.showView(new RechargeInfoView(
								mContext,
								2,
								"移动充值卡充值", userInfo, userCenterView,
								null, null));
					}
				});
		rechargeBtn.setPadding(0, Dimens.smallSpacing, 0, Dimens.smallSpacing);
		lay.addView(rechargeBtn);
		lay.addView(createColoredBar(true, 0, Dimens.padding));

		TextView t5 = createLabel("活动规则：", Color.BLACK, Dimens.bodyTextSize);
		TextView t6 = createLabel(activityInfo.get("rule"), Color.BLACK,
				Dimens.bodyTextSize);

		LinearLayout ruleLay = alignViews(Dimens.Alignment.ALIGN_LEFT, true, 0, t5, t6);
		lay.addView(ruleLay);
		lay.addView(createColoredBar(true, 0, Dimens.smallSpacing));
		return lay;
	}

	@Override
	public void onLayout() {
		// 标题栏
		View bar = createLogoTitleBar();
		// Views are added in order: logo bar, user title bar, separator, spacer, then the scroll
		// view.
		addView(bar);
		addView(createUserTitleBar("活动详情"));
		addView(createColoredBar(true, Dimens.separatorColor, Dimens.padding));

		addView(createColoredBar(true, 0, Dimens.padding));

		// The detail column sits in a scroll view so that long content and rules can scroll.
		ScrollView scr = createFsScrollView();
		LinearLayout lay = buildDetailLayout();

		scr.addView(lay);
		addView(scr);

	}
}
