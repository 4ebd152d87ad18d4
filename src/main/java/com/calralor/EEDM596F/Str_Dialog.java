/*
 * Runs a no-title dialog where the user picks "2str" (rb_ext) or "4str" (rb_int) for the meter.
 * Each resume sends "get btn str" and sets btninfo_step to 1; REAL_DATA replies go to rupdateUI.
 * rupdateUI tracks success per step, resends on "Unknown command", re-enables Apply after "Not
 * support", and syncs the radio selection from the reply. Pressing any button sets refresh_status,
 * which stops replies from overriding the user's choice. Apply sends "set btn str" plus the choice
 * and mirrors it in F_Main.ui_str.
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

public class Str_Dialog extends Activity implements
		View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	private static final String TAG = "Str_Dialog";

	RadioGroup mRg_Sensor;
	Button mBtn_Apply;
	Button mBtn_Close;

	String i_kind = "on";

	private static final byte Hstatus2 = (byte) 0xFF;
	private static final byte Bstatus2 = (byte) 0x00;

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
	String volume = "";

	String velUnit = "";
	String tempUnit = "";
	String volUnit = "";
	String disUnit = "";
	private static DecimalFormat df2 = new DecimalFormat("0.00");

	String btn_header_status = "";

	/**
	 * Step of the exchange with the meter: 1 after the query, 2 after a set command, 3 once that
	 * set has been answered.
	 */
	int btninfo_step = 0;

	/**
	 * While 0, replies containing "2STR" or "4STR" move the radio selection. Any button press sets
	 * it to 1, and the next onResume resets it to 0.
	 */
	int refresh_status = 0;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.str_dialog);

		setFinishOnTouchOutside(false);

		mRg_Sensor = (RadioGroup) this.findViewById(R.id.rg_sensor);
		mRg_Sensor.setOnCheckedChangeListener(this);

		mBtn_Apply = (Button) this.findViewById(R.id.btn_apply);
		mBtn_Apply.setOnClickListener(this);

		mBtn_Close = (Button) this.findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);

		initFragment();
	}

	private void initFragment() {
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mBLEReceiver, makeBLEIntentFilter());
	}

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

	private void updateUI(String data) {
		mRg_Sensor.check(R.id.rb_ext);
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		
		// Resetting to 0 on each resume lets the reply to the query below set the radio again.
		refresh_status = 0;

		Frame.mBLEService.sendData("get btn str");
		btninfo_step = 1;
		mBtn_Close.setEnabled(true);
		mBtn_Apply.setEnabled(true);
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

		// Once the user acts, incoming replies no longer update the selection
		refresh_status = 1;

		switch (v.getId()) {
		case R.id.btn_apply:
			// Apply stays disabled until a reply at step 2 re-enables it. That reply can be
			// success or "Not support", but not "Unknown command", which resends instead.
			mBtn_Apply.setEnabled(false);

			// If neither button is checked, i_kind keeps its last value, and that value is sent.
			if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_ext) {
				i_kind = "2str";
				F_Main.ui_str = "2str";
			} else if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_int) {
				i_kind = "4str";
				F_Main.ui_str = "4str";
			}

			Frame.mBLEService.sendData("set btn str " + i_kind);

			btninfo_step = 2;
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
				// rupdateUI runs before the "Not support" check; it does not count that reply as
				// success, so btninfo_step stays at 2.
				rupdateUI(rcvData);
				if ("Not support".equals(rcvData)) {
					Log.e(TAG, "rcvdata : " + rcvData);
					return;
				}
				Log.e(TAG, "rcvdata = " + rcvData);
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
	 * Strips " \r\n" from the reply, updates btninfo_step and the buttons, resends on "Unknown
	 * command", and, while refresh_status is 0, sets the radio and F_Main.ui_str from the reply.
	 */
	private void rupdateUI(String data) {

		String ubtn_data = data;

		ubtn_data = ubtn_data.replace(" \r\n", "");

		// At step 1 any reply other than "Unknown command" counts as the answer to the query; it
		// only re-enables the buttons and leaves the step at 1.
		if ((btninfo_step == 1) && (!ubtn_data.equals("Unknown command"))) {
			Log.e(TAG, "str success !!!");
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
		} else if ((btninfo_step == 2)
				&& (!ubtn_data.equals("Unknown command")) && (!ubtn_data.equals("Not support"))) {
			Log.e(TAG, "set str success !!!");
			// Moving to step 3 means later replies are not counted as success again and do not
			// trigger a resend.
			btninfo_step = 3;
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
		} else if ((btninfo_step == 2) && (ubtn_data.equals("Not support"))) {
			// Refused: the step stays at 2 and Apply comes back for another choice.
			mBtn_Apply.setEnabled(true);
		}
		// The meter did not accept the command; send it again
		if (ubtn_data.equals("Unknown command")) {
			// At step 3 an "Unknown command" reply is not resent.
			if (btninfo_step == 1) {
				Frame.mBLEService.sendData("get btn str");
			} else if (btninfo_step == 2) {
				Frame.mBLEService.sendData("set btn str " + i_kind);
			}
		}

		if (refresh_status == 0) {
			realdata = ubtn_data;
			// Matches by substring, so any reply containing "2STR" selects rb_ext. F_Main.ui_str
			// then gets the upper-case form, while Apply stores the lower-case one.
			if (realdata.contains("2STR")) {
				mRg_Sensor.check(R.id.rb_ext);
				F_Main.ui_str = "2STR";
			} else if (realdata.contains("4STR")) {
				mRg_Sensor.check(R.id.rb_int);
				F_Main.ui_str = "4STR";
			}
		}
		// realdata is cleared after every reply, whether or not it moved the selection.
		realdata = "";
		i = 1;

		bblock = 0;

	}

}
