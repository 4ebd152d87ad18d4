/*
 * Lets the user read and change a device button level from 0 to 7 over text commands sent through
 * Frame.mBLEService. onResume sends "get btn level". Replies come back as REAL_DATA local
 * broadcasts and are passed to rupdateUI. btninfo_step records whether the dialog is waiting for a
 * get reply or a set reply, and an "Unknown command" reply resends the pending command. Apply maps
 * the checked radio button to a digit, stores it in F_Main.ui_level and sends "set btn level N".
 * Level replies move the radio selection only while refresh_status is still 0.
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

public class Level_Dialog extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private static final String TAG = "Level_Dialog";

	private static DecimalFormat df2 = new DecimalFormat("0.00");
	// 헤더 상태 
	private static final byte Hstatus2 = (byte)0xFF;
	// 바디 상태
	private static final byte Bstatus2 = (byte)0x00;

	RadioGroup mRg_Sensor;
	Button mBtn_Apply;
	Button mBtn_Close;
	/**
	 * Set to 0 on each resume and to 1 on any button click. While it is 0, "LEVEL n" replies
	 * select the matching radio button.
	 */
	int refresh_status = 0;
	
	String i_kind = "0";
	String cmd1 = "";
	String cmd2 = "";
	String tempcmd2 = "";
	String cmd3 = "";
	String cmd4 = "";
	
	int bblock = 0;
	int int_cmd3 = 0;
	int i = 0;
	String Valuebtn = "";
	
	String realdata ="";
	String acdc = "";
	String velocity = "";
	String volume = "";
	
	String velUnit = "";
	String tempUnit = "";
	String volUnit = "";
	String disUnit = "";
	
	String btn_header_status = "";
	
	// UI 갱신에 모든 진행상태를 관여시키기 위한 객체
	int btninfo_step = 0;
	 
	// BLE 이벤트를 처리하기 위한 인터페이스
    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
			} else if ("com.calralor.eedm596f.REAL_DATA".equals(action)) {
				// The reply text arrives in the EXTRA_DATA extra and all parsing is left to
				// rupdateUI.
				String text = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");                         
				rupdateUI(text);
			
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action)) {
				
			} else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)) {	
				Log.e(TAG, "onReceive() : KIND_CHANGE");
				String text = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
							
				// Recording is stopped whenever the first character of the text is anything other
				// than "I".
				if(!text.substring(0,1).equals("I")) {
					// 녹화를 강제 종료시킨다.
					Frame.mBLEService.stopRecord();
				}
			}				
		}
    	
    };
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   

    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.level_dialog);
		
		// 로딩창 바깥쪽을 터치해도 닫히지 않도록 한다.
		setFinishOnTouchOutside(false);	
		
		mRg_Sensor = (RadioGroup) findViewById(R.id.rg_sensor);
		mRg_Sensor.setOnCheckedChangeListener(this);
		
		mBtn_Apply = (Button) findViewById(R.id.btn_apply);
		mBtn_Apply.setOnClickListener(this);
		mBtn_Close = (Button) findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);
		
		initFragment();
		
	}

	private void initFragment() {
    	// Registered here and unregistered in onDestroy, so replies reach this dialog for its
    	// whole lifetime.
    	LocalBroadcastManager.getInstance(this).registerReceiver(mBLEReceiver, makeBLEIntentFilter());	    	
	}

	private static IntentFilter makeBLEIntentFilter() {
	    final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calralor.eedm596f.REAL_DATA");
	    
	    return intentFilter;
	}

	private void updateUI(String data) {
		// Ignores its argument and always selects the rb_ext button.
		mRg_Sensor.check(R.id.rb_ext);
	    
	}
	
	// Activity가 Foreground에 있을 경우, 호출됨
	public void onResume() 
	{
		Log.i(TAG, "onResume()");
		refresh_status = 0;
		// The reply is handled in rupdateUI; step 1 resends the query on "Unknown command". Apply
		// is enabled again on every resume.
		btninfo_step = 1;
		Frame.mBLEService.sendData("get btn level");
		mBtn_Apply.setEnabled(true);
	    super.onResume();
	}
	
	// Activity의 수행이 중단될 경우 호출됨
	public void onPause() 
	{
	   super.onPause();
	}	
    	
	// Activity가 백그라운드에서 화면에서 가려질 경우 호출됨
	public void onStop() 
	{
	   super.onStop();
	}
	
	public void onDestroy() {
		Log.i(TAG, "onDestory()");		
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBLEReceiver);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
	    super.onDestroy();
	}

	@Override
	public void onBackPressed() {
	    // Back 버튼을 누를 경우 무동작
	}

	@Override
	public void onClick(View v) {
		
		// Set for both Close and Apply, so after any click, replies no longer move the radio
		// selection until the next onResume.
		refresh_status = 1;
		
		switch(v.getId()) {
		
		case R.id.btn_close:
			finish();
			break;
		

	case R.id.btn_apply:
        
        // Stays disabled until rupdateUI accepts a reply in step 2, or until the next onResume.
        mBtn_Apply.setEnabled(false);
        
        // With no button checked, i_kind keeps its last value ("0" on first use), and that is
        // what gets sent.
        if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_auto) {
        	i_kind = "0";
        	F_Main.ui_level = "0";
        }
        else if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng1){
        	i_kind = "1";	
        	F_Main.ui_level = "1";
        }else if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng2){
        	i_kind = "2";
        	F_Main.ui_level = "2";
        }else if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng3){
        	i_kind = "3";
        	F_Main.ui_level = "3";
        }else if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng4){
        	i_kind = "4";
        	F_Main.ui_level = "4";
        }else if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng5){
        	i_kind = "5";
        	F_Main.ui_level = "5";
        }else if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng6){
        	F_Main.ui_level = "6";
        	i_kind = "6";
        }else if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng7){
        	i_kind = "7";
        	F_Main.ui_level = "7";
        }
        // Example: with rb_rng3 checked, i_kind is "3" and the command sent is "set btn level 3".
        Frame.mBLEService.sendData("set btn level "+i_kind);
        
        // Marks the next reply as the answer to this set command; if that reply is "Unknown
        // command", the same command is resent.
        btninfo_step = 2;
        
	 	}
	}
	
	// OnCheckedChangeListener Callback 메소드 구현
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
	}
	
	private void rupdateUI(String str_cmd1) {
		
		// Removes every " \r\n" sequence, so "LEVEL 3 \r\n" becomes "LEVEL 3". This local cmd2
		// hides the field of the same name.
		String cmd2 = str_cmd1.replace(" \r\n", "");

		switch(btninfo_step) {
		
// Any text other than "Unknown command" counts as success here, including text that is not a LEVEL
// reply.
case 1:
			if(!cmd2.equals("Unknown command")){
				Log.e(TAG, "ACDC success !!!" );
				mBtn_Close.setEnabled(true);
				mBtn_Apply.setEnabled(true);
				
			}
			break;
			
			case 2:
				if(!cmd2.equals("Unknown command")){
					Log.e(TAG, "set acdc success !!!" );
					// Moving to step 3 stops the resend logic below, so later "Unknown command"
					// replies are not retried.
					btninfo_step = 3;
					mBtn_Close.setEnabled(true);
					mBtn_Apply.setEnabled(true);
					
				}
				break;
				
			
		}// end of switch
		
		// 알 수 없는 명령 응답이면 다시 요청한다.
		if(cmd2.equals("Unknown command")){
			// Resends the command that matches the current step; in step 3 or any other step
			// nothing is sent.
			if(btninfo_step  == 1)
				Frame.mBLEService.sendData("get btn level");
			
			else if(btninfo_step  == 2)
				Frame.mBLEService.sendData("set btn level " + i_kind);


		} // end of if
		// Example: "LEVEL 5" checks rb_rng5 and returns early, skipping the reset line at the end.
		if(refresh_status == 0) {
			
			realdata = cmd2;
			// 수신된 레벨 값에 따라 라디오 버튼을 선택한다.
			if(realdata.equals("LEVEL 0")) { mRg_Sensor.check(R.id.rb_auto); return;}
				if(realdata.equals("LEVEL 1")) { mRg_Sensor.check(R.id.rb_rng1); return;}
				if(realdata.equals("LEVEL 2")) { mRg_Sensor.check(R.id.rb_rng2); return;}
				if(realdata.equals("LEVEL 3")) { mRg_Sensor.check(R.id.rb_rng3); return;}
				if(realdata.equals("LEVEL 4")) { mRg_Sensor.check(R.id.rb_rng4); return;}
				if(realdata.equals("LEVEL 5")) { mRg_Sensor.check(R.id.rb_rng5); return;}
				if(realdata.equals("LEVEL 6")) { mRg_Sensor.check(R.id.rb_rng6); return;}
				if(realdata.equals("LEVEL 7")) { mRg_Sensor.check(R.id.rb_rng7); return;}
				
			}
			
				// Reached when a button has been clicked or the text matched no level.
				realdata = ""; i = 1; bblock = 0;
		
	}

}
