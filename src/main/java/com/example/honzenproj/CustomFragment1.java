/*
 * Draws a line chart of speed and rpm readings, with a marker line to the speed peak and two
 * horizontal guide lines at Y 50 and 150. onCreateView makes fresh, empty speedSeries and
 * rpmSeries and drops any earlier chart view. onResume then applies renderer settings and, once
 * per view, builds the chart, runs getTendencyView and installs the pan and touch listeners. Both
 * update and getTendencyView find the speed peak, write it into the chart title, refill the helper
 * series, re-add all five series to mDataset and repaint. The fragment adds no points to
 * speedSeries or rpmSeries itself; they are public, and update draws whatever they hold.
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
 * Hosts an AChartEngine line chart of speedSeries and rpmSeries plus three helper series. update and
 * getTendencyView both rebuild the dataset, but only getTendencyView rebuilds the per-series
 * renderers.
 */
public class CustomFragment1 extends Fragment {
    private static final String TAG = CustomFragment1.class.getSimpleName();
    public GraphicalView mChartView;
    public FrameLayout layoutTendency;
    public FrameLayout layoutCursor;
    public FrameLayout layoutBg;
    public XYSeries speedSeries,rpmSeries;
    /**
     * Created once per fragment instance and reused across views. update and getTendencyView empty
     * and refill it rather than replacing it, because the chart view keeps drawing from this
     * object.
     */
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    public XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer(2);
    /**
     * Helper series with empty titles. All three are cleared and refilled on every update or
     * getTendencyView call.
     */
    private XYSeries lowBaseline=new XYSeries("");
    private XYSeries highBaseline=new XYSeries("");
    private XYSeries highSpeedline=new XYSeries("");
    private int labelCount;
    /**
     * Chooses whether renderSettings turns on pan, zoom and the zoom buttons. It is reset to false
     * for each new view and is read only when renderSettings runs, in onResume.
     */
    public boolean isZoom=false;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        speedSeries = new XYSeries(getString(R.string.custom_fragment_1));
        rpmSeries = new XYSeries(getString(R.string.custom_fragment_2));
        isZoom=false;
        // A new layout gets its own chart view, built in onResume for the new series.
        mChartView = null;

        View view = inflater.inflate(R.layout.trend_view_fragment, container, false);
        layoutTendency = (FrameLayout) view.findViewById(R.id.layout_tendency_chart);
        layoutCursor = (FrameLayout) view.findViewById(R.id.layout_tendency_cursor);
        layoutBg = (FrameLayout)view. findViewById(R.id.layout_tendency_bg);

        speedSeries.clear();
        rpmSeries.clear();
        return view;
    }

    public void onResume(){
        super.onResume();
        // Runs on every resume, before the chart is built, so a changed isZoom takes effect on the
        // next resume even when the view already exists.
        renderSettings();

        // The chart view is built once per view. Later resumes only reapply renderer settings to
        // the existing view.
        if (mChartView == null) {
        	// The view draws straight from mDataset and mRenderer, so later methods change the
        	// chart by mutating those two objects and calling repaint.
        	mChartView = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
            layoutTendency.addView(mChartView);
            // Must follow the assignment above, because getTendencyView ends by repainting
            // mChartView.
            getTendencyView();

            mChartView.addPanListener(new PanListener() {
   			 @Override
   			 public void panApplied() {
   				 // After a pan, rebuilds the title, helper series and X text labels from the
   				 // current series, and keeps the renderers that getTendencyView installed.
   				 update();
   				 
   			 }
            });
            
            mChartView.setOnTouchListener(new View.OnTouchListener(){  
                @Override  
                public boolean onTouch(View v, MotionEvent event) { 

                    switch (event.getAction()){  
                        case MotionEvent.ACTION_DOWN:  
                            // A new touch removes any popup left from the previous tap.
                            layoutCursor.removeAllViews();
                            break;  
                        case MotionEvent.ACTION_UP:  
                            // Null when the touch was not within the selectable buffer of any
                            // point.
                            SeriesSelection seriesSelection= mChartView.getCurrentSeriesAndPoint();
                            if(seriesSelection!=null){
        				        // Series indices follow the addSeries order: 0 speed, 1 rpm, 2
        				        // highBaseline, 3 lowBaseline, 4 highSpeedline. Touching index 2
        				        // or 3 shows no popup.
        				        if(seriesSelection.getSeriesIndex()!=2){
        				        	if(seriesSelection.getSeriesIndex()!=3){
        				        		PopupView pv = new PopupView(getActivity());
        				        		pv.setStartX(event.getX());
        				        		pv.setStartY(event.getY());
        				        		// The X and Y shown are rounded half-up to three decimals,
        				        		// so an X of 2.34567 shows as 2.346.
        				        		BigDecimal bd = new BigDecimal(seriesSelection.getXValue());
        		    	   				double XX = bd.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        		    	   				BigDecimal bd1 = new BigDecimal(seriesSelection.getValue());
        		    	   			    double YY = bd1.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        		    	   			    String disp = "("+XX+" , "+YY+")";
        		    	   			    pv.setValue(disp);
        		    	   				layoutCursor.addView(pv);
        				        		
        				        	}
        				        }
        				    }
        				    
                            
                            break;  
                    }   
                    Log.w(TAG, "X坐标：" + event.getX() + "  Y坐标：" + event.getY());
                    // Returning false leaves the event unconsumed, so the chart view still handles
                    // it for panning and zooming.
                    return false;  
                }
            });
        	
        }
    }
    
    /**
     * Applies the look, the fixed axis range and the pan and zoom switches to the shared renderer.
     * It touches no series data, so it works whether or not the chart view exists yet.
     */
    public void renderSettings(){

        mRenderer.setApplyBackgroundColor(true);                 //是否显示背景颜色
        mRenderer.setBackgroundColor(Color.WHITE);               //设置画布背景颜色
        mRenderer.setMarginsColor(Color.parseColor("#f0f3f6"));          //设置图周围背景颜色
        mRenderer.setAxesColor(Color.parseColor("#000000"));
        mRenderer.setXLabelsColor(Color.BLACK);
        mRenderer.setYLabelsColor(0,Color.BLACK);
        mRenderer.setYTitle(getString(R.string.custom_fragment_9));
        mRenderer.setYLabelsAlign(Paint.Align.LEFT);
        mRenderer.setLabelsColor(Color.BLACK);
        mRenderer.setChartTitleTextSize(spToPx(15));
        mRenderer.setAxisTitleTextSize(spToPx(15));
        mRenderer.setChartTitleTextSize(spToPx(15));
        mRenderer.setLabelsTextSize(spToPx(15));
        mRenderer.setLegendTextSize(spToPx(15));
        mRenderer.setMargins(new int[] {spToPx(20),spToPx(20), spToPx(8), spToPx(8)});//上,左,下,右
        mRenderer.setPointSize(spToPx(4));                           //设置点大小
        mRenderer.setShowCustomTextGrid(true);
        
        //未缩放时不显示左上角缩放工具（移动放大缩小）
        if(!isZoom){
	        mRenderer.setPanEnabled(false, false);
	        mRenderer.setZoomEnabled(false, false);
	        mRenderer.setZoomButtonsVisible(false);
        }else{
        	mRenderer.setPanEnabled(true, true);
	        mRenderer.setZoomEnabled(true, true);
	        mRenderer.setZoomButtonsVisible(true);
        }

        
        mRenderer.setAntialiasing(true);

        mRenderer.setFitLegend(true);                            //图例自适应大小
        mRenderer.setSelectableBuffer(spToPx(10));

        // Zero numeric X labels leaves only the text labels that update and getTendencyView add at
        // each whole X value.
        mRenderer.setXLabels(0);
        mRenderer.setYLabels(10);

        // The Y range is fixed at 0 to 220 rather than fitted to the data.
        mRenderer.setYAxisMax(220);
        mRenderer.setYAxisMin(0);

        mRenderer.setXTitle(getString(R.string.custom_fragment_4));



    }



    /**
     * Recomputes the chart from the current series but leaves the per-series renderers alone, so
     * it relies on getTendencyView having installed all five first. mChartView must also exist,
     * since the method ends with repaint.
     */
    public void update() {
    	
    	// Only the dataset's list is emptied; speedSeries and rpmSeries keep their points and are
    	// re-added below.
    	mDataset.clear();
    	
        highBaseline.clear();
        lowBaseline.clear();


        int xMaxLength = 0;
        double maxX=0d,maxXValue_chart,maxYValue_chart;

        highSpeedline.clear();
    
    	// Takes the last point's X as the right edge, which assumes speedSeries is in ascending X
    	// order. An empty series gives 0.
    	maxX=speedSeries.getItemCount()==0 ? 0:speedSeries.getX(speedSeries.getItemCount()-1);


        // One whole unit past the last X, truncated: a last X of 12.4 gives (int)13.4 = 13, so the
        // loop below adds labels 0 to 13.
        xMaxLength=(int)(maxX+1);

        maxYValue_chart=0d;maxXValue_chart=0d;
        int count = speedSeries.getItemCount();
        if(count != 0){
        	// Starts from the first point. The strict greater-than below keeps the earliest of
        	// several equal peaks.
        	maxYValue_chart = speedSeries.getY(0);
            maxXValue_chart = speedSeries.getX(0);
            // rpm is read at the index of the speed peak, so rpmSeries must hold at least as many
            // points as speedSeries.
            double maxrpm=rpmSeries.getY(0);
        	for (int k = 1; k < count; k++) {
            	if(speedSeries.getY(k) > maxYValue_chart){
            		maxYValue_chart = speedSeries.getY(k);
            		maxXValue_chart = speedSeries.getX(k);
            		maxrpm=rpmSeries.getY(k);
            	}
            }
        	// Example: speeds 10, 35, 20 at X 1, 2, 3 with rpm 12, 18, 15 give a peak of 35 at X 2
        	// with rpm 18, scaled here to 1800. The title then shows 35.000, 2.000 and 1800.
        	maxrpm=maxrpm*100;
            BigDecimal bd = new BigDecimal(maxYValue_chart);  
            bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);  
            BigDecimal bd1 = new BigDecimal(maxXValue_chart);  
            bd1 = bd1.setScale(3, BigDecimal.ROUND_HALF_UP); 
            BigDecimal bd2=new BigDecimal(maxrpm);
            bd2=bd2.setScale(0, BigDecimal.ROUND_HALF_UP); 
            
        	mRenderer.setChartTitle(getString(R.string.custom_fragment_5)+bd+getString(R.string.custom_fragment_6)+bd1+getString(R.string.custom_fragment_7)+bd2+getString(R.string.custom_fragment_10));
        }else{
        	maxYValue_chart=0;
        	maxXValue_chart=0;
        	// With an empty series the title stays blank and the peak sits at (0, 0), so
        	// highSpeedline collapses to a single spot at the origin.
        	mRenderer.setChartTitle("");
        }

        // The three points trace a corner: from the Y axis across to the peak, then straight down
        // to the X axis.
        highSpeedline.add(0d, maxYValue_chart);
        highSpeedline.add(maxXValue_chart, maxYValue_chart);
        highSpeedline.add(maxXValue_chart,0d);
    
        for (int j = 0; j <= xMaxLength; j++) {
        	
        	// The guide lines need only their two end points, at X 0 and X xMaxLength.
        	if (j == 0 || j == xMaxLength) {
                highBaseline.add(j, 50d);
                lowBaseline.add(j, 150d);
            }
        	mRenderer.addXTextLabel(j, String.valueOf(j));
        	labelCount++;
            
        }

        // Order matters: the touch listener's index checks and the renderers from getTendencyView
        // both depend on these positions.
        mDataset.addSeries(speedSeries);
        mDataset.addSeries(rpmSeries);
        mDataset.addSeries(highBaseline);
        mDataset.addSeries(lowBaseline);
        mDataset.addSeries(highSpeedline);

        mChartView.repaint();
    }
    
    /**
     * Full rebuild used when the chart view is first created. It runs the same data steps as
     * update, then adds a fresh set of five series renderers.
     */
    public void getTendencyView(){
    	
    	mDataset.clear();
    	
        highBaseline.clear();
        lowBaseline.clear();
        highSpeedline.clear();


        int xMaxLength = 0;
        double maxX=0d,maxXValue_chart,maxYValue_chart;
        // Clears the renderers from earlier calls, so each call ends with exactly five, one per
        // series.
        mRenderer.removeAllRenderers();

    	
    	maxX=speedSeries.getItemCount()==0 ? 0:speedSeries.getX(speedSeries.getItemCount()-1);
    	
        xMaxLength=(int)(maxX+1);

        maxYValue_chart=0d;maxXValue_chart=0d;
        int count = speedSeries.getItemCount();
        if(count != 0){
        	maxYValue_chart = speedSeries.getY(0);
            maxXValue_chart = speedSeries.getX(0);
            double maxrpm=rpmSeries.getY(0);
        	for (int k = 1; k < count; k++) {
            	if(speedSeries.getY(k) > maxYValue_chart){
            		maxYValue_chart = speedSeries.getY(k);
            		maxXValue_chart = speedSeries.getX(k);
            		maxrpm=rpmSeries.getY(k);
            	}
            }
        	maxrpm=maxrpm*100;
            BigDecimal bd = new BigDecimal(maxYValue_chart);  
            bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);  
            BigDecimal bd1 = new BigDecimal(maxXValue_chart);  
            bd1 = bd1.setScale(3, BigDecimal.ROUND_HALF_UP); 
            BigDecimal bd2=new BigDecimal(maxrpm);
            bd2=bd2.setScale(0, BigDecimal.ROUND_HALF_UP);
        	mRenderer.setChartTitle(getString(R.string.custom_fragment_5)+bd+getString(R.string.custom_fragment_6)+bd1+getString(R.string.custom_fragment_7)+bd2+getString(R.string.custom_fragment_10));
        }else{
        	maxYValue_chart=0;
        	maxXValue_chart=0;
        	mRenderer.setChartTitle("");
        }

        highSpeedline.add(0d, maxYValue_chart);
        highSpeedline.add(maxXValue_chart, maxYValue_chart);
        highSpeedline.add(maxXValue_chart,0d);
    
        for (int j = 0; j <= xMaxLength; j++) {
        	
        	if (j == 0 || j == xMaxLength) {
                highBaseline.add(j, 50d);
                lowBaseline.add(j, 150d);
            }

        	mRenderer.addXTextLabel(j, String.valueOf(j));
        	labelCount++;
            
        }

        mDataset.addSeries(speedSeries);
        mDataset.addSeries(rpmSeries);
        mDataset.addSeries(highBaseline);
        mDataset.addSeries(lowBaseline);
        mDataset.addSeries(highSpeedline);
        
        // Renderers in order: speed, rpm (red), highBaseline, lowBaseline, highSpeedline.
        XYSeriesRenderer r = new XYSeriesRenderer();
        // Each series is drawn with the renderer at the same index, so these additions must keep
        // the addSeries order above.
        mRenderer.addSeriesRenderer(r);
        r.setPointStyle(PointStyle.CIRCLE);
        r.setFillPoints(true);

        XYSeriesRenderer r1 = new XYSeriesRenderer();
        mRenderer.addSeriesRenderer(r1);
        r1.setPointStyle(PointStyle.CIRCLE);
        r1.setFillPoints(true);
        r1.setColor(Color.RED);

        
    
        //容差
        XYSeriesRenderer baselineHigh = new XYSeriesRenderer();
        mRenderer.addSeriesRenderer(baselineHigh);
        baselineHigh.setPointStyle(PointStyle.POINT);
        baselineHigh.setPointStrokeWidth(spToPx(5));
        baselineHigh.setStroke(BasicStroke.DASHED);
        // The alpha values of 80 and 50 keep the dashed guide lines faint behind the data.
        baselineHigh.setColor(Color.argb(80, 0, 100, 200));
        
        XYSeriesRenderer baselineLow = new XYSeriesRenderer();
        mRenderer.addSeriesRenderer(baselineLow);
        baselineLow.setPointStyle(PointStyle.POINT);
        baselineLow.setPointStrokeWidth(spToPx(5));
        baselineLow.setStroke(BasicStroke.DASHED);
        baselineLow.setColor(Color.argb(50, 200, 0, 0)); 
        
        XYSeriesRenderer highSpeedRenderer = new XYSeriesRenderer();
        mRenderer.addSeriesRenderer(highSpeedRenderer);
        highSpeedRenderer.setPointStyle(PointStyle.POINT);
        highSpeedRenderer.setPointStrokeWidth(spToPx(5));
        highSpeedRenderer.setStroke(BasicStroke.SOLID);
        highSpeedRenderer.setColor(Color.rgb(0,0,0));


        mChartView.repaint();
    }
    
    //sp转换为像素
  	private int spToPx(int size) {
        // Converts sp to pixels using the display metrics and truncates toward zero, so 15 sp at a
        // scale of 2.0 gives 30.
        Resources r = getResources();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,size,r.getDisplayMetrics());
     }


}
