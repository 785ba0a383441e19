/*
 * Draws a line chart of three public series (distance, speed, RPM) with AChartEngine and overlays
 * a dashed line at y=50, a dashed line at y=150, and a three-point line marking the highest speed
 * value. onCreateView creates empty series and finds the three frame layouts. onResume applies
 * renderer settings and, once per view, builds the chart view, calls getTendencyView to rebuild
 * the dataset and the six series renderers, and attaches the pan and touch listeners. update
 * rebuilds the dataset and title but leaves the renderers alone, and it runs after each pan.
 * mDataset and mRenderer are shared by every call, and both rebuild methods need mChartView to
 * exist already.
 */
package com.example.honzenproj;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.math.BigDecimal;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;

/**
 * The public series, layouts and isZoom let the hosting code fill the chart data and switch pan
 * and zoom on or off.
 */
public class CustomFragment extends Fragment {
	/** Tag for Log */
	private static final String TAG = CustomFragment.class.getSimpleName();
	/** 距離グラフデータ */
	public XYSeries distanceSeries;
	/** 速度グラフデータ */
	public XYSeries speedSeries;
	/** RPMグラフデータ */
	public XYSeries rpmSeries;
	/** グラフ表示するためView */
	public GraphicalView mChartView;
	/** Dataset作った */
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	/** Renderer作った */
	public XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer(2);
	/** グラフ、カーソル、背景のレイアウト */
	public FrameLayout layoutTendency, layoutCursor, layoutBg;
	/** 追加したX軸ラベルの数 */
	private int labelIndex;
	/** y=50とy=150の基準線 */
	private XYSeries highBaseline = new XYSeries(""), lowBaseline = new XYSeries("");
	/** 最大値の位置を示す3点を結ぶ線 */
	private XYSeries highSpeedline = new XYSeries("");
	/** 画面動かしのON,OFFを操作する */
	public boolean isZoom = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/** 多数のインスタンスを作り */
		distanceSeries = new XYSeries(getString(R.string.custom_fragment_0));
		// Each new view gets new series objects, so points added before the view was recreated are
		// not carried over.
		speedSeries = new XYSeries(getString(R.string.custom_fragment_1));
		rpmSeries = new XYSeries(getString(R.string.custom_fragment_2));
		// Zoom and pan start off for each newly created view.
		isZoom = false;
		// A new layout gets its own chart view, built in onResume for the new series.
		mChartView = null;
		
		/** レイアウトを取得する */
		View v = inflater.inflate(R.layout.trend_view_fragment, container, false);
		layoutTendency = (FrameLayout) v.findViewById(R.id.layout_tendency_chart);
		layoutCursor = (FrameLayout) v.findViewById(R.id.layout_tendency_cursor);
		layoutBg = (FrameLayout) v.findViewById(R.id.layout_tendency_bg);
		
		distanceSeries.clear();
		speedSeries.clear();
		rpmSeries.clear();
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.renderSettings();

		// The chart view is built and its listeners attached once per view; later resumes only
		// reapply renderSettings, so isZoom takes effect on the next resume.
		if (mChartView == null) {
			// The dataset and renderer are passed as they are, so later changes to mDataset and
			// mRenderer appear on the next repaint.
			mChartView = ChartFactory.getLineChartView(getActivity(), mDataset,
					mRenderer);
			layoutTendency.addView(mChartView);
			// This runs after mChartView is assigned because getTendencyView ends with
			// mChartView.repaint().
			getTendencyView();
			/*画面動かし*/
			mChartView.addPanListener(new PanListener() {
				@Override
				public void panApplied() {
					// A pan rebuilds the data, baselines and title through update; the renderers
					// set in getTendencyView stay as they are.
					CustomFragment.this.update();
				}
			});
			mChartView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// A new touch removes any coordinate popup left from the previous tap.
						layoutCursor.removeAllViews();
						break;
					case MotionEvent.ACTION_UP:
						SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
						// Indexes 3 and 4 are the y=50 and y=150 lines, in the order series are
						// added to mDataset, so tapping them shows no popup.
						if(seriesSelection != null && seriesSelection.getSeriesIndex() != 3 && seriesSelection.getSeriesIndex() != 4 ) {
							PopupView pv = new PopupView(getActivity());
							pv.setStartX(event.getX());
							pv.setStartY(event.getY());
							// BigDecimal(double) holds the exact binary value; setScale(3,
							// HALF_UP) then rounds, e.g. 2.34567 becomes 2.346.
							BigDecimal bd = new BigDecimal(seriesSelection.getXValue());
							double XX = bd.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
							BigDecimal bd1 = new BigDecimal(seriesSelection.getValue());
							double YY = bd1.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
							String disp = "(" +  XX + " , " + YY + ")";
							pv.setValue(disp);
							layoutCursor.addView(pv);
						}
						break;
					}
					/* x座標とy座標を取得する */
					Log.w(TAG, "X坐标：" + event.getX() + "  Y坐标：" + event.getY());
					// Returning false passes the event on to the chart view's own touch handling,
					// which performs pan and zoom.
					return false;
				}
			});
		}
	}

	public void renderSettings() {
		// グラフを作って設定する。
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(0xffffffff);
		// グラフの外の背景色を設定する。
		mRenderer.setMarginsColor(Color.parseColor("#f0f3f6"));

		// 色を設定する。
		mRenderer.setAxesColor(Color.parseColor("#000000"));
		// x軸のルールの数字の色を設定する。
		mRenderer.setXLabelsColor(0xff000000);
		// y軸のルールの数字の色を設定する。
		mRenderer.setYLabelsColor(0, 0xff000000);
		// y軸の文字の軸名を設定する。
		mRenderer.setYTitle(getString(R.string.custom_fragment_3));
		// y軸の数字の位置を設定する。左寄り
		mRenderer.setYLabelsAlign(Paint.Align.LEFT);
		// rendererの余分な色を設定する。
		mRenderer.setLabelsColor(0xff000000);

		// チャート、軸、ルール、文字の大きさを設定する。
		mRenderer.setChartTitleTextSize(spToPx(15));
		mRenderer.setAxisTitleTextSize(spToPx(15));
		mRenderer.setChartTitleTextSize(spToPx(15));
		mRenderer.setLabelsTextSize(spToPx(15));
		mRenderer.setLegendTextSize(spToPx(15));
		// AChartEngine reads margins in the order top, left, bottom, right.
		mRenderer.setMargins(new int[] { spToPx(20), spToPx(20), spToPx(8),
				spToPx(8) });
		mRenderer.setPointSize(spToPx(4));
		mRenderer.setShowCustomTextGrid(true);

		// Pan, zoom and the zoom buttons are all switched on or off together by isZoom.
		if (!isZoom) {
			// グラフを動かすならForward,backward
			mRenderer.setPanEnabled(false, false);
			// グラフを拡大するならzoomIn, zoomOut
			mRenderer.setZoomEnabled(false, false);
			// グラフを拡大、とれるButtonを表示するかしないか
			mRenderer.setZoomButtonsVisible(false);
		} else {
			// グラフを動かすならForward,backward
			mRenderer.setPanEnabled(true, true);
			// グラフを拡大するならzoomIn, zoomOut
			mRenderer.setZoomEnabled(true, true);
			// グラフを拡大、とれる Buttonを表示するかしないか
			mRenderer.setZoomButtonsVisible(true);
		}
		mRenderer.setAntialiasing(true);
		// 凡例を自動に調整するか
		mRenderer.setFitLegend(true);
		// ユーザーが触る時の影響や大きさを設定する。
		mRenderer.setSelectableBuffer(spToPx(10));
		// x軸ルールを表示しない
		mRenderer.setXLabels(0);
		// y軸ルールの数を設定する。
		mRenderer.setYLabels(10);
		// y軸最大と最小を設定する。
		mRenderer.setYAxisMax(220);
		// The y range is fixed at 0 to 220, so both reference lines always fall inside the plot,
		// and larger values are cut off.
		mRenderer.setYAxisMin(0);
		// x軸に名前を設定する。
		mRenderer.setXTitle(getString(R.string.custom_fragment_4));
	}

	/**
	 * グラフのデータを更新する。
	 * 
	 */

	public void update() {
		// データをクリアする
		mDataset.clear();
		// The reference series are emptied and refilled on every call; the dataset is cleared and
		// the series are re-added in the same order, so series index i keeps matching renderer i.
		highBaseline.clear();
		lowBaseline.clear();
		highSpeedline.clear();
		// The right end of the x range comes from the last distance point, so distance x values
		// should be in ascending order.
		int index = distanceSeries.getItemCount();
		/*最後のデータのX軸をとる */
		double startX = index == 0 ? 0 : distanceSeries.getX(index-1);
		// The x range runs one unit past the last distance point, truncated, e.g. a last x of 4.7 gives
		// 5, so labels 0 to 5 are drawn.
		int maxIndex = (int) (startX + 1);
		double highSpeed = 0;
		double highSpeedX = 0;
		index = speedSeries.getItemCount();
		if (index != 0) {
			// This is a linear scan for the highest speed. The strict > keeps the first of equal
			// peaks, e.g. speeds 3, 7, 7 pick index 1.
			double maxY = speedSeries.getY(0);
			double highX = speedSeries.getX(0);
			// Distance is read at the same index as speed, so distanceSeries must hold at least as
			// many points as speedSeries.
			double distanceY = distanceSeries.getY(0);
			for (int i = 1; i < index; i++) {
				if (speedSeries.getY(i) > maxY) {
					/*最大値を更新する*/
					maxY = speedSeries.getY(i);
					/*最大値のところのX軸をとる*/
					highX = speedSeries.getX(i);
					/*最大値のところの距離のY軸をとる*/
					distanceY = distanceSeries.getY(i);
				}
			}
			/*最大値の線を書くために残す*/
			highSpeed = maxY;
			highSpeedX = highX;
			/*x軸とy軸を四捨五入し、小数点第三位まで残す*/
			BigDecimal bd = new BigDecimal(maxY);
			// Each title number is rounded half up to three places, e.g. a peak of 12.3456 shows
			// as 12.346.
			BigDecimal bdd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
			bd = new BigDecimal(highX);
			BigDecimal bdd1 = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
			bd = new BigDecimal(distanceY);
			BigDecimal bdd2 = bd.setScale(3, BigDecimal.ROUND_HALF_UP);	
			/*チャートタイトルを設定する*/
			mRenderer.setChartTitle(getString(R.string.custom_fragment_5) + bdd
					+ getString(R.string.custom_fragment_6) + bdd1
					+ getString(R.string.custom_fragment_7) + bdd2
					+ getString(R.string.custom_fragment_8));
		} else {
			// With no speed data the max line collapses to three points at the origin and the title
			// is blanked.
			highSpeed = 0;
			highSpeedX = 0;
			mRenderer.setChartTitle("");
		}
		/*y軸から最大値の点を通ってx軸まで下りる線*/
		highSpeedline.add(0, highSpeed);
		highSpeedline.add(highSpeedX, highSpeed);
		highSpeedline.add(highSpeedX, 0);

		/*マックス Indexまでループ*/
		for (int i = 0; i <= maxIndex; i++) {
			/*x = 0とx = maxIndexの時、高線と低線を書く*/
			if (i == 0 || i == maxIndex) {
				highBaseline.add(i, 50);
				lowBaseline.add(i, 150);
			}
			/*X軸のテキストを設定する［0 1 2 3 ・・・］*/
			mRenderer.addXTextLabel(i, String.valueOf(i));
			labelIndex++;
		}
		/*１、データ２、データ３、高線、低線、最大値の線*/
		mDataset.addSeries(distanceSeries);
		mDataset.addSeries(speedSeries);
		mDataset.addSeries(rpmSeries);
		mDataset.addSeries(highBaseline);
		mDataset.addSeries(lowBaseline);
		mDataset.addSeries(highSpeedline);
		/*グラフを再描画する*/
		mChartView.repaint();
	}

	/**
	 * Rebuilds the same data as update and also replaces every series renderer. Renderers are
	 * removed first so that repeated calls do not keep adding more of them.
	 */
	public void getTendencyView() {
		// データをクリアする
		mDataset.clear();
		highBaseline.clear();
		lowBaseline.clear();
		highSpeedline.clear();
		/*remove  all of rendererlayer from rendererlist*/
		mRenderer.removeAllRenderers();
		/*１データのデータ (サイズ)位置を調整する*/
		int index = distanceSeries.getItemCount();
		double startX = index == 0 ? 0 : distanceSeries.getX(index-1);
		int maxIndex = (int) (startX + 1);
		double highSpeed = 0;
		double highSpeedX = 0;
		index = speedSeries.getItemCount();
		if (index != 0) {
			double maxY = speedSeries.getY(0);
			double highX = speedSeries.getX(0);
			double distanceY = distanceSeries.getY(0);
			for (int i = 1; i < index; i++) {
				if (speedSeries.getY(i) > maxY) {
					maxY = speedSeries.getY(i);
					highX = speedSeries.getX(i);
					distanceY = distanceSeries.getY(i);
				}
			}
			highSpeed = maxY;
			highSpeedX = highX;
			BigDecimal bd = new BigDecimal(maxY);
			BigDecimal bdd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
			bd = new BigDecimal(highX);
			BigDecimal bdd1 = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
			bd = new BigDecimal(distanceY);
			BigDecimal bdd2 = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
			mRenderer.setChartTitle(getString(R.string.custom_fragment_5) + bdd
					+ getString(R.string.custom_fragment_6) + bdd1
					+ getString(R.string.custom_fragment_7) + bdd2
					+ getString(R.string.custom_fragment_8));
		} else {
			highSpeed = 0;
			highSpeedX = 0;
			mRenderer.setChartTitle("");
		}
		highSpeedline.add(0, highSpeed);
		highSpeedline.add(highSpeedX, highSpeed);
		highSpeedline.add(highSpeedX, 0);

		for (int i = 0; i <= maxIndex; i++) {
			if (i == 0 || i == maxIndex) {
				highBaseline.add(i, 50);
				lowBaseline.add(i, 150);
			}
			// X軸のテキストを設定する
			mRenderer.addXTextLabel(i, String.valueOf(i));
			labelIndex++;
		}
		mDataset.addSeries(distanceSeries);
		mDataset.addSeries(speedSeries);
		mDataset.addSeries(rpmSeries);
		mDataset.addSeries(highBaseline);
		mDataset.addSeries(lowBaseline);
		mDataset.addSeries(highSpeedline);

		// Six renderers follow in series order: distance, speed, RPM, the two baselines, then the max
		// line.
		XYSeriesRenderer mCurrentRenderer = new XYSeriesRenderer();
		// Renderer 0 is for distance: filled green circles.
		mRenderer.addSeriesRenderer(mCurrentRenderer);
		mCurrentRenderer.setPointStyle(PointStyle.CIRCLE);
		mCurrentRenderer.setFillPoints(true);
		mCurrentRenderer.setColor(Color.GREEN);

		/*create a new XYSeriesRenderer mCurrentRenderer2*/
		XYSeriesRenderer mCurrentRenderer2 = new XYSeriesRenderer();
		/*add mCurrentRenderer2*/
		mRenderer.addSeriesRenderer(mCurrentRenderer2);
		// Renderer 1 is for speed; no color is set, so the library default is used.
		mCurrentRenderer2.setPointStyle(PointStyle.CIRCLE);
		mCurrentRenderer2.setFillPoints(true);

		XYSeriesRenderer mCurrentRenderer7 = new XYSeriesRenderer();
		mRenderer.addSeriesRenderer(mCurrentRenderer7);
		// Renderer 2 is for RPM: filled red circles.
		mCurrentRenderer7.setPointStyle(PointStyle.CIRCLE);
		mCurrentRenderer7.setFillPoints(true);
		mCurrentRenderer7.setColor(Color.RED);

		XYSeriesRenderer mCurrentRenderer3 = new XYSeriesRenderer();
		mRenderer.addSeriesRenderer(mCurrentRenderer3);
		mCurrentRenderer3.setPointStyle(PointStyle.POINT);
		// Renderer 3 is for the y=50 line, translucent blue and dashed.
		mCurrentRenderer3.setPointStrokeWidth(spToPx(5));
		mCurrentRenderer3.setStroke(BasicStroke.DASHED);
		mCurrentRenderer3.setColor(Color.argb(80, 0, 100, 200));

		XYSeriesRenderer mCurrentRenderer4 = new XYSeriesRenderer();
		mRenderer.addSeriesRenderer(mCurrentRenderer4);
		mCurrentRenderer4.setPointStyle(PointStyle.POINT);
		// Renderer 4 is for the y=150 line, translucent red and dashed.
		mCurrentRenderer4.setPointStrokeWidth(spToPx(5));
		mCurrentRenderer4.setStroke(BasicStroke.DASHED);
		mCurrentRenderer4.setColor(Color.argb(50, 200, 0, 0));

		XYSeriesRenderer mCurrentRenderer5 = new XYSeriesRenderer();
		mRenderer.addSeriesRenderer(mCurrentRenderer5);
		mCurrentRenderer5.setPointStyle(PointStyle.POINT);
		// Renderer 5 is for the peak-speed marker, solid black.
		mCurrentRenderer5.setPointStrokeWidth(spToPx(5));
		mCurrentRenderer5.setStroke(BasicStroke.SOLID);
		mCurrentRenderer5.setColor(Color.rgb(0, 0, 0));
		mChartView.repaint();
	}

	/**
	 * Tabletとphoneのフォントの大きさを設定する。
	 * 
	 * @param fontSize
	 *            original fontsize
	 * @return 画面に合わせたピクセルの大きさ
	 */
	private int spToPx(int fontSize) {
		// applyDimension multiplies by the display's scaledDensity, and the int cast truncates,
		// e.g. 15 sp at scaledDensity 2.0 gives 30 px.
		Resources r = getResources();
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 
				fontSize, 
				r.getDisplayMetrics());
	}
}
