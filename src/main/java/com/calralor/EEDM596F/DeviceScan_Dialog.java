/*
 * Dialog-style activity that scans for Bluetooth LE devices for ten seconds and returns the one
 * the user taps. onCreate starts the scan. The LE callback and an ACTION_FOUND receiver both
 * append to a device list and to a parallel adapter of row labels, so a row's position indexes its
 * device. Tapping a row stops scanning and finishes with RESULT_OK, carrying "devicename" and
 * "deviceaddress" extras in the activity's own intent. The Scan button toggles scanning through
 * doDiscovery, and Close stops the scan and finishes without setting a result.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class DeviceScan_Dialog extends Activity implements OnClickListener
{
    private static final String DEVICE_NAME = "";  // name filter, empty matches every device

    private static final String TAG = "DeviceScan_Dialog";

    private static final long SCAN_PERIOD = 10000; //10sec
	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth. Every scan call is guarded, so
	 * the button label and spinner still toggle in that case.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
    private String address = null;
    Button mBtn_Scan;
    Button mBtn_Close;
    ListView mLv_Scan_Device;
    private ArrayAdapter<String> mArrayAdapter;
    /**
     * Parallel to mArrayAdapter: entry n here is the device shown in row n, and onItemClick relies
     * on this.
     */
    private ArrayList<BluetoothDevice> mArrayList_LeDevice;
    private Handler mHandler;
    /**
     * True between a start and the next stop, whether that stop comes from the timer, Scan or
     * Close. The Scan button reads it to choose which way to toggle.
     */
    private boolean mScanning;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This feature request must come before setContentView for
        // setProgressBarIndeterminateVisibility to show a spinner.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.devicescan_dialog);
        setFinishOnTouchOutside(false);

        mBtn_Scan = (Button) findViewById(R.id.btn_scan);
        mBtn_Scan.setOnClickListener(this);

        mBtn_Close = (Button) findViewById(R.id.btn_close);
        mBtn_Close.setOnClickListener(this);

        mLv_Scan_Device = (ListView) findViewById(R.id.lv_scan_device);
        mArrayAdapter = new ArrayAdapter<String>(this, R.layout.devicelist);
        mLv_Scan_Device.setOnItemClickListener(mDeviceClickListener);
        mLv_Scan_Device.setAdapter(mArrayAdapter);

        init();
        doDiscovery(true);
    }

    private void init()
    {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mArrayList_LeDevice = new ArrayList<BluetoothDevice>();
        // This registration is undone in onDestroy. init runs only once, from onCreate.
        IntentFilter intent_filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, intent_filter);

        setTitle(R.string.scanning);
        mBtn_Scan.setText(R.string.stop);
    }

    /**
     * true starts an LE scan and posts a stop after SCAN_PERIOD (10000 ms); false stops at once.
     * Both paths keep mScanning, the spinner and the button label in step.
     */
    private void doDiscovery(boolean enable)
    {
    	if(enable)
    	{
    		setProgressBarIndeterminateVisibility(true);
    		mHandler = new Handler();
            // stop the LE scan after SCAN_PERIOD
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                	mScanning = false;
                	if(mBluetoothAdapter !=null)
                    	mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    setProgressBarIndeterminateVisibility(false);
                    mBtn_Scan.setText(R.string.scan);
                }
            }, SCAN_PERIOD);
            mScanning = true;
            if(mBluetoothAdapter !=null)
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            mBtn_Scan.setText(R.string.stop);
    	}
    	else
    	{
    		setProgressBarIndeterminateVisibility(false);
    		mScanning = false;
    		if(mBluetoothAdapter !=null)
    			mBluetoothAdapter.stopLeScan(mLeScanCallback);
    		mBtn_Scan.setText(R.string.scan);
    	}
    }

    @Override
    public void onResume()
    {
        Log.i(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestory()");
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){}

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Stops the scan before finishing. No result is set, so the caller receives the
            // Activity default, RESULT_CANCELED.
            case R.id.btn_close:
                doDiscovery(false);
                finish();
                break;

            case R.id.btn_scan:
                if(mScanning)
                {
                    mHandler.removeMessages(0);
                	doDiscovery(false);
                }
                else
                	doDiscovery(true);
                break;
        }
    }

    private OnItemClickListener mDeviceClickListener = new OnItemClickListener ()
    {
        @Override
        public void onItemClick(AdapterView<?> av, View v,  int position, long id)
        {
            // position indexes the device list that is kept parallel to the adapter rows.
            BluetoothDevice device = mArrayList_LeDevice.get(position);
            mHandler.removeMessages(0);
            doDiscovery(false);
            Log.e(TAG, "device name="+device.getName()+", device address="+device.getAddress());

            if (device == null)  return;
            
            // Repeats the name test applied when listing. On a match, the launching intent itself
            // is returned as the result.
            if( device.getName().contains(DEVICE_NAME))
            {
            	Intent intent = getIntent();
                intent.putExtra("devicename", device.getName());
                intent.putExtra("deviceaddress", device.getAddress());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    // Create a BroadcastReceiver for ACTION_FOUND
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The device goes to the list at the row's index, as the scan results do
                if(device.getName() != null && device.getName().contains(DEVICE_NAME))
                {
                    mArrayList_LeDevice.add(device);
                    mArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            // Scan results arrive off the main thread. runOnUiThread moves the list and adapter
            // updates onto the main thread, which ArrayAdapter requires.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                	if(device.getName() != null && device.getName().contains(DEVICE_NAME) )
                    {
                    	// BluetoothDevice equality compares addresses, so repeated advertisements
                    	// from one device add only one row.
                    	if(!mArrayList_LeDevice.contains(device))
                        {
                            mArrayList_LeDevice.add(device);
                            
                            // names like "model-serial" are shown on two lines
                            if(device.getName().contains("-")) {
                            	 // Only the first two dash-separated parts are shown, so
                            	 // "ABC-123-X" appears as "ABC" above "123".
                            	 String arr[] = device.getName().split("-", -1);
                             	 mArrayAdapter.add(arr[0] + "\n" + arr[1]);
							}else {
 								 mArrayAdapter.add(device.getName());
							}
                          
                            mArrayAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };
}
