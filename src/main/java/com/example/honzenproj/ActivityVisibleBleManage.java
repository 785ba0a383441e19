/*
 * Shows a settings screen for one Bluetooth device, whose address and name arrive as intent
 * extras, as four fixed list rows built by an inner adapter. Two of the rows are checkboxes that
 * read and write state on the application object: the default device and the share-authorized
 * address. Each checkbox change is also written to SharedPreferences. onCreate stores the extras
 * before it attaches the adapter, because getView shows them and compares pairedBleAddr with the
 * stored addresses.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ActivityVisibleBleManage extends Activity {

	private ActionBar mActionBar;
	private TextView mBarText;
	private ImageView mBarImage;
	
	BluetoothDevice pairedBleDev;
	ListView mListView;
	private PairedBleManageListViewAdapter adapter;
	
	String pairedBleAddr; // 蓝牙设备MAC地址
	String pairedBleName; // 蓝牙设备名字
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActionBar = this.getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText = (TextView)(mActionBar.getCustomView().findViewById(R.id.text_back_title));
		mBarText.setTextSize(20);
		mBarText.setText(getString(R.string.title_visible_ble));
		mBarText.setTextColor(Color.rgb(255, 255, 255));
		mBarImage = (ImageView)(mActionBar.getCustomView().findViewById(R.id.image_back_title));
		mBarImage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ActivityVisibleBleManage.this.finish();
			}
        });
		setContentView(R.layout.paired_ble_managel);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry both extras, since getExtras is dereferenced directly
		// and the two strings are shown as the notes of rows 0 and 1.
		pairedBleAddr = bundle.getString("str_paired_ble_addr");
		pairedBleName = bundle.getString("str_paired_ble_name");

		mListView = (ListView)findViewById(R.id.ListView_Paired_Ble_Manage);
		adapter = new PairedBleManageListViewAdapter(this);
		mListView.setAdapter(adapter);
		mListView.setBackgroundColor(Color.rgb(30, 30, 30));
	}
	
    private class PairedBleManageListViewAdapter extends BaseAdapter{
    	private Context mContext;
    	/**
    	 * Fetched once when the adapter is built, from the enclosing activity, so every row and
    	 * listener shares this one application object.
    	 */
    	final MyApp app = (MyApp)getApplication();
            
    	public PairedBleManageListViewAdapter(Context context){
    		this.mContext = context;
    	}
            
       	@Override
    	public int getCount() {
   			// There are four fixed rows: position 0 is the name, 1 the address, 2 the
   			// default-device toggle and 3 the share-device toggle.
   			return 4;
    	}

    	@Override
    	public Object getItem(int position) {
    		// The row index is both the item and its id; nothing looks rows up by content.
    		return position;
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	private class ItemViewHolder{
    		TextView name;
    		TextView note;
    		CheckBox check;
    	}

    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		View mViewItem = convertView;
    		ItemViewHolder mViewHolder = null;
    		// Rows are recycled by the ListView: a new view is inflated only when none is passed
    		// in, and its holder is cached in the tag so later binds skip the findViewById calls.
    		if(mViewItem == null){
    			mViewItem = LayoutInflater.from(mContext).inflate(R.layout.item_text_text_check, null);
    			mViewHolder = new ItemViewHolder();
    			mViewHolder.name = (TextView)(mViewItem.findViewById(R.id.Item_Name));
    			mViewHolder.note = (TextView)(mViewItem.findViewById(R.id.Item_Note));
    			mViewHolder.check = (CheckBox)(mViewItem.findViewById(R.id.Item_Check));
    			mViewItem.setTag(mViewHolder);
    		}else{
    			mViewHolder = (ItemViewHolder)mViewItem.getTag();
    		}

    		// A recycled view may still hold another row's checkbox state, so it is made visible
    		// and unchecked first; rows 0 and 1 then hide it and rows 2 and 3 recheck it as
    		// needed.
    		mViewHolder.check.setVisibility(View.VISIBLE);
    		mViewHolder.check.setChecked(false);
    		if(position == 0){
    			mViewHolder.name.setText(getString(R.string.title_visible_name));
    			mViewHolder.note.setText(pairedBleName);
    			mViewHolder.check.setVisibility(View.GONE);
    		}else if (position == 1){
    			mViewHolder.name.setText(getString(R.string.title_visible_addr));
    			mViewHolder.note.setText(pairedBleAddr);
    			mViewHolder.check.setVisibility(View.GONE);
      		}else if (position == 2){
      			mViewHolder.name.setText(getString(R.string.title_visible_func));
      			mViewHolder.note.setText(getString(R.string.title_visible_func_note));
    			// 如果当前蓝牙MAC地址与缺省的相同，那么就选中它
      			if (app.m_default_ble_device != null && app.m_default_ble_device.m_str_addr.equals(pairedBleAddr)){
      				// setChecked does not fire the click listener set below, so restoring the
      				// state here writes nothing to preferences.
      				mViewHolder.check.setChecked(true);
      			}
      			
      			// The listener is replaced on every bind, so a recycled checkbox acts only for the
      			// row it currently shows.
      			mViewHolder.check.setOnClickListener(new OnClickListener()
      			{

					@Override
					public void onClick(View v) {
				
						// v is the checkbox itself, and findViewById returns the view when its own
						// id matches, so mCheck is the clicked box with its new state.
						CheckBox mCheck = (CheckBox) v.findViewById(R.id.Item_Check);
						if(mCheck.isChecked()){
							// 设为缺省模块
							int i; 
							// The default is taken from m_VisibleBleList by matching address; if
							// no entry matches, the loop ends without changing the default or the
							// preferences.
							for(i=0; i<app.m_VisibleBleList.size(); i++){
								if (app.m_VisibleBleList.get(i).m_str_addr.equals(pairedBleAddr)){
									app.m_default_ble_device = app.m_VisibleBleList.get(i);
									SharedPreferences.Editor mEditor = app.mPreferences.edit();
									mEditor.putString("default_device_addr", app.m_default_ble_device.m_str_addr);
									mEditor.putString("default_device_name", app.m_default_ble_device.m_str_name);
									// Address and name go into one edit, so commit saves them
									// together and synchronously.
									mEditor.commit();
									break;
								}
							}
						}else{
							// 取消缺省模块
							app.m_default_ble_device = null;
							// Clearing stores empty strings under both keys rather than removing
							// them.
							SharedPreferences.Editor mEditor = app.mPreferences.edit();
							mEditor.putString("default_device_addr", ""); // 清零
							mEditor.putString("default_device_name", ""); // 清零
							mEditor.commit();
						}
					}
      			});
       		}else if (position == 3){
      			mViewHolder.name.setText("设为默认授权设备");
      			mViewHolder.note.setText("设为授权设备后，可用于车辆分享功能");
    			// 如果当前蓝牙MAC地址与分享蓝牙的相同，那么就选中它
      			if (app.m_default_share_ble_addr.equals(pairedBleAddr)){
      				mViewHolder.check.setChecked(true);
      			}
      			
      			mViewHolder.check.setOnClickListener(new OnClickListener()
      			{

					@Override
					public void onClick(View v) {
				
						CheckBox mCheck = (CheckBox) v.findViewById(R.id.Item_Check);
						if(mCheck.isChecked()){
							// 设为缺省模块
							app.m_default_share_ble_addr = pairedBleAddr;
							SharedPreferences.Editor mEditor = app.mPreferences.edit();
							mEditor.putString("default_share_ble_addr", pairedBleAddr);
							mEditor.commit();
						}else{
							// 取消缺省模块
							app.m_default_share_ble_addr = "";
							SharedPreferences.Editor mEditor = app.mPreferences.edit();
							mEditor.putString("default_share_ble_addr", ""); // 清零
							mEditor.commit();
						}
					}
      			});
       		}
            // Applied after every bind, so all four rows get the same text styling whatever branch
            // ran.
            mViewHolder.name.setTextSize(20);
            mViewHolder.name.setTextColor(Color.WHITE);
            mViewHolder.note.setTextColor(Color.GRAY);
    		return mViewItem;
    	}
	}
}
