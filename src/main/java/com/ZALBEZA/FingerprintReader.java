/*
 * Wraps the LAPI native fingerprint library. initialize() uses su to hand the USB device nodes to
 * this app, opens the device and keeps its handle in deviceHandle. The capture calls pass that
 * handle to LAPI, and closeDevice() releases it. Device type 7 uses the socket-only open and the
 * Std quality, template and compare functions. Other types use the vendor/product open and the
 * width/height variants, and they also create an empty file named after the device's register ID.
 */
package com.ZALBEZA;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class FingerprintReader {
	
	/** Return codes */
	private static int ERROR_NONE          = 0x10000000 -16;	
	
	private static int ERROR_DEVICE_OPEN      = 0x10000000 -15;
	
	private static int ERROR_DEVICE_CLOSED    = 0x10000000 -14;	

    private static int ERROR_TIMEOUT         = 0x10000000 -12;
	
	private static int ERROR_BUSY            = 0x10000000 -11;
	
	private static int ERROR_NO_FINGER       = 0x10000000 -9;
	
	private static int ERROR_BAD_IMAGE       = 0x10000000 -8;
	
	private static int ERROR_BAD_TEMPLATE    = 0x10000000 -7;
	
	private static int ERROR_MEMORY          = 0x10000000 -240;
	
	private static int ERROR_BUFFER          = 0x10000000 -239;
	
	private static int RESULT_OK           = 0x00FFFF12;
	
	private static int RESULT_FAIL         = 0x00FFFF14;
	
	private static int RESULT_BUSY         =	0x00FFFF15;
	
	private static int RESULT_TIMEOUT      = 0x00FFFF18;
	
	private static int RESULT_NO_FINGER    = 0x00FFFF21;
	
	private static int RESULT_BAD_IMAGE    = 0x00FFFF23;
	
	private static int RESULT_BAD_TEMPLATE = 0x00FFFF24;
	
	private static int RESULT_MEMORY       = 0x00FFFF25;
	
	private static int RESULT_BUFFER       = 0x00FFFF26;
	
	private static int RESULT_UNKNOWN      =	0x00FFFF29;

	private static int STATUS_IDLE = 1;
	private static int STATUS_OPEN = 2;
	private static int STATUS_CAPTURE = 3;
	private static int STATUS_COMPARE = 4;
	private static int STATUS_CREATE = 5;
	private static int STATUS_CLOSE = 6;
	private static int STATUS_ERROR = 7;
	private static int STATUS_RESET = 8; 


 	private int statusCode;
 	private int lastError;
	private int flags;
 
	private int retries;
	private int quality;
	private LAPI lapiDevice;
	private int usbFd=0;
	private long deviceHandle=-1;
	private Handler handler;
    /**
     * Holds 320 × 288 = 92160 bytes, the same count as LAPI's 256 × 360 image. readImageBuffer()
     * refills and returns this one array, so each capture overwrites the previous one.
     */
    private byte[] imageBuffer = new byte[320 * 288];
    private int deviceType=0;
    
	private static int TIMEOUT_SHORT = 12;
	
	/**
	 * Evaluates to 256 - 156 = 100.
	 */
	private static int TIMEOUT_LONG = 0x0100 - 156;
    
	/**
	 * With a null context nothing is set, so lapiDevice stays null and deviceType stays 0. Any
	 * device method on such an instance would then throw NullPointerException.
	 */
	public FingerprintReader(Activity context, Handler handler,int id) {
		if(context==null)
			return;
    	lapiDevice = new LAPI(id);
    	deviceType=id;
    }
    
    public final boolean initialize() {
       	Process process = null;
       	DataOutputStream os = null;
       	DataInputStream is = null;
           
       	try {
			// Any failure in the su step, including exec itself failing, is swallowed, and the
			// device open below is still attempted.
			process = Runtime.getRuntime().exec("/system/xbin/su");
			os = new DataOutputStream(process.getOutputStream());
	    	is = new DataInputStream(process.getInputStream());
			// the USB device nodes go to this app, not to every app
			os.writeBytes("/system/bin/chown " + android.os.Process.myUid() + " /dev/bus/usb/*/* \n");
	    	// Exit ends the su shell, so waitFor() returns instead of blocking on an open shell.
	    	os.writeBytes(" exit \n");
	    	os.flush();
	    	process.waitFor();
		} catch (Exception e) {
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
				// If exec threw, process is null and this line throws NullPointerException, which
				// the inner catch absorbs.
				process.destroy();
			} catch (Exception e) {
			}
		} 
           
        String get_version= lapiDevice.GetVersion();
        Log.e("Initialize", " GetVersion  "+get_version);
        Log.e("Initialize", " m_fdUSB  "+0);
           
		// Open the device.				
		if(deviceType==7)
		{
			// This one-argument overload is protected in LAPI; it is reachable here because both
			// classes share the package.
			deviceHandle = lapiDevice.OpenDevice(0);
		}
		else{
			// Passes vid 1155, pid 22304 and socket 0, following LAPI's parameter names.
			deviceHandle =lapiDevice.OpenDevice(1155,22304,0); 
		}
		
		Log.e("Initialize", " m_hDevice ---> "+ deviceHandle);
		
		// Handles above 0 or below -4 count as opened, while -4 to 0, including the initial -1,
		// mean failure. closeDevice() applies the same test.
		if (deviceHandle>0 || deviceHandle < -4) { 
				
			if(deviceType!=7)
			{
				String usbId = lapiDevice.GetRegisterID(deviceHandle);
	            Log.e("Environment.MEDIA_MOUNTED", " mounted");
	            // The storage state is queried but the marker file is written regardless.
	            Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    			// Creates an empty file at /mnt/sdcard/Android/<register ID>. Failures such as a
    			// missing directory are ignored and do not change the true result.
    			File pathFile = new File("/mnt/sdcard/");
    			File file = new File(pathFile, "Android");
    			File Dir = new File(file, usbId);
    			try {
    				FileOutputStream out = new FileOutputStream(Dir);
    				out.close();
    			} catch (Exception e){
    		
    			}
				Log.e("Initialize", " usbId ---> "+usbId);						
			}
			return true;	
		}
        
        return false;
    }

  
    public final void closeDevice() { 
    	// Resetting the handle to -1 makes a second call skip CloseDevice, and usbFd is cleared
    	// either way.
    	if(deviceHandle>0 || deviceHandle < -4){
    		Log.e("Finalize", " m_hDevice ---> "+ deviceHandle);
    		lapiDevice.CloseDevice(deviceHandle);
    		deviceHandle = -1;
  		}
	    Log.e("Finalize", " m_fdUSB ---> "+ 0);
	    this.usbFd = 0;
    }
 


    public final int getImage(byte[] m_binImage) { 
		// Fills the caller's array with a frame and passes LAPI's return code through unchanged.
		return lapiDevice.GetImage(this.deviceHandle,m_binImage);
		
    }

	private byte[] readImageBuffer() { 
		
		lapiDevice.GetImage(this.deviceHandle,imageBuffer);
		return imageBuffer;
	}

	private int IsPressFinger(byte[] m_binImage) { 
		return lapiDevice.IsPressFinger(m_binImage);
	}

	public final int GetImageQuality(byte[] pImage, int nWidth, int nHeight) {
		// Type 7 ignores nWidth and nHeight and uses the Std quality measure.
		if(deviceType==7)
		{
			return lapiDevice.GetImageStdQuality(pImage);
		}
		else
		{
			return lapiDevice.GetImageQuality(pImage, nWidth, nHeight);
		}
	}
	private int IsPressFinger(byte[] pImage, int nWidth, int nHeight, int nFingerCheckStep) {
		return lapiDevice.IsPressFinger(pImage, nWidth, nHeight, nFingerCheckStep);
	}

	public final int CreateTemplate(byte[] m_binImage, int w_nWidth,
			int w_nHeight, byte[] p_pTemplate) { 
		// Type 7 builds templates with the Std function and other types with the width/height one.
		// CompareTemplates picks its comparer by the same deviceType, so both templates must come
		// from one path.
		if(deviceType==7)
		{
			return  lapiDevice.CreateStdTemplate(m_binImage, p_pTemplate);
		}
		else
		{
			return lapiDevice.CreateTemplate(m_binImage, w_nWidth, w_nHeight,
					p_pTemplate);
		} 
	}

	/**
	 * Returns the native score as a float; deciding what counts as a match is left to the caller.
	 */
	public final float CompareTemplates(byte[] p_pTemplate1,
			byte[] p_pTemplate2) {
		if(deviceType==7)
		{
			return lapiDevice.CompareStdTemplates(p_pTemplate1, p_pTemplate2);
		}
		else
		{
			return lapiDevice.CompareTemplates(p_pTemplate1, p_pTemplate2);
		} 
	}

	private int getImageWidth() { 
		return LAPI.getImageWidth();
	}

	private int getImageHeight() {
		return LAPI.getImageHeight();
	}
	
	/**
	 * Repeats the marker-file step of initialize() for a given serial number.
	 */
	private void createMarkerFile(String SerialNo){
 
		Log.e("Environment.MEDIA_MOUNTED", " mounted");
		// The storage state is queried but the marker file is written regardless.
		Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		File pathFile = new File("/mnt/sdcard/");
		File file = new File(pathFile, "Android");
		File Dir = new File(file, SerialNo);
		try {
			FileOutputStream out = new FileOutputStream(Dir);
			out.close();
		} catch (Exception e){
	
		}
	}
	private static String getSDPath(){ 
		
		Log.e("Environment.MEDIA_MOUNTED", " mounted");
		// Returns "/mnt/sdcard/" whether or not external storage is mounted.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
				return "/mnt/sdcard/";
		}else{
			return  "/mnt/sdcard/";
		}
	}  

	/**
	 * Leaves lapiDevice null, so the device methods need an instance built by the three-argument
	 * constructor.
	 */
	public FingerprintReader() {
	}

}
