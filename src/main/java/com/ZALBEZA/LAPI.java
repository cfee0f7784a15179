/*
 * Binds Java to one native fingerprint library, chosen once in the constructor by device id. It
 * declares the native entry points for opening, capturing, templating and comparing, plus the
 * fixed image size that callers read through static getters.
 */
package com.ZALBEZA;

import android.util.Log;

	public class LAPI {
	public LAPI(int id) {
    	deviceType	= id;
    	// Id 6 loads biofp_e_lapj, 7 loads biofp_e_lapg, and any other id loads biofp_e_lapi. A
    	// load failure is only logged, and a native method called later throws
    	// UnsatisfiedLinkError if no loaded library provides it.
    	if(deviceType==6)
    	{
    		try {
    			Log.e("LAPI", "LD_8800_SFZJ");
                System.loadLibrary("biofp_e_lapj");
            } catch (UnsatisfiedLinkError e) {
            	Log.e("LAPI", "biofp_e_lapj  ERROR",e); 
            }
    	}else if(deviceType==7){
    		try {
    			Log.e("LAPI", "LD_8800_SFZG");
                System.loadLibrary("biofp_e_lapg");
            } catch (UnsatisfiedLinkError e) {
            	Log.e("LAPI", "biofp_e_lapg  ERROR",e);
            }
    	}else{
    		try {
    			Log.e("LAPI", "LD_8800_SFZI");
                System.loadLibrary("biofp_e_lapi");
            } catch (UnsatisfiedLinkError e) {
            	Log.e("LAPI", "biofp_e_lapi  ERROR",e);
            }
    	}
    }
    private static String TAG= "LAPI";
    private int deviceType=0;

    public native String GetVersion();
	public native int Initialize();
    public native long OpenDevice(int vid, int pid, int socket);
    public native int CloseDevice(long handle);
    public native String GetRegisterID(long handle);
    public native int GetImage(long handle, byte[] image);
    public native int Calibration(long handle); 
    public native int IsPressFinger(byte[] image); 
    public native int IsPressFinger(byte[] image, int width, int height, int max_comp); 
    public native int CreateTemplate(byte[] image, int width, int height, byte[] tmpl); 
    public native int CreateStdTemplate(byte[] image, byte[] tmpl);
    public native int GetImageQuality(byte[] image, int width, int height);
    public native int GetImageStdQuality(byte[] image);
    public native float CompareTemplates(byte[] piFeatureA, byte[] piFeatureB);
    public native float CompareStdTemplates(byte[] tmpl1, byte[] tmpl2);
    /**
     * Socket-only open that FingerprintReader uses for device type 7.
     */
    protected native long OpenDevice(int socket);
    
    /**
     * A 256 × 360 image, which FingerprintReader reads through getImageWidth() and
     * getImageHeight().
     */
    private static int imageWidth = 256;
	private static int imageHeight = 360;
		
	private static int TRUE = 1;
	private static int FALSE = 0;
	
	private static int state;
	
	public static int getImageWidth() {
		return imageWidth;
	}
	
	public static int getImageHeight() {
		return imageHeight;
	}

	private static int defaultValue = 512;
	private static int minQuality = 50;
	private static int threshold = 35;
	private static int defaultTimeout = 45;
	private static int retryCount = 45;
}
