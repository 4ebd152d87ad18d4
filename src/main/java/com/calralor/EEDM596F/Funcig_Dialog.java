/*
 * A title-less dialog activity that reads and sets the meter's RPM function (ig, pluse, duty,
 * dwell or hz) over Frame.mBLEService. onResume sends "get btn fun", and mBLEReceiver passes each
 * REAL_DATA broadcast to rupdateUI, which checks the matching radio button and copies the choice
 * into F_Main.ui_fun. Apply sends "set btn fun <kind>", and Close finishes the activity. onClick
 * and rupdateUI share refresh_status, so replies stop repainting the selection once the user
 * presses a button. Replies are not checked for "Unknown command" here, so nothing is resent.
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

public class Funcig_Dialog extends Activity implements
        RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private final static String TAG = "Funcig_Dialog";
    private static final byte Bstatus2 = (byte) 0x00;
    private static final byte Hstatus2 = (byte) 0xFF;
    RadioGroup mRg_Sensor;
    Button mBtn_Apply;
    Button mBtn_Close;
    /**
     * Is 0 from onResume until a button click sets it to 1; rupdateUI moves the selection only
     * while it is 0.
     */
    int refresh_status = 0;
    /**
     * Keeps its previous value (first "on") when Apply is pressed with none of the five buttons
     * checked, and that value is then sent.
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
    String acdc="";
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
        setContentView(R.layout.funcig_dialog);
        // Because onBackPressed also returns without calling super, only the Close button ends
        // this dialog.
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

        // Lives from here until the unregister in onDestroy, so replies are still received while
        // the dialog is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBLEReceiver, makeBLEIntentFilter());
    }

    private static IntentFilter makeBLEIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Only REAL_DATA is added, so any other action tested in onReceive must be added here
        // before this dialog receives it.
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
        refresh_status=0;
        Frame.mBLEService.sendData("get btn fun");
        // Blocks the main thread for 500 ms after the query, before super.onResume; the reply is
        // handled later, whenever mBLEReceiver is called.
        try {
            Thread.sleep(500);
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
        refresh_status=1;

        switch (v.getId()) {
            case R.id.btn_apply: {

                // The checks run in order and the first match wins; for example, rb_dwell gives
                // "set btn fun dwell", and F_Main.ui_fun becomes "dwell" before the meter confirms
                // it.
                if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_ig) {
                    i_kind = "ig";
                    F_Main.ui_fun="ig";
                } else if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_pluse) {
                    i_kind = "pluse";
                    F_Main.ui_fun="pluse";
                } else if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_duty) {
                    i_kind = "duty";
                    F_Main.ui_fun="duty";
                } else if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_dwell) {
                    i_kind = "dwell";
                    F_Main.ui_fun="dwell";
                } else if (mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_hz) {
                    i_kind = "hz";
                    F_Main.ui_fun="hz";
                }

                Frame.mBLEService.sendData("set btn fun " + i_kind);

                // The UI thread sleeps after each set command, so repeated Apply presses send
                // commands at least 500 ms apart.
                try {
                    Thread.sleep(500);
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
                final String data = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
                // Reads the first character directly, so this needs a non-null, non-empty extra;
                // data not starting with "I" stops recording.
                if (!(data.substring(0, 1).equals("I"))) {
                    Frame.mBLEService.stopRecord();
                }
            }
        }
    };

    // Shows the RPM function reported by the meter unless the user has already pressed a button
    private void rupdateUI(String value){

        // Strips each space-CR-LF sequence, so "RPMHZ \r\n" becomes "RPMHZ".
        String data=value.replace(" \r\n", "");

        // Comparison is case-insensitive, so "rpmDuty" checks rb_duty and sets F_Main.ui_fun to
        // "duty", the same value Apply writes. Unmatched text leaves both the selection and ui_fun
        // unchanged.
        if (refresh_status==0) {
            realdata=data;
            if(realdata.toUpperCase().equals("RPMIG"))
            {
                mRg_Sensor.check(R.id.rb_ig);
                F_Main.ui_fun="ig";
            }else if(realdata.toUpperCase().equals("RPMPLUSE"))
            {
                mRg_Sensor.check(R.id.rb_pluse);
                F_Main.ui_fun="pluse";
            }else if(realdata.toUpperCase().equals("RPMDUTY"))
            {
                mRg_Sensor.check(R.id.rb_duty);
                F_Main.ui_fun="duty";
            }else if(realdata.toUpperCase().equals("RPMDWELL"))
            {
                mRg_Sensor.check(R.id.rb_dwell);
                F_Main.ui_fun="dwell";
            }else if(realdata.toUpperCase().equals("RPMHZ"))
            {
                mRg_Sensor.check(R.id.rb_hz);
                F_Main.ui_fun="hz";
            }
        }

        realdata="";
        i=1;
        bblock=0;
    }
}
