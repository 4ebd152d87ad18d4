/*
 * Finds nearby Bluetooth devices whose names contain "596F", lists them and connects to the one
 * the user taps. onCreateView asks for coarse location on API 23 and later, sets up the list, gets
 * the LE scanner in init and starts a scan that a Handler stops after SCAN_PERIOD. LE results pass
 * through mScanCallback, and classic discovery broadcasts through mReceiver; both append to
 * mArrayList_LeDevice and mArrayAdapter together, so a row position is also the index of its
 * device. A tap stops scanning, asks the shared BLE service to connect by address and shows the
 * main fragment.
 */
package com.calralor.EEDM596F;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class F_DeviceScan_Dialog extends Fragment implements OnClickListener, AdapterView.OnItemClickListener
{
	public static final String TAG = "F_DeviceScan_Dialog";
	
	Button mBtn_Scan;
	Button mBtn_Close;
	
	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothLeScanner mBluetoothScanner;
	private String address = null;
	
	/**
	 * Matched as a substring of the advertised name, not as the whole name.
	 */
	private static final String DEVICE_NAME = "596F";
    public static String Mod_device_name = "";
	private Handler mHandler;
	/**
	 * Scan length in milliseconds: 10000 is ten seconds.
	 */
	private static final long SCAN_PERIOD = 10000;
	/**
	 * True from the start of a scan until it is stopped; onClick uses it to make the scan button a
	 * toggle.
	 */
	private boolean mScanning;
	
    private int scan_skip_count = 0;		
    private int connecting_count = 0;	

	ListView mLv_Scan_Device;
	private ArrayAdapter<String> mArrayAdapter;
	/**
	 * Devices in the same order as the adapter's rows.
	 */
	private ArrayList<BluetoothDevice> mArrayList_LeDevice;

	/**
	 * Handed to BluetoothLeScanner.startScan and stopScan in doDiscovery; each single result goes
	 * to processResult, and scan failures are only logged with their error code.
	 */
	private ScanCallback mScanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			processResult(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			for (ScanResult result : results)
			{

			}
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			Log.e(TAG, "errorCode" + errorCode);
		}

		private void processResult(ScanResult result)
		{
			BluetoothDevice device = result.getDevice();
			
			// Devices that advertise no name are skipped. BluetoothDevice equality is by address,
			// so a device the scanner reports many times is listed only once.
			if(device.getName() != null && device.getName().contains(DEVICE_NAME))
			{
				if(!mArrayList_LeDevice.contains(device))
				{
					mArrayList_LeDevice.add(device);
					
	    			if(device.getName().contains("-"))
	    			{
	    				// Only the first two parts are shown. For example, "596F-A1" shows as
	    				// "EEDM596F" over "A1". A name ending in "-" keeps its empty second part.
	    				String[]	items = device.getName().split("-", -1);
	    				
	    				mArrayAdapter.add("EEDM" + items[0] + "\n" + items[1]);
	    			}
	    			else
	    			{
	    				mArrayAdapter.add(device.getName());
	    			}
	    			
	    			// Refreshes the list view for the row just added.
	    			mArrayAdapter.notifyDataSetChanged();		
				}
			}
		}
	};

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
    	if(savedInstanceState != null)
    	{
    		Iterator<String> iter = savedInstanceState.keySet().iterator();
        	while(iter.hasNext())
        	{
        		String key = iter.next();
        		Log.i(TAG, "bundle key : " + key);
        	}
    	}
    	
        super.onCreate(savedInstanceState);
    }
    
    @SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	Log.e(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.devicescan_dialog, null);
    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	// Runtime request for coarse location, which LE scan results need on API 23 and later; 456
    	// is the request code returned with the user's answer.
    	if (Build.VERSION.SDK_INT >= 23) {
			requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 456);
		}
				
		mBtn_Scan = (Button) view.findViewById(R.id.btn_scan);
		mBtn_Scan.setOnClickListener(this);
		mBtn_Close = (Button) view.findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);
		
		mLv_Scan_Device = (ListView) view.findViewById(R.id.lv_scan_device);
		// Each row is one string, drawn with R.layout.devicelist.
		mArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.devicelist);
		mLv_Scan_Device.setOnItemClickListener(mDeviceClickListener);
		mLv_Scan_Device.setAdapter(mArrayAdapter);
		
    	// init must run first, because doDiscovery needs the scanner it fetches.
    	init();
    	doDiscovery(true);

        
        return view;
    }

    /**
     * Creates the device list, registers mReceiver with the activity for classic discovery
     * results, and takes the LE scanner from the BluetoothManager's adapter, which replaces the
     * default adapter fetched first. getBluetoothLeScanner returns null while Bluetooth is off, so
     * doDiscovery checks mBluetoothScanner before every use.
     */
    private void init()
	{
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    	mArrayList_LeDevice = new ArrayList<BluetoothDevice>();
    	
    	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        getActivity().registerReceiver(mReceiver, filter);
    	// The label reads stop at once, because onCreateView starts scanning straight after init.
    	mBtn_Scan.setText(R.string.stop);

        if (mBluetoothManager == null) 
		{
    		mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
		
	}
    
    /**
     * true starts an LE scan and schedules it to stop after SCAN_PERIOD; false stops it now. Each
     * path sets the progress indicator, mScanning and the button label together so they stay in
     * step.
     */
    private void doDiscovery(boolean scanNow) 
	{
        if (scanNow) 
        {
        	getActivity().setProgressBarIndeterminateVisibility(true);
			
			// 10초 후에 스캔을 멈춤
			mHandler = new Handler();
            mHandler.postDelayed(new Runnable() 
            {
                @Override
                public void run() 
                {
                    // The delayed stop mirrors the false branch below.
                    mScanning = false;
                    if(mBluetoothScanner != null)
                    	mBluetoothScanner.stopScan(mScanCallback);
                    getActivity().setProgressBarIndeterminateVisibility(false);
                    mBtn_Scan.setText(R.string.scan);
                }
            }, SCAN_PERIOD);
            mScanning = true;
            if(mBluetoothScanner != null)
            	mBluetoothScanner.startScan(mScanCallback);
            
            mBtn_Scan.setText(R.string.stop);
        } 
        else 
        {
            getActivity().setProgressBarIndeterminateVisibility(false);
            mScanning = false;
            if(mBluetoothScanner != null)
            	mBluetoothScanner.stopScan(mScanCallback);
            mBtn_Scan.setText(R.string.scan);
        }
    }
    
    /**
     * Classic discovery results for matching devices are added with name and address, and without
     * the repeat check that the LE path uses.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        String action = intent.getAction();
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) 
	        {
	            // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Add the name and address to an array adapter to show in a ListView, and the
                // device to the list at the same index, as the scan results are
                if(device.getName() != null && device.getName().contains(DEVICE_NAME))
                {
                	mArrayList_LeDevice.add(device);
                	mArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            }
	    }
	};
	
	/**
	 * Filters and formats devices the same way processResult does, for the older LE scan callback;
	 * because results can arrive off the UI thread, the list changes are posted to it.
	 */
	private LeScanCallback mLeScanCallback = new LeScanCallback()
	{
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
        {
        	 getActivity().runOnUiThread(new Runnable() 
        	 {
                 @Override
                 public void run() 
                 {
                	if(device.getName() != null && device.getName().contains(DEVICE_NAME))
                 	{          		
                	    if(!mArrayList_LeDevice.contains(device))
						{
		                	mArrayList_LeDevice.add(device);
		                	
		                	if(device.getName().contains("-"))
		        			{
		        				String[]	items = device.getName().split("-", -1);
		        				
		        				mArrayAdapter.add("EEDM" + items[0] + "\n" + items[1]);
		        			}
		        			else
		        			{
		        				mArrayAdapter.add(device.getName());
		        			}
		                	
		                	mArrayAdapter.notifyDataSetChanged();		
						}
                 	}
                 }
             });
        }
	};
	
	/**
	 * arg2 is the row position, which indexes mArrayList_LeDevice because both lists grow
	 * together. Scanning stops before connecting; after connect is called, the thread waits two
	 * seconds and then the main fragment replaces this one.
	 */
	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() 
	{
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) 
        {
		    // Get the device info from the position selected
            BluetoothDevice device = mArrayList_LeDevice.get(arg2);

        	mHandler.removeMessages(0);
		    doDiscovery(false);

		    Log.e(TAG, "device name=" + device.getName() + ", device address=" + device.getAddress());
            
		    if(device == null)
		    	return;
            
		    if(device.getName().contains(DEVICE_NAME))
		    {
	            Frame.mBLEService.connect(device.getAddress());
				// Sets the label on the static button held by F_Main2.
				F_Main2.mBtn_Graph.setText("Connected to EEDM596F device");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    	// 현재 프레그먼트 종료하고 자동 연결 후 Fragment로 교체	
				Frame.showFragment(Frame.F_MAIN, 0);
		    }	    	
  	    }
    };
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
    {
		Log.e(TAG, "onActivityCreated()");
		if(savedInstanceState != null)
    	{
    		Iterator<String> iter = savedInstanceState.keySet().iterator();
        	while(iter.hasNext())
        	{
        		String key = iter.next();
        		Log.v(TAG, "savedInstanceState key : " + key);
        	}
    	}
		
		super.onActivityCreated(savedInstanceState);
	}
    
    private void initFragment()
	{

	}
    
    private void initDB()
    {

    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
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
    	// The scan started in onCreateView, and its pending stop, end with the view.
    	mHandler.removeMessages(0);
    	doDiscovery(false);
    	super.onDestroyView();
    }
    
    @Override
    public void onDestroy()
    {
    	Log.e(TAG, "onDestory()");

        // Removes the receiver that init registered with the activity; this happens in onDestroy,
        // not in onDestroyView.
        getActivity().unregisterReceiver(mReceiver);
        
    	super.onDestroy();
    }
    
    @Override
    public void onDetach() 
    {
    	Log.e(TAG, "onDetach()");
        super.onDetach();
    }

    /**
     * While scanning, the scan button stops the scan; otherwise it starts a new SCAN_PERIOD. Close
     * only stops scanning.
     */
    public void onClick(View v)
    {
        switch(v.getId())
        {
        	case R.id.btn_scan:
        	{
        		if(mScanning)
        		{
        			mHandler.removeMessages(0);
        			doDiscovery(false);
        		}
        		else
        			doDiscovery(true);
        		
        		break;
        	}
        	case R.id.btn_close:
        	{

        		doDiscovery(false);
        		break;
        	}

        }
    }

    /**
     * Contract for a host that swaps in another fragment chosen by an index.
     */
    public interface OnFragmentReplaceListener
    {
        public void fragmentReplace(int reqNewFragmentIndex);
    }

	/**
	 * List taps go to mDeviceClickListener, which onCreateView sets on the device list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		
	}

}
