/*
 * Lists the active faults from the shared diagnostic history in MyApp, and offers a button that
 * sends a clear-fault command over Bluetooth. Before starting clearFaultThread, the button checks
 * that a device is connected and the user is logged in. The thread makes the send call off the UI
 * thread and posts CLEAR_SUCCESS or CLEAR_FAILURE to mHandler, which shows the matching toast. The
 * list adapter keeps only entries marked with the yes string; getCount records in isHaveFault
 * whether any exist, and getView then shows either fault names or a single no-fault row. A
 * broadcast on ACTION_MEASURE_STATE_UPDATE redraws the list.
 */
package com.example.honzenproj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class FragmentMeasure2 extends Fragment {
	
	private Button mBtn;
	private ListView mListView;
	private MeasureListViewAdapter adapter;
	
	/**
	 * Message codes posted from clearFaultThread to mHandler; these are the only two codes the
	 * handler acts on.
	 */
	private static final int CLEAR_SUCCESS = 3;
	private static final int CLEAR_FAILURE = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_measure2, container, false);
		
		mListView = (ListView)v.findViewById(R.id.ListView_fragment2);
		adapter = new MeasureListViewAdapter(getActivity());
		mListView.setAdapter(adapter);
		mListView.setBackgroundColor(Color.rgb(30, 30, 30));
		
		mBtn = (Button)v.findViewById(R.id.Button_Clear_Code);
		mBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Connection is checked before login, so a user who is neither connected nor
				// logged in sees only the not-connected tip.
				MyApp app = (MyApp)getActivity().getApplication();
				//判断设备是否连接，账户是否登录，向蓝牙写入数据
				if(app.m_cur_connect_ble_device == null){//设备未连接
					 Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip0), Toast.LENGTH_SHORT).show();
				}
				else if(!app.m_loginfo.isLogIn()){//账户未登录
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.commom_tip1), Toast.LENGTH_SHORT).show();
				}
				else{
					//建立蓝牙通信线程，将清除故障指令传输给蓝牙
					clearFaultThread clearThread = new clearFaultThread();
					// A new thread is started on each valid click, so repeated clicks send the
					// command again.
					clearThread.start();
				}
			}
		});
		
		
		
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction("com.example.honzenproj.ACTION_MEASURE_STATE_UPDATE");
		// Registered on the activity after the adapter is set, so onReceive always has an adapter
		// to refresh.
		getActivity().registerReceiver(msgReceiver, intentFilter1);
		return v;
	}

	 /**
	  * Created during field initialisation, so it binds to the looper of the thread that
	  * constructs the fragment. A result that arrives after the screen has gone is dropped,
	  * because getActivity() returns null after detach.
	  */
	 private Handler mHandler = new Handler(){
			public void handleMessage(Message msg){
				if(getActivity() == null) return;
				switch(msg.what){
				case CLEAR_SUCCESS:
					 Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment2_tip1), Toast.LENGTH_SHORT).show();
					 break;
				case CLEAR_FAILURE:
					 Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fragment2_tip2), Toast.LENGTH_SHORT).show();
					 break;
				}
			}
		 };
	@Override
	public void onDestroyView(){
		// Unregistered before super.onDestroyView, pairing the registration in onCreateView so
		// that recreating the view does not stack receivers.
		getActivity().unregisterReceiver(msgReceiver);
		super.onDestroyView();
	}
	
	private class clearFaultThread extends Thread{
		@Override
		public void run(){
			MyApp app = (MyApp)getActivity().getApplication();
			// The result is posted to mHandler rather than shown here, because the toast has to be
			// raised on the handler's thread and not on this worker thread.
			boolean res = app.m_ble_com_api.sendClearFaultCommand();
			if(res == true){
				mHandler.obtainMessage(CLEAR_SUCCESS).sendToTarget();
			}else{
				mHandler.obtainMessage(CLEAR_FAILURE).sendToTarget();
			}
		}
	}
	
	/**
	 * Written by getCount and read by getView, so both must see the same list contents for the
	 * flag and the row count to agree.
	 */
	private boolean isHaveFault;
	private class MeasureListViewAdapter extends BaseAdapter{
		
		/**
		 * Set when the adapter is constructed, which requires the fragment to be attached at that
		 * point.
		 */
		final MyApp app = (MyApp)FragmentMeasure2.this.getActivity().getApplication();
		private Context mContext;
		
		public MeasureListViewAdapter(Context context) {
	        this.mContext = context;
	    }
		
		/**
		 * Counts entries whose strState equals R.string.yes. When there are none, it returns 1
		 * so a single "no fault" row is shown. For example, 5 entries with 2 matching give 2 rows.
		 */
		@Override
		public int getCount() {
			// 计算故障告警项中有多少项故障
			int count = 0;
			for(int i = 0; i < app.m_arrayList_diag_history.size(); i ++)
			{
				if(app.m_arrayList_diag_history.get(i).strState.equals(getString(R.string.yes)))
					count ++;
			}
			if(count == 0)// 当未有故障存在时，显示
			{
				count = 1;
				isHaveFault = false;
			}
			else{
				isHaveFault = true;
			}
			return count;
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
			MyApp app = (MyApp)FragmentMeasure2.this.getActivity().getApplication();
			ItemViewHolder holder;
	        if (convertView == null) {
	            View textItemView = LayoutInflater.from(mContext).inflate(
	                    R.layout.item_image_text_text_text, null);
	            
	            holder = new ItemViewHolder();
	            
	            holder.name = (TextView) textItemView.findViewById(R.id.Item_Name);
	            holder.unit = (TextView) textItemView.findViewById(R.id.Item_Unit);
	            holder.left_image = (ImageView) textItemView.findViewById(R.id.Item_Image_Left);
	            holder.value = (TextView) textItemView.findViewById(R.id.Item_Value);
        
	            textItemView.setTag(holder);
	            convertView = textItemView;
	            
	        } else {
	            holder = (ItemViewHolder) convertView.getTag();
	        }
	        
	        // Walks the history counting entries marked yes and stops at the (position + 1)th
	        // match, leaving i at its index; for states no, yes, no, yes and position 1, the count
	        // reaches 2 at i = 3.
	        if(isHaveFault){
	        	//存在故障，循环遍历取故障，直到找到第n个故障
		        int num = 0;
		        int i = 0;
		        while(i < app.m_arrayList_diag_history.size()){
		        	if(app.m_arrayList_diag_history.get(i).strState.equals(getString(R.string.yes)))
		        		num ++;
		        	if(num == position + 1)
		        		break;
		        	i ++;
		        }
	        	// Image, unit and value are hidden in both branches, so this row layout only ever
	        	// shows the name.
	        	holder.left_image.setVisibility(View.GONE);
	 	        holder.name.setText(app.m_arrayList_diag_history.get(i).strName);
	 	        holder.unit.setVisibility(View.GONE);
	 	        holder.value.setVisibility(View.GONE);
	 	        
	 	        holder.name.setTextSize(20);
	 	        holder.name.setTextColor(Color.WHITE);
	        }else{
	        	//不存在故障，提示无故障
	        	holder.left_image.setVisibility(View.GONE);
	        	// This is the single row that getCount reports when no entry matches.
	        	holder.name.setText(getString(R.string.fragment2_tip3));
	        	holder.unit.setVisibility(View.GONE);
	 	        holder.value.setVisibility(View.GONE);
	 	        
	 	        // The no-fault message is larger and red, which sets it apart from the size-20
	 	        // white fault names.
	 	        holder.name.setTextSize(40);
	 	        holder.name.setTextColor(Color.RED);
	        }
	               
	        return convertView;
		}
		
		private class ItemViewHolder {
	        ImageView left_image;
			TextView name;
	        TextView unit;
	        TextView value;	        
	    }
	}
	
	private MsgReceiver msgReceiver;
	
	private class MsgReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			//实现界面中数据的实时更新
			adapter.notifyDataSetChanged();//故障显示动态更新
		}
	}
}
