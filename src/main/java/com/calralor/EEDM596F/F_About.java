package com.calralor.EEDM596F;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;

public class F_About extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    public static final String TAG = "F_About";

    TextView mTxt_Title_info, mTxt_Title_appname, mTxt_Version, mTxt_copyright;

    ImageView mTxt_Img_icon;
    Button mBtn_policy;

    @Override
    public void onAttach(Activity activity) {
        Log.e(TAG, "onAttach()");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        Log.e(TAG, "onCreate()");
        if (bundle != null) {
            // The bundle is null on a first creation; on re-creation each saved key is logged
            // before super restores state.
            Iterator<String> it = bundle.keySet().iterator();
            while (it.hasNext()) {
                Log.i(TAG, "bundle key : " + it.next());
            }
        }
        super.onCreate(bundle);
    }

    @SuppressWarnings("unused")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView()");
        // A null parent means the root element's layout params are ignored.
        final View view = inflater.inflate(R.layout.f_about, null);
        // This changes the orientation of the whole host activity, and nothing in this class
        // changes it back when the fragment goes away.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mTxt_Title_info = (TextView) view.findViewById(R.id.title_info);
        mTxt_Title_appname = (TextView) view.findViewById(R.id.title_appname);
        mTxt_Version = (TextView) view.findViewById(R.id.txt_version);
        mTxt_copyright = (TextView) view.findViewById(R.id.txt_copyright);
        mBtn_policy = (Button) view.findViewById(R.id.btn_policy);
        // The policy button is the only view wired to onClick; the other views are looked up but
        // given no listener.
        mBtn_policy.setOnClickListener(this);
        mTxt_Img_icon = (ImageView) view.findViewById(R.id.img_icon);

        initFragment();

        return view;
    }

    private void initDB() {

    }

    private void initFragment() {
        // Paired with the unregister in onDestroyView, so the receiver is live only while this
        // fragment has a view.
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
     * No branch touches the views or the service; link events reaching the about screen are only
     * logged.
     */
    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.e(TAG, "onReceive() : ACTION_GATT_CONNECTED");
            } else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.e(TAG, "onReceive() : ACTION_GATT_DISCONNECTED");
            } else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
            } else if ("com.calralor.eedm596f.REAL_DATA".equals(action)) {

            } else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action) ||
                    "com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action)) {

            } else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)) {
                Log.e(TAG, "onReceive() : KIND_CHANGE");
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.e(TAG, "onActivityCreated()");
        if (savedInstanceState != null) {
            // Logged at verbose level, unlike the info-level key logging in onCreate.
            Iterator<String> it = savedInstanceState.keySet().iterator();
            while (it.hasNext()) {
                Log.v(TAG, "savedInstanceState key : " + it.next());
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Resets the static flag shared with F_Main to 0 each time this screen comes to the
        // foreground, before super.onResume runs.
        F_Main.backkey_status = 0;
        super.onResume();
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
        // Unlike F_580Main, this call is not wrapped in a try block, so any exception it raises
        // propagates before super.onDestroyView runs.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mBLEReceiver);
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_policy:
                Uri uri = Uri.parse("https://www.vendor.example/EN/Privacy-Policy");
                // ACTION_VIEW on an http(s) Uri hands the address to whatever app handles web
                // links.
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                // With the BROWSABLE category, only activities that declare that category match
                // the intent.
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                // If no activity matches, startActivity throws ActivityNotFoundException, and
                // nothing here catches it.
                startActivity(it);
                break;
        }
    }
}
