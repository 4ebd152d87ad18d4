/*
 * Runs a bound Android service that owns one Bluetooth LE GATT connection and relays its traffic
 * to the app through local broadcasts. A client binds, calls initialize(), then connect(). The
 * GATT callback discovers services, enables notifications on the measurement characteristic and
 * picks a write characteristic. Incoming notification bytes become strings and go to a Handler,
 * which rebuilds CRLF-terminated lines and broadcasts each one as REAL_DATA. Outgoing text goes
 * through sendData or sendData2, and framed binary packets through makeProtocol. Connection state,
 * alarm settings and recording flags sit in public static fields that other classes read and
 * write.
 */
package com.calralor.EEDM596F;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BLEService extends Service {

	public static final UUID IVT_MEASUREMENT=UUID.fromString(BLEGattAttributes.IVT_MEASUREMENT);

	private final static String TAG=BLEService.class.getSimpleName();

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	/**
	 * Public and static, so other classes can check it directly. It only becomes STATE_CONNECTED
	 * after service discovery succeeds, not when the link itself comes up.
	 */
	public static int mConnectionState;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mWriteCharacteristic;
	/**
	 * One inner list per discovered service, in the order getServices returned them.
	 * readGattServices replaces the whole list on every successful discovery.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics=new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	public static final int STATE_DISCONNECTED=0;
	public static final int STATE_CONNECTING=1;
	public static final int STATE_CONNECTED=2;

	/**
	 * These action strings are sent through LocalBroadcastManager, so only receivers registered in
	 * this app's process get them.
	 */
	public final static String ACTION_GATT_CONNECTED="com.calralor.temp200.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED="com.calralor.temp200.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED="com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE="com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA="com.calralor.temp200.bluetooth.le.EXTRA_DATA";
	static public final String REAL_DATA="com.calralor.eedm596f.REAL_DATA";
	static public final String KIND_CHANGE="com.calralor.eedm596f.KIND_CHANGE";
	public final static String ACTION_DATA_WRITTEN="com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN";

	public final static String ACTION_READY="com.calralor.temp200.bluetooth.le.ACTION_READY";

	private void broadcastUpdate(final String action) {
		final Intent intent=new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * The value travels under the EXTRA_DATA key, which is where receivers of REAL_DATA find each
	 * text line.
	 */
	private void broadcastUpdate(final String action,final String value) {
		final Intent intent=new Intent(action);
		intent.putExtra(EXTRA_DATA,value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Returned from onBind so that a client in the same process can call getService() and use this
	 * instance directly.
	 */
	public class LocalBinder extends Binder {
		BLEService getService() {
			return BLEService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * When the client unbinds, the GATT connection is closed and its reference cleared, so a later
	 * connect() must create a new connection.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that
		// BluetoothGatt.close() is
		// called so that resources are cleaned up properly. In this particular example,
		// close() is invoked when the UI is disconnected from the Service.
		if(mBluetoothGatt!=null) {
			mBluetoothGatt.close();
			mBluetoothGatt=null;
		}

		close();

		return super.onUnbind(intent);
	}

	private final IBinder mBinder=new LocalBinder();

	/**
	 * Returns false when there is no BluetoothManager or adapter, and in that case none of the
	 * later setup runs. The receive Handler, database, sound and vibrator are then still null, so
	 * connect() and the alarm paths must not be used after a false return.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
		if(mBluetoothManager==null) {
			mBluetoothManager=(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if(mBluetoothManager==null) {
				Log.e(TAG,"Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter=mBluetoothManager.getAdapter();
		if(mBluetoothAdapter==null) {
			Log.e(TAG,"Unable to obtain a BluetoothAdapter.");
			return false;
		}

		// Alarm thresholds are loaded once, here, so later changes to the stored preferences only
		// take effect after the next initialize().
		readPreference();
		receiveDataHandler();
		initDB();
		initSound();
		initVibrate();

		return true;
	}

	private void initDB() {
		mHelper=new DBHelper(this);
		mDB=mHelper.getReadableDatabase();
	}

	AudioManager mAM;
	SoundPool mSP;
	int sound_id;

	private void initSound() {
		// AudioManager 생성
		mAM=(AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// SoundPool 생성
		mSP=new SoundPool(1,AudioManager.STREAM_MUSIC, 0);
		// SoundPool loads asynchronously; the id returned here is what playSound passes to play().
		sound_id=mSP.load(this,R.raw.beep,1);
	}

	/**
	 * Plays the loaded beep once: full left and right volume, priority 0, no loop, normal rate.
	 * The ringer mode is only logged and does not change whether it plays.
	 */
	public void playSound() {
		Log.e(TAG,"startSound() called : ringermode=" + mAM.getRingerMode());
		mSP.play(sound_id, 1, 1, 0, 0, 1);
	}

	Vibrator mVB;

	private void initVibrate() {
		mVB=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Vibrates for 1000 ms; both alarm branches of checkAlarm call it right after playSound.
	 */
	private void doVibrate() {
		mVB.vibrate(1000);
	}

	private Thread receiveDataThread;

	/**
	 * Each call starts a new ReceiveDataThread; stopReceiveDataThread only interrupts the one that
	 * is stored last.
	 */
	private void startReceiveDataThread() {
		receiveDataThread=new ReceiveDataThread();
		receiveDataThread.start();
	}

	private void stopReceiveDataThread() {
		if(receiveDataThread!=null) {
			receiveDataThread.interrupt();
			receiveDataThread=null;
		}
	}

	private static final int RCVDATA=0;
	private Handler receiveDataHandler;

	private void receiveDataHandler() {
		// The no-argument Handler binds to the Looper of the thread that calls initialize().
		// Posting to it moves line assembly off the Bluetooth callback thread. rcvdata holds any
		// partial line between messages.
		receiveDataHandler=new Handler() {
			String rcvdata="";

			public void handleMessage(Message msg) {
				if(msg.what==RCVDATA) {
					String str=msg.obj.toString();

					// Example: the chunks "12.3" and then "\r\n45" yield one
					// parseData("12.3\r\n"), and "45" stays in rcvdata.
					rcvdata+=str;

					// Collect chunks until a full CRLF-terminated line has arrived
					while(rcvdata.contains(CRLF)) {
						// Each line up to and including its CRLF goes to parseData; anything that
						// followed it in the same chunk is kept as the start of the next line.
						int end=rcvdata.indexOf(CRLF)+CRLF.length();
						parseData(rcvdata.substring(0,end));
						rcvdata=rcvdata.substring(end);
					}
				}
			}
		};
	}

	private int receivebuffersize=4096;
	private int sendbuffersize=64;
	/**
	 * receiveBuffer and receivesize together form a byte queue whose head is always at index 0.
	 * ReceiveDataThread consumes frames from its front.
	 */
	byte[] receiveBuffer=new byte[receivebuffersize];
	int receivesize=0;
	int receivesize2=0;
	byte[] sendbuffer=new byte[sendbuffersize];
	int sendsize=0;
	byte[] senddata1;
	byte[] senddata2;
	private String rcvData2="";

	/**
	 * Resets the queue to empty and zeroes all 4096 bytes.
	 */
	public void initReceiveBuffer() {
		receivesize=0;
		for(int i=0;i<receivebuffersize;i++)
			receiveBuffer[i]=0;
	}

	/**
	 * Polls the queue forever. A frame must start with the bytes 1, 2, 3. Any other start discards
	 * the whole buffer, and a complete frame is cut off the front.
	 */
	class ReceiveDataThread extends Thread {
		public void run() {
			while(true) {
				try {
					if(receivesize>=3) {
						byte h1=receiveBuffer[0];
						byte h2=receiveBuffer[1];
						byte h3=receiveBuffer[2];

						if(h1==1&&h2==2&&h3==3) {
							if(receivesize>=7) {
								// Byte 3 counts the bytes that follow the 7-byte head, so a value
								// of 10 means a 17-byte frame. The unsigned conversion keeps
								// values from 128 to 255 positive.
								int array_len=Convert.bytetoUnsignedInt(receiveBuffer[3])+7;

								if(receivesize>=array_len) {
									byte[] protocol=Arrays.copyOfRange(receiveBuffer,0,array_len);

									// Shift the remaining bytes to the start of the buffer
									for(int i=array_len;i<=receivesize;i++) {
										receiveBuffer[i-array_len]=receiveBuffer[i];
									}

									// Anything left after the frame stays queued, so the next pass
									// can check it for another header.
									receivesize=receivesize-array_len;
								}
							}
						} else {
							// When the first three bytes are not 1, 2, 3, the queue is emptied
							// instead of being searched for a later header.
							initReceiveBuffer();
						}
					}
				} catch(Throwable tr) {
				}
			}
		}
	}

	/**
	 * Hold the four status characters of the last line checkCTIDChange saw, so that the next line
	 * can be compared with them.
	 */
	public static String previous_c="";
	public static String previous_t="";
	public static String previous_i="";
	public static String previous_d="";
	/**
	 * Receives one complete line, CRLF included, and rebroadcasts it unchanged for the UI to
	 * parse.
	 */
	private void parseData(String str)
	{
		broadcastUpdate(REAL_DATA,str);
	}

	/**
	 * Reads fixed positions of a status line, so str must be at least 18 characters long or
	 * substring throws. The external and internal checks run independently, so a single line can
	 * sound the alarm twice.
	 */
	private void checkAlarm(String str)
	{
		String function_status=str.substring(4,5);
		String orientation_status=str.substring(5,6);
		String unit=str.substring(6,7);
		String decimal_digits=str.substring(7,8);
		String int_temp=str.substring(8,13);
		String ext_temp=str.substring(13,18);

		if(ext_alarm_use) // enabled yes
		{
			// A result of "O" skips the check entirely. "H" or "L" alarms at once without any
			// numeric comparison. "N" goes on to compare the value with the stored limits.
			String check=Convert.checkException(ext_temp);

			if(!check.equals("O"))
			{
				if(check.equals("H")||check.equals("L"))
				{
					playSound();
					doVibrate();
				}
				else if(check.equals("N"))
				{
					// The reading is decoded with the line's own unit and function status. When
					// that unit differs from the alarm unit, it is passed through Convert.CtoF
					// with the alarm unit before the comparison.
					float f=Convert.getOFLValue(ext_temp,unit,function_status);
					if(ext_alarm_unit.equals("C"))
					{
						if(unit.equals("F"))
							f=Convert.CtoF(f,"C");

						// The limits are inclusive. With limits 0 and 100, readings of 0 and of
						// 100 both alarm. With the default limits of 0 and 0, every reading
						// alarms.
						if(f<=ext_lower_value||f>=ext_upper_value)
						{
							playSound();
							doVibrate();
						}
					}
					else if(ext_alarm_unit.equals("F"))
					{
						if(unit.equals("C"))
							f=Convert.CtoF(f,"F");

						if(f<=ext_lower_value||f>=ext_upper_value)
						{
							playSound();
							doVibrate();
						}
					}
				}
			}
		}

		// Same steps as the external check above, but on characters 8 to 12 and the internal alarm
		// settings.
		if(int_alarm_use) // enabled yes
		{
			String check=Convert.checkException(int_temp);

			if(!check.equals("O"))
			{
				if(check.equals("H")||check.equals("L"))
				{
					playSound();
					doVibrate();
				}
				else if(check.equals("N"))
				{
					float f=Convert.getOFLValue(int_temp,unit,function_status);
					if(int_alarm_unit.equals("C"))
					{
						if(unit.equals("F"))
							f=Convert.CtoF(f,"C");

						if(f<=int_lower_value||f>=int_upper_value)
						{
							playSound();
							doVibrate();
						}
					}
					else if(int_alarm_unit.equals("F"))
					{
						if(unit.equals("C"))
							f=Convert.CtoF(f,"F");

						if(f<=int_lower_value||f>=int_upper_value)
						{
							playSound();
							doVibrate();
						}
					}
				}
			}
		}
	}

	/**
	 * Compares status characters 4 to 7 with those of the previous line. On the very first line
	 * after isFirstData is set, it only records them.
	 */
	private void checkCTIDChange(String str)
	{
		String current_c=str.substring(4,5);
		String current_t=str.substring(5,6);
		String current_i=str.substring(6,7);
		String current_d=str.substring(7,8);

		if(isFirstData)
		{
			isFirstData=false;
		}
		else
		{
			if(!isFirstData) // enabled yes
			{
				// When recording is active, a change in character 4, 5 or 7 stops it and shows the
				// popup. stopRecord clears recordon, so one line causes at most one stop and one
				// popup.
				if(!current_c.equals(previous_c))
				{
					if(recordon)
					{
						stopRecord();
						showPopup();
					}
				}

				if(!current_t.equals(previous_t))
				{
					if(recordon)
					{
						stopRecord();
						showPopup();
					}
				}

				// A change in character 6 is recorded but triggers no action.
				if(!current_i.equals(previous_i))
				{

				}

				if(!current_d.equals(previous_d))
				{
					if(recordon)
					{
						stopRecord();
						showPopup();
					}
				}
			}
		}

		// The stored values are updated on every call, the first one included, so each comparison
		// is against the line just before.
		previous_c=current_c;
		previous_t=current_t;
		previous_i=current_i;
		previous_d=current_d;
	}

	/**
	 * Static flags and the log id and interval are shared with other classes, which read the
	 * recording state through them.
	 */
	private Timer LoggingTimer=null;
	private TimerTask LoggingTimer_Task=null;
	public static boolean isloggingtimerrunning=false;
	public static int logid=0;
	public static int loginterval=0;
	public static boolean recordon=false;
	public static String logdata="";

	public void startLoggingTimer()
	{
		Log.e(TAG,"LoggingTimer Started");
		isloggingtimerrunning=true;

		LoggingTimer=new Timer();

		LoggingTimer_Task=new TimerTask() {
			@Override
			public void run() {
				Log.e(TAG,"LoggingTimer ticked");
			}
		};
		// The first run happens after 1 ms and then repeats every loginterval seconds.
		// Timer.schedule rejects a period of zero or less, so loginterval must be positive before
		// this is called.
		LoggingTimer.schedule(LoggingTimer_Task,1,loginterval*1000);
	}

	private static int chardelay=4;
	/**
	 * Can be called when no timer is running: each part is null-checked, and both references are
	 * cleared so that a later start creates a new Timer.
	 */
	public void stopLoggingTimer()
	{
		Log.e(TAG, "LoggingTimer Stopped");
		isloggingtimerrunning=false;

		if(LoggingTimer_Task!=null)
		{
			LoggingTimer_Task.cancel();
			LoggingTimer_Task=null;
		}

		if(LoggingTimer!=null)
		{
			LoggingTimer.cancel();
			LoggingTimer=null;
		}
	}

	DBHelper mHelper=null;
	SQLiteDatabase mDB=null;

	/**
	 * The values follow the column order of tb_log, with null for the first column. The timestamp
	 * is epoch milliseconds and logid comes from the shared static field.
	 */
	private void insertLog()
	{
		long date=System.currentTimeMillis();

		String sql="INSERT INTO tb_log VALUES (null, " + logid + ", " + date + ", 'V', '', '', '', '0.0005', '')";
		mDB.execSQL(sql);
	}

	/**
	 * Resets every recording field to its idle value. The logging timer stops before recordon is
	 * cleared.
	 */
	public void stopRecord()
	{
		F_Main.stopRecordAnimation();
		F_Main2.stopRecordAnimation();
		stopLoggingTimer();
		logid=0;
		loginterval=0;
		recordon=false;
	}

	public boolean connect(final String address) {
		if(mBluetoothAdapter==null||address==null) {
			Log.w(TAG,"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device. Try to reconnect.
		if(mBluetoothDeviceAddress!=null&&address.equals(mBluetoothDeviceAddress)
				&&mBluetoothGatt!=null) {
			// When the address matches the last one used and a GATT object still exists, that
			// object reconnects instead of a new connection being created.
			Log.d(TAG,"Trying to use an existing mBluetoothGatt for connection.");
			if(mBluetoothGatt.connect()) {
				mConnectionState=STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device=mBluetoothAdapter.getRemoteDevice(address);
		if(device==null) {
			Log.w(TAG,"Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		mBluetoothGatt=device.connectGatt(this,false,mGattCallback);
		Log.d(TAG,"Trying to create a new connection.");
		// The address is stored only once connectGatt has been called, so the reuse branch above
		// applies to later calls for the same device.
		mBluetoothDeviceAddress=address;
		mConnectionState=STATE_CONNECTING;
		return true;
	}

	/**
	 * Only asks the stack to disconnect. The GATT object stays open until close(), and the result
	 * arrives as STATE_DISCONNECTED in onConnectionStateChange.
	 */
	public void disconnect() {
		if(mBluetoothAdapter==null||mBluetoothGatt==null) {
			Log.w(TAG,"BluetoothAdapter not initialized");
			return;
		}

		mBluetoothGatt.disconnect();
	}

	/**
	 * After this, connect() cannot reuse the old connection, because mBluetoothGatt is null.
	 */
	public void close() {
		if(mBluetoothGatt==null) {
			return;
		}

		mBluetoothGatt.close();
		mBluetoothGatt=null;
	}

	/**
	 * The result arrives later in onCharacteristicRead, which broadcasts ACTION_DATA_AVAILABLE but
	 * not the value that was read.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if(mBluetoothAdapter==null||mBluetoothGatt==null) {
			Log.w(TAG,"BluetoothAdapter not initialized");
			return;
		}

		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 * 
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic,boolean enabled) {
		if(mBluetoothAdapter==null||mBluetoothGatt==null) {
			Log.w(TAG,"BluetoothAdapter not initialized");
			return;
		}

		// Turning notifications on locally is not enough for the remote device to send them; for
		// the measurement characteristic its client configuration descriptor must also be written.
		mBluetoothGatt.setCharacteristicNotification(characteristic,enabled);

		if(IVT_MEASUREMENT.equals(characteristic.getUuid())) {
			BluetoothGattDescriptor descriptor=characteristic
					.getDescriptor(UUID
							.fromString(BLEGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			// When this write succeeds, onDescriptorWrite broadcasts ACTION_READY, which tells
			// clients that notifications are now flowing.
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	public void writeCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		if(mBluetoothAdapter==null||mBluetoothGatt==null) {
			Log.w(TAG,"BluetoothAdapter not initialized");
			return;
		}

		// A characteristic that allows neither a normal write nor a write without response is
		// ignored without any log.
		int properties=characteristic.getProperties();
		if((properties&BluetoothGattCharacteristic.PROPERTY_WRITE)==0
				&&(properties&BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)==0) {
			return;
		}

		if(!mBluetoothGatt.writeCharacteristic(characteristic)) {
			Log.d(TAG,"writeCharacteristic failed");
		}
	}

	private final BluetoothGattCallback mGattCallback=new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			String intentAction;

			// A new connection only starts service discovery here. mConnectionState is set to
			// STATE_CONNECTED later, in onServicesDiscovered.
			if(newState==BluetoothProfile.STATE_CONNECTED) { // 2
				intentAction=ACTION_GATT_CONNECTED;
				broadcastUpdate(intentAction);
				Log.i(TAG,"Connected to GATT server.");
				// Attempts to discover services after successful connection.
				Log.i(TAG,"Attempting to start service discovery:"
						+ mBluetoothGatt.discoverServices());

			} else if(newState==BluetoothProfile.STATE_DISCONNECTED) { // 0
				intentAction=ACTION_GATT_DISCONNECTED;
				mConnectionState=STATE_DISCONNECTED;
				Log.e(TAG,"Disconnected from GATT server.");
				broadcastUpdate(intentAction);
			} else {
				Log.w(TAG,"Else from GATT server.");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt,int status) {
			if(status==BluetoothGatt.GATT_SUCCESS) {
				// mGattCharacteristics가 여기서 만들어진다.
				readGattServices(getSupportedGattServices());

				// STATE_CONNECTED is set only after readGattServices has chosen
				// mWriteCharacteristic, which the send methods depend on through their state
				// check.
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
				mConnectionState=STATE_CONNECTED;
			} else {
				Log.w(TAG,"onServicesDiscovered received: "+status);
			}
		}

		// Collects the characteristics of every service; the third service holds
		// the notify (first) and write (second) characteristics.
		private void readGattServices(List<BluetoothGattService> gattServices) {
			if(gattServices==null)
				return;
			String uuid=null;

			// Loops through available GATT Services.
			mGattCharacteristics=new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
			for(BluetoothGattService gattService : gattServices) {
				uuid=gattService.getUuid().toString();

				Log.e(TAG,"Service UUID="+uuid);

				List<BluetoothGattCharacteristic> gattCharacteristics=gattService
						.getCharacteristics();

				ArrayList<BluetoothGattCharacteristic> charas=new ArrayList<BluetoothGattCharacteristic>();

				// Loops through available Characteristics.
				for(BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					charas.add(gattCharacteristic);
					uuid=gattCharacteristic.getUuid().toString();
					Log.e(TAG,"Characteristic UUID="+uuid);
				}
				mGattCharacteristics.add(charas);
			}

			// The third service must have at least two characteristics, and there must be at least
			// three services; otherwise get throws IndexOutOfBoundsException inside the callback.
			BluetoothGattCharacteristic ch=mGattCharacteristics.get(2).get(0);
			setCharacteristicNotification(ch,true);

			mWriteCharacteristic=mGattCharacteristics.get(2).get(1);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,int status) {
			if(status==BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,int status) {
			if(status==BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_WRITTEN);
			}
		}

		// The only descriptor this service writes is the notification configuration, so a
		// successful write here signals that setup is complete.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor,int status) {
			if(status==BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_READY);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			if(IVT_MEASUREMENT.equals(characteristic.getUuid())) {
				byte[] rawArray=characteristic.getValue();
				if(rawArray!=null&&rawArray.length>0) {
					// The bytes are decoded with the platform default charset. One notification
					// can carry part of a line or several lines, and the Handler reassembles them.
					String str=new String(rawArray);
					Message msg=Message.obtain(receiveDataHandler,RCVDATA,0,0,str);
					receiveDataHandler.sendMessage(msg);
					Log.e(TAG,"str="+str);
				}
			}

		}
	};

	/**
	 * Returns null before any connect() and after close(). readGattServices treats null as nothing
	 * to do.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if(mBluetoothGatt==null)
			return null;

		return mBluetoothGatt.getServices();
	}

	/**
	 * Stops the timer and the receive thread before closing the database, so neither can use it
	 * afterwards.
	 */
	@Override
	public void onDestroy() {
		Log.e(TAG,"onDestroy()");
		stopLoggingTimer();
		stopReceiveDataThread();
		if(mDB!=null) {
			mDB.close();
			mHelper.close();
		}
		super.onDestroy();
	}

	// Appends a space and CRLF to the data when sending
	public void sendData(String str)
	{
		// Writes nothing unless service discovery has finished and set STATE_CONNECTED.
		if(mConnectionState==STATE_CONNECTED)
		{
			String sendstr = str + " \r\n";

			mWriteCharacteristic.setValue(sendstr);
			writeCharacteristic(mWriteCharacteristic);
			Log.e(TAG,"sendData() = " + str);
		}
	}

	/**
	 * Sends the string exactly as given, with no terminator added.
	 */
	public void sendData2(String str)
	{
		if(mConnectionState==STATE_CONNECTED)
		{
			mWriteCharacteristic.setValue(str);
			writeCharacteristic(mWriteCharacteristic);
			Log.e(TAG,"sendData() = " + str);
		}
	}

	private void showPopup()
	{
		// Any popup instance that is already showing is finished first, so only the newly started
		// one stays open.
		Change_Popup objPopupActivity=(Change_Popup)Change_Popup.PopupActivity;
		if(objPopupActivity!=null)
			objPopupActivity.finish();

		Intent intent=new Intent(this,Change_Popup.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		PendingIntent appIntent=PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_ONE_SHOT);

		try
		{
			appIntent.send();
		}
		catch(PendingIntent.CanceledException e)
		{
			String msg=e.getMessage();
		}
	}

	/**
	 * Filled by readPreference and read by checkAlarm. Other classes can change them directly
	 * because they are public and static.
	 */
	public static boolean ext_alarm_use=false;
	public static boolean int_alarm_use=false;
	public static String ext_alarm_unit="C";
	public static String int_alarm_unit="C";
	public static float ext_lower_value=0;
	public static float ext_upper_value=0;
	public static float int_lower_value=0;
	public static float int_upper_value=0;

	/**
	 * Defaults when no preference is stored: alarms off, unit "C", and all limits 0.
	 */
	private void readPreference()
	{
		SharedPreferences sf=getSharedPreferences("Snap-on_TEMP200",MODE_PRIVATE);
		ext_alarm_use=sf.getBoolean("ext_alarm_use",false);
		int_alarm_use=sf.getBoolean("int_alarm_use",false);
		ext_alarm_unit=sf.getString("ext_alarm_unit","C");
		int_alarm_unit=sf.getString("int_alarm_unit","C");
		ext_lower_value=sf.getFloat("ext_lower_value",0);
		ext_upper_value=sf.getFloat("ext_upper_value",0);
		int_lower_value=sf.getFloat("int_lower_value",0);
		int_upper_value=sf.getFloat("int_upper_value",0);
	}

	/**
	 * Makes checkCTIDChange only record the first line it sees. It must be set to true again
	 * before the first line of a new session.
	 */
	public static boolean isFirstData=true;
	public static final byte Bstatus=0;
	public static final byte Hstatus=-1;

	public static final String CRLF="\r\n";
	public static final char CR='\r';
	public static final char LF='\n';

	/**
	 * The three start bytes that begin every frame. They match the header ReceiveDataThread looks
	 * for.
	 */
	public static final byte SF1=1;
	public static final byte SF2=2;
	public static final byte SF3=3;

	byte[] protocol=null;
	int array_len=0;

	/**
	 * Frame layout: bytes 0 to 2 are the start bytes, byte 3 is the length of the rest, bytes 4 to
	 * 6 are zero, and byte 7 is the number of non-empty blocks. Each non-empty block follows as
	 * its length byte and then its bytes, and the checksum is the last byte.
	 */
	public void makeProtocol(String sf,String bsize,String bcontent,String hsize,String hinfo,String dsize)
	{
		int[] size=new int[6];
		String[] msg=new String[6];

		for(int i=0;i<6;i++)
		{
			size[i]=0;
			msg[i]="";
		}

		msg[0]=sf;
		msg[1]=bsize;
		msg[2]=bcontent;
		msg[3]=hsize;
		msg[4]=hinfo;
		msg[5]=dsize;

		size[0]=msg[0].length();
		size[1]=msg[1].length();
		size[2]=msg[2].length();
		size[3]=msg[3].length();
		size[4]=msg[4].length();
		size[5]=msg[5].length();

		int nonzerocount=0;

		for(int i=0;i<6;i++)
		{
			if(size[i]>0)
			{
				nonzerocount=nonzerocount+1;   // calculate the non-zero count
			}
		}

		// Counts one length byte per non-empty block, one block-count byte, the data bytes and one
		// checksum byte. Example: sf="A", bcontent="BC", all others empty gives 2+1+3+1=7, so
		// array_len is 14.
		int array_len_1=nonzerocount+1+size[0]+size[1]+size[2]+size[3]+size[4]+size[5]+1;
		array_len=7+array_len_1;

		Log.e(TAG,"array_len : "+array_len);

		protocol=new byte[array_len];

		protocol[0]=SF1;
		protocol[1]=SF2;
		protocol[2]=SF3;

		// The same count that the receive side adds 7 to when it works out the frame length.
		protocol[3]=(byte)array_len_1;

		protocol[4]=0;
		protocol[5]=0;
		protocol[6]=0;

		protocol[7]=(byte)nonzerocount;

		int next=8;

		int index;
		int indexd=next;

		// Each non-empty block is written as its length byte followed by its bytes
		for(index=0;index<6;index++)
		{
			if(size[index]==0)
				continue;

			// In the example, index 8 holds 1 followed by 'A', and index 10 holds 2 followed by
			// 'B' and 'C', which leaves index 13 for the checksum.
			protocol[indexd]=(byte)size[index];

			byte[] array2=msg[index].getBytes();

			indexd=indexd+1;

			for(int i=0;i<size[index];i++)
			{
				protocol[indexd]=array2[i];

				indexd=indexd+1;
			}
		}

		byte[] protocol1=null;
		// The checksum covers byte 3 up to and including the last byte, which is still zero at
		// this point because the array is new.
		protocol1=Arrays.copyOfRange(protocol,3,array_len); // protocol4 ~ protocol (array_len-1)
		byte check=Convert.calculateCheckSum(protocol1);

		protocol[array_len-1]=check;

		// The frame is always built and kept in protocol and array_len, but it is sent only once
		// service discovery has set STATE_CONNECTED.
		if(mConnectionState==STATE_CONNECTED)
		{
			mWriteCharacteristic.setValue(protocol);
			writeCharacteristic(mWriteCharacteristic);
		}
	}
}
