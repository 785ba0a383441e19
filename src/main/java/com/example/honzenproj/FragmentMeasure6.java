/*
 * Runs a timed acceleration test that plots vehicle speed from GPS and engine speed from broadcast
 * measurements against elapsed time. The start button turns on GPS updates and sets CurTestState
 * to 1. The first location update moves the state to 2 and opens the countdown activity. The
 * countdown-end broadcast moves it to 3, and a throttle reading above 0.5 in the measurement
 * broadcast starts a 25 ms tick timer and moves it to 4. In state 4, each location update adds a
 * speed point and an rpm point to the chart fragment cf, using the latest rpm kept by the
 * measurement receiver. The stop button and onDestroyView remove the GPS listeners and cancel the
 * timer.
 */
package com.example.honzenproj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentMeasure6 extends Fragment{
	
	private TextView text;
	private Button btn;
	/**
	 * Timer period in milliseconds; elapsed time is mCount * TIMER_TICKS, so 40 ticks make 1 s.
	 */
	private int TIMER_TICKS = 25;
	/**
	 * Ticks per second: 1000 / 25 = 40.
	 */
	private int COUNT_PER_SEC = 1000/TIMER_TICKS;
	private volatile int mCount = 0; // counted by the timer thread, read on the UI thread
	private LocationManager lm;
    /**
     * Latest GPS speed in km/h, written by the location listener and read by the measurement
     * receiver when recording starts.
     */
    private float CurSpeed;
    /**
     * Dash counter for updateView; it cycles from 0 to 11.
     */
    private int GPSdisp = 0;

    /**
     * Test phase: 0 idle, 1 GPS requested, 2 countdown running, 3 waiting for throttle, 4
     * recording. It is set by the button, both receivers and the location listener.
     */
    private int CurTestState = 0;
    /**
     * Chart fragment, replaced by InitInterFace on each start, so callers must reach the chart
     * through this field rather than a kept copy.
     */
    CustomFragment1 cf;
    private int debug_count = 0;

    DashboardView dashboardView0;
    DashboardView dashboardView1;
    
    /**
     * Engine speed divided by 100 from the latest measurement broadcast in state 4, paired with
     * each GPS speed point.
     */
    private float rpm100Cur;
    
    private MsgReceiver msgReceiver;
    private MsgReceiver1 msgReceiver1;
    
    private Timer mTimer;
    private static final int IMAGE_ENABLE_ZOOM = 1;
    
    /**
     * Next slot in speedRecord, from 0 to 4; it is reset on entering state 2.
     */
    private int count_A = 0;
    /**
     * Last five speeds seen in state 2, checked for all zeros after every fifth location update.
     */
    private float[] speedRecord = new float[5]; 
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState); 
              
    }  
   
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {
    	CurTestState = 0;

        View v = inflater.inflate(R.layout.fragment_measure6, container, false); 
        dashboardView0 = (DashboardView)v.findViewById(R.id.dashboardView06);
        dashboardView1 = (DashboardView)v.findViewById(R.id.dashboardView16);
        
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE); 
        DisplayMetrics dm = new DisplayMetrics(); 
        wm.getDefaultDisplay().getMetrics(dm); 
        int width = dm.widthPixels;  
        float scale = dm.density;
        // Width in dp. For example, 1080 px at density 3 gives 360, so each gauge radius is 88 and
        // each pointer radius is 70.
        int screenWidth = (int)(width/scale);
        
        dashboardView0.setRadius((screenWidth/4)-2);
        dashboardView1.setRadius((screenWidth/4)-2);
       
        // Two coloured stripe bands, shared by both gauges.
        List<HighlightCR> highlight1 = new ArrayList<HighlightCR>();
		highlight1.add(new HighlightCR(180, 120 , Color.parseColor("#03A9F4")));
		highlight1.add(new HighlightCR(300, 60 , Color.parseColor("#FFA000")));
		
		dashboardView0.setStripeHighlightColorAndRange(highlight1);
		dashboardView1.setStripeHighlightColorAndRange(highlight1);
		
		dashboardView0.setPointerRadius((screenWidth/4)-20);
		dashboardView1.setPointerRadius((screenWidth/4)-20);
        
     // Initialize fragment and set it
		cf = new CustomFragment1();
		// Puts an empty chart in the container when the view is created; starting a test swaps in
		// another through InitInterFace.
		getActivity()
				.getFragmentManager()
				.beginTransaction()
				.replace(R.id.trend_container6, cf)
				.commit();
		
		
	    //获取位置服务的管理器
	    lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        
        btn = (Button) v.findViewById(R.id.button1_measure6);
        text = (TextView) v.findViewById(R.id.text1_measure6);

        //注册广播接收器
        msgReceiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.honzenproj.ACTION_MEASURE_STATE_UPDATE_TEST");
        // Both receivers are registered on the activity, so onDestroyView must unregister them.
        // The measurement receiver drives the rpm gauge even while no test runs.
        getActivity().registerReceiver(msgReceiver, intentFilter);
        
        msgReceiver1 = new MsgReceiver1();
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("com.example.honzenproj.ACTION_DAO_JI_SHI_END");
        getActivity().registerReceiver(msgReceiver1, intentFilter1);
        
        //为按钮添加事件监听
        btn.setOnClickListener(new View.OnClickListener() { // 开始或停止测试
            @Override 
            public void onClick(View v) { 
            	// The button label decides the action: the start label begins a test, and any
            	// other label stops it.
            	if ((btn.getText().toString()).equals(getString(R.string.fragment56_btn_name0)))  //开始测试
                {
            		debug_count = 0;
            		GPSdisp = 0;
            		
            		// Without GPS the user is sent to the location settings, and the state and
            		// label stay as they were, so the next press tries again.
            		if (!lm.isProviderEnabled( LocationManager.GPS_PROVIDER ))
                    {
                    	//弹提示
                    	Toast.makeText(getActivity().getApplicationContext(),  getString(R.string.commom_tip2), Toast.LENGTH_SHORT).show();
                    	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    	startActivityForResult(intent,0);
                    	
                    }
                    else
                    {
                    	lm.getBestProvider(getCriteria(), true);
                        
                        //获取GPS状态的监听
                        lm.addGpsStatusListener(listener);
                        //绑定监听
                        lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 0,locationListener); 
                        
                        // Resets the speed gauge and the chart before any location update is
                        // handled; the listener only plots once the state reaches 4.
                        InitInterFace();
                        
                        text.setText(getString(R.string.commom_tip11));
                        CurTestState = 1; //连接定位但未开始记录数据
                        btn.setText(getString(R.string.fragment56_btn_name1));	
                    }
               
                    
                }   
                else 
                {
            		//文本框提示
            		CurTestState = 0;
            		// Removing the listeners and cancelling the timer stops new points. Setting
            		// the state to 0 also keeps the measurement receiver from starting a
            		// recording.
            		lm.removeUpdates(locationListener);
            		lm.removeGpsStatusListener(listener);
            		if(mTimer != null)
            		{
            			mTimer.cancel();
            		}
            		text.setText(getString(R.string.fragment56_tip1));
            		
            		//初始化曲线
            		cf.isZoom = true;
            		// Clears the chart view and calls onResume, the same reset mHandler performs
            		// for IMAGE_ENABLE_ZOOM.
            		cf.mChartView = null;
            		cf.onResume();
            		//~初始化曲线

                	btn.setText(getString(R.string.fragment56_btn_name0));	
                	
               
                }   
            } 
        }); 
        
        return v; 
    } 
    
     @Override
     public void onDestroyView(){
    	 super.onDestroyView();
    	//注销广播接收器
    	 getActivity().unregisterReceiver(msgReceiver);
    	 getActivity().unregisterReceiver(msgReceiver1);
    	 
    	//窗口关闭时不在后台进行GPS定位
    	 lm.removeUpdates(locationListener);
    	 lm.removeGpsStatusListener(listener);
         if(mTimer != null)
         {
        	 mTimer.cancel();
         }
     }
     
     
     
     
     //在Handler对象中对消息进行处理，对主线程上的对象进行操作
     private Handler mHandler = new Handler(){ 
         // Bound to the looper of the thread that constructs the fragment; only IMAGE_ENABLE_ZOOM
         // is handled.
         @Override
         public void handleMessage(Message msg){ 
             switch(msg.what){
             case IMAGE_ENABLE_ZOOM:
            	 cf.isZoom = true;
         		 cf.mChartView = null;
         		 cf.onResume();
                 break;
             } 
         }
     };
     
     
     //定义一个内部类继承BroadcastReceiver
     private class MsgReceiver extends BroadcastReceiver{
         @Override
         public void onReceive(Context context, Intent intent) 
         {
             // Index 0 of the shared measurement list is read as engine speed and index 1 as
             // throttle, so the list must hold at least two entries before this broadcast arrives.
             MyApp application = (MyApp)getActivity().getApplication();
             float fThrottle100 = application.m_arrayList_meas.get(1).fValue;//百分比
             float fRpm1000 = application.m_arrayList_meas.get(0).fValue;
             // For example, 3500 at index 0 gives 3.5 on the gauge and 35 for the chart.
             fRpm1000 = fRpm1000/1000;
             float fRpm100 = application.m_arrayList_meas.get(0).fValue;
             fRpm100 = fRpm100/100;
             
             dashboardView0.setRealTimeValue(fRpm1000);
             dashboardView0.invalidate();
             
             
             // In state 4 only the latest value is kept; points are added on location updates, so
             // speed and rpm share one time base.
             if (CurTestState==4)
             {
            	 //采点
            	 rpm100Cur = fRpm100;
             }
             
             
             if (CurTestState==3)
             {
            	 // Throttle above 0.5 starts the run: mCount is zeroed and the timer thread
            	 // increments it every 25 ms.
            	 if(fThrottle100>0.5)//开始采点
            	 {
                 	 mCount = 0;

                     mTimer = new Timer();
                     mTimer.schedule(new TimerTask() {
                         @Override
                         public void run() {
                             mCount++;
                     		}
                     },TIMER_TICKS,TIMER_TICKS);
                   
	                // mCount was just zeroed, so this first point lies at or near time 0 with the
	                // current GPS speed.
	                double td = mCount*TIMER_TICKS;
	                float fTime = (float)(td/1000);//时间s
	                
	                dashboardView1.setRealTimeValue(CurSpeed);
	                dashboardView1.invalidate();
	                
	                cf.speedSeries.add(fTime, CurSpeed);
	                cf.rpmSeries.add(fTime,fRpm100);
	                cf.update();
	                
                	 // While the state stays 4, later broadcasts only update rpm100Cur and no
                	 // further timer is created.
                	 CurTestState = 4;
            	 }
             	}            
         }
     }
    
     //定义一个内部类继承BroadcastReceiver
     private class MsgReceiver1 extends BroadcastReceiver{
         @Override
         public void onReceive(Context context, Intent intent) 
         {
             // The countdown has ended, so the next throttle reading above 0.5 starts recording.
             CurTestState = 3;
             text.setText(getString(R.string.fragment56_tip2));
         }
     }

    //定义一个位置监听器
    private LocationListener locationListener = new LocationListener(){
    	//位置发生改变后调用
		@Override
		public void onLocationChanged(Location location) 
		{
            //启动文本定位信息
            if (CurTestState==4)
            {
                // Redraws the dash progress text on each location update while recording.
                updateView(location);	
                
			
            }
            	    
		    if (location.hasSpeed())
			{
		    	// Converts m/s to km/h, then adds 3 km/h from 10 km/h up; for example, 5 m/s gives
		    	// 18, then 21.
		    	CurSpeed = (float) (location.getSpeed() * 3.6);
		    	
		    	if( CurSpeed >= 10.0 )
		    	{
		    		CurSpeed += 3.;
		    	}
				
			}
			
		    // This is checked before the state 1 branch, so the update that moves the state from 1
		    // to 2 is not stored in speedRecord.
		    if(CurTestState==2)//没有加速起来
		    {
		    	speedRecord[count_A] = CurSpeed;
		    	count_A++;
		    	if (count_A==5)
		    	{
		    		count_A = 0;
		    		// Five zero speeds in a row while the countdown runs send ACTION_WAIT_STOP;
		    		// the window restarts after every fifth update.
		    		if(speedRecord[0]==0&&speedRecord[1]==0&&speedRecord[2]==0&&speedRecord[3]==0&&speedRecord[4]==0)
		    		{
		    			Intent intent = new Intent("com.example.honzenproj.ACTION_WAIT_STOP");   
		                getActivity().sendBroadcast(intent);
		    		}
		    	}          	
		    }
			// First location update after starting: shows the tip and opens the countdown
			// activity, whose end broadcast moves the state to 3.
			if(CurTestState==1)
			{ 
				text.setText(getString(R.string.fragment56_tip3));
				CurTestState = 2;
				count_A = 0;
        	    
				//弹出倒计时
		    	Intent it = new Intent(getActivity(), ActivityDaoJingShi.class);
			    startActivity(it);
			    //进入倒计时
			   
			}

			if(CurTestState==4)
			{
                // Elapsed seconds from the tick count; for example, mCount 120 gives 3.0 s.
                double td = mCount*TIMER_TICKS;
                float fTime = (float)(td/1000);//时间s
                
	            // Speed rounded half up to one decimal; for example, 21.36 becomes 21.4.
	            float fSpeed = new BigDecimal(CurSpeed).setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
	            dashboardView1.setRealTimeValue(fSpeed);
	            dashboardView1.invalidate();
	                
	            cf.speedSeries.add(fTime,fSpeed);
	            // rpm100Cur holds the latest value from the measurement receiver, so both series
	            // get points at the same times.
	            cf.rpmSeries.add(fTime, rpm100Cur);
	            cf.update();
				
			}
		}
		//定位状态发生改变后调用
		@Override
		public void onStatusChanged(String provider, int status, 
				Bundle extras) {
			switch (status) {
			case LocationProvider.AVAILABLE :break;
			case LocationProvider.OUT_OF_SERVICE:break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:break;
			}
		}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
    	
    };
    
    
    /**
     * On satellite status events, walks the reported satellite list, bounded by the reported
     * maximum; other events do nothing.
     */
    GpsStatus.Listener listener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
            //第一次定位
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                break;
            //卫星状态改变
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            //获取当前状态
            GpsStatus gpsStatus=lm.getGpsStatus(null);
            //获取卫星颗数的默认最大值
            int maxSatellites = gpsStatus.getMaxSatellites();           
            //创建一个迭代器保存所有卫星
            Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
            int count = 0;
            while (iters.hasNext() && count <= maxSatellites) {
                count++;
                iters.next();
                }
                break;
            //定位启动
            case GpsStatus.GPS_EVENT_STARTED:
                break;
            //定位结束
            case GpsStatus.GPS_EVENT_STOPPED:
                break;
                }
        };
    };

	
	/**
	 * Shows progress as dashes. The first call writes one dash, the next ten append one each, and
	 * the twelfth clears the text and restarts, so at most 11 dashes show. A null location clears
	 * the text.
	 */
	private void updateView(Location location) 
	{
		if (location != null) 
		{
			if(GPSdisp==0)
			{
				text.setText("-");
				GPSdisp++;
			}
			else if (GPSdisp==11)
			{
				text.setText("");
				GPSdisp=0;
			}
			else
			{
				  text.append("-");
				  GPSdisp++;
			}

		}
		else
		{
			//清空TextView上的信息
			text.getEditableText().clear();
		}
		
	}
	
	//用来设置附加的要求，比如精确度、低耗电、是否要求海拔等信息
	private Criteria getCriteria()
	{
	    Criteria criteria=new Criteria();
	    //设置定位精确度    Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
	    criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    //设置是否要求速度
	    criteria.setSpeedRequired(false);
	    //设置是否允许运营商收费
	    criteria.setCostAllowed(false);
	    //设置是否需要方位信息
	    criteria.setBearingRequired(false);
	    //设置是否需要海拔信息
	    criteria.setAltitudeRequired(false);
	    //设置对电源的需求
	    criteria.setPowerRequirement(Criteria.POWER_LOW);    
	    return criteria;
	}

	
	/**
	 * Resets the speed gauge to 0 and puts a new chart fragment into trend_container6, replacing
	 * cf, so points from the previous run are no longer shown.
	 */
	private void InitInterFace()
	{
		//初始化显示数据
        dashboardView1.setRealTimeValue(0);
        dashboardView1.invalidate();
		//初始化曲线
		cf = new CustomFragment1();
		getActivity()
				.getFragmentManager()
				.beginTransaction()
				.replace(R.id.trend_container6, cf)
				.commit();
		//~初始化曲线
	}
}
