/*
 * Shows the main control screen of the app and keeps its connect button in step with the Bluetooth
 * LE link. Link events arrive as local broadcasts to a receiver that is registered when the view
 * is created and unregistered when it is destroyed. Pressing connect while disconnected opens the
 * device-scan dialog, whose result comes back through onActivityResult and starts the connection
 * on the shared Frame.mBLEService. Disconnects and some kind-change broadcasts stop recording on
 * that same service.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class F_580Main extends Fragment implements View.OnClickListener {
    public static final String TAG = "F_580Main";

    Button mBtn_Connect;
    TextView mTxt_Version;

    private int LOG_RECORD_RESULT = 1;
    private int REQUEST_SCAN_RESULT = 2;

    @SuppressWarnings("unused")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView()");

        // Inflating with a null parent means the layout params on the root element of the layout
        // are ignored.
        View view = inflater.inflate(R.layout.f_580main, null);

        mBtn_Connect = (Button) view.findViewById(R.id.btn_connect);
        // Only the connect button gets this fragment as its click listener here, although onClick
        // also has cases for the logging and graph button ids.
        mBtn_Connect.setOnClickListener(this);

        // Registration happens once per created view; it is paired with the unregister in
        // onDestroyView.
        initFragment();

        return view;
    }

    private void initFragment() {
        // Uses the app-local broadcast bus, so only broadcasts sent through LocalBroadcastManager
        // inside this process reach mBLEReceiver.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mBLEReceiver, makeBLEIntentFilter());
    }

    private static IntentFilter makeBLEIntentFilter() {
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

    /**
     * Each branch matches one action from makeBLEIntentFilter; actions with empty branches are
     * received but change nothing.
     */
    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.e(TAG, "onReceive() : ACTION_GATT_CONNECTED");
                mBtn_Connect.setText(R.string.disconnect);
            } else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.e(TAG, "onReceive() : ACTION_GATT_DISCONNECTED");
                // Recording is stopped before the label flips back, so a lost link also ends any
                // recording in progress.
                Frame.mBLEService.stopRecord();
                mBtn_Connect.setText(R.string.connect);
            } else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
                try {
                    // Sleeps on the thread that delivers the broadcast; with LocalBroadcastManager
                    // that is the main thread, so the UI is blocked for 500 ms.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if ("com.calralor.eedm596f.REAL_DATA".equals(action)) {        //Real Temperature Data Receive

            } else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action) ||
                    "com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action)) {

            } else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)) {
                Log.e(TAG, "onReceive() : KIND_CHANGE");

                String data = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
                // Only the first character of the extra is read; an empty string makes substring
                // throw, and a missing extra gives a NullPointerException.
                String st_ch = data.substring(0, 1);

                // For example, "I…" leaves recording running, while "T…" or any other first letter
                // stops it.
                if (!st_ch.equals("I"))
                    Frame.mBLEService.stopRecord();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the scan dialog started in onClick, with request code 2,
        // triggers a connect; cancellations are ignored.
        if (requestCode == REQUEST_SCAN_RESULT && resultCode == Activity.RESULT_OK) {
            // Service connect
            Frame.mBLEService.connect(data.getStringExtra("deviceaddress"));
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();

        // Only the connected state changes the label here; other states keep whatever text the
        // layout or an earlier broadcast set.
        if (BLEService.mConnectionState == BLEService.STATE_CONNECTED) {
            mBtn_Connect.setText(R.string.disconnect);
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.e(TAG, "onDestroyView()");
        try {
            // Exceptions from unregistering are logged and swallowed, so the view teardown still
            // completes.
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mBLEReceiver);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestory()");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.e(TAG, "onDetach()");
        super.onDetach();
    }

    public interface OnFragmentReplaceListener {
        void fragmentReplace(int id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_logging:
                // Passes 0 as the second argument when switching the shared Frame to its log-list
                // screen.
                Frame.showFragment(Frame.F_LOGLIST, 0);
                break;

            case R.id.btn_connect:
                // A state other than connected or disconnected matches neither branch, so a click
                // does nothing while in it.
                if (BLEService.mConnectionState == BLEService.STATE_CONNECTED) {
                    // The label is not changed here; the receiver sets it back to connect when the
                    // disconnected broadcast arrives.
                    Frame.mBLEService.disconnect();
                } else if (BLEService.mConnectionState == BLEService.STATE_DISCONNECTED) {
                    Intent intent = new Intent(this.getActivity(), DeviceScan_Dialog.class);
                    // The chosen device comes back through onActivityResult under the same request
                    // code.
                    startActivityForResult(intent, REQUEST_SCAN_RESULT);
                }
                break;

            case R.id.btn_graph:

                // Any state but disconnected opens the graph, not just the connected state.
                if (BLEService.mConnectionState == BLEService.STATE_DISCONNECTED)
                    Toast.makeText(this.getActivity(), "Please connect", Toast.LENGTH_SHORT).show();
                else
                    Frame.showFragment(Frame.F_REALGRAPH, 0);
                break;
        }
    }
}
