package com.calralor.EEDM596F;

/**
 * UUIDs of the meter's GATT attributes that BLEService looks up.
 */
public class BLEGattAttributes {
	// 측정값 알림 characteristic (세 번째 서비스의 첫 번째 characteristic)
	public static final String IVT_MEASUREMENT = "0000fff1-0000-1000-8000-00805f9b34fb";
	// 표준 Client Characteristic Configuration descriptor (0x2902)
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
