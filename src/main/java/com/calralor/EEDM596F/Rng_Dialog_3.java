/*
 * Runs a no-title dialog activity where the user picks the meter's range: automatic, or manual
 * range 4, 5 or 6 from three radio buttons. On each resume it sends "get btn range" over
 * Frame.mBLEService. Replies arrive as REAL_DATA broadcasts and go to rupdateUI, which uses
 * btninfo_step to count a reply as read or set success, to resend after "Unknown command", and to
 * move the radio selection to the range the meter reports. Apply sends a "set btn range" command
 * and also updates the range label and ui_rng on F_Main.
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
import android.widget.Toast;

import java.text.DecimalFormat;

public class Rng_Dialog_3 extends Activity implements
		View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	private static final String TAG = "Rng_Dialog_3";

	RadioGroup mRg_Sensor;
	Button mBtn_Apply;
	Button mBtn_Close;

	/**
	 * Holds the last range applied in upper case. A resend in rupdateUI lower-cases it, so "AUTO"
	 * goes out again as "set btn range auto".
	 */
	String i_kind = "Auto";

	private static final byte Hstatus2 = (byte) 0xFF;
	private static final byte Bstatus2 = (byte) 0x00;

	String cmd1 = "";
	String cmd2 = "";
	String tempcmd2 = "";
	String cmd3 = "";
	String cmd4 = "";

	int bblock = 0;
	int int_cmd3 = 0;
	int i = 0;
	String Valuebtn = "";
	String realdata = "";
	String acdc = "";
	String velocity = "";
	String volume = "";

	String velUnit = "";
	String tempUnit = "";
	String volUnit = "";
	String disUnit = "";
	private static DecimalFormat df2 = new DecimalFormat("0.00");

	String btn_header_status = "";

	/**
	 * Step of the exchange with the meter: 0 before the first resume, 1 after the range query, 2
	 * after a set command, 3 once that set has been answered. rupdateUI reads it to decide which
	 * command to resend.
	 */
	int btninfo_step = 0;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.rng_dialog_3);

		setFinishOnTouchOutside(false);

		mRg_Sensor = (RadioGroup) this.findViewById(R.id.rg_sensor);
		mRg_Sensor.setOnCheckedChangeListener(this);

		mBtn_Apply = (Button) this.findViewById(R.id.btn_apply);
		mBtn_Apply.setOnClickListener(this);

		mBtn_Close = (Button) this.findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);

		// Apply stays disabled until onResume sends the range query and enables it.
		mBtn_Apply.setEnabled(false);

		initFragment();
	}

	/**
	 * Registered here and unregistered in onDestroy, so replies reach rupdateUI for the whole life
	 * of the activity, including while it is paused.
	 */
	private void initFragment() {
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mBLEReceiver, makeBLEIntentFilter());
	}

	/**
	 * Only REAL_DATA is added, so that is the only action mBLEReceiver receives through this
	 * registration.
	 */
	private static IntentFilter makeBLEIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calralor.eedm596f.REAL_DATA");
		return intentFilter;
	}

	@Override
	public void onBackPressed() {
		// Back key is ignored; the dialog closes only via the close button
		return;
	}

	/**
	 * Ignores its argument and always checks rb_ext.
	 */
	private void updateUI(String data) {
		mRg_Sensor.check(R.id.rb_ext);
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		
		// Step 1 must be set so that the reply to the query below counts as a read, and so that an
		// "Unknown command" reply resends the query.
		btninfo_step = 1;
		mBtn_Close.setEnabled(true);
		mBtn_Apply.setEnabled(true);
		
		Frame.mBLEService.sendData("get btn range");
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
	public void onDestroy() {
		Log.i(TAG, "onDestory()");
		
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mBLEReceiver);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_apply:

			// A set command goes out only for AUTO, or when F_Main.Unit_result is "KΩ", "uF" or
			// "KHz". For any other unit, ranges 4 to 6 are refused with a toast and btninfo_step
			// keeps its value.
			if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_auto) {
				i_kind = "AUTO";
				// AUTO shows the range label on the main screen; the manual ranges hide it.
				F_Main.ui_rng = "AUTO";
				F_Main.mTxt_rng.setText("AUTO");
				F_Main.mTxt_rng.setVisibility(View.VISIBLE);
				Frame.mBLEService.sendData("set btn range auto");
				btninfo_step = 2;
			} else if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng1) {
				// For all three units, rb_rng1, rb_rng2 and rb_rng3 send range 4, 5 and 6.
				if (F_Main.Unit_result.equals("K\u03A9")) {
					i_kind = "4";
					F_Main.ui_rng = "4";
					F_Main.mTxt_rng.setVisibility(View.INVISIBLE);
					Frame.mBLEService.sendData("set btn range 4");
					btninfo_step = 2;
				} else if (F_Main.Unit_result.equals("uF")) {
					i_kind = "4";
					F_Main.ui_rng = "4";
					F_Main.mTxt_rng.setVisibility(View.INVISIBLE);
					Frame.mBLEService.sendData("set btn range 4");
					btninfo_step = 2;
				} else if (F_Main.Unit_result.equals("KHz")) {
					i_kind = "4";
					F_Main.ui_rng = "4";
					F_Main.mTxt_rng.setVisibility(View.INVISIBLE);
					Frame.mBLEService.sendData("set btn range 4");
					btninfo_step = 2;
				} else {
					Toast.makeText(Rng_Dialog_3.this,
							"Not supporing this range!!", Toast.LENGTH_SHORT)
							.show();
				}
			} else if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng2) {
				if (F_Main.Unit_result.equals("K\u03A9")) {
					i_kind = "5";
					F_Main.ui_rng = "5";
					F_Main.mTxt_rng.setVisibility(View.INVISIBLE);
					Frame.mBLEService.sendData("set btn range 5");
					btninfo_step = 2;
				} else if (F_Main.Unit_result.equals("uF")) {
					i_kind = "5";
					F_Main.ui_rng = "5";
					F_Main.mTxt_rng.setVisibility(View.INVISIBLE);
					Frame.mBLEService.sendData("set btn range 5");
					btninfo_step = 2;
				} else if (F_Main.Unit_result.equals("KHz")) {
					i_kind = "5";
					F_Main.ui_rng = "5";
					Frame.mBLEService.sendData("set btn range 5");
					F_Main.mTxt_rng.setVisibility(View.INVISIBLE);
					btninfo_step = 2;
				} else {
					Toast.makeText(Rng_Dialog_3.this,
							"Not supporing this range!!", Toast.LENGTH_SHORT)
							.show();
				}
			} else if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng3) {
				if (F_Main.Unit_result.equals("K\u03A9")) {
					i_kind = "6";
					F_Main.ui_rng = "6";
					F_Main.mTxt_rng.setVisibility(View.INVISIBLE);
					Frame.mBLEService.sendData("set btn range 6");
					btninfo_step = 2;
				} else if (F_Main.Unit_result.equals("uF")) {
					i_kind = "6";
					F_Main.ui_rng = "6";
					Frame.mBLEService.sendData("set btn range 6");
					F_Main.mTxt_rng.setVisibility(View.INVISIBLE);
					btninfo_step = 2;
				} else if (F_Main.Unit_result.equals("KHz")) {
					i_kind = "6";
					F_Main.ui_rng = "6";
					F_Main.mTxt_rng.setVisibility(View.INVISIBLE);
					Frame.mBLEService.sendData("set btn range 6");
					btninfo_step = 2;
				} else {
					Toast.makeText(Rng_Dialog_3.this,
							"Not supporing this range!!", Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;

		case R.id.btn_close:
			finish();

			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (group.getId()) {
		case R.id.rg_sensor:
			break;
		default:
			break;
		}
	}

	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
			} else if ("com.calralor.eedm596f.REAL_DATA".equals(action)) {
				String rcvData = intent
						.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
				rupdateUI(rcvData);
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action)) {
			} else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)) {
				Log.e(TAG, "onReceive() : KIND_CHANGE");
				String rcvdata = intent
						.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
				// Stops recording for any KIND_CHANGE payload whose first character is not "I";
				// substring(0, 1) needs at least one character.
				if (!rcvdata.substring(0, 1).equals("I"))
					Frame.mBLEService.stopRecord();
			}
		}
	};

	/**
	 * Strips " \r\n" from the reply (so "MAN 5 \r\n" becomes "MAN 5"), updates btninfo_step and
	 * the buttons, and may resend a command. It then moves the radio selection to match the
	 * reported range.
	 */
	private void rupdateUI(String data) {

		String ubtn_data = data;

		ubtn_data = ubtn_data.replace(" \r\n", "");

		// At step 1 any reply other than "Unknown command" counts as the answer to the query; it
		// only re-enables the buttons and leaves the step at 1.
		if ((btninfo_step == 1) && (!ubtn_data.equals("Unknown command"))) {
			Log.e(TAG, "get rng success !!!");
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
		} else if ((btninfo_step == 2) && (!ubtn_data.equals("Unknown command"))) {
			Log.e(TAG, "set rng success !!!");
			// Moving to step 3 means later replies are not counted as set success again and do not
			// trigger a resend.
			btninfo_step = 3;
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
		}
		// The meter did not accept the command; send it again
		if (ubtn_data.equals("Unknown command")) {
			// At step 0 or 3 an "Unknown command" reply is not resent.
			if (btninfo_step == 1) {
				Frame.mBLEService.sendData("get btn range");
			} else if (btninfo_step == 2) {
				Frame.mBLEService.sendData("set btn range " + i_kind.toLowerCase());
			}
		}

		realdata = ubtn_data;
		// Only "AUTO", "MAN 1" and "MAN 4" to "MAN 6" (the ranges rb_rng1 to rb_rng3 set) move the
		// selection. Each returns early, so realdata keeps the reply and i and bblock are left
		// unchanged.
		if (realdata.equals("AUTO")) {
			mRg_Sensor.check(R.id.rb_auto);
			return;
		} else if(realdata.equals("MAN 1"))
		{
			mRg_Sensor.check(R.id.rb_rng1);
			return;
		} else if(realdata.equals("MAN 4"))
		{
			mRg_Sensor.check(R.id.rb_rng1);
			return;
		} else if(realdata.equals("MAN 5"))
		{
			mRg_Sensor.check(R.id.rb_rng2);
			return;
		} else if(realdata.equals("MAN 6"))
		{
			mRg_Sensor.check(R.id.rb_rng3);
			return;
		}
		// Reached for any reply that is not one of the five range strings, including "Unknown
		// command".
		Log.e(TAG, "acdc*******************************= " + acdc + "\n");
		realdata = "";
		i = 1;

		bblock = 0;
	}
}
