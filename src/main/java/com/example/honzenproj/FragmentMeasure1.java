/*
 * Shows live measurement readings in a scrolling list, and six device and account status cells in
 * a grid placed inside a custom sliding drawer. Both take their data from the shared MyApp
 * application object. onCreateView builds both adapters and registers two broadcast receivers on
 * the host activity: one refreshes the list on ACTION_MEASURE_STATE_UPDATE, the other refreshes
 * the grid on ACTION_MAIN_BLE_STATE_UPDATE. Neither adapter keeps its own copy of the data; every
 * getView reads MyApp fields when it runs, so calling notifyDataSetChanged is enough to show new
 * values. onDestroyView unregisters both receivers, pairing each registration made in
 * onCreateView.
 */
package com.example.honzenproj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.math.BigDecimal;

public class FragmentMeasure1 extends Fragment {

	private LinearLayout mainContainer;
	private LinearLayout otherView;
	
	/**
	 * Receives otherView and the inflated status table, and is added to mainContainer in
	 * onCreateView.
	 */
	private CustomSlidingDrawer slidingDrawer;
	
	private ListView mListView;
	private MeasureListViewAdapter adapter;
	
	private GridView gridViewState;
	ToolStateGridViewAdapter adapterState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_measure1, container, false);
		
		// The list adapter is assigned before MsgReceiver1 is registered, so a measurement
		// broadcast never reaches a null adapter.
		mListView = (ListView)v.findViewById(R.id.ListView_fragment1);
		adapter = new MeasureListViewAdapter(getActivity());
		mListView.setAdapter(adapter);
		mListView.setBackgroundColor(Color.rgb(30, 30, 30));
		
		msgReceiver1 = new MsgReceiver1();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.honzenproj.ACTION_MEASURE_STATE_UPDATE");
		// Registered on the activity rather than the fragment, so it must be removed in
		// onDestroyView; each call to onCreateView registers a new receiver object.
		getActivity().registerReceiver(msgReceiver1, intentFilter);
		
		mainContainer = (LinearLayout)v.findViewById(R.id.main_container_f1);
		otherView = (LinearLayout)v.findViewById(R.id.otherView_f1);
		// The two sizes are given in sp and converted to pixels so they follow the user's font
		// scale; at a scaled density of 2.0 they become 284 and 204 pixels.
		slidingDrawer = new CustomSlidingDrawer(getActivity(), otherView, LinearLayout.LayoutParams.MATCH_PARENT, spToPx(142), spToPx(102));
		mainContainer.addView(slidingDrawer);
		
		// The table is inflated without a parent and handed to the drawer, so the grid has to be
		// found inside this table and not inside v.
		TableLayout table = (TableLayout)inflater.inflate(R.layout.table, null);
		slidingDrawer.fillPanelContainer(table);
		
		gridViewState = (GridView)table.findViewById(R.id.table_gridview);
		adapterState = new ToolStateGridViewAdapter(getActivity());
		// Six columns match the six cells from ToolStateGridViewAdapter.getCount, so all the
		// status cells fit in one row.
		gridViewState.setNumColumns(6);//表格布居性质
		gridViewState.setAdapter(adapterState);
		gridViewState.setBackgroundColor(Color.rgb(255, 255, 255));
		
		// Registered only after adapterState exists, for the same reason as the list receiver
		// above.
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction("com.example.honzenproj.ACTION_MAIN_BLE_STATE_UPDATE");
		getActivity().registerReceiver(msgReceiver, intentFilter1);
		return v;
	}
	
	/**
	 * Converts scaled pixels to whole pixels using the current display metrics, and the cast drops
	 * any fraction; 102 sp at a scaled density of 1.5 gives 153.0 and so 153.
	 */
	private int spToPx(int size){
		Resources r = this.getResources();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 
        		size, r.getDisplayMetrics()));    
        
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Both receivers were registered on the activity, which outlives this view, so they are
		// removed here; unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		getActivity().unregisterReceiver(msgReceiver1);
		getActivity().unregisterReceiver(msgReceiver);
	}
	
	/**
	 * Binds one row per entry of app.m_arrayList_meas, reading name, unit, limits and value
	 * straight from the shared list on each bind.
	 */
	private class MeasureListViewAdapter extends BaseAdapter{
		
		/**
		 * Set when the adapter is constructed, so the fragment must already be attached to an
		 * activity at that point; getCount uses this field, while getView fetches the application
		 * again.
		 */
		final MyApp app = (MyApp)FragmentMeasure1.this.getActivity().getApplication();
		private Context mContext;
		
		public MeasureListViewAdapter(Context context) {
	        this.mContext = context;
	    }
		
		@Override
		public int getCount() {
			// Returns the live size of the shared list, so rows added or removed in MyApp appear
			// after the next notifyDataSetChanged.
			return app.m_arrayList_meas.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyApp app = (MyApp)FragmentMeasure1.this.getActivity().getApplication();
			ItemViewHolder holder;
	        // A row is inflated only when the ListView has none to recycle; the holder stored in
	        // the view's tag avoids repeating findViewById on recycled rows.
	        if (convertView == null) {
	            View textItemView = LayoutInflater.from(mContext).inflate(
	                    R.layout.item_listview_display, null);
	            
	            holder = new ItemViewHolder();
	            
	            holder.name = (TextView) textItemView.findViewById(R.id.Item_Name_Disp);
	            holder.value = (TextView) textItemView.findViewById(R.id.Item_Value_Disp);
	            holder.min = (TextView) textItemView.findViewById(R.id.Item_Text0_Disp);
	            holder.max = (TextView) textItemView.findViewById(R.id.Item_Text1_Disp);
	            holder.progress = (ProgressBar) textItemView.findViewById(R.id.Item_Progress_Disp);
	            textItemView.setTag(holder);
	            convertView = textItemView;
	            
	        } else {
	            holder = (ItemViewHolder) convertView.getTag();
	        }
	        // Name and unit are joined with no separator between them.
	        holder.name.setText(app.m_arrayList_meas.get(position).strName + app.m_arrayList_meas.get(position).strUnit);
	        holder.min.setText(String.valueOf(app.m_arrayList_meas.get(position).fMin));
	        holder.max.setText(String.valueOf(app.m_arrayList_meas.get(position).fMax));
	        
	        // The float is widened to double and then rounded half-up to two decimals, so 12.3456
	        // shows as 12.35 and 7 shows as 7.00. Widening keeps the float's binary error, so 0.1f
	        // becomes 0.100000001..., which still shows as 0.10.
	        Float ftt=new Float(app.m_arrayList_meas.get(position).fValue);    
		    double dvalue=ftt.doubleValue();
		    BigDecimal bd= new BigDecimal(dvalue).setScale(2, BigDecimal.ROUND_HALF_UP);    
		    holder.value.setText(bd.toString());
		    holder.value.setTextColor(Color.rgb(0, 255, 0));
	        
	        // Sizes and colours are set on every bind, not only when a row is inflated, so a
	        // recycled row is always styled the same way.
	        holder.name.setTextSize(20);
	        holder.value.setTextSize(30);
	        holder.name.setTextColor(Color.WHITE);
	        holder.min.setTextColor(Color.GRAY);
	        holder.max.setTextColor(Color.GRAY);
	        
	        // Gives the value's position between fMin and fMax as a percentage; fValue 50 with
	        // fMin 0 and fMax 200 gives 25. If fMax equals fMin, the float division gives an
	        // infinity, which the checks below clamp, or gives NaN when the value also equals the
	        // limits, which passes both checks and casts to 0.
	        float prog = 100.0f * (app.m_arrayList_meas.get(position).fValue - app.m_arrayList_meas.get(position).fMin) / (app.m_arrayList_meas.get(position).fMax - app.m_arrayList_meas.get(position).fMin);
	        // Keeps out-of-range readings within the bar; a value of 250 in a 0 to 200 range gives
	        // 125, which becomes 100.
	        if(prog > 100.0f){
	        	prog = 100.0f;
	        }
	        if(prog < 0.0f){
	        	prog = 0.0f;
	        }
	        // The cast truncates, so 99.9 shows as 99.
	        holder.progress.setProgress((int)prog);	         
	        return convertView;
		}
		
		private class ItemViewHolder {
			TextView name;
	        TextView value;
	        TextView min;
	        TextView max;
	        ProgressBar progress;
	    }
	}
	
	/**
	 * Fills six fixed grid cells, one per status. Each time a cell is bound, its caption and state
	 * text are chosen from MyApp fields.
	 */
	private class ToolStateGridViewAdapter extends BaseAdapter{
		private Context mContext;

	    public ToolStateGridViewAdapter(Context context) {
	        this.mContext = context;
	    }

	    @Override
	    public int getCount() {
	        // Positions 0 to 5 each have their own branch in getView.
	        return 6;// 状态数目
	    }

	    @Override
	    public Object getItem(int position) {
	        return position;
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	MyApp app = (MyApp)FragmentMeasure1.this.getActivity().getApplication();
	    	TextItemViewHolder holder;
	        if (convertView == null) {
	            View textItemView = LayoutInflater.from(mContext).inflate(
	                    R.layout.grid_item_vertical1, null);
	            
	            holder = new TextItemViewHolder();
	            
	            holder.state = (TextView) textItemView.findViewById(R.id.text_state);
	            holder.type = (TextView) textItemView.findViewById(R.id.text_type);
	            textItemView.setTag(holder);
	            convertView = textItemView;
	            
	        } else {
	            holder = (TextItemViewHolder) convertView.getTag();
	        }
	        //对程序运行状态及异常状态更新
	        if(position == 1){//设备连接状态
	        	// A null m_cur_connect_ble_device counts as not connected; any non-null device
	        	// counts as connected.
	        	if(app.m_cur_connect_ble_device == null){
	        		holder.state.setText(getString(R.string.state_name1_content1));
	        	}else{
	        		holder.state.setText(getString(R.string.state_name1_content2));
	        	}
	        	holder.type.setText(getString(R.string.state_name1));
	        }
	        else if(position == 2){//用户登录状态
	        	if(app.m_loginfo.isLogIn()){//账户处于登录状态
	        		holder.state.setText(getString(R.string.state_name2_content1));
	        	}else{
	        		holder.state.setText(getString(R.string.state_name2_content2));
	        	}
	        	holder.type.setText(getString(R.string.state_name2));
	        }
	        else if(position == 3){//手机绑定状态
	        	// Only 1 and 2 select a specific binding text; any other value shows the generic
	        	// state_content_other text.
	        	if(app.m_isPhoneBind == 1){//手机绑定成功
	        		holder.state.setText(getString(R.string.state_name3_content1));
	        	}
	        	else if(app.m_isPhoneBind == 2){//未绑定
	        		holder.state.setText(getString(R.string.state_name3_content2));
	        	}
	        	else{
	        		holder.state.setText(getString(R.string.state_content_other));
	        	}
	        	holder.type.setText(getString(R.string.state_name3));
	        }
	        else if(position == 4){//自锁启停状态
	        	// As with phone binding, only 1 and 2 select a specific text, and any other value
	        	// falls back to state_content_other.
	        	if(app.m_isAutoLockOpened == 1){//装置自锁启停启动
	        		holder.state.setText(getString(R.string.state_name4_content1));
	        	}
	        	else if(app.m_isAutoLockOpened == 2){//装置自锁启停未启动
	        		holder.state.setText(getString(R.string.state_name4_content2));
	        	}
	        	else{
	        		holder.state.setText(getString(R.string.state_content_other));
	        	}
	        	holder.type.setText(getString(R.string.state_name4));
	        }
	        else if(position == 5){//启停状态
	        	if(app.runMode == 0){//装置处于停机状态
	        		holder.state.setText(getString(R.string.state_name5_content1));
	        	}
	        	else if(app.runMode == 1){//装置处于正转启动状态
	        		holder.state.setText(getString(R.string.state_name5_content2));
	        	}
	        	else if(app.runMode == 2){//装置处于反转启动状态
	        		holder.state.setText(getString(R.string.state_name5_content3));
	        	}
	        	else{
	        		// Any runMode outside 0 to 2 shows the generic fallback text.
	        		holder.state.setText(getString(R.string.state_content_other));
	        	}
        		holder.type.setText(getString(R.string.state_name5));
	        }
	        else if(position == 0){//显示版本信息
	        	// An empty version shows the fallback text. Otherwise the first eight characters
	        	// are split into two lines of four, so "ABCD1234" becomes "ABCD", a newline, and
	        	// "1234". A non-empty version shorter than eight characters makes substring throw
	        	// StringIndexOutOfBoundsException.
	        	if("".equals(app.version)){
	        		holder.state.setText(getString(R.string.state_content_other));
	        	}
	        	else{
	        		String str = app.version.substring(0, 4);
	        		str += "\n";
	        		str += app.version.substring(4, 8);
	        		holder.state.setText(str);
	        	}
	        	holder.type.setText(getString(R.string.state_name0));
	        }

	        // The state colour of every cell depends only on login: green when logged in and grey
	        // otherwise, whichever status the cell shows.
	        holder.state.setBackgroundColor(Color.rgb(30, 30, 30));
	        holder.type.setBackgroundColor(Color.rgb(30, 30, 30));
	        if(app.m_loginfo.isLogIn()){
	        	holder.state.setTextColor(Color.rgb(0, 255, 0));
	        }
	        else{
	        	holder.state.setTextColor(Color.GRAY);
	        }
	        holder.type.setTextColor(Color.WHITE);
	              
	        return convertView;
	    }
	    
	    private class TextItemViewHolder {
	        TextView type;
	        TextView state;
	    }
	}
	
	/**
	 * Kept as fields so that onDestroyView can unregister the same objects that onCreateView
	 * registered.
	 */
	private MsgReceiver msgReceiver;
	private MsgReceiver1 msgReceiver1;
	
	/**
	 * Refreshes only the status grid; onReceive runs on the main thread, so calling
	 * notifyDataSetChanged directly here is allowed.
	 */
	private class MsgReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			//实现人机界面中状态显示的更新
			adapterState.notifyDataSetChanged();//动态刷新
		}
	}
	
	/**
	 * Refreshes only the measurement list, which rereads app.m_arrayList_meas on the next layout
	 * pass.
	 */
	private class MsgReceiver1 extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			//实现显示界面中动态数值显示的更新
			adapter.notifyDataSetChanged();//参数设置显示动态刷新
		}
		
	}
}
