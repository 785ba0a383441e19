/*
 * Shows a screen with a custom action-bar title and a back image that finishes the activity, then
 * fills the content from activity_password_modify; no other listeners are attached here.
 */
package com.example.honzenproj;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ActivityPasswordBle extends Activity{
	
	/**********bar***********/
    private ActionBar mActionBar;
    private TextView mBarText;
    private ImageView mBarImage;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActionBar = this.getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.back_title_info);
		mBarText = (TextView)mActionBar.getCustomView().findViewById(R.id.text_back_title);
		mBarText.setTextSize(20);
		// The title is a fixed literal rather than a string resource, unlike the getString title
		// in ActivityModifyPassWord.
		mBarText.setText("修改蓝牙配对密码");
		mBarImage = (ImageView)mActionBar.getCustomView().findViewById(R.id.image_back_title);
        mBarImage.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
            	ActivityPasswordBle.this.finish();
            }
            
        });
		setContentView(R.layout.activity_password_modify);
	}
}
