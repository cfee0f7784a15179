/*
 * Declares methods backed by the native IDFpr library, which is loaded once when the class
 * initializes; they take image buffers plus arrays for sizes, scores and a version string. A
 * UsbController supplied through setUsbController carries the USB traffic, and the private send
 * methods pass their arguments to its writeCommand and readCommand.
 */
package com.example.idfpr;

public class NativeAPI {
	static {
		System.loadLibrary("IDFpr");
	}
	
	public native int FpBegin();
	public native int FpEnd();
	
	public native int FpCaptureImage(byte[] imgData, int[] nWidth, int[] nHeight);
	public native int FpGetVersion(byte[] szVersion);
	public native int FpGetQualityScore(byte[] imgData, byte[] nScore);
	public native int FpImageMatch (byte[] bImg1, byte[] bImg2, float[] fScore);
	
	private UsbController usbController;
	private static int defaultFlag = 1;
	private static int defaultOffset = -9;
	private static int bufferSize = 512;
	private static int chunkSize = 256;
	private static int timeoutMillis = 360;
	
    /**
     * Must run before sendWriteCommand or sendReadCommand, because both dereference usbController
     * without a null check.
     */
    public final void setUsbController(UsbController usb) {
    	usbController = usb;
    }

    private int sendWriteCommand(byte[] pCDB, int nCDBLen, byte[] pData, int nDataLen, int nTimeOut) {
    	// Turns the controller's boolean result into 1 on success and 0 on failure; readCommand is
    	// handled the same way below.
    	return usbController.writeCommand(pCDB, nCDBLen, pData, nDataLen, nTimeOut) ? 1 : 0;
    }
    
    private int sendReadCommand(byte[] pCDB, int nCDBLen, byte[] pData, int nDataLen, int nTimeOut) {
    	return usbController.readCommand(pCDB, nCDBLen, pData, nDataLen, nTimeOut) ? 1 : 0;
    }
}
