/*
 * A title-less dialog activity that reads and sets the meter's temperature unit setting, whose two
 * values are "t-c" and "t-f", over Frame.mBLEService. onResume sends "get btn fun", and
 * mBLEReceiver passes REAL_DATA broadcasts to rupdateUI, which checks rb_c or rb_f. Apply sends
 * "set btn fun t-c" or "set btn fun t-f" and stores the value in F_Main.ui_temp. Any button click
 * sets refresh_status, after which replies no longer change the selection.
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

public class Functemp_Dialog extends Activity implements
        RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private final static String TAG = "Functemp_Dialog";
    private static final byte Bstatus2 = (byte) 0x00;
    private static final byte Hstatus2 = (byte) 0xFF;
    RadioGroup mRg_Temp;
    Button mBtn_Apply;
    Button mBtn_Close;
    /**
     * Is 0 from onResume until any button click sets it to 1; rupdateUI repaints the radio group
     * only while it is 0.
     */
    int refresh_status = 0;
    /**
     * Stays at its previous value (first "on") when Apply is pressed with neither rb_c nor rb_f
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
    String btn_header_status="";
    int btninfo_step=0;
    private static DecimalFormat df2 = new DecimalFormat("0.00");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.functemp_dialog);
        // Because onBackPressed also ignores Back, Close is the way out of this dialog.
        this.setFinishOnTouchOutside(false);

        mRg_Temp = (RadioGroup) findViewById(R.id.rg_temp);
        mRg_Temp.setOnCheckedChangeListener(this);

        mBtn_Apply = (Button) findViewById(R.id.btn_apply);
        mBtn_Apply.setOnClickListener(this);
        mBtn_Close = (Button) findViewById(R.id.btn_close);
        mBtn_Close.setOnClickListener(this);
        initFragment();
    }

    private void initFragment() {

        // Registered from onCreate to onDestroy, so replies that arrive while the dialog is paused
        // still reach rupdateUI.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBLEReceiver, makeBLEIntentFilter());
    }

    private static IntentFilter makeBLEIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Only REAL_DATA is listed, so any other action tested in onReceive must be added here
        // before it is delivered.
        intentFilter
                .addAction("com.calralor.eedm596f.REAL_DATA");
        return intentFilter;
    }

    private void updateUI(String value)
    {
    }


    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        refresh_status=0;
        Frame.mBLEService.sendData("get btn fun");

                // Both buttons are enabled before the reply arrives, so Apply can be pressed while
                // the query is pending; that click sets refresh_status, and the reply then no
                // longer moves the selection.
                btninfo_step=1;
                mBtn_Close.setEnabled(true);
                mBtn_Apply.setEnabled(true);


        try {
            // Blocks the main thread for 500 ms before super.onResume; the query reply is handled
            // later through mBLEReceiver.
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

                if (mRg_Temp.getCheckedRadioButtonId() == R.id.rb_c) {
                    i_kind = "t-c";
                    F_Main.ui_temp="t-c";
                } else if (mRg_Temp.getCheckedRadioButtonId() == R.id.rb_f) {
                    i_kind = "t-f";
                    F_Main.ui_temp="t-f";
                }


                // Uses the same "set btn fun" command as the function dialogs, with the unit as
                // its argument, for example "set btn fun t-f"; F_Main.ui_temp has already changed
                // before any reply.
                Frame.mBLEService.sendData("set btn fun " + i_kind);

                btninfo_step=2;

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

    // Shows the temperature unit reported by the meter unless the user has already pressed a button
    private void rupdateUI(String value){

        // Strips each space-CR-LF sequence, so "t-c \r\n" becomes "t-c"; the value must not be
        // null.
        String data=value.replace(" \r\n", "");


        // Matching is case-insensitive through toUpperCase, so "t-f" or "T-F" checks rb_f.
        // F_Main.ui_temp is not changed here, only by Apply.
        if (refresh_status==0){
            realdata=data;
            if(realdata.toUpperCase().equals("T-C"))
            {
                mRg_Temp.check(R.id.rb_c);
            }else if(realdata.toUpperCase().equals("T-F"))
            {
                mRg_Temp.check(R.id.rb_f);
            }
        }

        realdata="";
        i=1;
        bblock=0;
    }
}
