package com.calralor.EEDM596F;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.navdrawer.SimpleSideDrawer;

/**
 * @brief
 * Host activity: swaps the app's Fragments in fl_container and owns the BLEService binding.
 */
public class Frame extends FragmentActivity implements View.OnClickListener {

    public static final String TAG = "Frame";


	// Custom ActionBar
	Button mBtn_Menu, mBtn_Menu2, mBtn_Cust;
	Button mBtn_Connect,mBtn_About;

	private SimpleSideDrawer mSlidingMenu;

	public static BLEService mBLEService;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Request codes for startActivityForResult. Results are matched by these values.
	 */
	private int REQUEST_ENABLE_BT = 1;
	private int REQUEST_SCAN_RESULT = 2; // 스캔된 장치의 결과 알림을 위한 키 정의


	/* */
	public static final int F_MAIN = 0;
	public static final int F_LOGLIST = 1;
	public static final int F_LOGDATA = 2;
	public static final int F_REALGRAPH = 3;
	public static final int F_LOGGRAPH = 4;
	public static final int F_MAIN2 = 5;
	public static final int F_580MAIN = 6;
	public static final int F_COMPANY  = 7;
	public static final int F_CUSTOMER  = 8;
	public static final int F_SETTING = 9;
	public static final int F_ABOUT = 10;
	public static final int F_Rec_time = 11;
	public static final int F_DeviceScan_Dialog = 12;
    public static final int F_Shop = 13;
	public static final int F_LOGDATA4 = 14;

	/* this variable contains the current fragment index */
	static int mCurrentFragmentIndex = -1;
	/**
	 * This is set in onCreate. The static navigation methods called from fragments depend on it
	 * being assigned first.
	 */
	static FragmentManager fragmentManager;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate()");

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.frame);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	// Obey Power (disable sleep)

		// 블루투스 어댑터를 인스턴스화 하고 없으면 사용자 설정 창 띄우기
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the device has no Bluetooth. The enable request is started and
		// onCreate carries on without waiting for the result.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, REQUEST_ENABLE_BT);
		}

		/* Initialization processes */
		initBLEService(); 		  		// BLEService
		// Opening the database writable once here runs DBHelper's create and upgrade before any
		// fragment opens its own connection.
		createDC580DB();				// create temp200 project's DB
		setCustomActionBar();

		// Initialize the fragment manager
        fragmentManager = getSupportFragmentManager();
	    // This must come after fragmentManager is assigned, because fragmentReplace uses it.
	    showFragment(F_MAIN2, 0);    // instantiate the first fragment object.
	}

	/************************************************************
	 * Create DC580 database
	 *
	 */
	private void createDC580DB() {
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.close();
		dbHelper.close();
	}

	// Code to manage Service lifecycle.
	private void initBLEService() {
		// The service is both started and bound, so unbinding alone does not stop it. onDestroy
		// calls stopService as well.
		Intent intent = new Intent(this, BLEService.class);
        startService(intent);
        bindService(intent, mBLEServiceConnection, Context.BIND_AUTO_CREATE);
    }

	private final ServiceConnection mBLEServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// mBLEService is static so fragments can reach it. It is null until this callback runs
			// and again after a disconnect.
			mBLEService = ((BLEService.LocalBinder) service).getService();
            if (!mBLEService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBLEService = null;
		}
	};

	/*
	 * @brief Receive an event type and Show the requested Fragment
	 * @param clickedIndex integer type as defined in public class members
	 */
	public static void showFragment(int clickedIndex, int log_id) {
		Log.e(TAG, "showFragment() : mCurrentFragmentIndex=" + mCurrentFragmentIndex);

		// Asking for the screen already shown does nothing. After back navigation the index is -1,
		// so any screen is accepted.
		if (clickedIndex != mCurrentFragmentIndex) { // Same Fragment can not be shown
			mCurrentFragmentIndex = clickedIndex;
			fragmentReplace(mCurrentFragmentIndex, log_id);
		}
	}

	/**
	 * @brief This commands replace a current Fragment to a new Fragment.
	 * @param newIndex Fragment Index
	 */
	public static void fragmentReplace(int newIndex, int log_id) {

		Log.d(TAG, "fragmentReplace " + newIndex);
		Fragment newFragment = getFragment(newIndex, log_id);

		// replace fragment
		final FragmentTransaction transaction = fragmentManager.beginTransaction();

		// 이제까지 사용하던 fragment를 새 fragment로 교체해줌
		transaction.replace(R.id.fl_container, newFragment); // 뒤에 fragment 를 앞에 fl_container 에 보여줘라

		// 이전 페이지의 fragment를 backstack에 쌓기
		transaction.addToBackStack(null);

		// 최종적으로 commit
		transaction.commit();
	}

	/**
	 * @brief This function creates a new Fragment in index sent-in.
	 * Each Fragment must be defined in discrete number.
	 * @param newIndex Fragment number
	 * @return newly created Fragment object
	 */
	private static Fragment getFragment(int newIndex, int log_id) {
		Fragment newFragment;
		switch (newIndex) {
			case F_MAIN:
				newFragment = new F_Main();
				break;

			case F_LOGLIST:
				newFragment = new F_LogList();
				break;

			case F_LOGDATA:
				newFragment = new F_LogData(log_id);
				break;

			case F_REALGRAPH:
				newFragment = new F_RealGraph();
				break;

			case F_LOGGRAPH:
				newFragment = new F_LogGraph(log_id);
				break;

			case F_MAIN2:
				newFragment = new F_Main2();
				break;

			case F_580MAIN:
				newFragment = new F_580Main();
				break;

			case F_COMPANY:
				newFragment = new F_Company();
				break;

			case F_CUSTOMER:
				newFragment = new F_Customer();
				break;

			case F_SETTING:
				newFragment = new F_Setting();
				break;
			case F_ABOUT:
				newFragment = new F_About();
				break;
            case F_Shop:
                newFragment = new F_Shop();
                break;
			case F_LOGDATA4:
				newFragment = new F_LogData4(log_id);
				break;
			default:
				Log.d(TAG, "Unhandle case");
				// Unknown indexes reach this case and return null.
				newFragment = null;
				break;
		}
		return newFragment;
	}

	/*
	 * Custom Actionbar
	 */
	public void setCustomActionBar() {
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayUseLogoEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
		mActionBar.setCustomView(mCustomView);

		// 메인 메뉴
		mBtn_Menu = (Button) findViewById(R.id.btn_Menu);
		mBtn_Menu.setOnClickListener(this);

		// 기록 계측 불러오기
		mBtn_Menu2 = (Button) findViewById(R.id.btn_Menu2);
		mBtn_Menu2.setOnClickListener(this);

		//  왼쪽(추가) 사이드 메뉴
		// Configure the SlidingMenu
		mSlidingMenu = new SimpleSideDrawer(this);
		mSlidingMenu.setLeftBehindContentView(R.layout.menu_left);

		// 앱과 기기 BLE 연결
		mBtn_Connect = (Button) findViewById(R.id.btn_connect);
		mBtn_Connect.setOnClickListener(this);

		mBtn_Cust = (Button) findViewById(R.id.btn_cust);
		mBtn_Cust.setOnClickListener(this);

		//  앱 버전
		mBtn_About = (Button) findViewById(R.id.btn_about);
		mBtn_About.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btn_Menu:
				mSlidingMenu.toggleLeftDrawer();
				break;

			case R.id.btn_Menu2:
				showFragment(Frame.F_LOGLIST, 0);
				break;

			case R.id.btn_connect:
				Log.e(TAG, "btn_connect()");
				showFragment(Frame.F_MAIN2, 0);
				mSlidingMenu.toggleLeftDrawer();
				break;

			case R.id.btn_cust:
				Log.e(TAG, "btn_cust()");
				showFragment(Frame.F_Shop, 0);
				mSlidingMenu.toggleLeftDrawer();
				break;

			case R.id.btn_about:
				Log.e(TAG, "btn_about()");
				showFragment(Frame.F_ABOUT, 0);
				mSlidingMenu.toggleLeftDrawer();
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true; // no multiple options
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.action_menu1:
				showFragment(F_MAIN, 0);
				break;

			case R.id.action_menu2:
				showFragment(F_LOGLIST, 0);
				break;

			case R.id.action_menu3:
				showFragment(F_COMPANY, 0);
				break;

			case R.id.action_menu4:
				showFragment(F_CUSTOMER, 0);
				break;

			case R.id.action_menu5:
				showFragment(F_REALGRAPH, 0);
				break;

			case R.id.action_menu6:
				exitApp();
				break;

			case R.id.action_menu7:

				// Only connected and disconnected are handled. The two 1000 ms sleeps put 2 s
				// on the UI thread between stopping the timer and disconnecting.
				if(BLEService.mConnectionState == BLEService.STATE_CONNECTED){		// connected
					F_Main.stopHMTimer();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Frame.mBLEService.disconnect();	//  접속해지
					showFragment(F_MAIN2, 0);

				}else if(BLEService.mConnectionState == BLEService.STATE_DISCONNECTED){	// disconnected
					F_Main.stopHMTimer();		// make null

					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					showFragment(F_MAIN2, 0);	// Main2

				}

				break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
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
		Log.e(TAG, "onDestory()");

		/// Shutdown the activity
		unbindService(mBLEServiceConnection);
		stopService(new Intent(this, BLEService.class));

		// Quit!!!
		ActivityCompat.finishAffinity(this);
		// System.exit ends the process here.
		System.runFinalizersOnExit(true);
		System.exit(0);
		super.onDestroy();
	}

	// BACK button handling requested from inside a fragment
	public static void outBackPressed() {
		// With count 1 the first screen stays, so the container is never emptied from a fragment.
		int count = fragmentManager.getBackStackEntryCount();
		Log.e(TAG, "outBackPressed() : " + count);

		mCurrentFragmentIndex = -1;		// A fragment has been destroyed. So we need to do this

		if ( count > 1) {
			fragmentManager.popBackStack();
		}
	}

	@Override
	public void onBackPressed() {

		// While backkey_status is not 0 the back key is ignored entirely.
		if(F_Main.backkey_status == 0){

			int count = fragmentManager.getBackStackEntryCount();
			Log.e(TAG, "onBackPressed() : " + count);

			// The pop below removes the current fragment, so its index is no longer known.
			// Resetting it lets the same screen be opened again.
			mCurrentFragmentIndex = -1;	//A fragment has been destroyed. So we need to do this

			if ( count > 1 ) {
				super.onBackPressed();
			}else{
				// On the last back stack entry, the user gets the quit confirmation instead of an
				// empty container.
				exitApp();
			}
		}
	}

	public void exitApp() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("App Quit")
				.setMessage("Are you sure you want to quit EEDM596F ?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
                    public void onClick(DialogInterface dialog, int which)
					{

						// When connected, the order is: stop the timer, wait 1 s, send set apo on,
						// wait 1.2 s (200 + 1000 ms), then disconnect.
						if(BLEService.mConnectionState == BLEService.STATE_CONNECTED){	// connected
							// stop timer
							F_Main.stopHMTimer();
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}

							mBLEService.makeProtocol("set", "apo", "on", "" , "", "");
							try {
								Thread.sleep(200);
							} catch (InterruptedException e2) {
								e2.printStackTrace();
							}

							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mBLEService.disconnect();
						}
						// finish leads to onDestroy, which unbinds and stops BLEService and exits
						// the process.
						finish();
					}
				})
				.setNegativeButton("No", null)
				.show();
	}
}
