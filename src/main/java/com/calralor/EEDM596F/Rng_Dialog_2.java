/*
 * Activity shown as a dialog for choosing the meter's range: automatic, or one of two manual
 * ranges. The number sent for a manual range depends on the unit currently measured
 * (F_Main.Unit_result) and, for mV, on F_Main.ui_ac. onResume queries the range with "get btn
 * range" through Frame.mBLEService. Apply sends a "set btn range" command, writes the choice into
 * F_Main's static fields and sets the exchange step to 2. Replies arrive as local REAL_DATA
 * broadcasts and go to rupdateUI, which resends the pending command on "Unknown command" and
 * updates the radio selection from "AUTO" or "MAN 1". The receiver lives from onCreate to
 * onDestroy.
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
import android.widget.Toast;

import java.text.DecimalFormat;

public class Rng_Dialog_2 extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private final static String TAG = "Rng_Dialog_2";

    /**
     * Range last chosen on Apply. rupdateUI lowercases it when it resends the set command, so
     * "AUTO" goes out as "auto".
     */
    String i_kind = "Auto";
    String cmd1 = "", cmd2 = "", tempcmd2 = "", cmd3 = "", cmd4 = "";
    int bblock = 0, int_cmd3 = 0,  i = 0;
    String Valuebtn = "", realdata = "", acdc = "", velocity = "", volume = "", velUnit = "", tempUnit = "", volUnit = "", disUnit = "";

    private static DecimalFormat df2 = new DecimalFormat("0.00");
    private static final byte Hstatus2 = (byte) 0xFF;
    private static final byte Bstatus2 = (byte) 0x00;
    String btn_header_status = "";

    /**
     * Exchange state: 1 while waiting for the reply to the get query, 2 after a set command was
     * sent, 3 after the set was answered with anything other than "Unknown command".
     */
    int btninfo_step = 0;

    RadioGroup mRg_Sensor;
    Button mBtn_Apply;
    Button mBtn_Close;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rng_dialog_2);
        // Outside touches are ignored and Back is swallowed, so Close is the only way out of the
        // dialog.
        setFinishOnTouchOutside(false);
        mRg_Sensor = (RadioGroup)findViewById(R.id.rg_sensor);
        mRg_Sensor.setOnCheckedChangeListener(this);
        mBtn_Apply = (Button)findViewById(R.id.btn_apply);
        mBtn_Apply.setOnClickListener(this);
        mBtn_Close = (Button)findViewById(R.id.btn_close);
        mBtn_Close.setOnClickListener(this);
        // Apply is disabled until onResume enables it.
        mBtn_Apply.setEnabled(false);

        initFragment();
    }

    private void initFragment()
    {
        // The registration must be matched by the unregister call in onDestroy, or the receiver
        // would keep receiving after the activity is gone.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBLEReceiver, makeBLEIntentFilter());
    }

    private static IntentFilter makeBLEIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calralor.eedm596f.REAL_DATA");
        return intentFilter;
    }

    private  void updateUI(String val)
    {
        // The argument is ignored; the external-sensor button is always checked.
        mRg_Sensor.check(R.id.rb_ext);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");

        //btninfo_step 1, initialization step
        btninfo_step = 1;
        mBtn_Close.setEnabled(true);
        mBtn_Apply.setEnabled(true);
        // The range is re-read each time the dialog resumes, and the step is set to 1 first so the
        // reply is read as the query's answer.
        Frame.mBLEService.sendData("get btn range");
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop() ;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestory()");
        try {
            // A failure to unregister is only logged, so super.onDestroy is still reached.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBLEReceiver);
        } catch(Exception e) {
            Log.e(TAG, e.toString());
        }
        super.onDestroy();
    }

    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
            } else if ("com.calralor.eedm596f.REAL_DATA".equals(action)) {
                String rawData = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");

                // The raw reply string is passed on unchanged; rupdateUI does the trimming.
                rupdateUI(rawData);
            } else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)
                    || "com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action))
            {
            } else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)) {
                Log.e(TAG, "onReceive() : KIND_CHANGE");
                String rawData = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
                // Recording stops for any reply whose first character is not "I".
                if (!rawData.substring(0, 1).equals("I")) {
                    Frame.mBLEService.stopRecord();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.btn_close :
                // Closing sends no command and changes no F_Main field.
                Rng_Dialog_2.this.finish();
                break;
            case R.id.btn_apply :
                //read an option
                if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_auto){
                    i_kind = "AUTO";

                    // F_Main's range label is set to "AUTO" immediately, without waiting for the
                    // meter to confirm.
                    F_Main.ui_rng = "AUTO";
                    F_Main.mTxt_rng.setText("AUTO");
                    F_Main.mTxt_rng.setVisibility(View.VISIBLE);

                    Frame.mBLEService.sendData("set btn range auto");
                    // Step 2 makes rupdateUI treat the next reply as the answer to this set
                    // command.
                    btninfo_step = 2;
                }
                else if(this.mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng1) {
                    // The range number sent depends on the unit currently measured
                    if(F_Main.Unit_result.equals("Ohm")) {

                        i_kind = "7";

                        F_Main.ui_rng = "7";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 7");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("mV") && F_Main.ui_ac.equals("off")) {	//(DCmV mode)
                        i_kind = "2";

                        F_Main.ui_rng = "2";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 2");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("uA")){
                        i_kind = "3";

                        F_Main.ui_rng = "3";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 3");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("mA")){
                        i_kind = "2";

                        F_Main.ui_rng = "2";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 2");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("A")){
                        i_kind = "1";

                        F_Main.ui_rng = "1";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 1");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("nF")){
                        i_kind = "2";

                        F_Main.ui_rng = "2";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 2");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("mF")) {
                        i_kind = "7";

                        F_Main.ui_rng = "7";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 7");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("Hz")) {
                        i_kind = "2";

                        F_Main.ui_rng = "2";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 2");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("MHz")) {
                        i_kind = "7";

                        F_Main.ui_rng = "7";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 7");
                        btninfo_step = 2;
                    }
                    else {
                        // No command is sent here, so btninfo_step and F_Main's range fields keep
                        // their previous values.
                        Toast.makeText(Rng_Dialog_2.this, "Not supporing this range!!", Toast.LENGTH_SHORT).show();
                    }
                }

                else if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_rng2) {
                    // Each number for this second button is one above the matching first-button
                    // number: Ohm 8, DC mV 3, uA 4, mA 3, A 2, nF 3, mF 8, Hz 3, MHz 8.
                    if(F_Main.Unit_result.equals("Ohm")) {
                        i_kind = "8";

                        F_Main.ui_rng = "8";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 8");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("mV") && F_Main.ui_ac.equals("off")) {		//(DCmV mode)
                        i_kind = "3";

                        F_Main.ui_rng = "3";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 3");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("uA")) {
                        i_kind = "4";

                        F_Main.ui_rng = "4";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 4");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("mA")) {
                        i_kind = "3";

                        F_Main.ui_rng = "3";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 3");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("A")){
                        i_kind = "2";

                        F_Main.ui_rng = "2";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 2");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("nF")){
                        i_kind = "3";

                        F_Main.ui_rng = "3";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 3");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("mF")){
                        i_kind = "8";

                        F_Main.ui_rng = "8";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 8");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("Hz")){
                        i_kind = "3";

                        F_Main.ui_rng = "3";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 3");
                        btninfo_step = 2;
                    }
                    else if(F_Main.Unit_result.equals("MHz")) {
                        i_kind = "8";

                        F_Main.ui_rng = "8";
                        F_Main.mTxt_rng.setVisibility(View.INVISIBLE);

                        Frame.mBLEService.sendData("set btn range 8");
                        btninfo_step = 2;
                    }
                    else {
                        // Units outside the list leave the meter's range and the main screen
                        // untouched.
                        Toast.makeText(Rng_Dialog_2.this, "Not supporing this range!!", Toast.LENGTH_SHORT).show();
                    }
                }
                // If no radio button is checked, Apply sends nothing.
                break;
        }
    }



   /**
    * Changing the selection has no effect until Apply is pressed.
    */
   @Override
    public void onCheckedChanged(RadioGroup group,int checkedId) {

   }



    private void rupdateUI(String rData)
    {
        String temp = "";
        // Strips each space+CR+LF sequence, so "MAN 1 \r\n" becomes "MAN 1". A reply ending in
        // just "\r\n" keeps those characters and matches no range string.
        temp = rData.replace(" \r\n","");
        // Step 1 is not advanced, so a later "Unknown command" still triggers the query again.
        if(btninfo_step == 1 && !temp.equals("Unknown command"))
        {
            Log.e(TAG, "get rng success !!!");

            mBtn_Close.setEnabled(true);
            mBtn_Apply.setEnabled(true);
        }
        else if(btninfo_step == 2 && !temp.equals("Unknown command"))
        {
            Log.e(TAG, "set rng success !!!");

            // After step 3, an "Unknown command" reply no longer causes a resend.
            btninfo_step = 3;
            mBtn_Close.setEnabled(true);
            mBtn_Apply.setEnabled(true);
        }

        // The meter did not understand the command, so send it again
        if(temp.equals("Unknown command"))
        {
            if(btninfo_step == 1)
            {
                // The query is resent each time the meter answers "Unknown command" while in step
                // 1.
                Frame.mBLEService.sendData("get btn range");
            }
            else if(btninfo_step == 2)
            {
                // Rebuilds the set command from i_kind, e.g. "7" chosen for Ohm resends "set btn
                // range 7".
                Frame.mBLEService.sendData("set btn range " + i_kind.toLowerCase());
            }
        }

        // Only "AUTO" and "MAN 1" move the radio selection here. No reply string selects rb_rng2.
        realdata = temp;
        if(realdata.equals("AUTO")){
            mRg_Sensor.check(R.id.rb_auto);
            return;
        }
        else if(realdata.equals("MAN 1")){
            mRg_Sensor.check(R.id.rb_rng1);
            return;
        }
        Log.e(TAG, "acdc*******************************= " + acdc+ "\n");
        // Replies that are not range strings are discarded, and the counters are reset to their
        // starting values.
        realdata = "";
        i = 1;
        bblock = 0;
    }





    /**
     * Empty so the Back key leaves the dialog open.
     */
    @Override
    public void onBackPressed() {
    }


}
