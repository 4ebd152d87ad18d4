/*
 * Shows a dialog for the meter's NR setting, reading the current state over the shared Bluetooth
 * service and sending the chosen one back. onResume sends "get btn nr", and each REAL_DATA
 * broadcast goes through rupdateUI. rupdateUI resends a rejected query or set, re-enables the
 * buttons and, while refresh_status is 0, sets both the radio group and F_Main.ui_nr. Apply sends
 * "set btn nr on" or "set btn nr off". Any reply state other than NRON is treated as off.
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

public class Nr_Dialog extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private final static String TAG = Nr_Dialog.class.getSimpleName();

	private static DecimalFormat df2 = new DecimalFormat("0.00");

	RadioGroup mRg_Sensor;
	Button mBtn_Apply, mBtn_Close;

	/**
	 * Starts as "on"; sent with each set and reused by the resend after "Unknown command".
	 */
	String i_kind = "on";
	
	/**
	 * At 0, replies drive the radio group and F_Main.ui_nr; a click sets 1 and freezes both until
	 * onResume resets it.
	 */
	int refresh_status = 0;

	String cmd1 = "";
	String cmd2 = "";
	String tempcmd2 = "";
	String cmd3 = "";
	private final static byte Hstatus2 = (byte) 0xFF;
	private final static byte Bstatus2 = (byte) 0x00;

	int bblock = 0;
	int int_cmd3 = 0;
	int i = 0;

	String Valuebtn = "";
	String realdata = "";
	String nr = "";
	String velocity = "";
	String volume = "";
	String velUnit = "";
	String tempUnit = "";
	String volUnit = "";
	String disUnit = "";
	String btn_header_status = "";

	/**
	 * 1 while the opening query waits, 2 after a set is sent, and 3 once the set gets a reply
	 * other than "Unknown command".
	 */
	int btninfo_step = 0;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar
		setContentView(R.layout.nr_dialog);

		// With the empty onBackPressed, only the Close button ends the dialog.
		setFinishOnTouchOutside(false);

		mRg_Sensor = (RadioGroup) findViewById(R.id.rg_sensor);
		mRg_Sensor.setOnCheckedChangeListener(this);

		mBtn_Apply = (Button) findViewById(R.id.btn_apply);
		mBtn_Apply.setOnClickListener(this);
		mBtn_Close = (Button) findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);

		initFragment();

	}

	private void initFragment(){
		// Registered here and removed in onDestroy, so replies keep arriving while the activity is
		// paused or stopped.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBLEReceiver, makeBLEIntentFilter());

	}

	private static IntentFilter makeBLEIntentFilter(){
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calralor.eedm596f.REAL_DATA");

		return intentFilter;

	}


	private void updateUI(String realdata){
			mRg_Sensor.check(R.id.rb_ext);

	}


	@Override
	public void onResume(){
		Log.i(TAG, "onResume()");

		// Lets replies to the query below drive the radio group again after an earlier click.
		refresh_status = 0;
		// Step 1 resends the query while the device answers "Unknown command".
		btninfo_step = 1;
		Frame.mBLEService.sendData("get btn nr");


		mBtn_Apply.setEnabled(true);

		super.onResume();

	}


	@Override
	public void onPause() {
		super.onPause();

	}


	@Override
	public void onStop(){
		super.onStop();

	}

	@Override
	public void onDestroy(){
		Log.i(TAG, "onDestory()");

		try {
			// Wrapped so a failed unregister is only logged and super.onDestroy still runs.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBLEReceiver);

		} catch (Exception e){
			Log.e(TAG, e.toString());
		}

		super.onDestroy();
	}


	@Override
	public void onClick(View v){
		// Any click, Close included, stops replies from changing the radio group and F_Main.ui_nr
		// until the next onResume.
		refresh_status = 1;
		switch (v.getId()){

		case R.id.btn_apply:
				// If neither radio button is checked, i_kind keeps its previous value. F_Main.ui_nr
				// takes the sent value.
				if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_ext)
					i_kind = "on";
				else if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_int)
					i_kind = "off";
				F_Main.ui_nr = i_kind;

				Frame.mBLEService.sendData("set btn nr " + i_kind);

				// The next accepted reply moves this to 3; until then, each "Unknown command"
				// resends the set.
				btninfo_step = 2;
			break;

		case R.id.btn_close:
			finish();
			break;
		}
	}

	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();

			if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)){
				Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");

			} else if("com.calralor.eedm596f.REAL_DATA".equals(action)){
				final String R_rawdata = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
				rupdateUI(R_rawdata);

			} else if("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)){
			} else if("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action)){
			} else if("com.calralor.eedm596f.KIND_CHANGE".equals(action)){
				Log.e(TAG, "onReceive() : KIND_CHANGE");
				final String S_rawdata = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
				if(!S_rawdata.substring(0, 1).equals(("I")) )
					Frame.mBLEService.stopRecord();
			}

		}

	};

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

	}

	@Override
	public void onBackPressed() {
	}
	

	private void rupdateUI(final String realdata) {
		String i_temp;
		// Strips the trailing " \r\n" so "Unknown command" and the NR comparisons below match
		// exactly.
		i_temp = realdata.replace(" \r\n", "");

        // On success at step 1 the step is kept, so later accepted replies only re-enable the
        // buttons again.
        if (btninfo_step == 1 & !i_temp.equals("Unknown command")) {

			Log.e(TAG, "nr success !!!");
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);


		} else if (btninfo_step == 2 & !i_temp.equals("Unknown command")) {

			Log.e(TAG, "set nr success !!!");
			btninfo_step = 3;
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
		}
		// Sends the query again while btninfo_step is 1, and the set command while it is 2, for as
		// long as the device answers "Unknown command".
		if(i_temp.equals("Unknown command")){
			if(btninfo_step == 1)
				Frame.mBLEService.sendData("get btn nr");
			else if(btninfo_step == 2)
				Frame.mBLEService.sendData("set btn nr " + i_kind);
		}

		if (refresh_status == 0) {
			this.realdata = i_temp;
			// Only replies containing "NR" update nr. Every other reply leaves nr as it was.
			if (this.realdata.contains("NR"))
				nr = this.realdata;
			// Example: before any NR reply, nr is "", so the first reply, even "Unknown command",
			// checks rb_int and sets F_Main.ui_nr to "off"; after "NRON \r\n" arrives it checks
			// rb_ext and sets "on".
			if (nr.equals("NRON")) {
				mRg_Sensor.check(R.id.rb_ext);
				F_Main.ui_nr = "on";

			} else {
				mRg_Sensor.check(R.id.rb_int);
				F_Main.ui_nr = "off";
			}
		}

		Log.e(TAG, "LPFON*******************************= " + nr + "\n");

		this.realdata = "";
		i = 1;
		bblock = 0;
	}
}
