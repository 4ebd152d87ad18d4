package com.calralor.EEDM596F;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import meter.Meter;

/**
 * The phone's part, as the system does it for the app: Bluetooth on, permissions granted,
 * BLEService bound, then Frame started from the manifest's launcher intent.
 */
class Phone {
	static BLEService service;

	static Frame start() {
		Application app = RuntimeEnvironment.getApplication();
		// The app keeps its state in static fields, and one test process runs many starts.
		BLEService.mConnectionState = BLEService.STATE_DISCONNECTED;
		BLEService.recordon = false;
		BLEService.logid = 0;
		BLEService.loginterval = 0;
		Frame.mCurrentFragmentIndex = -1;
		Frame.mBLEService = null;
		F_Main.backkey_status = 0;
		// Receivers of screens from an earlier start must not hear this start's broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		service = Robolectric.setupService(BLEService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BLEService.class), service.onBind(null));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Frame> controller = Robolectric.buildActivity(Frame.class, launch).setup();
		idle();
		return controller.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Frame's controller, to take it through the lifecycle as the system does. */
	static ActivityController<Frame> controller(Frame frame) {
		return ReflectionHelpers.getField(shadowOf(frame), "controller");
	}

	/** Whether a receiver of the screen is still registered with the app's LocalBroadcastManager. */
	static boolean listening(Context context, Class<?> screen) {
		Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(context), "mReceivers");
		for (BroadcastReceiver receiver : receivers.keySet())
			if (receiver.getClass().getName().startsWith(screen.getName() + "$"))
				return true;
		return false;
	}

	/** A person's connect: F_Main2's connect, the meter in the scan list tapped, F_Main shown. */
	static F_Main connect(Frame frame, Meter meter) {
		click(frame, R.id.btn_connect);
		idleFor(200);
		ListView list = (ListView) frame.findViewById(R.id.lv_scan_device);
		list.performItemClick(list.getChildAt(0), 0, 0);
		idleFor(Meter.PERIOD_MS + 100);
		return (F_Main) frame.getSupportFragmentManager().findFragmentById(R.id.fl_container);
	}

	static void click(Frame frame, int id) {
		click(frame.getSupportFragmentManager().findFragmentById(R.id.fl_container).getView(), id);
	}

	static void click(View root, int id) {
		View v = root.findViewById(id);
		if (!v.performClick())
			throw new AssertionError("no click listener on " + v);
		idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of the views, joined by "|". */
	static String texts(Activity activity, int... ids) {
		StringBuilder joined = new StringBuilder();
		for (int id : ids)
			joined.append(joined.length() > 0 ? "|" : "").append(text(activity, id));
		return joined.toString();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Draws the whole window (action bar included) into a PNG file. */
	static File savePng(Frame frame, String name) throws Exception {
		View decor = frame.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target", name).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
