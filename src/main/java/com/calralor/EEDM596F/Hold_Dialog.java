/*
 * A title-less dialog activity that reads and switches the meter's HOLD setting on or off over
 * Frame.mBLEService. onResume sends "get btn hold", and mBLEReceiver passes REAL_DATA broadcasts
 * to rupdateUI. rupdateUI keeps the latest reply containing "HOLD", checks rb_ext for "HOLDON" and
 * rb_int otherwise, and copies that state into F_Main.ui_hold. Apply sends "set btn hold on" or
 * "set btn hold off". Nothing here blocks repainting after a button press, so every reply repaints
 * the selection, including replies after Apply.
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

public class Hold_Dialog extends Activity implements
        RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private final static String TAG = "Hold_Dialog";
    private static final byte Bstatus2 = (byte) 0x00;
    private static final byte Hstatus2 = (byte) 0xFF;
    RadioGroup mRg_Sensor;
    Button mBtn_Apply;
    Button mBtn_Close;
    /**
     * Sent by Apply; keeps its previous value (first "on") if neither rb_ext nor rb_int is
     * checked.
     */
    String i_kind = "on";
    String cmd1 = "";
    String cmd2 = "";
    String tempcmd2 = "";
    String cmd3 = "";
    int bblock = 0;
    int int_cmd3 = 0;
    int i = 0;
    String Valuebtn = "";
    String realdata="";
    /**
     * Holds the last reply that contained "HOLD". It starts empty, so replies that arrive before
     * any such reply show the off state.
     */
    String hold="";
    String velocity="";
    String volume="";
    String velUnit="";
    String tempUnit="";
    String volUnit="";
    String disUnit="";
    private static DecimalFormat df2 = new DecimalFormat("0.00");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hold_dialog);
        // Because onBackPressed also ignores Back, Close is the way out of this dialog.
        this.setFinishOnTouchOutside(false);

        mRg_Sensor = (RadioGroup) findViewById(R.id.rg_sensor);
        mRg_Sensor.setOnCheckedChangeListener(this);

        mBtn_Apply = (Button) findViewById(R.id.btn_apply);
        mBtn_Apply.setOnClickListener(this);
        mBtn_Close = (Button) findViewById(R.id.btn_close);
        mBtn_Close.setOnClickListener(this);
        initFragment();
    }

    private void initFragment() {

        // Registered from onCreate to onDestroy. The filter lists only REAL_DATA, so the
        // KIND_CHANGE branch in onReceive needs that action added there before it can run.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBLEReceiver, makeBLEIntentFilter());
    }

    private static IntentFilter makeBLEIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.calralor.eedm596f.REAL_DATA");
        return intentFilter;
    }

    private void updateUI(String value)
    {
        mRg_Sensor.check(R.id.rb_ext);
    }


    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        Frame.mBLEService.sendData("get btn hold");


        try {
            // Blocks the main thread for one second after the query, before super.onResume; the
            // reply is handled later through mBLEReceiver.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        super.onResume();
    }

    @Override
    public void onPause()
    {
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
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBLEReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        return;
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.btn_apply: {

                // Maps rb_ext to "on" and rb_int to "off", the same pairing rupdateUI uses when it
                // shows HOLDON and HOLDOFF.
                if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_ext) {
                    i_kind = "on";
                } else if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_int) {
                    i_kind = "off";
                }

                // F_Main.ui_hold is not set here; it changes only when rupdateUI shows a reply.
                Frame.mBLEService.sendData("set btn hold " + i_kind);

                try {
                    // The UI thread sleeps after each send, so repeated Apply presses send
                    // commands at least one second apart.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return;
            }
            case R.id.btn_close: {
                finish();
                return;
            }
        }


    }

    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
            } else if ("com.calralor.eedm596f.REAL_DATA".equals(action)) {
                final String data = intent
                        .getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
                // rupdateUI calls replace on this value, so the extra must not be null.
                rupdateUI(data);
            } else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

            } else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action)) {

            } else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)) {
                Log.e(TAG, "onReceive() : KIND_CHANGE");
            }
        }
    };

    // Keeps the last HOLD state reported by the meter and shows it
    private void rupdateUI(String value){
        realdata=value.replace(" \r\n", "");
        // Replies without "HOLD" leave hold as it was, and the selection is repainted from that
        // older state.
        if (realdata.contains("HOLD"))
        {
            hold = realdata;
        }


        // The match is exact and case-sensitive: only "HOLDON" checks rb_ext, while "HOLDOFF",
        // "HOLD", "holdon" or an empty hold all check rb_int and store "HOLDOFF".
        if(hold.equals("HOLDON"))
        {
            mRg_Sensor.check(R.id.rb_ext);
            F_Main.ui_hold = "HOLDON";
        }else
        {
            mRg_Sensor.check(R.id.rb_int);
            F_Main.ui_hold = "HOLDOFF";
        }

        Log.e("Hold_Dialog" , "HOLD*******************************= " + hold + "\n");

        realdata="";
        i=1;
        bblock=0;
    }
}
