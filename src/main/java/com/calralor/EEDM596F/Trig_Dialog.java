/*
 * Shows a two-choice trigger setting for the device button and keeps it in step with the device
 * through Frame.mBLEService. onResume sends "get btn trig" and onClick sends "set btn trig up" or
 * "set btn trig down". Each reply arrives as a REAL_DATA local broadcast and goes to rupdateUI,
 * which checks the matching radio button and resends the last command when the device answers
 * "Unknown command". The state shared by these paths is btninfo_step (1 reading, 2 writing, 3
 * write answered) and refresh_status (0 until the first click). The receiver is registered in
 * onCreate and removed in onDestroy.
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

public class Trig_Dialog extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
	
	private final static String TAG = "Trig_Dialog";
	private static final byte Bstatus2 = 0;
	private static final byte Hstatus2 = (byte) 0xFF;
    private static DecimalFormat df2 = new DecimalFormat("0.00");
	Button mBtn_Apply;
	Button mBtn_Close;
	RadioGroup mRg_Sensor;
	
	/**
	 * Stays 0 until a button is clicked. While it is 0, replies may change the radio selection;
	 * after a click they no longer overwrite the user's choice.
	 */
	int refresh_status = 0;
	/**
	 * Value sent with "set btn trig". Apply sets it to "up" or "down"; if no radio button is
	 * checked it keeps its last value.
	 */
	String i_kind = "on";
	String cmd1 = "";
	String cmd2 = "";
	String tempcmd2 = "";
	String cmd3 = "";
	int bblock = 0;
	int int_cmd3 = 0;
	int i = 0;
	String Valuebtn = "";  
	String realdata = "";
	String acdc = "";
	String velocity = "";
	String volume= "";
	String velUnit = "";
	String tempUnit = "";
	String volUnit = "";
	String disUnit = "";
	String btn_header_status = "";
	/**
	 * 1 after the read request, 2 after a write request, 3 once the write got any reply other than
	 * "Unknown command". rupdateUI resends only in steps 1 and 2.
	 */
	int btninfo_step  = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.trig_dialog);
		setFinishOnTouchOutside(false);
		
		mRg_Sensor = (RadioGroup)findViewById(R.id.rg_sensor);
		mRg_Sensor.setOnCheckedChangeListener(this); 
		
		mBtn_Apply = (Button)findViewById(R.id.btn_apply);
		mBtn_Apply.setOnClickListener(this);	
		mBtn_Close = (Button)findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);	
		
		initFragment();
	}

    private void initFragment() {
		// Must stay paired with the unregisterReceiver call in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBLEReceiver, makeBLEIntentFilter());
    }
    
    private static IntentFilter makeBLEIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // The filter holds this one action, and rupdateUI is reached through it.
        intentFilter.addAction("com.calralor.eedm596f.REAL_DATA");
        return intentFilter;
    }
    
	private void updateUI(String _rcvValue) {
		mRg_Sensor.check(R.id.rb_ext);
	}

	/*****************************************************************************
	 **
	 ** Life Circle
	 **
	 ******************************************************************************/
	@Override
	public void onResume(){
		Log.i(TAG, "onResume()");
		refresh_status = 0;
		// Step 1 resends the request below while the device answers "Unknown command".
		btninfo_step = 1;
		// The answer does not come back from this call; it arrives later through mBLEReceiver.
		Frame.mBLEService.sendData("get btn trig");
		mBtn_Apply.setEnabled(true);
		
		// Blocks the UI thread for 500 ms before the activity finishes resuming.
		try { Thread.sleep(500); } catch (InterruptedException e){e.printStackTrace();}
		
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
	
	@Override
	public void onDestroy(){
		Log.i(TAG, "onDestory()");
		
		// The try lets an unregister failure be logged while super.onDestroy() still runs.
		try { LocalBroadcastManager.getInstance(this).unregisterReceiver(mBLEReceiver); } catch (Exception e) { Log.e(TAG, e.toString()); }
		super.onDestroy();
	}
	
	
	/*****************************************************************************
	 **
	 ** Interface
	 **
	 ******************************************************************************/
	@Override
	public void onClick(View v) {
		// Set for both buttons, so any later reply no longer changes the radio selection.
		refresh_status = 1;
		switch(v.getId()){
		case R.id.btn_apply:
			if(mRg_Sensor.getCheckedRadioButtonId()==R.id.rb_ext){
				i_kind="up";
				// The choice is also copied into the static F_Main.ui_trig.
				F_Main.ui_trig = "up";
			}
			else if(mRg_Sensor.getCheckedRadioButtonId()==R.id.rb_int){
				i_kind="down";
				F_Main.ui_trig = "down";
			}		
			Frame.mBLEService.sendData("set btn trig "+i_kind);
			// Set after the send, so an "Unknown command" reply to this write resends "set btn
			// trig" with the same i_kind.
			btninfo_step = 2;
			break;
		case R.id.btn_close:	
			finish();
			break;
		}
	}


	/*****************************************************************************
	 **
	 ** BLE Receiver
	 **
	 ******************************************************************************/
	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
			} else if ("com.calralor.eedm596f.REAL_DATA".equals(action)) {
				String _rcvValue = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
				rupdateUI(_rcvValue);
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action)) {
			} else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)) {
				Log.e(TAG, "onReceive() : KIND_CHANGE");
				// Only the first letter is compared. Any value not starting with "I" stops
				// recording through the BLE service.
				String _kind = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA").substring(0,1);
				if(_kind.equals("I")) {										
				} else { Frame.mBLEService.stopRecord();}
			}		
		}
	};

	
	private void rupdateUI(String l_real) {	
		String l_trig = l_real;
		// Removes the reply's line ending, e.g. "TRIGUP \r\n" becomes "TRIGUP", so the exact match
		// against "Unknown command" can succeed.
		l_trig = l_trig.replace(" \r\n", "");
		
		// Any reply other than "Unknown command" counts as a successful read; the step stays at 1.
		if(btninfo_step==1&&!l_trig.equals("Unknown command")) { 
			Log.e(TAG, "trig success !!!");
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
		}
		else if(btninfo_step==2&&!l_trig.equals("Unknown command")) { 
			Log.e(TAG, "set trig success !!!");
			// Moving to 3 stops later "Unknown command" replies from resending the write.
			btninfo_step = 3;
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
		}	
		
		// Resend the pending command when the device did not understand it
		if(l_trig.equals("Unknown command")) {
			if(btninfo_step==1) { Frame.mBLEService.sendData("get btn trig"); }
			else if(btninfo_step==2) { Frame.mBLEService.sendData("set btn trig "+i_kind); }

		}
		// E.g. "TRIGUP" checks rb_ext and "TRIGDO" checks rb_int, the same pairing onClick uses to
		// send "up" and "down". Other text leaves the selection unchanged.
		if(refresh_status==0){
			realdata = l_trig;
			if(realdata.contains("TRIGUP")) {
				mRg_Sensor.check(R.id.rb_ext);
			}
			else if(realdata.contains("TRIGDO")) {
				mRg_Sensor.check(R.id.rb_int);						
			}
		}
		// realdata, i and bblock are reset after every reply, whichever branch ran.
		realdata = "";
		i=1;
		bblock=0;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
	}


	/**
	 * The empty body swallows the back key. Together with setFinishOnTouchOutside(false), this
	 * leaves btn_close as the only way out.
	 */
	@Override
	public void onBackPressed() {
	}

}
