/*
 * A title-less dialog activity that reads and sets the meter's button function (beep, diode or
 * ohm) over the BLE link in Frame.mBLEService. onResume sends "get btn fun". The receiver passes
 * each REAL_DATA broadcast to rupdateUI, which checks the matching radio button. Apply sends "set
 * btn fun <kind>" and copies the kind into F_Main.ui_fun. Two fields are shared between these
 * paths: refresh_status stops replies from repainting the selection once the user has pressed a
 * button, and btninfo_step picks which command is resent when the meter answers "Unknown command".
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

public class Func_Dialog extends Activity implements
        RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private final static String TAG = "Func_Dialog";
    private static final byte Bstatus2 = (byte) 0x00;
    private static final byte Hstatus2 = (byte) 0xFF;
    RadioGroup mRg_Sensor;
    Button mBtn_Apply;
    Button mBtn_Close;
    /**
     * Sent by Apply; keeps its previous value (first "on") when Apply is pressed with none of the
     * three radio buttons checked.
     */
    String i_kind = "on";
    /**
     * Is 0 from onResume until any button click sets it to 1; rupdateUI moves the radio selection
     * only while it is 0, so a late reply cannot overwrite the user's choice.
     */
    int refresh_status = 0;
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
    /**
     * Set to 1 by the query in onResume, to 2 by Apply and to 3 once a reply other than "Unknown
     * command" arrives to the set; rupdateUI uses 1 and 2 to pick the command it resends.
     */
    int btninfo_step=0;
    private static DecimalFormat df2 = new DecimalFormat("0.00");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.func_dialog);
        // Because onBackPressed also ignores Back, the Close button is the way to finish this
        // dialog.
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

        // Paired with the unregister in onDestroy, so replies reach the dialog from onCreate to
        // onDestroy, including while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBLEReceiver, makeBLEIntentFilter());
    }

    private static IntentFilter makeBLEIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Only REAL_DATA is added here, so any other action tested in onReceive must also be added
        // here before this dialog receives it.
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

        // Resetting this to 0 on every resume lets the meter's reply repaint the selection again
        // after the dialog returns to the foreground.
        refresh_status=0;
        Frame.mBLEService.sendData("get btn fun");
        btninfo_step=1;
        mBtn_Apply.setEnabled(true);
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

        switch (v.getId())
        {
            case R.id.btn_apply:
            {

                if(mRg_Sensor.getCheckedRadioButtonId()==R.id.rb_beep){
                    i_kind="beep";
                    F_Main.ui_fun="beep";
                }else if(mRg_Sensor.getCheckedRadioButtonId()==R.id.rb_diode){
                    i_kind="diode";
                    F_Main.ui_fun="diode";
                }else if(mRg_Sensor.getCheckedRadioButtonId()==R.id.rb_ohm){
                    i_kind="ohm";
                    F_Main.ui_fun="ohm";
                }

                // For example, with rb_diode checked this sends "set btn fun diode"; F_Main.ui_fun
                // has already changed before any reply confirms it.
                Frame.mBLEService.sendData("set btn fun " + i_kind);


                btninfo_step=2;


                return;
            }
            case R.id.btn_close:
            {
                finish();
                return;
            }
        }
    }

    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action))
            {
                Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
            }
            else if ("com.calralor.eedm596f.REAL_DATA".equals(action))
            {
                // The value is passed on unchecked, and rupdateUI calls replace on it, so a
                // REAL_DATA broadcast without this extra fails there.
                final String data = intent
                        .getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
                rupdateUI(data);
            }
            else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
            {

            }
            else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action))
            {

            }
            else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action))
            {
                Log.e(TAG, "onReceive() : KIND_CHANGE");
                final String data = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
                // Reads the first character directly, so this branch needs a non-null, non-empty
                // extra; any data not starting with "I" stops recording.
                if (!(data.substring(0, 1).equals("I")))
                {
                    Frame.mBLEService.stopRecord();
                }
            }
        }
    };

    // Handles a reply line from the meter: retries on "Unknown command" and shows the reported function
    private void rupdateUI(String value){

        // Removes every space-CR-LF sequence, so "beep \r\n" becomes "beep"; a reply ending in a
        // bare "\r\n" keeps it and matches nothing below.
        String data=value.replace(" \r\n", "");

        // Any reply other than "Unknown command" is taken as the acknowledgement and re-enables
        // both buttons; at step 1 the step stays 1, so later replies are still handled as query
        // answers.
        if (btninfo_step==1){
            if (!(data.equals("Unknown command"))){
                Log.e("Func_Dialog","fun success !!!"  );

                mBtn_Close.setEnabled(true);
                mBtn_Apply.setEnabled(true);
            }
        }else if(btninfo_step==2){
            if (!(data.equals("Unknown command"))){
                Log.e("Func_Dialog","set fun success !!!"  );
                btninfo_step=3;

                mBtn_Close.setEnabled(true);
                mBtn_Apply.setEnabled(true);
            }
        }

        // Each "Unknown command" reply at step 1 or 2 sends the pending command again, with no
        // retry limit; at step 3 such a reply causes no resend.
        if (data.equals("Unknown command")){
            if (btninfo_step==1){
                Frame.mBLEService.sendData("get btn fun");
            }else if (btninfo_step==2){
                Frame.mBLEService.sendData("set btn fun " + i_kind);
            }
        }


        // Matching is case-insensitive through toUpperCase, so "ohm" or "Ohm" checks rb_ohm; any
        // other text, including "Unknown command", leaves the selection unchanged.
        if (refresh_status==0){
            realdata=data;
            if(realdata.toUpperCase().equals("OHM"))
            {
                mRg_Sensor.check(R.id.rb_ohm);
            }else if(realdata.toUpperCase().equals("BEEP"))
            {
                mRg_Sensor.check(R.id.rb_beep);
            }else if(realdata.toUpperCase().equals("DIODE"))
            {
                mRg_Sensor.check(R.id.rb_diode);
            }
        }
        realdata="";
        i=1;
        bblock=0;
    }

}
