/*
 * Stand-in for the multimeter itself (a device, so it is not rebuilt): test scope only, written
 * from the app's code and shared/PROTOCOL.md. Through Robolectric's Bluetooth shadows it
 * advertises "596F-<suffix>" to BLE scans (startLeScan's and the LE scanner's), offers three GATT
 * services (the third holds the notify characteristic with its 0x2902 descriptor, then the write
 * characteristic), and answers what the app writes, text lines and makeProtocol frames alike,
 * from its own state. Between "set data on" and "set data off" it sends, every half second of
 * the main looper's clock, a reading of the input its caller sets, formatted for its mode and
 * range.
 */
package meter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Meter {
	static final UUID MEASUREMENT = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final long PERIOD_MS = 500;

	/** Arguments each button takes. */
	static final Map<String, List<String>> ARGS = new HashMap<>();
	/** Modes a button works in; a button not listed works in every mode. */
	static final Map<String, List<String>> MODES = new HashMap<>();
	static final List<String> ON_OFF = Arrays.asList("on", "off");
	static {
		for (String key : new String[] {"hold", "lpf", "nr", "rel"})
			ARGS.put(key, ON_OFF);
		ARGS.put("acdc", ON_OFF);
		ARGS.put("range", Arrays.asList("auto", "1", "2", "3", "4", "5", "6", "7", "8"));
		ARGS.put("peak", Arrays.asList("max", "min", "off"));
		ARGS.put("rec", Arrays.asList("on", "off", "max", "min", "avg"));
		ARGS.put("level", Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7"));
		ARGS.put("cyl", Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"));
		ARGS.put("str", Arrays.asList("2str", "4str"));
		ARGS.put("trig", Arrays.asList("up", "down"));
		ARGS.put("fun", Arrays.asList("ohm", "beep", "diode", "ig", "pluse", "duty", "dwell", "hz", "t-c", "t-f"));
		MODES.put("acdc", Arrays.asList("V", "mV", "uA", "mA", "A"));
		MODES.put("range", Arrays.asList("V", "mV", "Ohm", "Hz", "uA", "mA", "A", "Cap"));
		for (String key : new String[] {"level", "cyl", "str", "trig"})
			MODES.put(key, Arrays.asList("IP", "IG"));
	}

	public final BluetoothDevice device;
	/** Every command received, in order: text lines trimmed, frames as their words. */
	public final List<String> received = new ArrayList<>();
	/** The commands that came as makeProtocol frames. */
	public final List<String> frames = new ArrayList<>();

	private final Handler radio = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notify;
	private boolean connected, notifying, streaming;

	private String mode = "V";
	/** Each button's state as the meter reports it (ACON, MAN 2, HOLDOFF ...). */
	private final Map<String, String> btn = new HashMap<>();
	private double input, relRef, held, max, min, sum;
	private int count;
	/** A command to be answered "Unknown command" once, as if the meter had missed it. */
	private String refuse;

	public Meter(String address, String suffix) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName("596F-" + suffix);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
		turn("V");
		radio.post(advertising);
	}

	/** The quantity at the probes, in the mode's first unit (V, mV, Ohm, Hz, degC, uA, mA, A, nF, RPM). */
	public void setInput(double value) {
		input = value;
	}

	/** Turns the rotary switch: the buttons go back to their defaults and the new mode is announced. */
	public void turn(String newMode) {
		mode = newMode;
		btn.clear();
		for (String key : ARGS.keySet())
			btn.put(key, word(key, ARGS.get(key).contains("off") ? "off" : ARGS.get(key).get(0)));
		btn.put("fun", mode.equals("IG") ? "RPMIG" : mode.equals("Temp") ? "T-C" : "OHM");
		resetStats();
		send(mode);
	}

	public String mode() {
		return mode;
	}

	/** The reply "get btn <key>" gets now. */
	public String state(String key) {
		return btn.get(key);
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isStreaming() {
		return streaming;
	}

	/** The next time command comes, it is answered "Unknown command" once. */
	public void refuseOnce(String command) {
		refuse = command;
	}

	private final Runnable advertising = new Runnable() {
		@Override
		public void run() {
			if (!connected) {
				ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
				for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
					callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
				for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
					callback.onLeScan(device, -50, new byte[0]);
			}
			radio.postDelayed(this, 100);
		}
	};

	private final Runnable sampling = new Runnable() {
		@Override
		public void run() {
			if (streaming) {
				send(reading());
				radio.postDelayed(this, PERIOD_MS);
			}
		}
	};

	private void onNewGattConnection(BluetoothGatt newGatt) {
		gatt = newGatt;
		final ShadowBluetoothGatt shadow = shadowOf(newGatt);
		app = shadow.getGattCallback();
		shadow.setGattCallback(link);
		// The shadow keeps its services in a HashSet: fixed hash codes keep them in this order.
		for (int i = 0; i < 3; i++) {
			final int hash = i;
			BluetoothGattService service = new BluetoothGattService(
					UUID.fromString("0000ffe" + i + "-0000-1000-8000-00805f9b34fb"),
					BluetoothGattService.SERVICE_TYPE_PRIMARY) {
				@Override
				public int hashCode() {
					return hash;
				}
			};
			if (i == 2) {
				notify = new BluetoothGattCharacteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
				notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
				service.addCharacteristic(notify);
				service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
						BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
				shadow.allowCharacteristicNotification(notify);
			}
			shadow.addDiscoverableService(service);
		}
		// The link comes up after connectGatt has returned, as over the air.
		radio.post(() -> shadow.notifyConnection(device.getAddress()));
	}

	/** Sits between the GATT shadow and the app's callback, so the meter sees what the app does. */
	private final BluetoothGattCallback link = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			connected = newState == BluetoothProfile.STATE_CONNECTED;
			if (!connected) {
				notifying = false;
				setStreaming(false);
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			byte[] value = characteristic.getValue();
			app.onCharacteristicWrite(g, characteristic, status);
			receive(value);
		}
	};

	private void receive(byte[] value) {
		String command;
		if (value.length >= 9 && value[0] == 1 && value[1] == 2 && value[2] == 3) {
			int sum = 0;
			for (int i = 3; i < value.length - 1; i++)
				sum += value[i];
			if ((byte) sum != value[value.length - 1] || (value[3] & 0xff) + 7 != value.length)
				return; // a damaged frame is dropped
			StringBuilder words = new StringBuilder();
			for (int n = 0, at = 8; n < value[7]; n++, at += value[at] + 1)
				words.append(n > 0 ? " " : "").append(new String(value, at + 1, value[at]));
			command = words.toString();
			frames.add(command);
		} else {
			command = new String(value).trim();
		}
		received.add(command);
		send(answer(command));
	}

	private String answer(String command) {
		if (command.equals(refuse)) {
			refuse = null;
			return "Unknown command";
		}
		String[] w = command.split(" +");
		if (command.equals("get rotary"))
			return mode;
		if (w.length == 3 && w[0].equals("set") && w[1].equals("apo") && ON_OFF.contains(w[2]))
			return "OK";
		if (w.length == 3 && w[0].equals("set") && w[1].equals("data") && ON_OFF.contains(w[2])) {
			setStreaming(w[2].equals("on"));
			return "OK";
		}
		if (w.length == 3 && w[0].equals("get") && w[1].equals("btn") && supports(w[2]))
			return btn.get(w[2]);
		if (w.length == 4 && w[0].equals("set") && w[1].equals("btn") && supports(w[2]) && ARGS.get(w[2]).contains(w[3])) {
			if (w[2].equals("hold"))
				held = value();
			if (w[2].equals("rel"))
				relRef = w[3].equals("on") ? input : 0;
			if (w[2].equals("peak") || w[2].equals("rec"))
				resetStats();
			btn.put(w[2], word(w[2], w[3]));
			return "OK";
		}
		return "Unknown command";
	}

	private boolean supports(String key) {
		if (!ARGS.containsKey(key) || MODES.containsKey(key) && !MODES.get(key).contains(mode))
			return false;
		return !key.equals("fun") || Arrays.asList("Ohm", "IG", "Temp").contains(mode);
	}

	private static String word(String key, String arg) {
		switch (key) {
			case "acdc": return "AC" + arg.toUpperCase(Locale.US);
			case "range": return arg.equals("auto") ? "AUTO" : "MAN " + arg;
			case "level": case "cyl": return key.toUpperCase(Locale.US) + " " + arg;
			case "str": return arg.toUpperCase(Locale.US);
			case "fun":
				if (Arrays.asList("ig", "pluse", "duty", "dwell", "hz").contains(arg))
					return "RPM" + arg.toUpperCase(Locale.US);
				return arg.toUpperCase(Locale.US);
			default: return key.toUpperCase(Locale.US) + arg.toUpperCase(Locale.US);
		}
	}

	private void setStreaming(boolean on) {
		radio.removeCallbacks(sampling);
		streaming = on;
		if (on)
			radio.postDelayed(sampling, PERIOD_MS);
	}

	private void resetStats() {
		max = -Double.MAX_VALUE;
		min = Double.MAX_VALUE;
		sum = 0;
		count = 0;
	}

	/** The value the display shows now: held, relative, or the peak or recorded figure. */
	private double value() {
		double x = btn.get("rel").equals("RELON") ? input - relRef : input;
		max = Math.max(max, x);
		min = Math.min(min, x);
		sum += x;
		count++;
		String hold = btn.get("hold"), peak = btn.get("peak"), rec = btn.get("rec");
		if (hold.equals("HOLDON"))
			return held;
		if (peak.equals("PEAKMAX") || rec.equals("RECMAX"))
			return max;
		if (peak.equals("PEAKMIN") || rec.equals("RECMIN"))
			return min;
		return rec.equals("RECAVG") ? sum / count : x;
	}

	/** One reading line, "<value> <unit>", formatted for the mode and the range. */
	String reading() {
		double x = value();
		String[] units;
		switch (mode) {
			case "Ohm": units = new String[] {"Ohm", "KOhm", "MOhm"}; break;
			case "Hz": units = new String[] {"Hz", "KHz", "MHz"}; break;
			case "Cap": units = new String[] {"nF", "uF", "mF"}; break;
			case "Temp":
				boolean f = btn.get("fun").equals("T-F");
				units = new String[] {f ? "tF" : "tC"};
				x = f ? x * 9 / 5 + 32 : x;
				break;
			case "IP": case "IG": units = new String[] {"RPM"}; break;
			default: units = new String[] {mode};
		}
		String range = btn.get("range");
		int decimals;
		int unit = 0;
		if (range.startsWith("MAN")) {
			int n = Integer.parseInt(range.substring(4));
			if (Math.abs(x) > 6 * Math.pow(10, n - 1))
				return "OL " + units[0];
			decimals = Math.max(1, 4 - n);
		} else {
			while (Math.abs(x) >= 1000 && unit < units.length - 1) {
				x /= 1000;
				unit++;
			}
			if (Math.abs(x) >= 6000)
				return "OL " + units[unit];
			decimals = Math.abs(x) < 10 ? 3 : Math.abs(x) < 100 ? 2 : 1;
		}
		return String.format(Locale.US, "%." + decimals + "f %s", x, units[unit]);
	}

	/** Sends each piece as one notification as it stands, so a line may run across them. */
	public void notifyPieces(String... pieces) {
		for (String piece : pieces) {
			notify.setValue(piece.getBytes());
			app.onCharacteristicChanged(gatt, notify);
		}
	}

	/** Sends one line as notifications of 20 bytes at most, as the meter's radio does. */
	private void send(String line) {
		if (!connected || !notifying)
			return;
		byte[] bytes = (line + " \r\n").getBytes();
		for (int at = 0; at < bytes.length; at += 20) {
			notify.setValue(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 20)));
			app.onCharacteristicChanged(gatt, notify);
		}
	}
}
