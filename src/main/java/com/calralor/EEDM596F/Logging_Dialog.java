/*
 * Collects a log name and a sampling interval, then starts a recording by adding a new tb_loglist
 * row and returning its id and interval to the caller. onCreate registers a local broadcast
 * receiver, opens the database through DBHelper and fills the name box with the current date and
 * time. The Interval button opens Interval_Dialog, and onActivityResult turns its hours, minutes
 * and seconds into a total number of seconds. Start calls insertLog, which takes the next logid
 * from getLogID, then returns a RESULT_OK intent and sets F_Main.rec_start. rupdateUI parses
 * binary packets: a header packet sets bblock, and a following body packet while bblock is 1 is
 * split on a space and inserted into tb_log.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Logging_Dialog extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private static final String TAG = "Logging_Dialog";
	private static final int HRTIMER_REFRESH_INTERVAL = 10;
	
	/**
	 * Request code for Interval_Dialog; onActivityResult matches it with case 1.
	 */
	private int INTERVAL_RESULT = 1;
	
	// 헤더 상태 
	private static final byte Hstatus2 = (byte)0xFF;
	// 바디 상태
	private static final byte Bstatus2 = (byte)0x00;
	
	// DBHelper 클래스
	DBHelper mHelper = null;
	// 데이터베이스 클래스
	SQLiteDatabase mDB = null;
	
	/**
	 * logid and logname are static and public, so their values are shared across instances and
	 * readable from other classes after startRecord.
	 */
	public static int logid;
	public static String logname = "";
	/**
	 * Interval in seconds, defaulting to 1, which matches the default of 0 h 0 m 1 s below.
	 */
	int loginterval = 1;
	int hour = 0;
	int min = 0;
	int sec = 1;

	EditText mEdt_LogName;
	
	TextView mTxt_Interval;
	Button mBtn_Interval;

	Button mBtn_Close;
	Button mBtn_Start;
	
	String cmd1 = "";
	String cmd2 = "";
	String tempcmd2 = "";
	String cmd3 = "";
	
	int bblock = 0;
	int int_cmd3 = 0;
	int i = 0;
	String Valuebtn = "";
	
	String realdata ="";
	
	 // 주기적인 데이터 갱신
    private Timer HMTimer = null;
    private TimerTask HMTimer_Task = null;
    
	// BLE 이벤트를 처리하기 위한 인터페이스
    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
			} else if ("com.calralor.eedm596f.REAL_DATA".equals(action)) {
				
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action)) {
				
			} else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)) {	
				Log.e(TAG, "onReceive() : KIND_CHANGE");
				String text = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
				String text2 = text.substring(0,1);
							
				if(!text2.equals("I")) {
					// 녹화를 강제 종료시킨다.
					Frame.mBLEService.stopRecord();
				}
			}				
		}
    	
    };
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.logging_dialog);
		
		// 로딩창 바깥쪽을 터치해도 닫히지 않도록 한다.
		setFinishOnTouchOutside(false);	
		
		mEdt_LogName = (EditText) findViewById(R.id.edt_logname);
		mTxt_Interval = (TextView) findViewById(R.id.txt_interval);
		
		mBtn_Interval = (Button) findViewById(R.id.btn_interval);
		mBtn_Interval.setOnClickListener(this);
		mBtn_Close = (Button) findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);
		mBtn_Start = (Button) findViewById(R.id.btn_start);
		mBtn_Start.setOnClickListener(this);

		// The receiver and the database are set up before the default name is shown. All three
		// steps run once per creation.
		initFragment();
		
		// 데이터베이스를 초기화한다.
		initDB();
		
		// UI를 업데이트한다.
    	updateUI();
	}

	private void initFragment() {
    	LocalBroadcastManager.getInstance(this).registerReceiver(mBLEReceiver, makeBLEIntentFilter());	    	
	}

	// BroadcastReceiver에 Intent를 등록한다.
	private static IntentFilter makeBLEIntentFilter() {
	    final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calralor.eedm596f.REAL_DATA");
	    
	    return intentFilter;
	}
	
	// 데이터베이스를 초기화 한다.
	private void initDB() {
		mHelper = new DBHelper(this);
		mDB = mHelper.getReadableDatabase();
	}
	
	// UI를 업데이트 한다.
	private void updateUI() {		
		// 파일명으로 표시할 날짜 + 시간
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		// Formats the time as year-month-day followed by hour:minute:second on a 24-hour clock.
		// The user may edit this default before pressing Start.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		logname = sdf.format(date);
		
		mEdt_LogName.setText(logname);
		// Puts the cursor after the last character so typing appends to the default name.
		mEdt_LogName.setSelection(mEdt_LogName.length());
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
	
	// Activity가 종료될 경우 호출됨
	public void onDestroy() {
		Log.i(TAG, "onDestory()");		
		
		// DB를 close한다.
		mDB.close();
		// The database handle is closed before its helper, and the receiver is unregistered last
		// with no exception handling.
		mHelper.close();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBLEReceiver);
	    
	    super.onDestroy();
	}

	@Override
	public void onBackPressed() {
	    // Back 버튼을 누를 경우 무동작
	}

	// OnClickListener Callback 메소드 구현
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_interval:
				
				// 로그 간격 설정을 위한 Intent 생성
				Intent intent = new Intent(this, Interval_Dialog.class);
				// The current interval is passed in so the picker dialog opens on it.
				intent.putExtra("hour", hour);
				intent.putExtra("min", min);
				intent.putExtra("sec", sec);
				startActivityForResult(intent, INTERVAL_RESULT);
				
				break;
			case R.id.btn_close:
				finish();
				break;			
			case R.id.btn_start:

				startRecord();
				
				break;			

			default: break;
		}
	}

	// 녹화를 시작한다.
	private void startRecord() {
		
		// 데이터베이스에 로그ID와 파일명을 표시한다.
		insertLog();
	    
		// The caller reads "logid" and "loginterval" from this result.
		Intent cmdIntent = getIntent();
		cmdIntent.putExtra("logid", logid);
		cmdIntent.putExtra("loginterval", loginterval);
		setResult(RESULT_OK, cmdIntent);
		// The flag is set before finish so it is in place when control returns to the caller.
		F_Main.rec_start = "start";
		finish();
	}
	
	// 데이터베이스에 로그ID와 파일명을 표시한다.
	private void insertLog() {
		// The id is taken before the insert, so the new row gets one more than the current
		// maximum.
		logid = getLogID();

		// The edit text is trimmed and stored as entered, even if it is empty.
		logname = mEdt_LogName.getText().toString().trim();

	       // SQL 작성
        String sql = "INSERT INTO "
                   + "tb_loglist"
                   + " (_id, logid, logname, tittle_date) VALUES (null, ?, ?, '')";
        Log.e(TAG, "sql=" + sql);

        // INSERT SQL 실행
        mDB.execSQL(sql, new Object[] { logid, logname });
	}
	
	// 로그ID값을 가져온다.
	private int getLogID() {
		 // SQL 작성
        String sql = "SELECT MAX(logid) FROM tb_loglist";

        // SQL 실행
        Cursor cursor = mDB.rawQuery(sql, null);
        // An aggregate MAX query returns a single row, so moveToFirst lands on it.
        cursor.moveToFirst();

        int lid = 0;
        if (cursor.getCount() != 0)
            lid = cursor.getInt(0);
        Log.e(TAG, "lid=" + lid);
        // 커서 닫기
        cursor.close();

        // Example: if the largest stored logid is 4, this returns 5.
        return lid + 1;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
 
		switch (requestCode)
		{    
		case 1:

	        if (resultCode == RESULT_OK) 
	        {
	        	hour = data.getIntExtra("hour", 0);
	        	min = data.getIntExtra("min", 0);
	        	sec = data.getIntExtra("sec", 0);
	        	// Example: 1 h 2 m 3 s gives 3600 + 120 + 3 = 3723 seconds.
	        	loginterval = (hour*60*60) + (min*60) + sec;
	        	// An all-zero choice becomes 1 second, so the interval is never zero.
	        	if (loginterval == 0) loginterval = 1;
	        	mTxt_Interval.setText(loginterval+"");
			}
			break;
		default:
			break;
		}
	}

	private void rupdateUI(byte[] cmd1) {
		
		// Packets shorter than 13 bytes are ignored without changing any state.
		if(cmd1.length < 13) return;
		
		Convert.asciiBytesToString(Arrays.copyOfRange(cmd1, 8, cmd1.length - 1));
		
		if (cmd1[7] == 0xEF) {   
			Log.e(TAG, "Hblock error ");
			Toast.makeText(this, "Hblock error!!", Toast.LENGTH_SHORT).show();
			return;
		}
		else if(cmd1[7] == (byte)0x13) {
			Log.e(TAG, "No data ");
			return;
		}
		else if (cmd1[7] == Hstatus2 && cmd1[8] == (byte)0x03) {
			// 바디 상태값
			Log.e(TAG, " bblock = 3 ");
        	
			// A header packet only records bblock and clears realdata; the next packet is handled
			// as its body.
			bblock = 3;
			realdata = "";
			i = 1;
			return;
		}
		else if (cmd1[7] == Hstatus2 && cmd1[8] == (byte)0x04) {
			// 바디 상태값
			Log.e(TAG, " bblock = 4");
			
			bblock = 4;
			realdata = "";
			i = 1;
			
			return;
		}
		else if (cmd1[7] == Hstatus2 && cmd1[8] == (byte)0x02) {
			// 바디 상태값
			// 응답 
			Log.e(TAG, " bblock = 2");
			
			bblock = 2;
			realdata = "";
			i = 1;
		
			return;
		}
		else if (cmd1[7] == Hstatus2 && cmd1[8] == (byte)0x01) {
			// 바디 상태값
			// 응답 
			Log.e(TAG, " bblock = 1");
			
			bblock = 1;
			realdata = "";
			i = 1;
		
			return;
		}
		else if (cmd1[7] == Hstatus2 && cmd1[8] == (byte)0x00) {
			// 바디 상태값
			// 응답 
			Log.e(TAG, " 응답 ");
			// Unlike the other header cases, this one does not return, so the packet also falls
			// through to the bblock check below.
			Toast.makeText(this, "Applied!", Toast.LENGTH_SHORT).show();
		}
		// 받은 패킷 bblock == 1
		if(bblock == 1 ) {
			// INSERT DB

			realdata = Convert.asciiBytesToString(Arrays.copyOfRange(cmd1, 8, cmd1.length - 1));
	
			// The text needs at least one space; otherwise reading separated[1] throws
			// ArrayIndexOutOfBoundsException.
			String[] separated = realdata.split(" ");

            // Row order: null id, logid, the current time in milliseconds, separated[1], three
            // empty strings, separated[0], and one more empty string.
            String sql = "INSERT INTO "
                    + "tb_log" 
                    + " VALUES (null, " 
                    + logid + ", "
                    + System.currentTimeMillis() + ", '"
                    + separated[1] + "', '"
                    + "" + "', '"
                    + "" + "', '"
                    + "" + "', '"
                    + separated[0] + "', '"
                    + "" + "')";
             
             // SQL 실행
             Log.e(TAG, "sql=" + sql);
             mDB.execSQL(sql);
			
			 realdata = "";
			i = 1;
			// Resetting bblock means each body row needs a new header packet first.
			bblock = 0;
		}
		
	}
	
	// OnCheckedChangeListener Callback 메소드 구현
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
	}
	
}
