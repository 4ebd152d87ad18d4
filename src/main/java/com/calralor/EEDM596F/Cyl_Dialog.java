/*
 * Dialog-style activity that reads and sets the device's cylinder count through text commands.
 * Resuming it sends "get btn cyl". Device replies arrive as REAL_DATA local broadcasts and reach
 * rupdateUI, which ticks the matching radio button and copies the choice into F_Main.ui_cyl. Apply
 * sends "set btn cyl N" for the ticked button. btninfo_step records which command is waiting for a
 * reply, so an "Unknown command" answer resends that same command. Twelve radio buttons are split
 * over two RadioGroups, and onCheckedChanged keeps them mutually exclusive.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import java.text.DecimalFormat;

public class Cyl_Dialog extends Activity implements OnClickListener, OnCheckedChangeListener
{
	private static final String TAG = "Cyl_Dialog";
	private static final byte Hstatus2 = (byte) 0xFF;
	private static final byte Bstatus2 = 0x00;
	private static DecimalFormat df2 = new DecimalFormat("0.00");
	
	Button mBtn_Apply;
	Button mBtn_Close;
	RadioGroup mRg_Sensor_c1, mRg_Sensor_c2;
	/**
	 * Cylinder count sent by Apply, as bare digits. It keeps its last value when no button is
	 * ticked, so Apply with nothing selected sends the previous count, "1" at first.
	 */
	String i_kind = "1";
	/**
	 * Stays 0 from onResume until the first click. While it is 0, incoming replies may move the
	 * radio selection; after a click they no longer do, so a late reply cannot overwrite the
	 * user's pick.
	 */
	int refresh_status = 0;
	
	String cmd1 = "", cmd2 = "", tempcmd2 = "",  cmd3 = "";
	int bblock = 0, int_cmd3 = 0;
	int i = 0;
	String  Valuebtn = "";
	String realdata ="", acdc ="";
	String velocity = "",volume = "" ,velUnit = "",  tempUnit = "", volUnit = "", disUnit = "";
	String btn_header_status ="";
	int btninfo_step = 0; // 1 get, 2 set sent, 3 set confirmed
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		setContentView(R.layout.cyl_dialog);
		// Together with the empty onBackPressed, this leaves the Close button as the only way out
		// of the dialog.
		setFinishOnTouchOutside(false);
		
		mRg_Sensor_c1 = (RadioGroup) findViewById(R.id.rg_sensor_c1);
		mRg_Sensor_c1.setOnCheckedChangeListener(this);
		mRg_Sensor_c2 = (RadioGroup) findViewById(R.id.rg_sensor_c2);
		mRg_Sensor_c2.setOnCheckedChangeListener(this);
				
		mBtn_Apply = (Button) findViewById(R.id.btn_apply);
		mBtn_Apply.setOnClickListener(this);
	
		mBtn_Close = (Button) findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);
		initFragment(); //broadcast receiver
	}
	
	// register the receiver for device data
	private void initFragment()  	{	
			 LocalBroadcastManager.getInstance(this).registerReceiver(mBLEReceiver, makeBLEIntentFilter());
	}
	/**
	 * Only REAL_DATA is added, so that is the one action this registration delivers to
	 * mBLEReceiver.
	 */
	private static IntentFilter makeBLEIntentFilter()   {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calralor.eedm596f.REAL_DATA");
		return intentFilter;
	}
 
	@Override
	public void onResume()
	{
		Log.i(TAG, "onResume()");
		// Each resume restarts the read: the selection may follow the device again, and step 1
		// marks the get command as the one awaiting a reply.
		refresh_status = 0;
		Frame.mBLEService.sendData("get btn cyl");
		btninfo_step = 1;
		mBtn_Apply.setEnabled(true);
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestory()");
		try {
			// Undoes the registration made in onCreate. Any exception is only logged, so
			// super.onDestroy still runs.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBLEReceiver);
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed(){}

	@Override
	public void onClick(View v)
	{
		 
		// Set before the switch, so Close also counts as a click. From here on, replies no longer
		// drive the radio buttons.
		refresh_status = 1;
		switch (v.getId())
		{
			case R.id.btn_close:
				finish();
			break;

			case R.id.btn_apply:
						 
				 // Group c1 is tested before c2, and the first ticked button wins. Example: with
				 // rb_l9 ticked, i_kind becomes "9", ui_cyl becomes "9CYL" and the command sent is
				 // "set btn cyl 9". The reply is then handled in rupdateUI under step 2.
				 if(mRg_Sensor_c1.getCheckedRadioButtonId() == R.id.rb_l1) {			i_kind = "1";		F_Main.ui_cyl = "1CYL";			}
				 else if(mRg_Sensor_c1.getCheckedRadioButtonId() == R.id.rb_l2) {		i_kind = "2"; 		F_Main.ui_cyl = "2CYL";		}
				 else if(mRg_Sensor_c1.getCheckedRadioButtonId() == R.id.rb_l3) {		i_kind = "3";		F_Main.ui_cyl = "3CYL";		}
				 else if(mRg_Sensor_c1.getCheckedRadioButtonId() == R.id.rb_l4) {		i_kind = "4";		F_Main.ui_cyl = "4CYL";		}
				 else if(mRg_Sensor_c1.getCheckedRadioButtonId() == R.id.rb_l5) {		i_kind = "5";		F_Main.ui_cyl = "5CYL";		}
				 else if(mRg_Sensor_c1.getCheckedRadioButtonId() == R.id.rb_l6) {		i_kind = "6";		F_Main.ui_cyl = "6CYL";		}
				 else if(mRg_Sensor_c2.getCheckedRadioButtonId() == R.id.rb_l7) {		i_kind = "7";		F_Main.ui_cyl = "7CYL";		}
				 else if(mRg_Sensor_c2.getCheckedRadioButtonId() == R.id.rb_l8) {		i_kind = "8";		F_Main.ui_cyl = "8CYL";	  	}
				 else if(mRg_Sensor_c2.getCheckedRadioButtonId() == R.id.rb_l9) {		i_kind = "9";		F_Main.ui_cyl = "9CYL";	  	}
				 else if(mRg_Sensor_c2.getCheckedRadioButtonId() == R.id.rb_l10) {		i_kind = "10";		F_Main.ui_cyl = "10CYL";		}
				 else if(mRg_Sensor_c2.getCheckedRadioButtonId() == R.id.rb_l11) {		i_kind = "11";		F_Main.ui_cyl = "11CYL";		}
				 else if(mRg_Sensor_c2.getCheckedRadioButtonId() == R.id.rb_l12) {		i_kind = "12";		F_Main.ui_cyl = "12CYL";	  	}
				 
				 Frame.mBLEService.sendData("set btn cyl "+i_kind);
				 btninfo_step = 2;     //set->get
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Makes the two groups act as one. A tick in either group clears the other group and
		// re-asserts the tick. The clearCheck call fires this listener again with checkedId -1,
		// which matches no case, so the calls do not loop. Example: tapping rb_l8 clears c1 and
		// leaves rb_l8 ticked in c2.
		switch(checkedId)
		{
			case R.id.rb_l1:
				mRg_Sensor_c2.clearCheck();
				mRg_Sensor_c1.check(R.id.rb_l1);
			break;

			case R.id.rb_l2:
				mRg_Sensor_c2.clearCheck();
				mRg_Sensor_c1.check(R.id.rb_l2);
			break;

			case R.id.rb_l3:
				mRg_Sensor_c2.clearCheck();
				mRg_Sensor_c1.check(R.id.rb_l3);
			break;

			case R.id.rb_l4:
				mRg_Sensor_c2.clearCheck();
				mRg_Sensor_c1.check(R.id.rb_l4);
			break;

			case R.id.rb_l5:
				mRg_Sensor_c2.clearCheck();
				mRg_Sensor_c1.check(R.id.rb_l5);
			break;

			case R.id.rb_l6:
				mRg_Sensor_c2.clearCheck();
				mRg_Sensor_c1.check(R.id.rb_l6);
			break;
			
			case R.id.rb_l7:
				mRg_Sensor_c1.clearCheck();
				mRg_Sensor_c2.check(R.id.rb_l7);
			break;
			
			case R.id.rb_l8:
				mRg_Sensor_c1.clearCheck();
				mRg_Sensor_c2.check(R.id.rb_l8);
			break;
			
			case R.id.rb_l9:
				mRg_Sensor_c1.clearCheck();
				mRg_Sensor_c2.check(R.id.rb_l9);
			break;
			
			case R.id.rb_l10:
				mRg_Sensor_c1.clearCheck();
				mRg_Sensor_c2.check(R.id.rb_l10);
			break;
			
			case R.id.rb_l11:
				mRg_Sensor_c1.clearCheck();
				mRg_Sensor_c2.check(R.id.rb_l11);
			break;
			
			case R.id.rb_l12:
				mRg_Sensor_c1.clearCheck();
				mRg_Sensor_c2.check(R.id.rb_l12);
			break;

		}
	}

	/**
	 * Receives device text from the local broadcast manager. The REAL_DATA branch passes the
	 * EXTRA_DATA string on to rupdateUI.
	 */
	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver()
	{
		@Override 
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
							
			} else if ("com.calralor.eedm596f.REAL_DATA".equals(action)){
				final String strData = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
				rupdateUI(strData);
				
			} else if("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)){
				
			} else if("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action)){
				
			}else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)){
			 	Log.e(TAG, "onReceive() : KIND_CHANGE");   
				final String strData = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");			
				// Any KIND_CHANGE payload that does not start with "I" stops recording. The
				// payload needs at least one character for substring(0,1).
				if(!strData.substring(0,1).equals("I")) {
						Frame.mBLEService.stopRecord();
				}
			}
		}
	};
 
	private void updateUI(final String text)  {  }
	
	private void rupdateUI(String data)  {
		
		// Removes every space-CR-LF sequence, so "CYL 4 \r\n" becomes "CYL 4". A reply ending in a
		// bare "\r\n" keeps its line break and matches none of the comparisons below.
		data = data.replace(" \r\n", "");
		
		// Any reply other than "Unknown command" counts as success for the pending command. Under
		// step 2 a success also moves the dialog to step 3, where the resend below no longer
		// applies.
		if(btninfo_step ==1) {
			if(!data.equals("Unknown command")){
				Log.e(TAG, "cyl success !!!");
				mBtn_Close.setEnabled(true);
				mBtn_Apply.setEnabled(true);
				
			}
		}else if(btninfo_step ==2) {
			
			if(!data.equals("Unknown command")){
				Log.e(TAG, "set cyl success !!!");
				btninfo_step = 3;
				mBtn_Close.setEnabled(true);
				mBtn_Apply.setEnabled(true);
			}
			
		}
		
		 // the device did not understand the command: send it again
		 if(data.equals("Unknown command") ) {
			 if(btninfo_step ==1) Frame.mBLEService.sendData("get btn cyl");
			 else if(btninfo_step ==2) Frame.mBLEService.sendData("set btn cyl "+i_kind);
		 }
	
		// Only before the first click does a reply such as "CYL 11" tick the matching button
		// (rb_l11 in c2) and set F_Main.ui_cyl to "11CYL". The check call also fires
		// onCheckedChanged, which clears the other group. Replies other than "CYL 1" to "CYL 12"
		// change nothing.
		if(refresh_status ==0) {
			
			realdata =data;
				if(realdata.equals("CYL 1"))    { mRg_Sensor_c1.check(R.id.rb_l1);  F_Main.ui_cyl = "1CYL";   }
			else if( realdata.equals("CYL 2")) {  mRg_Sensor_c1.check(R.id.rb_l2); F_Main.ui_cyl = "2CYL";  }
			else if( realdata.equals("CYL 3")) {  mRg_Sensor_c1.check(R.id.rb_l3); F_Main.ui_cyl = "3CYL";  }
			else if( realdata.equals("CYL 4")) {  mRg_Sensor_c1.check(R.id.rb_l4); F_Main.ui_cyl = "4CYL";  }
			else if( realdata.equals("CYL 5")) {  mRg_Sensor_c1.check(R.id.rb_l5); F_Main.ui_cyl = "5CYL";  }	
			else if( realdata.equals("CYL 6")) {  mRg_Sensor_c1.check(R.id.rb_l6); F_Main.ui_cyl = "6CYL";  }
			else if( realdata.equals("CYL 7")) {  mRg_Sensor_c2.check(R.id.rb_l7); F_Main.ui_cyl = "7CYL";  }
			else if( realdata.equals("CYL 8")) {  mRg_Sensor_c2.check(R.id.rb_l8); F_Main.ui_cyl = "8CYL";  }
			else if( realdata.equals("CYL 9"))	{  mRg_Sensor_c2.check(R.id.rb_l9); F_Main.ui_cyl = "9CYL";  }
			else if( realdata.equals("CYL 10")) {  mRg_Sensor_c2.check(R.id.rb_l10); F_Main.ui_cyl = "10CYL";  }
			else if( realdata.equals("CYL 11")) {  mRg_Sensor_c2.check(R.id.rb_l11); F_Main.ui_cyl = "11CYL";  }
			else if( realdata.equals("CYL 12")) {  mRg_Sensor_c2.check(R.id.rb_l12); F_Main.ui_cyl = "12CYL";  }
						
		}
		
		realdata = "";
		
		i=1; 
		bblock =0;
		
	}

}
