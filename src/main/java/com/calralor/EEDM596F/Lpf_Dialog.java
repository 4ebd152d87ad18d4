/*
 * Shows a dialog with two radio buttons for the meter's LPF setting. It reads the current state
 * over the shared Bluetooth service and sends the chosen state back. onResume sends "get btn lpf",
 * and each REAL_DATA broadcast goes to rupdateUI. rupdateUI resends on "Unknown command",
 * re-enables the buttons and, until the user clicks, copies LPFON or LPFOFF onto the radio group.
 * Apply sends "set btn lpf on" or "set btn lpf off" and records the choice in F_Main.ui_lpf.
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

public class Lpf_Dialog extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private final static String TAG = Lpf_Dialog.class.getSimpleName();

	private static DecimalFormat df2 = new DecimalFormat("0.00");

	RadioGroup mRg_Sensor;
	Button mBtn_Apply, mBtn_Close;

	/**
	 * Value sent with the set command and reused when a rejected set is resent; it stays "on" if
	 * Apply is pressed before either radio button is checked.
	 */
	String i_kind = "on";
	
	/**
	 * At 0, device replies may move the radio selection; any click sets 1, so a reply can no
	 * longer overwrite what the user picked until onResume resets it.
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
	String lpf = "";
	String velocity = "";
	String volume = "";
	String velUnit = "";
	String tempUnit = "";
	String volUnit = "";
	String disUnit = "";
	String btn_header_status = "";

	/**
	 * 1 while the opening query waits, 2 after a set command is sent, and 3 once a reply other than
	 * "Unknown command" arrives. The retry path resends the query at 1 and the set at 2.
	 */
	int btninfo_step = 0;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar
		setContentView(R.layout.lpf_dialog);

		// Together with the empty onBackPressed, this leaves the Close button as the only way out
		// of the dialog.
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
		// Registered here and removed in onDestroy, so replies reach rupdateUI for the activity's
		// whole life, not only while it is resumed.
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

		// Reset so the reply to the query below can set the radio group again after an earlier
		// click.
		refresh_status = 0;
		// Step 1 resends the query while the device answers "Unknown command".
		btninfo_step = 1;
		Frame.mBLEService.sendData("get btn lpf");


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
		// Set for every click, Close included.
		refresh_status = 1;
		switch (v.getId()){

		case R.id.btn_apply:
				// With neither button checked, i_kind and F_Main.ui_lpf keep their earlier values
				// and the previous choice is sent again.
				if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_ext)
				{
					i_kind = "on";
					F_Main.ui_lpf = "on";
				}
				else if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_int){
					i_kind = "off";
					F_Main.ui_lpf = "off";
				}

				Frame.mBLEService.sendData("set btn lpf " + i_kind);

				// From here the next accepted reply counts as the answer to this set, and a
				// rejected reply resends it with the same i_kind.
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
		// Removes every " \r\n", so "LPFON \r\n" becomes "LPFON" and the exact comparisons below
		// match.
		i_temp = realdata.replace(" \r\n", "");

        // On success at step 1 the step is left unchanged, so each later accepted reply only
        // re-enables the buttons; at step 3 neither branch nor the resend below does anything.
        if (btninfo_step == 1 & !i_temp.equals("Unknown command")) {

			Log.e(TAG, "LPF success !!!");
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);


		} else if (btninfo_step == 2 & !i_temp.equals("Unknown command")) {

			Log.e(TAG, "set lpf success !!!");
			btninfo_step = 3;
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
		}
		if(i_temp.equals("Unknown command")){
			if(btninfo_step == 1)
				Frame.mBLEService.sendData("get btn lpf");
			else if(btninfo_step == 2)
				Frame.mBLEService.sendData("set btn lpf " + i_kind);
		}

		if (refresh_status == 0) {
			this.realdata = i_temp;
			// lpf keeps the last reply that contained "LPF", so other replies leave the selection
			// on the last known state.
			if (this.realdata.contains("LPF"))
				lpf = this.realdata;
			// Any other lpf value, including the initial empty string, leaves the radio group as
			// it is.
			if (lpf.equals("LPFON")) {
				mRg_Sensor.check(R.id.rb_ext);

			} else if (lpf.equals("LPFOFF")) {
				mRg_Sensor.check(R.id.rb_int);

			}
		}

		Log.e(TAG, "LPFON*******************************= " + lpf + "\n");

		this.realdata = "";
		i = 1;
		bblock = 0;
	}
}
