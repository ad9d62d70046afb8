/*
 * Draws a monthly bar chart of traffic usage from a list of XmlNode records, each read through its
 * "useddata" value and its "month" label. onDraw parses the values and asks computeAxisMax for a
 * rounded axis top. It then draws the background, the axes, four dashed guide lines and five axis
 * labels, followed by one bar per record with its value above it and its month below. Every
 * vertical position is measured upward from the baseline at maxY - 2 - startY. The view's size
 * comes from onMeasure, not from the layout it is placed in.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.widget.LinearLayout;

import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.util.DeviceInfo;
import cn.cmgame.sdk.util.XmlNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class Description:绘制流量走势图柱状图。
 */
public class TrafficTrendsView extends LinearLayout {

	/**
	 * Replaced by the list passed to the constructor; onDraw reads it again on every draw.
	 */
	private java.util.List<XmlNode> trendData = new ArrayList<XmlNode>();

	public TrafficTrendsView(Context context, List<XmlNode> trendData) {
		super(context);
		this.trendData = trendData;
		// A LinearLayout is a ViewGroup and skips onDraw by default, so without this the chart
		// would never be painted.
		this.setWillNotDraw(false);
	}

	/**
	 * 计算出坐标轴最大值
	 */
	private double computeAxisMax(double[] throughputs) {
		int base = 20;
		double axisMax = 0;
		// Returns 0 only for null or empty input. Any non-empty array yields at least 20: a max of
		// 0.5 floors to 0 and gives 0/20+1 = 1, so 20.
		if (throughputs != null && throughputs.length > 0) {
			// Sorts the caller's array in place; onDraw re-reads bar values from the nodes, so the
			// new order does not affect the bars.
			Arrays.sort(throughputs);
			int max = (int)Math.floor(throughputs[throughputs.length - 1]);
			int tens = max/100;
			// Below 200 the step is 20. When tens is 0 nothing is subtracted, so an exact multiple
			// moves up one step: max 40 gives 40/20+1 = 3, an axis max of 60.
			if(tens==0 || tens==1){
				base = 20;
				// Integer division rounds up to the next multiple of base. For example, max 150
				// gives tens 1 and (149)/20+1 = 8, so the axis max is 160. Max 350 gives
				// 349/100+1 = 4, so the axis max is 400.
				axisMax = (max - tens)/base+1;
				axisMax *= base;
			}else{
				// From 200 on the step is 100; max 200 gives 199/100+1 = 2, so 200.
				base = 100;
				axisMax = (max - 1)/base+1;
				axisMax *= base;
			}
		}
		return axisMax;
	}

	/**
	 * 根据流量数据绘制流量柱状图
	 * 
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// 流量数据
		double[] throughputs = new double[trendData.size()];
		for (int i = 0; i < throughputs.length; i++) {
			// A missing or non-numeric "useddata" makes parseDouble throw, so one bad record stops
			// the whole draw.
			throughputs[i] = Double.parseDouble(trendData.get(i).get("useddata"));
		}
		// 画布宽度
		int maxX = DeviceInfo.screenWidth;
		// 画布高度
		int maxY = Dimens.chartHeight / 4;
		// 新建画笔并设置样式
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Dimens.backgroundColor);
		paint.setStrokeWidth(0);
		// 画出背景
		canvas.drawRect(0, 0, maxX, maxY, paint);
		// 原点与0刻度坐标
		int startX = (int) (0.1 * maxX);
		// 10% of the width is the left margin for labels, and 10% of the height is the bottom
		// margin for month text.
		int startY = (int) (0.1 * maxY);
		// 画坐标刻度
		paint.setColor(Color.DKGRAY);
		paint.setStyle(Style.FILL);
		// The vertical axis runs from the baseline up to y = 40, the same row as the unit caption.
		canvas.drawLine(startX + 2, maxY - startY, startX + 2, 40, paint);// 竖线
		canvas.drawLine(startX + 2, maxY - 2 - startY, maxX - 2, maxY - 2 - startY, paint);// 横线
		// 画坐标标示
		paint.setTextSize(Dimens.axisTextSize);
		paint.setColor(Color.BLACK);
		canvas.drawText("流量（M）", maxX / 2, 40, paint);
		// 画竖排的矩形
		int pilarGap = (maxX - 2 - startX) / (trendData.size() + 1);
		// 刻度
		double axisMax = computeAxisMax(throughputs);
		int label_segment = 4;
		// Pixel height of one label step. For maxY 200, startY is 20 and (200-2-20-40)/4 = 34, so
		// the top guide line lands at 178 - 136 = 42.
		int base = (maxY - 2 - startY - 40) / label_segment;
		
		// 画辅助线
		paint.setColor(Color.LTGRAY);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setPathEffect(new DashPathEffect(new float[] { 1, 3 }, 1));
		// 画4条虚线
		for (int i = 0; i < 4; i++) {
			canvas.drawLine(startX + 2, maxY - 2 - startY - base * (i + 1), maxX - 2,
					maxY - 2 - startY - base * (i + 1), paint);
		}
		// 画刻度
		double label_interval = axisMax / 4;
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.STROKE);
		paint.setPathEffect(null);
		paint.setStrokeWidth(0);
		paint.setTextSize(Dimens.labelTextSize);
		for (int i = 0; i <= label_segment; i++) {
			// 画5个刻度值
			canvas.drawText(String.valueOf((int) (label_interval * i)), startX - 20,
					maxY - 2 - startY - base * i, paint);
		}
		paint.setStyle(Style.FILL);
		// 画数据
		paint.setStrokeWidth(2);
		for (int i = 0; i < trendData.size(); i++) {
			// 柱形的宽度
			int ubWidth = pilarGap / 3;
			// 柱形的X坐标，新增第一条柱形离最左边一格的位置
			int ubX = startX + 2 + (i + 1) * pilarGap;
			// 获取节点
			XmlNode node = trendData.get(i);
			// 从节点取出流量数据值并乘以高度比
			double combo_result = Double.parseDouble(node.get("useddata"));
			// Pixels per unit times the value: a step of 34 px over 40 units is 0.85 px per unit,
			// so a value of 150 draws 127 px tall.
			int high = (int) (base/label_interval * combo_result);
			paint.setColor(Dimens.barColor);
			// 画矩形
			canvas.drawRect(ubX, maxY - 2 - startY - high, ubX - ubWidth, maxY - 2 - startY, paint);
			// 第一步，根据高度画流量值
			paint.setColor(Dimens.barColor);
			paint.setTextSize(Dimens.labelTextSize);
			// Value text starts a fifth of the bar width inside the bar's left edge, 4 px above
			// its top.
			canvas.drawText(String.valueOf(combo_result), ubX - (ubWidth - ubWidth / 5), maxY - 2
			 		- startY - high - 4, paint);
			// 第二步，根据颜色值画对应的画笔
			paint.setColor(Color.BLACK);
			paint.setTextSize(Dimens.labelTextSize);
			// 第三步，绘制对应的月份
			canvas.drawText(node.get("month"), ubX - (ubWidth - ubWidth / 5), maxY - 2 - startY + 14,
			 		paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores both measure specs and always takes full screen width and a quarter of screen
		// height, while onDraw takes its height from Dimens.chartHeight / 4.
		setMeasuredDimension(DeviceInfo.screenWidth, DeviceInfo.screenHeight / 4);
	}
}
