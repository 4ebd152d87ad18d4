/*
 * Shows a dialog for the meter's hold and peak settings, reading both over the shared Bluetooth
 * service and sending either one back. onResume sends "get btn hold", waits a second, then sends
 * "get btn peak", and each REAL_DATA broadcast goes through rupdateUI. Separate Apply paths send
 * "set btn hold" or "set btn peak" only when F_Main.rotary and F_Main.ui_ac allow it. btninfo_step
 * and btninfo_step2 track the waiting hold and peak sets, and peak_first lets rupdateUI match each
 * reply or retry to the right set. Until a click, replies also drive both radio groups.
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

public class Peak_Dialog extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
	private final static String TAG = Peak_Dialog.class.getSimpleName();

	private static DecimalFormat df2 = new DecimalFormat("0.00");

	RadioGroup mRg_Hold, mRg_Peak;
	Button mBtn_Apply, mBtn_Close;

	int refresh_status = 0;

	String i_kind = "";
	/**
	 * Stays empty until its Apply path has run; the resend after "Unknown command" reuses it.
	 */
	String i_hold = "";
	String i_peak = "";
	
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
	String holdpeak = "";
	String velocity = "";
	String volume = "";
	String velUnit = "";
	String tempUnit = "";
	String volUnit = "";
	String disUnit = "";
	String btn_header_status = "";

	/**
	 * Hold state: 2 while a hold set waits for its reply, 3 once it is answered; btninfo_step2
	 * tracks peak the same way.
	 */
	int btninfo_step = 0;
	int btninfo_step2 = 0;
	/** True when the waiting peak set went out before the waiting hold set. */
	boolean peak_first = false;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar
		setContentView(R.layout.peak_dialog);

		// With the empty onBackPressed, only the Close button ends the dialog.
		setFinishOnTouchOutside(false);

		mRg_Hold = (RadioGroup) findViewById(R.id.rg_hold);
		mRg_Hold.setOnCheckedChangeListener(this);

		mRg_Peak = (RadioGroup) findViewById(R.id.rg_peak);
		mRg_Peak.setOnCheckedChangeListener(this);

		// The hold button keeps this activity as its click listener; the field is then pointed at
		// the apply button, so the setEnabled calls elsewhere act only on that one.
		mBtn_Apply = (Button) findViewById(R.id.btn_apply_hold);
		mBtn_Apply.setOnClickListener(this);
		mBtn_Apply = (Button) findViewById(R.id.btn_apply);
		mBtn_Apply.setOnClickListener(this);
		mBtn_Close = (Button) findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);

		initFragment();
	}

	private void initFragment() {

		LocalBroadcastManager.getInstance(this).registerReceiver(mBLEReceiver, makeBLEIntentFilter());

	}

	private static IntentFilter makeBLEIntentFilter(){
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calralor.eedm596f.REAL_DATA");

		return intentFilter;

	}


	private void updateUI(String realdata){
	}


	@Override
	public void onResume(){
		Log.i(TAG, "onResume()");

		refresh_status = 0;

			// The hold query goes first; the peak query follows after the one-second sleep on this
			// thread.
			Frame.mBLEService.sendData("get btn hold");


		mBtn_Apply.setEnabled(true);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Frame.mBLEService.sendData("get btn peak");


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
		// Any click, Close included, stops replies from moving the radio groups until the next
		// onResume.
		refresh_status = 1;
		switch (v.getId()){

		case R.id.btn_apply:
			// F_Main.ui_peak is written before the range check below, so it changes even when the
			// toast path returns without sending.
			if (mRg_Peak.getCheckedRadioButtonId() == R.id.rb_peakmax) {
				i_peak = "max";
				F_Main.ui_peak = "max";
			} else if (mRg_Peak.getCheckedRadioButtonId() == R.id.rb_peakmin) {
				i_peak = "min";
				F_Main.ui_peak = "min";
			} else if (mRg_Peak.getCheckedRadioButtonId() == R.id.rb_peakoff) {
				i_peak = "off";
				F_Main.ui_peak = "off";
			}
			// Peak is sent only when rotary is V, mV, uA, mA or A and ui_ac is "off"; any other
			// combination shows the not-supported toast.
			if ((F_Main.rotary.equals("V") && F_Main.ui_ac.equals("off")) || (F_Main.rotary.equals("mV") && F_Main.ui_ac.equals("off")) ||
					(F_Main.rotary.equals("uA") && F_Main.ui_ac.equals("off")) || (F_Main.rotary.equals("mA") && F_Main.ui_ac.equals("off")) || (F_Main.rotary.equals("A") && F_Main.ui_ac.equals("off"))
					) {
				Frame.mBLEService.sendData("set btn peak " + i_peak);
				// If a hold set is still waiting, peak_first becomes false, so this peak's reply
				// is expected second.
				peak_first = btninfo_step != 2;
				btninfo_step2 = 2;
			} else {
				Toast.makeText(this, R.string.nosupport, Toast.LENGTH_SHORT).show();
				return;
			}

			break;
		case R.id.btn_apply_hold:

			if (mRg_Hold.getCheckedRadioButtonId() == R.id.rb_holdon) {
				i_hold = "on";
				F_Main.ui_hold = "on";
			} else if (mRg_Hold.getCheckedRadioButtonId() == R.id.rb_holdoff) {
				i_hold = "off";
				F_Main.ui_hold = "off";
			}


			// Hold is refused when rotary, ignoring case, is HZ, IP or IG; F_Main.ui_hold has
			// already been updated above by then.
			if(F_Main.rotary.toUpperCase().equals("HZ") || F_Main.rotary.toUpperCase().equals("IP") || F_Main.rotary.toUpperCase().equals("IG")){
				Toast.makeText(this, R.string.nosupport, Toast.LENGTH_SHORT).show();
				return;

			}
			Frame.mBLEService.sendData("set btn hold " + i_hold);
			// True only if a peak set is still waiting, so that peak's reply is expected before
			// this hold's.
			peak_first = btninfo_step2 == 2;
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
		i_temp = realdata.replace(" \r\n", "");
		// The meter answers in order, so a reply is for the set sent first of those still waiting.
		boolean for_peak = btninfo_step2 == 2 & (peak_first | btninfo_step != 2);

        // Example: hold set then peak set leaves btninfo_step 2, btninfo_step2 2 and peak_first
        // false. The first accepted reply gives for_peak false and closes hold (step 3); the next
        // gives for_peak true and closes peak. If the first reply is "Unknown command", only hold
        // is resent and peak_first turns true, so the next reply goes to peak.
        if (btninfo_step == 1 & !i_temp.equals("Unknown command")) {

			Log.e(TAG, "ACDC success !!!");
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);


		} else if (btninfo_step == 2 & !for_peak & !i_temp.equals("Unknown command")) {

			Log.e(TAG, "set acdc success !!!");
			btninfo_step = 3;
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
		}
		// Peak counterpart of the hold checks above; both blocks run for each reply, but for_peak
		// lets only one of the two waiting sets close.
		if(btninfo_step2 == 1 & !i_temp.equals("Unknown command")){
			Log.e(TAG, "ACDC success !!!");
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
		}
		else if(for_peak & !i_temp.equals("Unknown command")){
			Log.e(TAG, "set acdc success !!!");
			btninfo_step2 = 3;
			mBtn_Close.setEnabled(true);
			mBtn_Apply.setEnabled(true);
		}

		// A rejection is for the set sent first of those waiting: only that one is resent, and
		// it then waits behind the other.
		if(i_temp.equals("Unknown command")){
			if(btninfo_step == 1)
				Frame.mBLEService.sendData("get btn hold");
			else if(btninfo_step == 2 & !for_peak)
				Frame.mBLEService.sendData("set btn hold " + i_hold);
			if(btninfo_step2 == 1)
				Frame.mBLEService.sendData("get btn peak");
			else if(for_peak)
				Frame.mBLEService.sendData("set btn peak " + i_peak);
			peak_first = !for_peak;
		}

		if (refresh_status == 0) {
			this.realdata = i_temp;
			// holdpeak holds the last HOLD or PEAK reply. For example, "HOLDON" checks rb_holdon and
			// leaves the peak group as it was.
			if (this.realdata.contains("HOLD") || this.realdata.contains("PEAK") )
				holdpeak = this.realdata;
			// HOLD and PEAK values are checked separately, so a PEAK reply leaves the hold group
			// unchanged; a holdpeak outside the five listed values changes neither group.
			if (holdpeak.equals("HOLDON")) {
				mRg_Hold.check(R.id.rb_holdon);

			} else if (holdpeak.equals("HOLDOFF")) {
				mRg_Hold.check(R.id.rb_holdoff);

			}
			if (holdpeak.equals("PEAKMAX")) {
				mRg_Peak.check(R.id.rb_peakmax);

			} else if (holdpeak.equals("PEAKMIN")) {
				mRg_Peak.check(R.id.rb_peakmin);

			} else if (holdpeak.equals("PEAKOFF")) {
				mRg_Peak.check(R.id.rb_peakoff);

			}
		}

		Log.e(TAG, "acdc*******************************= " + holdpeak + "\n");

		this.realdata = "";
		i = 1;
		bblock = 0;
	}
}
