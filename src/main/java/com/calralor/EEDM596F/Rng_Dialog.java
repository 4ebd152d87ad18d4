/*
 * Shows a dialog-style screen that reads and sets the meter's measuring range, either automatic or
 * manual ranges 1 to 4, through Frame.mBLEService. onResume sends "get btn range". Apply sends the
 * matching "set btn range" command and also updates F_Main's range label and ui_rng field
 * directly. Replies arrive as REAL_DATA local broadcasts and go to rupdateUI, which uses
 * btninfo_step to re-send the pending command after "Unknown command" and to re-enable the buttons
 * otherwise. A reply of "AUTO" or "MAN 1" to "MAN 4" moves the radio selection to match.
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

public class Rng_Dialog extends Activity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener
{
	private static final String TAG = "Rng_Dialog";
	private static DecimalFormat df2 = new DecimalFormat( "0.00" );
	private static final byte Hstatus2 = (byte)0xff;
	private static final byte Bstatus2 = (byte)0x00;
	/**
	 * Holds the chosen range as "AUTO" or a digit from "1" to "4". The step-2 retry lower-cases
	 * it, so "AUTO" is re-sent as "set btn range auto", the same text as the first send, while
	 * digits are unchanged.
	 */
	String i_kind="Auto";
	String cmd1="";
	String cmd2="";
	String tempcmd2="";
	String cmd3="";
	String cmd4="";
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
		 * 0 before onResume, 1 while the "get btn range" reply is awaited, 2 after Apply has sent
		 * a set, and 3 once that set has been answered.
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
		setContentView(R.layout.rng_dialog);
		setFinishOnTouchOutside(false);

		mRg_Sensor = (RadioGroup) findViewById(R.id.rg_sensor);
		mRg_Sensor.setOnCheckedChangeListener(this);
		mBtn_Apply = (Button) findViewById(R.id.btn_apply);
		mBtn_Apply.setOnClickListener(this);
		mBtn_Close = (Button) findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);
		// Apply starts disabled; onResume enables it before sending the read query.
		mBtn_Apply.setEnabled(false);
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
		btninfo_step=1;
		mBtn_Close.setEnabled(true);
		mBtn_Apply.setEnabled(true);
		// Sent on every resume, so the selection follows the meter's current range.
		Frame.mBLEService.sendData("get btn range");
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
			// If no radio button is checked, no branch runs, so nothing is sent and btninfo_step
			// keeps its value.
			if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_auto)
			{
				// Only the automatic range shows the "AUTO" label on the main screen; every manual
				// branch hides it.
				F_Main.mTxt_rng.setText("AUTO");
				F_Main.mTxt_rng.setVisibility(View.VISIBLE);
				F_Main.ui_rng="AUTO";
				i_kind="AUTO";
				Frame.mBLEService.sendData("set btn range auto");
				btninfo_step=2;
			}else if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng1)
			{
				i_kind="1";
				// Stores the bare digit, for example "1" for rb_rng1, which is also the text
				// appended to the set command.
				F_Main.ui_rng=""+i_kind;
				F_Main.mTxt_rng.setVisibility(View.INVISIBLE);
				Frame.mBLEService.sendData("set btn range 1");
				btninfo_step=2;
			}

				else if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng2)
			{
				i_kind="2";
				F_Main.ui_rng=""+i_kind;
				F_Main.mTxt_rng.setVisibility(View.INVISIBLE);
				Frame.mBLEService.sendData("set btn range 2");
				btninfo_step=2;
			}
				else if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng3)
			{
				i_kind="3";
				F_Main.ui_rng=""+i_kind;
				F_Main.mTxt_rng.setVisibility(View.INVISIBLE);
				Frame.mBLEService.sendData("set btn range 3");
				btninfo_step=2;
			}
			else if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng4)
			{
				i_kind="4";
				F_Main.ui_rng=""+i_kind;
				F_Main.mTxt_rng.setVisibility(View.INVISIBLE);
				Frame.mBLEService.sendData("set btn range 4");
				btninfo_step=2;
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
			// Removes the exact sequence space, CR, LF, so "MAN 2 \r\n" becomes "MAN 2"; the inner
			// space stays and is part of the match below.
			data=data.replace(" \r\n","");
	
		
		if (btninfo_step==1&&!data.equals("Unknown command")){
				Log.e(TAG,"get rng success !!!");
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
			}else if (btninfo_step==2&&!data.equals("Unknown command")){
				Log.e(TAG,"set rng success !!!");
				btninfo_step=3;
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
		}
		

		// After this retry, "Unknown command" also falls through to the logging branch and the
		// resets below.
		if (data.equals("Unknown command")){
			if (btninfo_step==1) {
				Frame.mBLEService.sendData("get btn range");
			}else if (btninfo_step==2){
				Frame.mBLEService.sendData("set btn range "+i_kind.toLowerCase());
			}
		}


			realdata = data;

			// Only "AUTO" and "MAN 1" to "MAN 4" select a button, and each returns early, skipping the
			// resets at the end. Every other reply only logs.
			if(realdata.equals("AUTO"))
			{
				mRg_Sensor.check(R.id.rb_auto);
				return;

			}else if(realdata.equals("MAN 1"))
			{
				mRg_Sensor.check(R.id.rb_rng1);
				return;

			}else if(realdata.equals("MAN 2"))
			{
				mRg_Sensor.check(R.id.rb_rng2);
				return;

			}else if(realdata.equals("MAN 3"))
			{
				mRg_Sensor.check(R.id.rb_rng3);
				return;

			}else if(realdata.equals("MAN 4"))
			{
				mRg_Sensor.check(R.id.rb_rng4);
				return;

			}else
			{	Log.e(TAG, "acdc*******************************= "+acdc + "\n");
			}
			
            // Reached only when the reply matched no range, so a recognised range leaves these
            // fields untouched.
            realdata="";
            i=1;
            bblock=0;

	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		
	}
}
