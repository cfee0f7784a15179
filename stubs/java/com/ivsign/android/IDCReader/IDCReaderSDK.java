package com.ivsign.android.IDCReader;

/**
 * STAND-IN for the third-party licensed decoder of the ID card's WLT photo, which can't be had.
 * It holds only the two members that SerialPort calls. Without the licensed decoder no licence
 * data is valid, so the unpack always refuses and writes no photo.
 */
public class IDCReaderSDK {

	/** Initialises the decoder; 0 is success. */
	public static int e() {
		return 0;
	}

	/** Unpacks the WLT data into wltlib/zp.bmp; 1 is success. This stand-in always refuses. */
	public static int a(byte[] wltData, byte[] licData) {
		return -1;
	}
}
