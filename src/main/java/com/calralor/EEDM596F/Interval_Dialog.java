/*
 * Shows three number pickers for hours, minutes and seconds, and returns the chosen values to the
 * activity that started it. The start values come from the "hour", "min" and "sec" intent extras.
 * onValueChange copies each picker change into the matching field. OK puts the three fields back
 * into the launching intent as the RESULT_OK result and closes the dialog. Neither Back nor a
 * touch outside closes it, so OK is the only way out.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

public class Interval_Dialog extends Activity implements View.OnClickListener,
									      					NumberPicker.OnValueChangeListener {
	private static final String TAG = "Interval_Dialog";
	private int INTERVAL_RESULT = 1;
	
	/**
	 * Current picker values. They are seeded from the intent, kept up to date by onValueChange and
	 * read only when OK is pressed.
	 */
	int hour = 0;
	int min = 0;
	int sec = 0;
	
	NumberPicker mNP_Hour;
	NumberPicker mNP_Min;	
	NumberPicker mNP_Sec;
	
	Button mBtn_OK;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	// Window features must be requested before setContentView, or the framework throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.interval_dialog);
		
		// 로딩창 바깥쪽을 터치해도 닫히지 않도록 한다.
		setFinishOnTouchOutside(false);			

		// Intent로부터 데이터를 수신한다.
		hour = getIntent().getIntExtra("hour", 0);
		min = getIntent().getIntExtra("min", 0);
		sec = getIntent().getIntExtra("sec", 0);

		mNP_Hour = (NumberPicker) findViewById(R.id.np_hour);
		mNP_Hour.setOnValueChangedListener(this); 
		mNP_Min = (NumberPicker) findViewById(R.id.np_min);
		mNP_Min.setOnValueChangedListener(this);
		mNP_Sec = (NumberPicker) findViewById(R.id.np_sec);
		mNP_Sec.setOnValueChangedListener(this);
		
		mBtn_OK = (Button) findViewById(R.id.btn_ok);
		mBtn_OK.setOnClickListener(this);
				
		// UI를 업데이트한다.
    	initInterval();
    	
	}
	
	// 넘버 피커를 초기화 한다.
    private void initInterval() {
    	mNP_Hour.setMinValue(0);
    	// Hours span 0 to 24 inclusive. Minutes and seconds span 0 to 60 inclusive, which is 61
    	// positions. With wrapping off, scrolling stops at either end instead of cycling.
    	mNP_Hour.setMaxValue(24);
    	mNP_Hour.setWrapSelectorWheel(false);
    	// 롱프레스 후 값이 바뀌는 속도를 조절한다.
    	mNP_Hour.setOnLongPressUpdateInterval(100);

    	// The value is set after the range, so it is checked against the new bounds rather than
    	// the picker defaults.
    	mNP_Hour.setValue(hour);
    	
    	mNP_Min.setMinValue(0);
    	mNP_Min.setMaxValue(60);
    	mNP_Min.setWrapSelectorWheel(false);
    	// 롱프레스 후 값이 바뀌는 속도를 조절한다.
    	mNP_Min.setOnLongPressUpdateInterval(100);

    	mNP_Min.setValue(min);
    	
    	mNP_Sec.setMinValue(0);
    	mNP_Sec.setMaxValue(60);
    	mNP_Sec.setWrapSelectorWheel(false);
    	// 롱프레스 후 값이 바뀌는 속도를 조절한다.
    	mNP_Sec.setOnLongPressUpdateInterval(100);

    	mNP_Sec.setValue(sec);
    }

	// Activity가 Foreground에 있을 경우, 호출됨
	public void onResume() 
	{
		Log.i(TAG, "onResume()");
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
		
	    super.onDestroy();
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_ok:

			Log.e(TAG, "hour=" +hour +", min="+ min + ", sec=" + sec);

			// Reuses the launching intent, so the three extras it came with are overwritten with
			// the edited values.
			Intent cmdIntent = getIntent();
			cmdIntent.putExtra("hour", hour);
			cmdIntent.putExtra("min", min);
			cmdIntent.putExtra("sec", sec);
			setResult(RESULT_OK, cmdIntent);
			finish();
			break;

		default: break;
		}
	}

	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		
		// Routes by picker id; a change from any other view id is ignored.
		switch(picker.getId())
		{			
		case R.id.np_hour:
			
			hour = newVal;
			break;
			
		case R.id.np_min:
			
			min = newVal;
			break;
		
		case R.id.np_sec:
			
			sec = newVal;
			break;
			
		}
	}

	/**
	 * Back is swallowed so the dialog can only be left through OK.
	 */
	@Override
	public void onBackPressed() {
	    // Back 버튼을 누를 경우 무동작
	}
}
