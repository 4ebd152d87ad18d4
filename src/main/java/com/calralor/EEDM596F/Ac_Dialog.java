/*
 * Lets the user read and set the meter's AC on/off state through the app's BLE service, as a
 * dialog-style activity. onResume sends "get btn acdc". Each reply arrives as a local broadcast
 * with action com.calralor.eedm596f.REAL_DATA, and the receiver hands it to rupdateUI.
 * btninfo_step records which command awaits a reply, and refresh_status decides whether a reply
 * may move the radio group. Apply sends "set btn acdc on" or "off" and copies the choice to
 * F_Main.ui_ac.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import java.text.DecimalFormat;

public class Ac_Dialog extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
	private final static String TAG ="Ac_Dialog";
	
	private static	DecimalFormat	df2	= new DecimalFormat("0.00");
	
	private static final byte Hstatus2 = (byte) 0xFF;
	private static final byte Bstatus2 = (byte) 0x00;
	
	int refresh_status = 0;   //get : 0 / set : 1
	
    /**
     * Sent after "set btn acdc ". rb_ext maps to "on" and rb_int to "off", and the same value is
     * resent when the set reply is "Unknown command".
     */
    String i_kind = "on";
	
	String cmd1 = "";
	String cmd2 = "";
	String tempcmd2 = "";
	String cmd3 = "";
	
	int bblock = 0;
	int int_cmd3 = 0;
	int i = 0;
	String Valuebtn = "" ;
    String realdata  = "";
    /**
     * Holds the last reply containing "AC" and keeps it across replies without "AC". Only the
     * exact values "ACON" and "ACOFF" move the radio group.
     */
    String acdc = "";
    String velocity = "";
	String volume = "";
	String velUnit = "";
	String tempUnit = "";
	String volUnit = "";
	String disUnit = "";
	
	/*Widgets*/
    RadioGroup mRg_Sensor;    
	Button mBtn_Apply;
	Button mBtn_Close;	
	
	String btn_header_status = "";
	
	/**
	 * Holds 1 while the get query awaits a reply, 2 while the set command does, and 3 once the set
	 * reply has arrived.
	 */
	int btninfo_step = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
			
		setContentView(R.layout.ac_dialog);
		// Touches outside are ignored and onBackPressed is empty, so Close is the only way to
		// leave the dialog.
		setFinishOnTouchOutside(false);		
		
		mRg_Sensor = (RadioGroup)findViewById(R.id.rg_sensor);
		mRg_Sensor.setOnCheckedChangeListener(this);		
		
		mBtn_Apply = (Button)findViewById(R.id.btn_apply);
		mBtn_Apply.setOnClickListener(this);
		mBtn_Close = (Button)findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);
		mBtn_Apply.setEnabled(false);
		initFragment();
		
	}	

	@SuppressWarnings("deprecation")
	private void initFragment() {
        // The receiver is registered here and removed in onDestroy, so replies reach the activity
        // for its whole lifetime, including while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBLEReceiver, makeBLEIntentFilter());
	}	
	
	private static IntentFilter makeBLEIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calralor.eedm596f.REAL_DATA");
        return intentFilter;
    }
	
    private void updateUI(String info) {   	
    	    	
    	mRg_Sensor.check(R.id.rb_ext);
	
    	
	}
	
    
    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
        	
            final String action = i.getAction();
           
            if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
            } else if ("com.calralor.eedm596f.REAL_DATA".equals(action)) {
                // The reply text travels in the EXTRA_DATA extra. This local shadows the field of
                // the same name, which rupdateUI sets itself.
                String realdata = i.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
                rupdateUI(realdata);	               
            } else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            } else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action)) {
            } else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)) {
                Log.e(TAG, "onReceive() : KIND_CHANGE");
                String info = i.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
                
                // Only the first character is checked, so the extra must be a non-empty string.
                // Any leading character other than "I" stops recording.
                String kind_info = info.substring (0, 1);
                
                if(!kind_info.equals("I")) {
                	Frame.mBLEService.stopRecord();
                }
            }
        }
    };    
    
    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        refresh_status = 0;
        // Sets refresh_status to 0 first, so the reply to this query drives the radio group. Step 1
        // resends the query while the meter answers "Unknown command".
        btninfo_step = 1;
        Frame.mBLEService.sendData("get btn acdc");
        mBtn_Apply.setEnabled(true);
        try {

			// Blocks the calling thread for 500 ms after the query is sent, before super.onResume
			// runs.
			Thread.sleep(500);

		} catch (InterruptedException e) {

			e.printStackTrace();

		}
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }    

	public void onDestroy() {
        Log.i(TAG, "onDestory()");
        try {
        	// A failing unregister is logged here instead of being thrown out of onDestroy.
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(mBLEReceiver);
        } catch(Exception e) {
   			Log.e(TAG, e.toString());
        }
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Set for either button, so after any click, replies stop moving the radio group until the
		// next onResume resets this to 0.
		refresh_status = 1;
		switch(v.getId()) {
		case R.id.btn_apply:
	         // If neither button is checked, i_kind and F_Main.ui_ac keep their previous values,
	         // and the set command repeats that value.
	         if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_ext) {
	        	  i_kind = "on";

	        	  F_Main.ui_ac = "on";
	          } else if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_int) {
	        	  i_kind = "off";	        
	        	  F_Main.ui_ac = "off";
	          }
	         
	         Frame.mBLEService.sendData("set btn acdc " + i_kind);
	         
	         // At step 2, the next reply other than "Unknown command" counts as the set
	         // acknowledgement and moves the step to 3.
	         btninfo_step = 2;		
	 		try {

				Thread.sleep(500);

			} catch (InterruptedException e) {

				e.printStackTrace();

			}
	         
		     break;
		case R.id.btn_close:
	        finish();    
		    break;
		}				

	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onCheckedChanged(RadioGroup arg0, int arg1) {
		

	}

	/**
	 * Handles one reply: strips the ending, advances or retries the step, then, in get mode only,
	 * maps the reply onto the radio group. Example: "ACOFF \r\n" at step 1 with refresh_status 0
	 * becomes "ACOFF", enables both buttons, is stored in acdc and checks rb_int.
	 */
	private void rupdateUI(String realdata) {
    	
    	// Only the exact sequence space, CR, LF is removed. A reply ending in a bare "\r\n" keeps
    	// it and will not equal "Unknown command" or "ACON".
    	realdata = realdata.replace(" \r\n","");

        if(btninfo_step == 1 && realdata.equals("Unknown command") == false) {   	
        	
        	Log.e(TAG, "ACDC success !!!");
        	    	    	
        	mBtn_Close.setEnabled(true);
    		mBtn_Apply.setEnabled(true);
    		
    		
        } else if(btninfo_step == 2 && realdata.equals("Unknown command") == false) {   	
        	
        	Log.e(TAG, "set acdc success !!!");		
        	
    		
    		btninfo_step = 3;
    		
    		mBtn_Close.setEnabled(true);
    		mBtn_Apply.setEnabled(true);
    		
    		
        }	
        
        // The command is resent when the reply is "Unknown command", with the chosen on/off at
        // step 2.
        if(realdata.equals("Unknown command") == true){
        	if(btninfo_step == 1)
        		Frame.mBLEService.sendData("get btn acdc");
        	else if(btninfo_step == 2)
        		Frame.mBLEService.sendData("set btn acdc " + i_kind);
        }
	    
	    if(refresh_status == 0) {
	    	
		    this.realdata = realdata;  

		    if(this.realdata.contains("AC") == true)
		    {				    	
		    	acdc = this.realdata;
		    	
		    }
		    
		    if(acdc.equals("ACON"))
		    	mRg_Sensor.check(R.id.rb_ext);
		    else if(acdc.equals("ACOFF"))
		    	mRg_Sensor.check(R.id.rb_int);		    
	    	
	    }
	    

	    Log.e(TAG, "acdc*******************************= "+acdc + "\n");
	    	
		   
		// Clears the stored copy after each reply, while acdc keeps the last AC state.
		this.realdata = "";
		i = 1;
		bblock = 0;
			    
    }
}
