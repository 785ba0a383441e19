/*
 * Times a 200 m run from a standing start and shows the results on dials and a chart. Speed comes
 * from GPS fixes, and engine readings come from broadcasts. CurTestState drives the run: the start
 * button sets state 1, the first fix sets 2 and opens ActivityDaoJingShi, ACTION_DAO_JI_SHI_END
 * sets 3, a throttle reading above 0.5 starts a 25 ms tick timer and sets 4, and crossing 200 m
 * returns to 0. The location callback, the two broadcast receivers and the button all read and
 * write this shared state and the baseline fields. The stop button and onDestroyView remove the
 * listeners and cancel the timer at any point.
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

public class FragmentMeasure5 extends Fragment {

    public static final String ACTION_WAIT_STOP="com.example.honzenproj.ACTION_WAIT_STOP";

    DashboardView dashboardView0,dashboardView1,dashboardView2,dashboardView3;
    private MsgReceiver msgReceiver;
    private MsgReceiver1 msgReceiver1;
    private Button btn;
    private TextView text;
    private LocationManager lm;
    /**
     * LastLocation, LastTime and LastDistance hold the previous fix used in state 4. They are the
     * base for the next distance step and for the 200 m interpolation, and they are seeded when
     * the timer starts.
     */
    private Location LastLocation;
    private Location CurLocation;
    private float LastTime;
    private float CurSpeed;
    private double TotalDistance;
    private double LastDistance;
    /**
     * Tick period in milliseconds. Elapsed seconds are mCount*TIMER_TICKS/1000.0, so 440 ticks
     * read as 11.0 s.
     */
    private int TIMER_TICKS=25;
    private int COUNT_PER_SEC=1000 / TIMER_TICKS;
    private Timer mTimer;
    private volatile int mCount = 0; // counted by the timer thread, read on the UI thread
    private int GPSdisp=0;
    /**
     * 0 idle, 1 waiting for the first fix, 2 sampling speed during ActivityDaoJingShi, 3 waiting
     * for throttle, 4 timing the run.
     */
    private int CurTestState=0;
    private int debug_count=0;
    private int count_A=0;
    /**
     * Five km/h samples taken in state 2, with count_A as the write index.
     */
    private float []speedRecord=new float[5];
    CustomFragment cf;
    private static final int IMAGE_ENABLE_ZOOM = 1;
    /**
     * Bound to the Looper of the thread that builds the fragment. The end-of-run path posts here
     * so the chart is rebuilt after the location callback has returned.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {

            MyApp myapp= (MyApp) getActivity().getApplication();

            switch(msg.what){
                case IMAGE_ENABLE_ZOOM: //启用缩放图片功能
                    // These are the same steps as the stop button: flag zoom, drop the chart view,
                    // then call the chart fragment's onResume.
                    cf.isZoom=true;
                    cf.mChartView=null;
                    cf.onResume();
                    break;
            }
        }
    };
    public FragmentMeasure5() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each new view starts idle, even if an earlier view was mid-run.
        CurTestState=0;

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_measure5, container, false);

        dashboardView0=(DashboardView) v.findViewById(R.id.dashboardView0);
        dashboardView1=(DashboardView) v.findViewById(R.id.dashboardView1);
        dashboardView2=(DashboardView) v.findViewById(R.id.dashboardView2);
        dashboardView3=(DashboardView) v.findViewById(R.id.dashboardView3);

        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        int width=dm.widthPixels;
        float density=dm.density;
        // Width in density-independent units, for example 1080 px at density 3 gives 360.
        int screenWidth=(int)(width/density);


        // With a width of 360 this gives a radius of 88, and a pointer radius of 70 below.
        dashboardView0.setRadius(screenWidth/4-2);
        dashboardView1.setRadius(screenWidth/4-2);
        dashboardView2.setRadius(screenWidth/4-2);
        dashboardView3.setRadius(screenWidth/4-2);

        // All four dials share this one highlight list.
        List<HighlightCR> highlight1=new ArrayList<HighlightCR>();
        highlight1.add(new HighlightCR(180,120,Color.parseColor("#03A9F4")));
        highlight1.add(new HighlightCR(300,60,Color.parseColor("#FFA000")));
        dashboardView0.setStripeHighlightColorAndRange(highlight1);
        dashboardView1.setStripeHighlightColorAndRange(highlight1);
        dashboardView2.setStripeHighlightColorAndRange(highlight1);
        dashboardView3.setStripeHighlightColorAndRange(highlight1);

        dashboardView0.setPointerRadius(screenWidth/4-20);
        dashboardView1.setPointerRadius(screenWidth/4-20);
        dashboardView2.setPointerRadius(screenWidth/4-20);
        dashboardView3.setPointerRadius(screenWidth/4-20);

        //创建一个Fragment自定义类
        cf=new CustomFragment();
        //将创建的Fragment显示到前端
        getActivity().getFragmentManager().beginTransaction().replace(R.id.trend_container,cf).commit();

        //获取位置管理器
        lm=(LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);


        btn=(Button)v.findViewById(R.id.button1_measure5);
        text=(TextView)v.findViewById(R.id.text1_measure5);

        //注册msgReceiver接收机
        msgReceiver=new MsgReceiver();
        // Both receivers are registered here and unregistered in onDestroyView, so they live only
        // while this view exists.
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.example.honzenproj.ACTION_MEASURE_STATE_UPDATE_TEST");
        getActivity().registerReceiver(msgReceiver,intentFilter);
        //注册msgReceiver1接收机
        msgReceiver1=new MsgReceiver1();
        IntentFilter intentFilter1=new IntentFilter();
        intentFilter1.addAction("com.example.honzenproj.ACTION_DAO_JI_SHI_END");
        getActivity().registerReceiver(msgReceiver1,intentFilter1);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button label doubles as the state: the name0 label means idle, so a click
                // starts a run, and any other label means the click stops it.
                if(btn.getText().toString().equals(getString(R.string.fragment56_btn_name0))) {
                    debug_count = 0;
                    GPSdisp = 0;
                    //当GPS或定位功能没有打开时提醒用户开启
                    if (!lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                        // The state and label stay unchanged, so the user must press start again
                        // after enabling GPS.
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip2), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                        startActivityForResult(intent, 0);
                    } else {
                        // Updates are requested from GPS_PROVIDER directly, at most once every
                        // 1000 ms with no minimum distance, whatever getBestProvider returns.
                        lm.getBestProvider(getCriteria(), true);
                        lm.addGpsStatusListener(listener);
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);

                        // Zeroes dials 1–3 and swaps in a fresh chart before the first fix can
                        // arrive.
                        InitInterFace();
                        text.setText(getString(R.string.commom_tip11));
                        CurTestState = 1;
                        btn.setText(getString(R.string.fragment56_btn_name1));
                    }
                }
                else
                {
                    // Stops everything without a result; the chart is switched to zoom directly,
                    // not through mHandler.
                    CurTestState=0;
                    lm.removeUpdates(locationListener);
                    lm.removeGpsStatusListener(listener);
                    //取消计数
                    if(mTimer!=null)
                        mTimer.cancel();
                    text.setText(getString(R.string.fragment56_tip1));

                    //更新图片
                    cf.isZoom=true;
                    cf.mChartView=null;
                    cf.onResume();

                    btn.setText(getString(R.string.fragment56_btn_name0));
                }

            }
        });
        return v;
    }
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            //如果位置发生变化,重新显示

            if(CurTestState==4) {
                updateView(location);
            }
            // Stored in every state, so the throttle trigger in MsgReceiver can seed LastLocation
            // from the latest fix.
            CurLocation=location;
            if(location.hasSpeed())
            {
                // Converts m/s to km/h, and readings of 10 km/h or more get 3 added: 5 m/s gives
                // 18, then 21.
                CurSpeed=(float)(location.getSpeed()*3.6);
                if(CurSpeed>=10)
                {
                    CurSpeed=CurSpeed+3;
                }
            }
            // This check runs before the state 1 check, so the fix that moves state 1 to 2 is not
            // sampled. Every fifth sample the window is tested, and five zero speeds broadcast
            // ACTION_WAIT_STOP.
            if(CurTestState==2)
            {
                speedRecord[count_A]=CurSpeed;
                count_A++;
                if(count_A==5)
                {
                    count_A=0;
                    if((speedRecord[0]==0)&&(speedRecord[1]==0)&&(speedRecord[2]==0)&&(speedRecord[3]==0)&&(speedRecord[4]==0))
                    {
                        //发送广播等待关闭节气阀
                        Intent intent=new Intent(ACTION_WAIT_STOP);
                        getActivity().sendBroadcast(intent);
                    }
                }
            }
            // The first fix after start ends the wait for GPS and opens ActivityDaoJingShi.
            if(CurTestState==1)
            {
                text.setText(getString(R.string.fragment56_tip3));

                CurTestState=2;
                count_A=0;
                Intent it_back=new Intent(getActivity(), ActivityDaoJingShi.class);
                startActivity(it_back);
            }
            if(CurTestState==4){

                // mCount is written by the timer thread. Its int product divided by 1000.0 gives
                // seconds.
                float CurRunTime=(float)(mCount * TIMER_TICKS/ 1000.0);

                // 纬度
                double ΦA = LastLocation.getLatitude();
                // 经度
                double λA = LastLocation.getLongitude();
                double ΦB=CurLocation.getLatitude();
                double λB=CurLocation.getLongitude();
                //计算两点间距离（米）
                double s=gps2m(ΦA,λA,ΦB,λB);
                // Steps under 1 m count as zero. LastLocation still moves to this fix below, so
                // movement under about 1 m per fix never adds up.
                if (s<1.0)
                    s=0;
                TotalDistance+=s;

                // True only on the fix that first reaches 200 m.
                if((TotalDistance>=200)&&(LastDistance<200))
                {
                    // Linear interpolation over the last step. With LastTime 10.0, CurRunTime
                    // 11.0, LastDistance 190 and TotalDistance 215, this gives 10 + 1.0·10/25 =
                    // 10.4 s.
                    float TestRunTime=(float)(LastTime+(CurRunTime-LastTime)*(200-LastDistance)/(TotalDistance-LastDistance));

                    // The float's exact binary value is rounded half-up to 3 places for time and 1
                    // place for speed.
                    BigDecimal   b   =   new   BigDecimal(TestRunTime);
                    float   fRunTime   =   b.setScale(3,   BigDecimal.ROUND_HALF_UP).floatValue();
                    BigDecimal   b1   =   new   BigDecimal(CurSpeed);
                    float   fSpeed   =   b1.setScale(1,   BigDecimal.ROUND_HALF_UP).floatValue();

                    //dashboardView进行刷新
                    dashboardView1.setRealTimeValue(fSpeed);
                    dashboardView1.invalidate();
                    // The distance dial shows exactly 200, not the overshoot.
                    dashboardView2.setRealTimeValue(200f);
                    dashboardView2.invalidate();
                    dashboardView3.setRealTimeValue(fRunTime);
                    dashboardView3.invalidate();

                    //添加参数，要加一个时间
                    cf.distanceSeries.add(fRunTime,200.0);
                    //添加速度曲线参数
                    cf.speedSeries.add(fRunTime,fSpeed);
                    // The run ends here: state 0, listeners removed, timer cancelled and the label
                    // back to start, which matches the stop button.
                    CurTestState=0;
                    lm.removeUpdates(locationListener);
                    lm.removeGpsStatusListener(listener);
                    //取消计数
                    if(mTimer!=null)
                        mTimer.cancel();
                    text.setText(getString(R.string.fragment56_tip4));

                    btn.setText(getString(R.string.fragment56_btn_name0));

                    // No cf.update() is called on this path. The final points appear when the
                    // handler rebuilds the chart.
                    mHandler.obtainMessage(IMAGE_ENABLE_ZOOM).sendToTarget();;
                }
                else {

                    BigDecimal   b   =   new   BigDecimal(CurSpeed);
                    float   fSpeed   =   b.setScale(1,   BigDecimal.ROUND_HALF_UP).floatValue();
                    //dashboardView进行刷新
                    dashboardView1.setRealTimeValue(fSpeed);
                    dashboardView1.invalidate();

                    // Distance is rounded half-up to 2 places and used as a float for the dial and
                    // as a double for the chart.
                    BigDecimal   b1   =   new   BigDecimal(TotalDistance);
                    b1   =   b1.setScale(2,   BigDecimal.ROUND_HALF_UP);
                    float   fDistance   =   b1.floatValue();
                    double dDistance=b1.doubleValue();
                    dashboardView2.setRealTimeValue(fDistance);
                    dashboardView2.invalidate();

                    dashboardView3.setRealTimeValue(CurRunTime);
                    dashboardView3.invalidate();

                    //添加参数，要加一个时间
                    cf.distanceSeries.add(CurRunTime,dDistance);
                    //添加速度曲线参数
                    cf.speedSeries.add(CurRunTime,fSpeed);
                    // This redraws the chart on each fix before the 200 m crossing.
                    cf.update();

                    // Advances the baseline for the next step and for a later interpolation.
                    LastLocation=CurLocation;
                    LastDistance=TotalDistance;
                    LastTime=CurRunTime;

                }
            }
        }
    };

    // 地球的半径
    private final double  EARTH_RADIUS= 6378137.0;
    /**
     * Haversine great-circle distance in metres on a sphere of radius EARTH_RADIUS. A latitude
     * change of 0.001° gives 1.745e-5 rad × 6378137 ≈ 111.3 m.
     */
    private double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {

        double  radLat1=(lat_a*Math.PI / 180.0);
        double  radLat2=(lat_b*Math.PI / 180.0);
        double a = radLat1- radLat2;
        double b =(lng_a -  lng_b)*Math.PI / 180.0;

        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s= s*EARTH_RADIUS;

        return s;
    }

    @Override
    public void onDestroyView() {
        // Undoes the receiver registration from onCreateView. It also removes the location
        // listeners and cancels the timer, which are safe to call even if no run started.
        super.onDestroyView();
        //销毁广播
        getActivity().unregisterReceiver(msgReceiver);
        getActivity().unregisterReceiver(msgReceiver1);
        lm.removeUpdates(locationListener);
        lm.removeGpsStatusListener(listener);
        //取消计数
        if(mTimer!=null)
            mTimer.cancel();
    }
    /**
     * Registered on start and removed on stop or at the end of the run. On each satellite status
     * event it walks the reported satellites.
     */
    GpsStatus.Listener listener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            switch (event) {
                //状态改变的事件--卫星定位状态改变
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    //获取当前状态--更新卫星状态
                    GpsStatus gpsStatus = lm.getGpsStatus(null);
                    //获取卫星颗数的默认最大值
                    int maxSatellites = gpsStatus.getMaxSatellites();
                    //创建一个迭代器保存所有卫星
                    Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                    int count = 0;
                    // Stops after at most maxSatellites + 1 steps.
                    while (iters.hasNext() && count <= maxSatellites) {

                        iters.next();
                        count++;
                    }
                    break;
            }
        }
    };
    //定义一个更新显示的方法
    private void updateView(Location location) {

        // Shows a progress bar of dashes, one per fix in state 4. It goes from 1 dash up to 11,
        // then blanks on the 12th fix and starts again.
        if (location != null) {
            if(GPSdisp==0)
            {
                text.setText("-");
                GPSdisp++;
            }
            else
            {
                if(GPSdisp==11)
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
        } else {
            //清空显示文本
            text.getEditableText().clear();
        }
    }
    //返回定位条件
    private Criteria getCriteria() {
        // Used only for the getBestProvider query when a run starts.
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_FINE); //设置定位精准度
        c.setSpeedRequired(false);
        c.setCostAllowed(false);
        c.setBearingRequired(false);
        c.setAltitudeRequired(false);
        c.setPowerRequirement(Criteria.POWER_LOW); //设置低耗电模式
        return c;
    }

    /**
     * Dial 0 is not reset because MsgReceiver refreshes it on every broadcast.
     */
    private void InitInterFace()
    {
        //dashboardView进行刷新
        dashboardView1.setRealTimeValue(0)	;
        dashboardView1.invalidate();
        //dashboardView进行刷新
        dashboardView2.setRealTimeValue(0);
        dashboardView2.invalidate();
        //dashboardView进行刷新
        dashboardView3.setRealTimeValue(0);
        dashboardView3.invalidate();

        //创建一个Fragment自定义类
        cf=new CustomFragment();
        //将创建的Fragment显示到前端
        getActivity().getFragmentManager().beginTransaction().replace(R.id.trend_container,cf).commit();
    }
    /**
     * Reads the shared measurement list on every ACTION_MEASURE_STATE_UPDATE_TEST broadcast. Index
     * 0 is engine speed and index 1 is throttle.
     */
    private class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyApp myapp=(MyApp) getActivity().getApplication();

            float fThrottle=myapp.m_arrayList_meas.get(1).fValue;
            // A reading of 3500 shows 3.5 on dial 0 and plots as 35 on the chart.
            float fRateRpm=myapp.m_arrayList_meas.get(0).fValue/1000.f;
            float fRpm=myapp.m_arrayList_meas.get(0).fValue/100.f;
            //dashboardView进行刷新
            dashboardView0.setRealTimeValue(fRateRpm);
            dashboardView0.invalidate();

            // Adds engine speed to the chart at the current tick time while a run is being timed.
            if(CurTestState==4)
            {

                float   CurRunTime=(float)(mCount * TIMER_TICKS/ 1000.0);
                //添加参数，要加一个时间
                cf.rpmSeries.add(CurRunTime,fRpm);

            }
            // The start trigger fires only once, because state moves to 4 below.
            if((CurTestState==3)&&(fThrottle>0.5))
            {
                //开始
                // 重新计时
                mCount = 0;
                //开始定时
                //调用定时器 记时
                mTimer = new Timer();
                // First tick after 25 ms, then every 25 ms. The counter wraps at 65500 ticks,
                // which is 1637.5 s.
                mTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // 每次循环Count加1
                        mCount++;
                        // 当Count达到65500时，将其重置为0
                        if (mCount == 65500) {
                            mCount = 0;
                        }
                    }
                }, TIMER_TICKS, TIMER_TICKS);

                //设置好参数
                float   CurRunTime=(float)(mCount * TIMER_TICKS/ 1000.0);

                // mCount was just zeroed, so this is normally time 0.0. The baseline starts at the
                // last known fix with zero distance.
                LastLocation=CurLocation;
                LastDistance=TotalDistance=0;
                LastTime=CurRunTime;
                dashboardView1.setRealTimeValue(CurSpeed);
                dashboardView1.invalidate();
                cf.distanceSeries.add(CurRunTime,0.000);
                cf.speedSeries.add(CurRunTime,CurSpeed);
                cf.rpmSeries.add(CurRunTime,fRpm);
                cf.update();

                // Set last, so location callbacks only start measuring after the baseline and
                // chart are seeded.
                CurTestState=4;


            }
        }
    }

    /**
     * ACTION_DAO_JI_SHI_END moves the run to waiting for throttle, whatever state it was in.
     */
    private class MsgReceiver1 extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CurTestState=3;
            text.setText(getString(R.string.fragment56_tip2));
        }
    }

}
