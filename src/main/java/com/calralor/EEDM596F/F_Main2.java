/*
 * Main-screen fragment for a Bluetooth LE temperature meter. It shows the selected unit, value
 * mode, sensor and temperature, and reads connection and recording state from static fields of
 * BLEService. onCreateView builds the view, resets it through initUI and registers a local
 * broadcast receiver, and onDestroyView undoes that registration. Clicks either switch screens
 * through Frame.showFragment, open dialogs that receive the current mode letters, or start and
 * stop the connection and recording. Recording state is shared through BLEService.recordon
 * together with the static record button and animation, so the static stopRecordAnimation can
 * reach them without an instance.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class F_Main2 extends Fragment implements View.OnClickListener
{
	public final static String TAG = "F_Main2";

	public interface OnFragmentReplaceListener {
		public void fragmentReplace(int reqNewFragmentIndex);
	}
	
	/**
	 * Display views are looked up once in onCreateView and reused by initUI, the updateUI_*
	 * methods and the receiver, so none of them may run before onCreateView.
	 */
	TextView mTxt_DeviceName, mTxt_Temperature, mTxt_Value_Max, mTxt_Value_Min, mTxt_Value_Avg;
	TextView mTxt_Sensor_Ext, mTxt_Sensor_Int, mTxt_Sensor_Diff;
	TextView mTxt_Unit_C, mTxt_Unit_F;
	TextView mTxt_Time, mTxt_Unit_DH, mTxt_Version;
	/**
	 * Static so stopRecordAnimation can reach them; they point at the buttons of the most recently
	 * created view.
	 */
	static Button mBtn_Record, mBtn_Graph;
	Button mBtn_Logging, mBtn_Vel, mBtn_Mem, mBtn_Setting, mBtn_Company, mBtn_Cust, mBtn_Connect;

	ListView mLv_Log;
	private ArrayAdapter<String> listAdapter;
	
	/**
	 * Matches case 1 in callFragment, which pushes the device scan dialog.
	 */
	private int FRAGMENT1 = 1;
	/**
	 * Request codes that onActivityResult uses to tell the record dialog's result from the scan
	 * result.
	 */
	private int LOG_RECORD_RESULT = 1;
	private int REQUEST_SCAN_RESULT = 2;

	String desc = "";
	byte[] protocol = null;
	int array_len=0;
	
	String datastr = "";
	
	/**
	 * Mode letters with their defaults; updateUI overwrites them from received data, and onClick
	 * passes them to the dialogs so each opens on the current setting. ie_kind and ee_kind hold
	 * the error class of the internal and external reading, with "N" for a normal reading.
	 */
	String c_kind = "C", t_kind = "T", i_kind= "I", d_kind="D", ie_kind="N", ee_kind="N";
	
	public String cmd1 = "" ;
	public String cmd2 = "" ;
	public String cmd3 = "" ;
	public String cmd4 = "" ;

	/**
	 * Period in milliseconds of the clock timer, which shows only HH:mm, so most ticks write the
	 * same text again.
	 */
	private static final int HRTIMER_REFRESH_INTERVAL = 1000;	
	
	/**
	 * Created by startRecordAnimation from the record button background and stays null until then,
	 * which stopRecordAnimation checks.
	 */
	static AnimationDrawable mAni_Record;
	ArrayList<String> dataalist;
	
	@Override
	public void onAttach(Activity activity) 
	{	
		Log.e(TAG, "onAttach()");
		
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.e(TAG, "onCreate()");	

		// Only logs the restored keys; nothing is read back from the bundle.
		if (savedInstanceState != null)
		{
			for (String key : savedInstanceState.keySet())
			{
				Log.i(TAG, "bundle key : " + key);
			}
		}
		
		super.onCreate(savedInstanceState);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.e(TAG, "onCreateView()");

		// Inflated without a parent, so the fragment machinery attaches the view to its container.
		View view = inflater.inflate(R.layout.f_main2, null);	
		
		// Locks this screen to portrait before the views are set up.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		mTxt_DeviceName = (TextView)view.findViewById(R.id.txt_devicename);
		mTxt_Temperature = (TextView)view.findViewById(R.id.txt_temperature);
		// The temperature and clock use a digital font loaded from the app assets.
		mTxt_Temperature.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "DS-DIGIB.TTF"));
		mTxt_Value_Max = (TextView)view.findViewById(R.id.txt_value_max);
		mTxt_Value_Min = (TextView)view.findViewById(R.id.txt_value_min);
		mTxt_Value_Avg = (TextView)view.findViewById(R.id.txt_value_avg);
		mTxt_Sensor_Ext = (TextView)view.findViewById(R.id.txt_sensor_ext);
		mTxt_Sensor_Int = (TextView)view.findViewById(R.id.txt_sensor_int);
		mTxt_Sensor_Diff = (TextView)view.findViewById(R.id.txt_sensor_diff);
		mTxt_Unit_C = (TextView)view.findViewById(R.id.txt_unit_c);
		mTxt_Unit_F = (TextView)view.findViewById(R.id.txt_unit_f);
		mTxt_Unit_DH = (TextView)view.findViewById(R.id.txt_unit_dh);
		mTxt_Time = (TextView)view.findViewById(R.id.txt_time);
		mTxt_Time.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "DS-DIGIB.TTF"));
		mBtn_Record = (Button)view.findViewById(R.id.btn_record);
		mBtn_Record.setOnClickListener(this);
		mBtn_Logging = (Button)view.findViewById(R.id.btn_logging);
		mBtn_Logging.setOnClickListener(this);
		mBtn_Graph = (Button)view.findViewById(R.id.btn_graph);
		mBtn_Graph.setOnClickListener(this);
		mBtn_Vel = (Button)view.findViewById(R.id.btn_vel);
		mBtn_Vel.setOnClickListener(this);
		mBtn_Mem = (Button)view.findViewById(R.id.btn_mem);
		mBtn_Mem.setOnClickListener(this);
		mBtn_Company = (Button)view.findViewById(R.id.btn_company);
		mBtn_Company.setOnClickListener(this);
		mBtn_Cust = (Button)view.findViewById(R.id.btn_cust);
		mBtn_Cust.setOnClickListener(this);
		mBtn_Setting = (Button)view.findViewById(R.id.btn_setting);
		mBtn_Setting.setOnClickListener(this);
		mBtn_Connect = (Button)view.findViewById(R.id.btn_connect);
		mBtn_Connect.setOnClickListener(this);
		
		mTxt_Version = (TextView)view.findViewById(R.id.txt_version);
		mLv_Log = (ListView)view.findViewById(R.id.listMessage);
		listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.log_detail);
		mLv_Log.setAdapter(listAdapter);
		mLv_Log.setDivider(null);
		
		// The graph button stays hidden until the user presses connect while disconnected.
		mBtn_Graph.setVisibility(View.INVISIBLE);
		
		// initUI must run after every view above is assigned, because it writes to all of them.
		// The receiver is registered here, with the view, so its callbacks can always touch the
		// views.
		initUI();		
		initFragment();

		return view;
	}

	private void initFragment()
	{
		// broadcast
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBLEReceiver, makeBLEIntentFilter());
	}
	
	/**
	 * Lists seven actions; onReceive acts on three of them and drops the rest.
	 */
	private static IntentFilter makeBLEIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN");
		intentFilter.addAction("com.calralor.eedm596f.REAL_DATA");
		intentFilter.addAction("com.calralor.eedm596f.KIND_CHANGE");
		return intentFilter;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{	
		Log.e(TAG, "onActivityCreated()");

		if (savedInstanceState != null)
		{
			for (String key : savedInstanceState.keySet())
			{
				Log.v(TAG, "savedInstanceState key : " + key);
			}
		}

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() 
	{
		Log.i(TAG, "onResume()");

		super.onResume();
		
		// Resets a shared static in F_Main whenever this screen comes back into view.
		F_Main.backkey_status = 0;

		// The view may have been rebuilt, so the record animation and connect label are restored
		// from BLEService's static state instead of from fields of this fragment.
		if(BLEService.recordon == true)
		{
			startRecordAnimation();
		}

		// connection state 2: connected
		if(BLEService.mConnectionState == BLEService.STATE_CONNECTED)
		{
			mBtn_Connect.setText(R.string.disconnect);
		}
	}

	@Override
	public void onPause() 
	{
		Log.i(TAG, "onPause()");
		
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroyView() 
	{
		Log.e(TAG, "onDestroyView()");

		// Stops the clock timer before the views it writes to are released.
		stopHMTimer();
		
		// Unregistering pairs with registration in onCreateView. Any exception is only logged so
		// that super.onDestroyView still runs.
		try
		{
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBLEReceiver);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}

		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		Log.e(TAG, "onDestory()");

		super.onDestroy();
	}

	@Override
	public void onDetach() 
	{
		Log.e(TAG, "onDetach()");

		super.onDetach();
	}

	@Override
	public void onClick(View v)
	{
		// connection state 0: disconnected, 2: connected
		switch(v.getId())
		{
		case R.id.btn_vel:
			Frame.showFragment(Frame.F_MAIN, 0);
			break;

		case R.id.btn_sensor:
			// Each dialog button shows a toast while disconnected; any other connection state
			// opens the dialog.
			if(BLEService.mConnectionState == BLEService.STATE_DISCONNECTED)
			{
				Toast.makeText(getActivity(), "Please connect", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Dialog
				Intent intent2 = new Intent(getActivity(), Sensor_Dialog.class);
				intent2.putExtra("I_KIND", i_kind);
				startActivity(intent2);				
			}
			break;

		case R.id.btn_value:
			if(BLEService.mConnectionState == BLEService.STATE_DISCONNECTED)
			{
				Toast.makeText(getActivity(), "Please connect", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Dialog
				Intent intent3 = new Intent(getActivity(), Value_Dialog.class);
				intent3.putExtra("T_KIND", t_kind);
				startActivity(intent3);				
			}
			break;

		case R.id.btn_unit:
			if(BLEService.mConnectionState == BLEService.STATE_DISCONNECTED)
			{
				Toast.makeText(getActivity(), "Please connect", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Dialog
				Intent intent4 = new Intent(getActivity(), Unit_Dialog.class);
				intent4.putExtra("C_KIND", c_kind);
				intent4.putExtra("D_KIND", d_kind);
				startActivity(intent4);				
			}
			break;

		case R.id.btn_logging:
			Frame.showFragment(Frame.F_LOGLIST, 0);
			break;

		case R.id.btn_mem:
			Frame.showFragment(Frame.F_LOGLIST, 0);
			break;

		case R.id.btn_company:
			Frame.showFragment(Frame.F_COMPANY, 0);
			break;
			
		case R.id.btn_cust:
			Frame.showFragment(Frame.F_CUSTOMER, 0);
			break;
			
		case R.id.btn_setting:
			Frame.showFragment(Frame.F_SETTING, 0);
			break;
			
		case R.id.btn_connect:
			// While connected, waits one second on the calling thread, then asks the shared
			// service to disconnect. The receiver updates the label later, when the disconnect
			// broadcast arrives.
			if(BLEService.mConnectionState == BLEService.STATE_CONNECTED)
			{		
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Request disconnect
				Frame.mBLEService.disconnect();
			}
			else if(BLEService.mConnectionState == BLEService.STATE_DISCONNECTED)
			{		
				mBtn_Connect.setVisibility(View.INVISIBLE);
				mBtn_Graph.setVisibility(View.VISIBLE);
				
				// Fragment change
				callFragment(FRAGMENT1);
			}
			break;

		case R.id.btn_record:
			if(BLEService.mConnectionState == BLEService.STATE_DISCONNECTED)
			{
				Toast.makeText(getActivity(), "Please connect", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// When not recording, opens the record dialog for a result, and onActivityResult
				// then turns recording on. When recording, asks the service to stop.
				if(BLEService.recordon == false)
				{
					startActivityForResult(new Intent(getActivity(), Logging_Dialog.class), LOG_RECORD_RESULT);
				}
				else if(BLEService.recordon == true)
				{
					Frame.mBLEService.stopRecord();
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Index 1 pushes the scan dialog into frameLayout_connect and adds it to the back stack, so
	 * Back removes it again. Index 2 hands control to Frame.outBackPressed. Any other index does
	 * nothing, and the transaction it began is never committed.
	 */
	private void callFragment(int reqFragmentIndex)
	{
		FragmentManager fragmentmanager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmenttransaction = fragmentmanager.beginTransaction();

		switch (reqFragmentIndex)
		{
			case 1:
				F_DeviceScan_Dialog f1 = new F_DeviceScan_Dialog();				
				fragmenttransaction.replace(R.id.frameLayout_connect, f1);
				fragmenttransaction.addToBackStack(null);
				fragmenttransaction.commit();
				break;

			case 2:
				Frame.outBackPressed();
				break;
				
			default:
				break;
		}
	}

	/**
	 * Resets the display to its idle look: placeholder readings "00.0" and "00:00", every
	 * indicator in grey, and the connect label in white. It runs at view creation and again on
	 * disconnect, and it also refreshes the version label.
	 */
	private void initUI()
	{				
		mTxt_DeviceName.setText("EEDM596F");
		mTxt_Temperature.setText("00.0");
		mTxt_Temperature.setTextColor(Color.parseColor("#747474"));
		mTxt_Value_Max.setTextColor(Color.parseColor("#747474"));
		mTxt_Value_Min.setTextColor(Color.parseColor("#747474"));
		mTxt_Value_Avg.setTextColor(Color.parseColor("#747474"));
		mTxt_Sensor_Ext.setTextColor(Color.parseColor("#747474"));
		mTxt_Sensor_Int.setTextColor(Color.parseColor("#747474"));		
		mTxt_Sensor_Diff.setTextColor(Color.parseColor("#747474"));
		mTxt_Unit_C.setTextColor(Color.parseColor("#747474"));
		mTxt_Unit_F.setTextColor(Color.parseColor("#747474"));
		mTxt_Unit_DH.setTextColor(Color.parseColor("#747474"));
		mTxt_Time.setText("00:00");
		mTxt_Time.setTextColor(Color.parseColor("#ffffff"));
		mBtn_Connect.setTextColor(Color.parseColor("#ffffff"));
		
		getVersion();
	}

	/**
	 * Decodes a fixed-position string of at least 18 characters; anything shorter makes substring
	 * throw. Characters 4 to 7 are the unit, value, sensor and mode letters, characters 8 to 12
	 * are the internal reading and characters 13 to 17 the external one. For example, letters "F",
	 * "M", "E" and "H" highlight the F unit, the max value, the external sensor and the DH label.
	 */
	private void updateUI(String recvdata)
	{					
		c_kind = recvdata.substring(4, 5);
		t_kind = recvdata.substring(5, 6);
		i_kind = recvdata.substring(6, 7);
		d_kind = recvdata.substring(7, 8);
		
		updateUI_Unit(c_kind);
		updateUI_Value(t_kind);
		updateUI_Sensor(i_kind);
		updateUI_DH(d_kind);
		
		String i_temp = recvdata.substring(8, 13);
		String e_temp = recvdata.substring(13, 18);
		// The error classes must be stored in fields before updateUI_Temp runs, because it reads
		// ie_kind and ee_kind from the fields, not from its parameters.
		ie_kind = Convert.checkException(i_temp);
		ee_kind = Convert.checkException(e_temp);
		
		updateUI_Temp(i_temp, e_temp, i_kind, c_kind);
	}
	
	/**
	 * The i_kind and c_kind parameters hide the fields of the same name. An error class other than
	 * N, O, H or L keeps the previous text, though the colour still turns yellow.
	 */
	private void updateUI_Temp(String i_temp, String e_temp, String i_kind, String c_kind)
	{
		mTxt_Temperature.setTextColor(Color.parseColor("#ffff00"));

		if(i_kind.equals("I"))
		{
			if(ie_kind.equals("N"))
			{
				float temp = Convert.getOFLValue(i_temp, i_kind, c_kind);
				mTxt_Temperature.setText(String.format("%.1f", temp));
			}
			else if(ie_kind.equals("O"))
			{
				mTxt_Temperature.setText(getString(R.string.txt_open));
			}
			else if(ie_kind.equals("H"))
			{
				mTxt_Temperature.setText(getString(R.string.txt_plusofl));
			}			
			else if(ie_kind.equals("L"))
			{
				mTxt_Temperature.setText(getString(R.string.txt_minusofl));
			}
		}
		else if(i_kind.equals("E"))
		{
			if(ee_kind.equals("N"))
			{
				float temp = Convert.getOFLValue(e_temp, i_kind, c_kind);
				mTxt_Temperature.setText(String.format("%.1f", temp));
			}
			else if(ee_kind.equals("O"))
			{
				mTxt_Temperature.setText(getString(R.string.txt_open));
			}
			else if(ee_kind.equals("H"))
			{
				mTxt_Temperature.setText(getString(R.string.txt_plusofl));
			}
			else if(ee_kind.equals("L"))
			{
				mTxt_Temperature.setText(getString(R.string.txt_minusofl));
			}
		}
		else if(i_kind.equals("D"))
		{
			if(ie_kind.equals("O"))
			{
				mTxt_Temperature.setText(getString(R.string.txt_open));
			}
			else if(ee_kind.equals("O"))
			{
				mTxt_Temperature.setText(getString(R.string.txt_open));
			}
			else
			{
				float temp_int = Convert.getOFLValue(i_temp, i_kind, c_kind);
				float temp_ext = Convert.getOFLValue(e_temp, i_kind, c_kind);
				float temp_diff = temp_int - temp_ext;
				mTxt_Temperature.setText(String.format("%.1f", temp_diff));
			}
		}
	}
	
	/**
	 * Each indicator helper colours the selected label yellow and the others grey. A letter it
	 * does not recognise leaves the colours unchanged.
	 */
	private void updateUI_Unit(String kind)
	{
		if(kind.equals("C"))
		{
			mTxt_Unit_C.setTextColor(Color.parseColor("#ffff00"));
			mTxt_Unit_F.setTextColor(Color.parseColor("#747474"));
		}
		else if(kind.equals("F"))
		{
			mTxt_Unit_C.setTextColor(Color.parseColor("#747474"));
			mTxt_Unit_F.setTextColor(Color.parseColor("#ffff00"));
		}
	}

	private void updateUI_Value(String kind)
	{
		if(kind.equals("T"))
		{
			mTxt_Value_Max.setTextColor(Color.parseColor("#747474"));
			mTxt_Value_Min.setTextColor(Color.parseColor("#747474"));
			mTxt_Value_Avg.setTextColor(Color.parseColor("#747474"));
		}
		else if(kind.equals("M"))
		{
			mTxt_Value_Max.setTextColor(Color.parseColor("#ffff00"));
			mTxt_Value_Min.setTextColor(Color.parseColor("#747474"));
			mTxt_Value_Avg.setTextColor(Color.parseColor("#747474"));
		}
		else if(kind.equals("N"))
		{
			mTxt_Value_Max.setTextColor(Color.parseColor("#747474"));
			mTxt_Value_Min.setTextColor(Color.parseColor("#ffff00"));
			mTxt_Value_Avg.setTextColor(Color.parseColor("#747474"));
		}
		else if(kind.equals("A"))
		{
			mTxt_Value_Max.setTextColor(Color.parseColor("#747474"));
			mTxt_Value_Min.setTextColor(Color.parseColor("#747474"));
			mTxt_Value_Avg.setTextColor(Color.parseColor("#ffff00"));
		}
	}

	private void updateUI_Sensor(String kind)
	{
		if(kind.equals("I"))
		{
			mTxt_Sensor_Ext.setTextColor(Color.parseColor("#747474"));
			mTxt_Sensor_Int.setTextColor(Color.parseColor("#ffff00"));
			mTxt_Sensor_Diff.setTextColor(Color.parseColor("#747474"));
		}
		else if(kind.equals("E"))
		{
			mTxt_Sensor_Ext.setTextColor(Color.parseColor("#ffff00"));
			mTxt_Sensor_Int.setTextColor(Color.parseColor("#747474"));
			mTxt_Sensor_Diff.setTextColor(Color.parseColor("#747474"));
		}
		else if(kind.equals("D"))
		{
			mTxt_Sensor_Ext.setTextColor(Color.parseColor("#747474"));
			mTxt_Sensor_Int.setTextColor(Color.parseColor("#747474"));
			mTxt_Sensor_Diff.setTextColor(Color.parseColor("#ffff00"));
		}
	}
	
	private void updateUI_DH(String kind)
	{
		if(kind.equals("D"))
		{
			mTxt_Unit_DH.setTextColor(Color.parseColor("#747474"));
		}
		else if(kind.equals("H"))
		{
			mTxt_Unit_DH.setTextColor(Color.parseColor("#ffff00"));
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// On a scan result, connects the shared service to the returned address; the device name
		// is only logged.
		if(requestCode == REQUEST_SCAN_RESULT)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				String devicename = data.getStringExtra("devicename");				
				String deviceaddress = data.getStringExtra("deviceaddress");
				
				Log.e(TAG, "onActivityResult called() : requestCode=" + requestCode + ", resultCode=" + resultCode + 
						", devicename=" + devicename + 
						", deviceaddress=" + deviceaddress);
				
				// Service connect
				Frame.mBLEService.connect(deviceaddress);
			}
		}
		else if(requestCode == LOG_RECORD_RESULT)	//Log Record onActivityResult
		{
			if(resultCode == Activity.RESULT_OK)
			{
				// Recording starts only if the link is still up when the dialog returns. Both
				// logid copies get the same value, and missing extras default to 0. The animation
				// is not started here; onResume starts it because recordon is now true.
				if(BLEService.mConnectionState == BLEService.STATE_CONNECTED)
				{
					F_Main.logid = BLEService.logid = data.getIntExtra("logid", 0);
					BLEService.loginterval = data.getIntExtra("loginterval", 0);
				
					BLEService.recordon = true;
				}
			}		
		}

	}
	
	/**
	 * Prefixes each entry with the current time in the default locale's time format, then scrolls
	 * toward the end of the list, where add appended the entry.
	 */
	public void writeLog(String str)
	{
		String time = DateFormat.getTimeInstance().format(new Date());							
		listAdapter.add("["+time+"] " + str);
		mLv_Log.smoothScrollToPosition(listAdapter.getCount() + 1);
	}	

	private void startRecordAnimation()
	{
		// The text is cleared so the animated background is not covered.
		mBtn_Record.setText("");
		mBtn_Record.setBackgroundResource(R.drawable.ani_record);
		mAni_Record = (AnimationDrawable)mBtn_Record.getBackground();		
		mAni_Record.start();
	}
	
	/**
	 * This is static so it can be called without an instance. It does nothing unless recordon is
	 * still true, so it must run before recordon is cleared, and nothing before startRecordAnimation
	 * has set mAni_Record.
	 */
	public static void stopRecordAnimation()
	{
		// The null check covers the case where recording was turned on but no animation was ever
		// started in this process.
		if(BLEService.recordon == true && mAni_Record != null)
		{
			mAni_Record.stop();
			mBtn_Record.setBackgroundResource(R.drawable.btn_record);
			mBtn_Record.setText(R.string.record);		
		}
	}
	
	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();		
			
			// On connect, the label is set to disconnect and the main screen is shown again
			// through Frame.
			if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_CONNECTED".equals(action))
			{
				Log.e(TAG, "onReceive() : ACTION_GATT_CONNECTED");
				
				mBtn_Connect.setTextColor(Color.parseColor("#ffffff"));
				mBtn_Connect.setText(R.string.disconnect);

				// Fragment change			
				Frame.showFragment(Frame.F_MAIN, 0);

			}
			else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action))
			{
				Log.e(TAG, "onReceive() : ACTION_GATT_DISCONNECTED");
				
				// On disconnect, recording is stopped first, then the progress indicator is
				// hidden, the log list cleared and the display reset to idle.
				Frame.mBLEService.stopRecord();
				
				getActivity().setProgressBarIndeterminateVisibility(false);	//BT Connect 프로그레스 숨김
				listAdapter.clear();	//리스트뷰 클리어		
				initUI();

				mBtn_Connect.setTextColor(Color.parseColor("#ffffff"));
				mBtn_Connect.setText(R.string.connect);
			}
			else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
			{
				Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
				
				mBtn_Connect.setTextColor(Color.parseColor("#ffffff"));
				
				try
				{
					// Pauses 200 ms inside the callback after service discovery; nothing else is
					// done for this action.
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			// the other registered actions are not handled here
		}
		
	};
	
	/**
	 * stopHMTimer runs first so only one timer is ever live. The task fires at once and then every
	 * HRTIMER_REFRESH_INTERVAL ms on the timer's own thread, so the text is posted to the UI
	 * thread, where views must be changed.
	 */
	private void startHMTimer()
	{
		stopHMTimer();
		
		HMTimer = new Timer();
		Log.e(TAG, "HMTimer Started");
		HMTimer_Task = new TimerTask()
		{
			@Override
			public void run() 
			{	
				SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm");
				long now = System.currentTimeMillis();
				Date date = new Date(now);
				final String strNow = formatter.format(date);
			
				getActivity().runOnUiThread(new Runnable() 
				{					
					@Override
					public void run() 
					{
						mTxt_Time.setText(strNow);						
					}					
				});
			}			
		};
		
		HMTimer.schedule(HMTimer_Task, 0, HRTIMER_REFRESH_INTERVAL);		
	}
	
	private Timer HMTimer = null;
	private TimerTask HMTimer_Task = null;
	
	/**
	 * Cancels the task and then the timer and clears both references, so a repeated call does
	 * nothing except log.
	 */
	public void stopHMTimer()
	{
		Log.e(TAG, "HMTimer Stopped");
		
		if(HMTimer_Task != null)
		{
			HMTimer_Task.cancel();
			HMTimer_Task = null;			
		}
		if(HMTimer != null)
		{
			HMTimer.cancel();
			HMTimer = null;			
		}
	}
	
	/**
	 * Shows versionName from this app's own package info. If the package is not found, the label
	 * keeps its layout text.
	 */
	private void getVersion()
	{
		PackageInfo pi;
		try {
			pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			mTxt_Version.setText("Version : " + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}
