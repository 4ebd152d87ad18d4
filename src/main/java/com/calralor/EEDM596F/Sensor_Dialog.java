/*
 * Shows a no-title dialog with two radio buttons for the meter's "apo" setting. Apply records "on"
 * (rb_ext) or "off" (rb_int) in F_Main.autopower, sends "set", "apo" and that value through
 * Frame.mBLEService.makeProtocol, and shows a toast. No reply is awaited, and no broadcast
 * receiver is registered. Close is the only way out, because back presses and touches outside the
 * dialog are ignored.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

public class Sensor_Dialog extends Activity implements
        View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "Sensor_Dialog";
    RadioGroup mRg_Sensor;
    Button mBtn_Apply;
    Button mBtn_Close;
    String i_kind="on";
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.sensor_dialog);
        setFinishOnTouchOutside(false);
        mRg_Sensor = (RadioGroup) this.findViewById(R.id.rg_sensor);
        mRg_Sensor.setOnCheckedChangeListener(this);
        mBtn_Apply = (Button) this.findViewById(R.id.btn_apply);
        mBtn_Apply.setOnClickListener(this);
        mBtn_Close = (Button) this.findViewById(R.id.btn_close);
        mBtn_Close.setOnClickListener(this);
        // updateUI ignores its argument and always checks rb_ext, so the dialog always opens with
        // "on" selected, whatever the meter's current setting.
        updateUI(i_kind);
    }
    @Override
    public void onBackPressed() {
        return;
    }
    private void updateUI(String data) {
        mRg_Sensor.check(R.id.rb_ext);
    }
    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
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
        Log.i(TAG, "onDestory()");
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_apply:
            // If neither button is checked, i_kind keeps its previous value, and that value is
            // sent.
            if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_ext){
                i_kind = "on";
                F_Main.autopower = "on";
            }
            else if(mRg_Sensor.getCheckedRadioButtonId() == R.id.rb_int) {
                i_kind = "off";
                F_Main.autopower = "off";
            }
            Frame.mBLEService.makeProtocol("set", "apo", i_kind, "", "", "");
            Toast.makeText(this, R.string.applied, Toast.LENGTH_SHORT).show();
            break;
        case R.id.btn_close:
            finish();
            break;
        default:
            break;
        }
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getId()) {
        case R.id.rg_sensor:
            break;
        default:
            break;
        }
    }
}
