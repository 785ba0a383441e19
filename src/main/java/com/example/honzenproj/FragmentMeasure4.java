/*
 * Displays live engine readings from broadcasts and, once measuring starts, estimates fuel
 * consumption from GPS fixes, saving the running totals in the app's preferences. The begin button
 * checks that GPS is on and registers the status and location listeners. The first fix after that
 * records the start position, starts a 25 ms tick counter and sets isInFuelConsumeCompu. While
 * that flag is set, the broadcast receiver adds up readings, and each later fix turns the averaged
 * readings and elapsed ticks into fuel, adds the distance since the previous fix, and clears the
 * sums and counter. Stopping or destroying the view cancels the timer and removes the listeners.
 */
package com.example.honzenproj;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.codeandmagic.android.gauge.GaugeView;

public class FragmentMeasure4 extends Fragment {
	private GaugeView mGaugeView;
	
	private LocationManager lm;
	private Button btn_begin;
	private Button btn_reset;
	private TextView text0;
	private TextView text1;
	private TextView text2;
	private TextView text3;
	private TextView text_debug;
	private ProgressBar progress1;
	private ProgressBar progress2;
	private ProgressBar progress3;
	/**
	 * Running totals loaded from and saved to preferences; the average is shown as
	 * 100*accu_fuel/accu_mileage in L/100Km.
	 */
	private float accu_mileage;
	private float accu_fuel;
	/**
	 * Only read while the view is built, right after it is set to 0.
	 */
	private float current_fuel;
	private Location LastLocation;
	private Location CurLocation;
	/**
	 * False until the first GPS fix after start. While true, the receiver accumulates samples and
	 * each fix computes consumption; while false, a fix restarts the measurement baseline.
	 */
	private boolean isInFuelConsumeCompu;
	
	/**
	 * Elapsed milliseconds since the last fix are TIMER_TICKS * mCount.
	 */
	private int TIMER_TICKS = 25; //25ms
	/**
	 * Incremented on the timer thread and wrapped to 0 at 65500, so at most about 65500*25 ms =
	 * 1637.5 s is measured between two fixes.
	 */
	private final AtomicInteger mCount = new AtomicInteger(); // timer ticks, reset by the UI thread
	private Timer mTimer;
	/**
	 * Sums of broadcast readings at index 0 (TestRpm) and index 2 (TestOil), and how many
	 * broadcasts were summed; each fix averages them and clears them.
	 */
	private float TestOil = 0;
	private float TestRpm = 0;
	private int upload_count = 0;
	
    private MsgReceiver1 msgReceiver1;
      
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		MyApp app = (MyApp)getActivity().getApplication(); 
		//获取界面
		View v = inflater.inflate(R.layout.fragment_measure4, container, false);
		
		//初始化定位服务
		lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		isInFuelConsumeCompu = false;
		
		//初始化界面
		mGaugeView  = (GaugeView) v.findViewById(R.id.gauge_view1);
		btn_begin = (Button)v.findViewById(R.id.button0_measure4);
		btn_reset = (Button)v.findViewById(R.id.button1_measure4);
		text0 = (TextView)v.findViewById(R.id.text3_measure4);
		text1 = (TextView)v.findViewById(R.id.text5_measure4);
		text2 = (TextView)v.findViewById(R.id.text7_measure4);
		text3 = (TextView)v.findViewById(R.id.text9_measure4);
		text_debug = (TextView)v.findViewById(R.id.text_debug_measure4);
		
		progress1 = (ProgressBar)v.findViewById(R.id.progress1_measure4);
		progress2 = (ProgressBar)v.findViewById(R.id.progress2_measure4);
		progress3 = (ProgressBar)v.findViewById(R.id.progress3_measure4);
		
		//读取缓存的油耗及里程数
		accu_mileage = app.mPreferences.getFloat("ACCU_MILEAGE",(float)0.0);
		accu_fuel = app.mPreferences.getFloat("ACCU_FUEL",(float)0.0);
		current_fuel = (float)0.0;
		
		String str;
		BigDecimal bd;
		
		//更新界面
		bd = new BigDecimal(accu_mileage);
		bd = bd.setScale(3,BigDecimal.ROUND_HALF_UP);
		str = bd.toString() + "Km";
		text0.setText(str);
		// Three cases: no fuel shows "--", fuel with zero distance shows infinity, otherwise the
		// ratio. For example, 0.5 fuel over 10 km shows 5.000 L/100Km.
		if(accu_fuel==(float)0)
		{
			str = "--L/100Km";
			progress2.setProgress(0);//刷新进度
		}
		else if(accu_mileage==(float)0)
		{
			str = "+\u221E L/100Km";
			progress2.setProgress(0);//刷新进度
		}
		else
		{
			bd = new BigDecimal((float)100*accu_fuel/accu_mileage);
			bd = bd.setScale(3,BigDecimal.ROUND_HALF_UP);
			str = bd.toString() + "L/100Km";
			
			float fdis = (float)100*accu_fuel/accu_mileage;
			if(fdis>(float)10)
				fdis = (float)10;
			// The value is capped at 10 and scaled by 10, so the bar runs from 0 to 100; 7.25
			// gives 72.
			progress2.setProgress(Float.valueOf((float)10*fdis).intValue());//刷新进度
		}
		text2.setText(str);
		
		// current_fuel was set to 0 just above, so this always takes the first branch.
		if(current_fuel==(float)0)
		{
			str = "--L/100Km";
			progress1.setProgress(0);//刷新进度
		}
		else
		{
			bd = new BigDecimal(current_fuel);
			bd = bd.setScale(3,BigDecimal.ROUND_HALF_UP);
			str = bd.toString() + "L/100Km";
			
			float fdis = current_fuel;
			if(fdis>(float)10)
				fdis = (float)10;
			progress1.setProgress(Float.valueOf((float)10*fdis).intValue());//刷新进度
		}
		text1.setText(str);
		
		// The index 0 reading is divided by 1000 for the gauge, so 2500 becomes 2.5. The index 1
		// reading is shown as a percentage, and its bar takes the truncated integer.
		float rpm = app.m_arrayList_meas.get(0).fValue / 1000;
		mGaugeView.setTargetValue(rpm);
		int ispeed = 0;
		mGaugeView.setDisplayValue(ispeed + "km/h");
		
		bd = new BigDecimal(app.m_arrayList_meas.get(1).fValue);
		bd = bd.setScale(3,BigDecimal.ROUND_HALF_UP);
		String strYouMen = bd.toString() + "%";
		text3.setText(strYouMen);
		progress3.setProgress(Float.valueOf(app.m_arrayList_meas.get(1).fValue).intValue());//刷新进度
		
		//注册广播
		msgReceiver1 = new MsgReceiver1();  
        IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction("com.example.honzenproj.ACTION_MEASURE_STATE_UPDATE_TEST");
        getActivity().registerReceiver(msgReceiver1,intentFilter);	
        
		//设置按键的监听事件
		btn_begin.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v) {
				
				// The button's label holds the measuring state: the start label means idle, any
				// other label means running.
				if(btn_begin.getText().toString().equals(getString(R.string.fragment4_btn_name0)))
				{
					//开始测量
					//如果没打开gps,打开gps并返回
					if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)
					{
				        Toast.makeText(getActivity().getApplicationContext(),
				        				getString(R.string.commom_tip2), 
				        				Toast.LENGTH_SHORT).show();  
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent,0); 
						return ;
					}
					
					//设置gps监听函数,每1秒监听一次
					Criteria criteria = getCriteria();
					lm.getBestProvider(criteria, true);
					lm.addGpsStatusListener(listener);
					// Minimum interval 1000 ms and minimum distance 0, so fixes arrive about once
					// a second even when stationary.
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, 
											  FragmentMeasure4.this.locationListener);
					
					text_debug.setText(getString(R.string.commom_tip3));
					btn_begin.setText(getString(R.string.fragment4_btn_name1));
					
				}else{
					//停止测量
					lm.removeUpdates(FragmentMeasure4.this.locationListener);
					lm.removeGpsStatusListener(listener);
					// Clearing the flag makes the first fix after the next start rebase
					// LastLocation and start a fresh timer.
					isInFuelConsumeCompu = false;
					
					btn_begin.setText(getString(R.string.fragment4_btn_name0));
					text1.setText("--L/100Km");
					progress1.setProgress(0);//刷新进度
					
					// The timer is still null if no fix arrived since the first start.
					if(mTimer != null)
						mTimer.cancel();
					
					text_debug.setText("");
				}
			}
		});
		btn_reset.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Reset is refused while a measurement is running, so totals cannot change under
				// the location callback.
				if(isInFuelConsumeCompu)
				{
			        Toast.makeText(getActivity().getApplicationContext(),
			        				getString(R.string.fragment4_tip1), 
			        				Toast.LENGTH_SHORT).show();
				}
				else
				{
					// On confirmation, both totals are zeroed and committed, so reloading the view
					// does not bring back the old values.
					new AlertDialog.Builder(getActivity())  
							.setTitle(getString(R.string.fragment4_tip2))
							.setMessage(getString(R.string.fragment4_tip3))  
							.setPositiveButton(getString(R.string.ok),
											   new DialogInterface.OnClickListener() {  
											 
									            @Override  
									            public void onClick(DialogInterface dialog, int which) {  
										            
									            	MyApp app = (MyApp)getActivity().getApplication();
										            
									            	accu_mileage = (float)0.0;  //里程数
									        		accu_fuel = (float)0.0; //累计油耗
									        		
									    			//更新界面
									    		    String str = String.valueOf(accu_mileage) + "Km";
									    			text0.setText(str);
									    			if(accu_fuel==(float)0)
									    			{
									    				str = "--L/100Km";
									    				progress2.setProgress(0);//刷新进度
									    			}
									    			else if(accu_mileage==(float)0)
									    			{
									    				str = "+\u221E L/100Km";
									    			}
									    			else
									    			{
									    				str = String.valueOf((float)100*accu_fuel/accu_mileage) + "L/100Km";
									    			}
												    text2.setText(str);
												    
									    			//重新写配置文件
									    			Editor mEditor = app.mPreferences.edit();
									    			mEditor.putFloat("ACCU_MILEAGE",accu_mileage);
									    			mEditor.putFloat("ACCU_FUEL",accu_fuel);
									    			mEditor.commit();
										            
													Toast.makeText(getActivity().getApplicationContext(),
																   getString(R.string.fragment4_tip4),
																   Toast.LENGTH_SHORT).show();  
										        }  
								         })  
								         .setNegativeButton(getString(R.string.cancel),
												 	 		new DialogInterface.OnClickListener() {  
									            @Override  
									            public void onClick(DialogInterface dialog, int which) { }
								         }).show();
				}
			}
		});
		
		return v;
	}
	
	@Override
	public void onDestroyView(){
		// Saves the totals so onCreateView can restore them, then stops the timer and the GPS
		// callbacks, which would otherwise keep touching this view.
		super.onDestroyView();
		
		//获取app
		MyApp app = (MyApp)getActivity().getApplication(); 
		
		//注销广播
		getActivity().unregisterReceiver(msgReceiver1);
		
		//重新写配置文件
		Editor mEditor = app.mPreferences.edit();
		mEditor.putFloat("ACCU_MILEAGE",accu_mileage);
		mEditor.putFloat("ACCU_FUEL",accu_fuel);
		mEditor.commit();
		
		if(mTimer != null)
			mTimer.cancel();
		
		lm.removeUpdates(FragmentMeasure4.this.locationListener);
		lm.removeGpsStatusListener(listener);
	}
	
	/**
	 * Haversine great-circle distance in metres on a sphere of radius 6378137 m. A 0.001° latitude
	 * change gives about 0.001*π/180*6378137 ≈ 111.3 m.
	 */
	private double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {    
		    
	    double EARTH_RADIUS = 6378137.0; 
	    
	    double radLat1 = (lat_a * Math.PI / 180.0);    
	    double radLat2 = (lat_b * Math.PI / 180.0);    
	     
	    double a = radLat1 - radLat2;    
	    double b = (lng_a - lng_b) * Math.PI / 180.0;    
	     
	    double Distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)
	             * Math.pow(Math.sin(b / 2), 2)));    
	    Distance = Distance * EARTH_RADIUS;    
	     
	    return Distance;    
	}
	
	/**
	 * Shows longitude, then latitude, between the label strings.
	 */
	private void updateView(Location location) {
	    if (location != null) {
	    	text_debug.setText(getString(R.string.fragment4_tip5));
	    	text_debug.append(String.valueOf(location.getLongitude()));
	    	text_debug.append(getString(R.string.fragment4_tip6));
	    	text_debug.append(String.valueOf(location.getLatitude()));
	    } else {
	    	text_debug.getEditableText().clear();
		}
	}
	
	//获得criteria
	private Criteria getCriteria(){
		
		Criteria criteria = new Criteria();  
		criteria.setAccuracy(Criteria.ACCURACY_FINE);			//设置定位精准度，Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
		criteria.setSpeedRequired(false);						//设置是否要求速度
		criteria.setCostAllowed(false); 						//设置是否允许运营商收费
		criteria.setBearingRequired(false);						//设置是否需要方位信息
		criteria.setAltitudeRequired(false); 					//设置是否需要海拔信息
		criteria.setPowerRequirement(Criteria.POWER_LOW); 		//设置对电源的需求
		
		return criteria;
	}
	
	//GPS状态及位置监听类
	GpsStatus.Listener listener = new GpsStatus.Listener(){
		
		// Reports GPS start and stop events in the debug line; for satellite updates it only
		// counts satellites, stopping once the count exceeds the reported maximum.
		public void onGpsStatusChanged(int event) { 
				
			switch(event) {
				//定位停止
				case GpsStatus.GPS_EVENT_STOPPED:
					text_debug.setText(getString(R.string.commom_tip10));
					break;
				//第一次定位
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					text_debug.setText(getString(R.string.commom_tip9));
					break;
				//卫星状态改变
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					GpsStatus gpsStatus = lm.getGpsStatus(null);
						
					//获取最大的卫星数（这个只是一个预设值）
					int maxSatellites = gpsStatus.getMaxSatellites();
						
					//获取当前搜索到的卫星个数
					Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
					int count = 0;
						
					while(iters.hasNext() && count <= maxSatellites){
						iters.next();
						count++;
					}
						
					break;
				}
		}		
	};
	
	//注册位置获取监听
	private LocationListener locationListener = new LocationListener() {
		
		public void onLocationChanged(Location location) {
			
			MyApp app = (MyApp)getActivity().getApplication(); 
			
			//更新当前位置
			updateView(location);
			CurLocation = location;
			
			//如果正在进行油耗计算
			if(isInFuelConsumeCompu && location.hasSpeed())
			{
				//获得当前速度
				double currentSpeedKmHour = location.getSpeed() * 3.6;
				
				//补偿车速(车速10Km/h以上加3Km/h)
				if(currentSpeedKmHour>=10.00)
					currentSpeedKmHour += 3.00;
				
				//更新界面
				BigDecimal bd = new BigDecimal(currentSpeedKmHour);
				bd = bd.setScale(1,BigDecimal.ROUND_HALF_UP);
				mGaugeView.setDisplayValue(String.valueOf(bd) + "km/h");
				
				//油耗计算
				float oil = TestOil / (float)upload_count;
				float rpm = TestRpm / (float)upload_count;
				int timer_ms = mCount.get();
				// Without samples the averages are 0/0, so fuel per minute is forced to 0.
				float get_oil_per_min = upload_count == 0 ? 0 : (float)(rpm * oil / 2.0); //求得每分钟耗油量; no sample, no fuel
				// Per-minute amount / 60 times elapsed seconds: 600 per minute over 40 ticks (1000
				// ms) gives 600/60*1 = 10.
				float get_oil_total = get_oil_per_min / (float)60 * (float)(TIMER_TICKS * timer_ms) / 1000;
				
				//求当前里程
				double ΦA = LastLocation.getLatitude();
				double λA = LastLocation.getLongitude();
				double ΦB = location.getLatitude();
				double λB = location.getLongitude();
				double dis = gps2m(ΦA,λA,ΦB,λB);
				// Moves under 1 m count as no distance, so GPS jitter is not added while standing
				// still.
				if(dis<1.0) //本次里程为0
					dis = 0.0;
				
				//累加当前里程和油耗
				accu_mileage += dis * 0.001;
				accu_fuel += get_oil_total * 0.001 * 0.001;
				
				//更新当前油耗
				String str;
				// With zero distance, consumption is infinite if any fuel was used and 0
				// otherwise.
				if(dis<1.0)//忽略1m的累积损耗误差
				{
					if(get_oil_total!=0)
					{
						str = "+\u221E L/100Km";
						progress1.setProgress(0);//刷新进度
					}
					else
					{
						str = "0L/100Km";
						progress1.setProgress(0);//刷新进度
					}
				}
				else 
				{
					// Fuel per km times 100, then /1000 and *0.001: 10 fuel over 100 m gives
					// 10/0.1*100/1000*0.001 = 0.01.
					bd = new BigDecimal((float)(get_oil_total/(dis*0.001)*100.00/1000.0*0.001));
					bd = bd.setScale(3,BigDecimal.ROUND_HALF_UP);
					str = bd.toString() + "L/100Km";
					
					float fdis = (float)(get_oil_total/(dis*0.001)*100.00/1000.0*0.001);
					if(fdis>(float)10)
						fdis = (float)10;
					progress1.setProgress(Float.valueOf((float)10*fdis).intValue());//刷新进度
				}
				text1.setText(str);
				
				//更新界面
				bd = new BigDecimal(accu_mileage);
				bd = bd.setScale(3,BigDecimal.ROUND_HALF_UP);
				str = bd.toString() + "Km";
				text0.setText(str);
				if(accu_fuel==(float)0)
				{
					str = "--L/100Km";
					progress2.setProgress(0);//刷新进度
				}
				else if(accu_mileage==(float)0)
				{
					str = "+\u221E L/100Km";
					progress2.setProgress(0);//刷新进度
				}
				else
				{
					bd = new BigDecimal((float)100*accu_fuel/accu_mileage);
					bd = bd.setScale(3,BigDecimal.ROUND_HALF_UP);
					str = bd.toString() + "L/100Km";
					
					float fdis = (float)100*accu_fuel/accu_mileage;
					if(fdis>(float)10)
						fdis = (float)10;
					progress2.setProgress(Float.valueOf((float)10*fdis).intValue());//刷新进度
				}
				text2.setText(str);
				
				//写入缓存
				Editor mEditor = app.mPreferences.edit();
				mEditor.putFloat("ACCU_MILEAGE",accu_mileage);
				mEditor.putFloat("ACCU_FUEL",accu_fuel);
				mEditor.commit();
				
				//重置计数器和中间变量
				mCount.set(0);
				upload_count = 0;
				TestOil = 0;
				TestRpm = 0;
				
				//更新旧位置
				LastLocation = CurLocation;
			}
			
			//如果没在进行油耗计算
			if(isInFuelConsumeCompu==false)
			{
				//重置计数器和中间变量
				mCount.set(0);
				TestOil = 0;
				TestRpm = 0;
				upload_count = 0;
				
				//更新位置
				LastLocation = CurLocation;
				
				//启动计数计时器，用于获得时间
				mTimer = new Timer(); 
				mTimer.schedule(new TimerTask() {  
	                 
	    			@Override  
	    			public void run() {
	    				mCount.incrementAndGet();
	    				// Wraps at 65500, which also resets the elapsed time used for fuel.
	    				mCount.compareAndSet(65500, 0);
	    			}  
	    		}, TIMER_TICKS, TIMER_TICKS);   
				
				//置开始计算标记
				isInFuelConsumeCompu = true;
			}
		}
		

		public void onProviderDisabled(String provider) {
			text_debug.setText(getString(R.string.commom_tip8));
		}

		public void onProviderEnabled(String provider) {
			text_debug.setText(getString(R.string.commom_tip7));
		}

		// Shows one of three provider states in the debug line; other status values leave it
		// unchanged.
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
			switch(status) {
			
				//GPS状态为可见时
				case LocationProvider.AVAILABLE:
					text_debug.setText(getString(R.string.commom_tip4));
					break;
				//GPS状态为服务区外时
				case LocationProvider.OUT_OF_SERVICE:
					text_debug.setText(getString(R.string.commom_tip5));
					break;
				//GPS状态为停止服务时
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					text_debug.setText(getString(R.string.commom_tip6));
					break;  
			}
		}  
	};
	
	//广播
	private class MsgReceiver1 extends BroadcastReceiver{

		/**
		 * Always refreshes the gauge and the percentage reading. Samples are summed only while
		 * isInFuelConsumeCompu is set, so readings before the first fix are not counted.
		 */
		public void onReceive(Context context, Intent intent) {
			
			MyApp app = (MyApp)getActivity().getApplication(); 
			
			float rpm = app.m_arrayList_meas.get(0).fValue / 1000;
			mGaugeView.setTargetValue(rpm);
			
			String strYouMen = String.valueOf(app.m_arrayList_meas.get(1).fValue) + "%";
			text3.setText(strYouMen);
			progress3.setProgress(Float.valueOf(app.m_arrayList_meas.get(1).fValue).intValue());//刷新进度
			
			if(isInFuelConsumeCompu)
			{
				TestOil += app.m_arrayList_meas.get(2).fValue;
				TestRpm += app.m_arrayList_meas.get(0).fValue;
				upload_count++;
			}
		}		
	}
	
	
}
