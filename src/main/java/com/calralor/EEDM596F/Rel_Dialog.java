/*
 * Shows a dialog-style screen that reads and sets the meter's rel button state through
 * Frame.mBLEService. onResume sends "get btn rel", and Apply sends "set btn rel on" or "set btn
 * rel off". The meter's replies arrive as REAL_DATA local broadcasts and are handed to rupdateUI.
 * btninfo_step records which command is pending, so rupdateUI can repeat it after an "Unknown
 * command" reply. Apply also stores the choice in F_Main.ui_rel and a return code in
 * F_Main.POPUP_RETRUN.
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

public class Rel_Dialog extends Activity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener
{
	private static final String TAG = "Rel_Dialog";
	private static DecimalFormat df2 = new DecimalFormat( "0.00" );
	private static final byte Hstatus2 = (byte)0xff;
	private static final byte Bstatus2 = (byte)0x00;
	/**
	 * Value sent after "set btn rel": "on" for rb_ext, "off" for rb_int. It starts as "on" and is
	 * left unchanged when neither button is checked.
	 */
	String i_kind="on";
	String cmd1="";
	String cmd2="";
	String tempcmd2="";
	String cmd3="";
	int bblock=0;
	int int_cmd3=0;
	int i=0;
		String Valuebtn="";
        String realdata="";
        String acdc="";
        String velocity="";
        String volume="";
        String velUnit="";
        String tempUnit="";
        String volUnit="";
        String disUnit="";
		String btn_header_status="";
		/**
		 * 1 means the opening query is waiting for its reply, 2 means a set command is, and 3 means
		 * the set's reply arrived.
		 */
		int btninfo_step=0;
	RadioGroup mRg_Sensor;
	Button mBtn_Apply;
	Button mBtn_Close;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rel_dialog);
		// Together with the empty onBackPressed, this means only the Close button ends the dialog.
		setFinishOnTouchOutside(false);

		mRg_Sensor = (RadioGroup) findViewById(R.id.rg_sensor);
		mRg_Sensor.setOnCheckedChangeListener(this);
		mBtn_Apply = (Button) findViewById(R.id.btn_apply);
		mBtn_Apply.setOnClickListener(this);
		mBtn_Close = (Button) findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);
		initFragment();
	}

	private void initFragment()
	{
		// Registered here and unregistered in onDestroy, so replies reach rupdateUI even while the
		// activity is paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBLEReceiver, makeBLEIntentFilter());
	}

	private static IntentFilter makeBLEIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		// The only action in the filter; the reply text travels in the EXTRA_DATA string extra.
		intentFilter.addAction("com.calralor.eedm596f.REAL_DATA");
		return intentFilter;
	}

	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
			{
				Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
				
			} else if ("com.calralor.eedm596f.REAL_DATA".equals(action))
			{
				String rcvData = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
				rupdateUI(rcvData);
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
			{

			} else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action))
			{

			} else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action))
			{
				Log.e(TAG, "onReceive() : KIND_CHANGE");
				String rcvData = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
				// Stops recording on the service when the first character of the extra is anything
				// other than "I".
				if (!rcvData.substring(0, 1).equals("I"))
				{
					Frame.mBLEService.stopRecord();
				}
			}
		}
	};

	private void updateUI(String c1)
	{

		mRg_Sensor.check(R.id.rb_ext);

	}

	@Override
	public void onResume()
	{
		Log.i(TAG, "onResume()");
		// The reply to this read ("RELON" or "RELOFF") selects rb_ext or rb_int in rupdateUI. At
		// step 1 an "Unknown command" reply sends the read again.
		btninfo_step=1;
		Frame.mBLEService.sendData("get btn rel");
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
		try{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBLEReceiver);
		}catch (Exception e){
			Log.e(TAG,e.toString());
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		//Nothing
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_apply:
			// Stays disabled until the meter answers the set; rupdateUI re-enables it on any reply
			// other than "Unknown command".
			mBtn_Apply.setEnabled(false);
			if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_ext)
			{
				i_kind="on";
				F_Main.ui_rel="on";
			}else if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_int)
			{
				i_kind="off";
				F_Main.ui_rel="off";
			}
			// For example, checking rb_int sends "set btn rel off".
			Frame.mBLEService.sendData("set btn rel "+i_kind);
			btninfo_step=2;
			
			if (i_kind.equals("off"))
			{
				// Return code for F_Main: 1 when the state is "off", 2 otherwise, including when
				// no button was checked and i_kind kept "on" or its last value.
				F_Main.POPUP_RETRUN = 1;
			}
			else
			{
				F_Main.POPUP_RETRUN = 2;
			}
			break;
		case R.id.btn_close:
			finish();
			break;
		}
	}

	


	// Handles a reply from the meter: re-sends the last command on "Unknown command" and syncs the selection.
	private void rupdateUI(String data)
	{
			// Removes the exact sequence space, CR, LF, so "RELOFF \r\n" becomes "RELOFF"; CR LF
			// without the leading space is left in place.
			data=data.replace(" \r\n","");
	
		
		// Close is never disabled in this class, so in practice only the Apply re-enable changes
		// anything.
		if (btninfo_step==1&&!data.equals("Unknown command")){
				Log.e(TAG,"ACDC success !!!");
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
			}else if (btninfo_step==2&&!data.equals("Unknown command")){
				Log.e(TAG,"set acdc success !!!");
				btninfo_step=3;
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
		}
		

		// At step 0 or 3, an "Unknown command" reply re-sends nothing.
		if (data.equals("Unknown command")){
		if (btninfo_step==1) {
				Frame.mBLEService.sendData("get btn rel");
			}else if (btninfo_step==2){
				Frame.mBLEService.sendData("set btn rel "+i_kind);
			}
		}


			realdata = data;

			// Any reply other than these two, including "Unknown command", leaves the selection as
			// it is.
			if(realdata.equals("RELON"))
			{
				mRg_Sensor.check(R.id.rb_ext);

			}else if(realdata.equals("RELOFF"))
			{
				mRg_Sensor.check(R.id.rb_int);

			}
			
                    // Resets the parse state after every reply.
                    realdata="";
                    i=1;
                    bblock=0;

	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		
	}
}
