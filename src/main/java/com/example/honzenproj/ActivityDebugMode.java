/*
 * Shows live measurements and a five-node self-learning status, refreshed whenever the ECU state
 * event fires. A background thread blocks on the application's m_RxEcuStateEvent and, each time it
 * signals, posts MSG_RECEIVED_DEBUG_INFO to mHandler. The handler runs on the UI thread, reads
 * three entries of the shared MyApp measurement list plus the state word, and refreshes the value
 * texts, progress bars, dashboard and tip text. Learned nodes accumulate in haveLearnNode across
 * messages and are shown by colouring five buttons; onDestroy stops the thread through its
 * volatile flag.
 */
package com.example.honzenproj;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ActivityDebugMode extends Activity 
{
	private ActionBar mActionBar;
	private ImageView mBarImage;
	private TextView mBarText;

	private static final int MSG_RECEIVED_DEBUG_INFO = 0;

	private TextView mTextYouMen;
	private TextView mTextRpm;
	private TextView mTextTem;
	private TextView mTextTiShi;
	private Button mBtn1;
	private Button mBtn2;
	private Button mBtn3;
	private Button mBtn4;
	private Button mBtn5;
	private ProgressBar progressYouMen;					
	private ProgressBar progressRpm;				
	private DashboardView dashboardViewTem;		
	/**
	 * Bit mask of nodes already confirmed as learned, bit n for node n; it only gains bits while
	 * this screen lives, so it accumulates across state updates.
	 */
	private byte haveLearnNode = 0;
	private byte curSelfLearnNode;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);			
		
		mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(R.layout.back_title_info);
        
        mBarText = (TextView) mActionBar.getCustomView().findViewById(R.id.text_back_title);
        mBarText.setTextSize(20);
        mBarText.setText(getString(R.string.title_sele_learn));
        mBarText.setTextColor(Color.rgb(255, 255, 255));
        
        mBarImage = (ImageView)mActionBar.getCustomView().findViewById(R.id.image_back_title);
        mBarImage.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				ActivityDebugMode.this.finish();
				return;
			}
        });	
        setContentView(R.layout.activity_debug_mode);        
        
        mTextYouMen = (TextView)findViewById(R.id.text_youmen_value_debug);
        mTextRpm = (TextView)findViewById(R.id.text_rpm_value_debug);
        mTextTem = (TextView)findViewById(R.id.text_tem_value_debug);
        mTextTiShi = (TextView)findViewById(R.id.text8_debug);
        
        mBtn1 = (Button)findViewById(R.id.button0_debug);
        mBtn2 = (Button)findViewById(R.id.button1_debug);
        mBtn3 = (Button)findViewById(R.id.button2_debug);
        mBtn4 = (Button)findViewById(R.id.button3_debug);
        mBtn5 = (Button)findViewById(R.id.button4_debug);
        
        progressYouMen = (ProgressBar)findViewById(R.id.progress0_debug);
        progressRpm = (ProgressBar)findViewById(R.id.progress1_debug);
        dashboardViewTem = (DashboardView)findViewById(R.id.dashboardView0_debug);
        
        // Needs dashboardViewTem, so it must run after the views are looked up.
        updateDashboardViewAppear();
        
        haveLearnNode = 0;
        
        // Started last, after every view is bound, because each event it reports makes the handler
        // write to those views.
        debug_thread = new debugUpdateThread();
        debug_thread.start();
	}
	
	@Override
	protected void onDestroy()
	{
		// Only clears the loop flag; the thread leaves once its current waitEvent call returns and
		// the flag is checked again.
		debug_thread.setStopState();
		super.onDestroy();		
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread and may touch views directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	MyApp my_app = (MyApp)getApplication();
        	int u32StateWord;
        	BigDecimal bd;
        	float fYouMen;
        	float fRpm;
        	float fTem;
        	float fProg;
        	
            switch(msg.what)
            {
            	case MSG_RECEIVED_DEBUG_INFO:
            		
            		// Indices 0, 1 and 9 of the shared measurement list are read as rpm, fYouMen
            		// and temperature, so the list must hold at least ten entries.
            		fRpm = my_app.m_arrayList_meas.get(0).fValue;
    		        fYouMen = my_app.m_arrayList_meas.get(1).fValue;
    		        fTem = my_app.m_arrayList_meas.get(9).fValue;
    		        
    		        u32StateWord = my_app.u32StateWord;
            		
            		// Shown text is rounded half up to a whole number, e.g. 42.5 becomes 43 and
            		// 42.4 becomes 42.
            		bd = new BigDecimal(fYouMen); 
        			bd = bd.setScale(0,BigDecimal.ROUND_HALF_UP);
        			mTextYouMen.setText(bd.toString());
        			// Clamped to 0..100 for the progress bar; the clamped value is also what
        			// getSelfLearnNode receives below, so a reading of 120 counts as 100 and maps
        			// to node 4.
        			fYouMen = fYouMen > 100?100:fYouMen;
        			fYouMen = fYouMen < 0?0:fYouMen;
        			progressYouMen.setProgress((int)fYouMen);
        			
        			bd = new BigDecimal(fRpm); 
        			bd = bd.setScale(0,BigDecimal.ROUND_HALF_UP);
        			mTextRpm.setText(bd.toString());
        			// The bar spans 0..100 while rpm is divided by 150, so 3000 rpm gives 20 and
        			// anything from 15000 up fills the bar.
        			fProg = fRpm / (float)150;
        			fProg = fProg > 100?100:fProg;
        			fProg = fProg < 0?0:fProg;
        			progressRpm.setProgress((int)fProg);
        			
        			bd = new BigDecimal(fTem); 
        			bd = bd.setScale(0,BigDecimal.ROUND_HALF_UP);
        			mTextTem.setText(bd.toString());
        			
        			// Colour bands: below 50 white, 50 to 80 inclusive green, above 80 red; e.g.
        			// 80 is green and 80.5 red.
        			if (fTem < 50)
    		        {
    		            mTextTem.setTextColor(Color.WHITE);    
    		        }
    		        else if (fTem >= 50 && fTem <= 80)
    		        {
    		            mTextTem.setTextColor(Color.GREEN);    
    		        }
    		        else 
    		        {
    		        	mTextTem.setTextColor(Color.RED);
    		        }
        			
        			dashboardViewTem.setRealTimeValue(fTem);
            		dashboardViewTem.invalidate();
            		
            		
            		// Tips are rebuilt on every event, so only the lines appended while handling
            		// this message are shown.
            		mTextTiShi.setText("");
            		// Bit 0x20 enables rpm/temperature hints: tip1 when rpm is under 1400 with
            		// temperature over 60, tip2 when rpm exceeds 1600; from 1400 to 1600, or under
            		// 1400 at 60 or below, nothing is added.
            		if ((u32StateWord & 0x20) == 0x20)
            		{
            			if (fRpm < (float)1400 && fTem > (float)60)
            			{
            				mTextTiShi.append(getString(R.string.sele_learn_tip1));
            			}
            			else if (fRpm > (float)1600)
            			{
            				mTextTiShi.append(getString(R.string.sele_learn_tip2));
            			}
            		}
            		// Bit 0x10 enables learning status and bits 0x06 pick the phase: 0x02 marks
            		// the current node red, 0x00 and 0x04 only show tip4, 0x06 marks it green and
            		// records it. For example a state word of 0x36 sets both enabling bits and
            		// reaches the 0x06 branch.
            		if ((u32StateWord & 0x10) == 0x10)
            		{
            			if ((u32StateWord & 0x06) == 0x02)
            			{          				
            				mTextTiShi.append(getString(R.string.sele_learn_tip3));
            				curSelfLearnNode = getSelfLearnNode(fYouMen);
            				setSelfLearnNodeColor(curSelfLearnNode,(byte)1);
            			}
            			else if ((u32StateWord & 0x06) == 0x00)
            			{
            				mTextTiShi.append(getString(R.string.sele_learn_tip4));            				
            			}
            			else if ((u32StateWord & 0x06) == 0x04)
            			{
            				mTextTiShi.append(getString(R.string.sele_learn_tip4));										
            			}
            			else if ((u32StateWord & 0x06) == 0x06)
            			{
            				mTextTiShi.append(getString(R.string.sele_learn_tip5));
            				curSelfLearnNode = getSelfLearnNode(fYouMen);
            				setSelfLearnNodeColor(curSelfLearnNode,(byte)2);
            				// The node is 0..4, so this sets one of bits 0x01..0x10; with fYouMen
            				// at 25 the node is 2 and the bit is 0x04.
            				haveLearnNode |= (byte)(1<<curSelfLearnNode);
            			}
            			
            			// all five nodes learned
            			if ((haveLearnNode & 0x1F) == 0x1F)
            			{
        					mTextTiShi.append(getString(R.string.sele_learn_tip6));
            			}
            		}
            		else
            		{
            			mTextTiShi.append(getString(R.string.sele_learn_tip7));
            			// Resetting the node index does not repaint the buttons, so earlier red or
            			// green marks stay visible.
            			curSelfLearnNode = 0;	
            		}
    		        
            		break;
            	default:
            		break;
            }
        }
    };
    
    // Maps the throttle opening to one of the five self-learning nodes
    private byte getSelfLearnNode(float fYouMen)
    {
    	// Bands are open intervals with gaps: below 3 is node 0, 5..11 node 1, 22..28 node 2,
    	// 47..53 node 3, and everything else, including values such as 4, 15 or exactly 5, falls
    	// back to node 4.
    	byte nCurNode = 4;
    	
    	if (fYouMen < 3f)
		{
			nCurNode = 0;
		}
		else if (fYouMen > 5f && fYouMen < 11f)
		{
			nCurNode = 1;
		}
		else if (fYouMen > 22f && fYouMen < 28f)
		{
			nCurNode = 2;
		}
		else if (fYouMen > 47f && fYouMen < 53f)
		{
			nCurNode = 3;
		}
		else
		{
			nCurNode = 4;
		}    			
		return nCurNode;
    }
    
    /**
     * Node 0..4 selects mBtn1..mBtn5; colour 0 is gray, 1 red and any other value green, while a
     * node outside 0..4 changes nothing.
     */
    private void setSelfLearnNodeColor(byte nNode,byte nColor)
    {
    	switch (nNode)
		{
			case 0:
			{
				if (nColor == 0)
				{
					mBtn1.setBackground(this.getResources().getDrawable(R.drawable.circle_gray));
				}
				else if (nColor == 1)
				{
					mBtn1.setBackground(this.getResources().getDrawable(R.drawable.circle_red));
				}
				else
				{
					mBtn1.setBackground(this.getResources().getDrawable(R.drawable.circle_green));
				}				
			}
			break;
			case 1:
			{
				if (nColor == 0)
				{
					mBtn2.setBackground(this.getResources().getDrawable(R.drawable.circle_gray));
				}
				else if (nColor == 1)
				{
					mBtn2.setBackground(this.getResources().getDrawable(R.drawable.circle_red));
				}
				else
				{
					mBtn2.setBackground(this.getResources().getDrawable(R.drawable.circle_green));
				}		
			}
			break;
			case 2:
			{
				if (nColor == 0)
				{
					mBtn3.setBackground(this.getResources().getDrawable(R.drawable.circle_gray));
				}
				else if (nColor == 1)
				{
					mBtn3.setBackground(this.getResources().getDrawable(R.drawable.circle_red));
				}
				else
				{
					mBtn3.setBackground(this.getResources().getDrawable(R.drawable.circle_green));
				}
			}				
			break;
			case 3:
			{
				if (nColor == 0)
				{
					mBtn4.setBackground(this.getResources().getDrawable(R.drawable.circle_gray));
				}
				else if (nColor == 1)
				{
					mBtn4.setBackground(this.getResources().getDrawable(R.drawable.circle_red));
				}
				else
				{
					mBtn4.setBackground(this.getResources().getDrawable(R.drawable.circle_green));
				}
			}
			break;
			case 4:
			{
				if (nColor == 0)
				{
					mBtn5.setBackground(this.getResources().getDrawable(R.drawable.circle_gray));
				}
				else if (nColor == 1)
				{
					mBtn5.setBackground(this.getResources().getDrawable(R.drawable.circle_red));
				}
				else
				{
					mBtn5.setBackground(this.getResources().getDrawable(R.drawable.circle_green));
				}
			}
			break;
			default:
			break;
		}
    }
            
    private class debugUpdateThread extends Thread
	{
		/**
		 * Volatile so the stop request written on the UI thread is seen by the loop without
		 * further locking.
		 */
		private volatile boolean isRun = true;
		
		public void setStopState()
		{			
			isRun = false;				
		}
		
		@Override
		public void run() 
		{
			MyApp my_app = (MyApp)getApplication();			
			boolean bRet;
			
			while (isRun)
			{
				// Only a true result posts an update; after a false one the loop rechecks isRun
				// and waits again.
				bRet = my_app.m_RxEcuStateEvent.waitEvent(1);
				if (bRet)
				{
					
					mHandler.obtainMessage(MSG_RECEIVED_DEBUG_INFO).sendToTarget();	
					
				}
			}
		}
		
	}	
	private debugUpdateThread debug_thread;
	int count_tiaoshi = 0;
	
	private void updateDashboardViewAppear()
	{
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        float density =dm.density;
        
        // Works in density-independent units: a 1080-pixel-wide screen at density 3 gives 360, so
        // the radius below is 75 and the pointer radius 70.
        int screenWidth = (int) (width/density);
        
        dashboardViewTem.setRadius(screenWidth / 4 - 15);
        
        // Three stripe segments in white, green and red order, the same three colours used for the
        // temperature text.
        List<HighlightCR> highlight = new ArrayList<HighlightCR>();
        highlight.add(new HighlightCR(180, 50, Color.parseColor("#ffffff")));
        highlight.add(new HighlightCR(230, 30, Color.parseColor("#00cc00")));
        highlight.add(new HighlightCR(260, 100, Color.parseColor("#FF0000")));
        dashboardViewTem.setStripeHighlightColorAndRange(highlight);

        
        dashboardViewTem.setPointerRadius(screenWidth / 4 - 20);

	}		
}
