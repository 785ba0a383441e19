/*
 * Shows the warning entries of app.m_arrayList_diag that are marked with the yes string, or a
 * single no-warning row when there are none. getCount counts the matches and records in
 * isHaveFault whether any were found. getView uses that flag to choose between finding the
 * matching entry for its position and showing fragment3_tip1. A receiver registered on the host
 * activity for ACTION_MEASURE_STATE_UPDATE redraws the list, and onDestroyView unregisters it.
 */
package com.example.honzenproj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class FragmentMeasure3 extends Fragment {
	
	private ListView mListView;
	private MeasureListViewAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_measure3, container, false);
		
		mListView = (ListView)v.findViewById(R.id.ListView_fragment3);
		adapter = new MeasureListViewAdapter(getActivity());
		mListView.setAdapter(adapter);
		mListView.setBackgroundColor(Color.rgb(30, 30, 30));
		
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.honzenproj.ACTION_MEASURE_STATE_UPDATE");
		// Registered after the adapter is set, so onReceive always has an adapter to refresh; the
		// matching unregister is in onDestroyView.
		getActivity().registerReceiver(msgReceiver, intentFilter);
		return v;
	}
	
	@Override
	public void onDestroyView(){
		getActivity().unregisterReceiver(msgReceiver);
		super.onDestroyView();
	}
	
	/**
	 * Set by getCount and read by getView, so both must run against the same list contents for the
	 * flag and the row count to agree.
	 */
	private boolean isHaveFault;
	private class MeasureListViewAdapter extends BaseAdapter{
		
		/**
		 * Set at construction, which requires the fragment to be attached at that point; getView
		 * fetches the application again.
		 */
		final MyApp app = (MyApp)FragmentMeasure3.this.getActivity().getApplication();
		private Context mContext;
		
		public MeasureListViewAdapter(Context context) {
	        this.mContext = context;
	    }
		
		@Override
		public int getCount() {
			// 计算预警项中有多少项是
			int count = 0;
			// Counts entries whose strState equals the yes string resource; entries marked yes,
			// no, yes give a count of 2.
			for(int i = 0; i < app.m_arrayList_diag.size(); i ++)
			{
				if(app.m_arrayList_diag.get(i).strState.equals(getString(R.string.yes)))
					count ++;
			}
			if(count == 0){
				// With no matches the count becomes 1, so the list still has one row for the
				// no-warning message.
				count = 1;
				isHaveFault = false;//当前无预警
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
			MyApp app = (MyApp)FragmentMeasure3.this.getActivity().getApplication();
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
	        
	        if(isHaveFault){
	        	//因为只显示存在预警的项目，需Position找到该项位置
	        	int num = 0;
	        	int i = 0;
		        // Counts matches until the (position + 1)th one and leaves i at its index; for
		        // states yes, no, yes and position 1, the loop stops at i = 2.
		        while(i < app.m_arrayList_diag.size()){
		        	if(app.m_arrayList_diag.get(i).strState.equals(getString(R.string.yes)))
		        		num ++;
		        	if(num == position + 1)
		        		break;
		        	i ++;
		        }
	        	// Image, unit and value are set to GONE in both branches, so a recycled row never
	        	// shows them.
	        	holder.left_image.setVisibility(View.GONE);
	 	        holder.name.setText(app.m_arrayList_diag.get(i).strName);
	 	        holder.unit.setVisibility(View.GONE);
	 	        holder.value.setVisibility(View.GONE);
	 	        holder.name.setTextSize(20);
	 	        holder.name.setTextColor(Color.WHITE);
	        }else{
	        	holder.left_image.setVisibility(View.GONE);
	        	//不存在预警项，显示：当前无预警
				holder.name.setText(getString(R.string.fragment3_tip1));
				holder.unit.setVisibility(View.GONE);
				holder.value.setVisibility(View.GONE);
				// The no-warning text is larger and red, which sets it apart from the size-20
				// white warning names.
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
			//实现预警显示动态刷新
			adapter.notifyDataSetChanged();//动态刷新
		}
	}
}
