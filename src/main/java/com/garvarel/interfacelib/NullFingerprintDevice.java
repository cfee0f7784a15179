/*
 * A fingerprint device that does nothing. Each interface method returns false, 0 or null and
 * writes nothing into the caller's arrays, and showimg has an empty body. The one exception is
 * getDeviceType, which returns a fixed name. ZAZ_api selects this class for the MB-10000 type, so
 * fingerprint calls made through the facade on that type finish quietly with zero results.
 */
package com.garvarel.interfacelib;

import android.graphics.Bitmap;

import android_serialport_api.sample.IDCard;

final class NullFingerprintDevice implements FingerprintDevice {

	public NullFingerprintDevice() {
	}

	@Override
	public String ZAZ_Version() {
		// Yields null; ZAZ_api.ZAZ_Version reads getDeviceType instead.
		return null;
	}

	private static int card_power_on() {
		return 0;
	}

	private static int card_power_off() {
		return 0;
	}

	private static int finger_power_on() {
		return 0;
	}

	private static int finger_power_off() {
		return 0;
	}

	private static boolean initDevice() {
		return false;
	}

	private static boolean isDeviceReady() {
		return false;
	}

	private static IDCard ReadCard() {
		return null;
	}

	private static String getIDbaseyinan() {
		return null;
	}

	private static Bitmap getPhotoBmp() {
		return null;
	}

	/**
	 * Returns false, so ZAZ_api.Init_Fp reports failure on this type even though its fingerDevice
	 * is not null.
	 */
	@Override
	public boolean Init_Fp() {
		return false;
	}

	@Override
	public boolean UnInit_Fp() {
		return false;
	}

	@Override
	public boolean IsFingerPress() {
		return false;
	}

	@Override
	public int UpFpimage(byte[] binImage, int[] width, int[] height) {
		return 0;
	}

	/**
	 * Leaves image[] as passed, so a caller reading image[0] gets whatever it already held.
	 */
	@Override
	public void showimg(byte[] binImage, int[] width, int[] height,
			Bitmap[] image) {
		
	}

	private static int getState() {
		return 0;
	}

	private static boolean hasCard() {
		return false;
	}

	private static boolean isCardReady() {
		return false;
	}

	private static boolean DB_DLLALL_User() {
		return false;
	}
	
	private static void resetCard() {
	}

	private static void resetFinger() {
	}

	@Override
	public int CreateTemplate(byte[] binImage, int width, int height,
			byte[] template) {
		return 0;
	}

	@Override
	public int Match(byte[] templateA, byte[] templateB, int[] result) {
		// Returns 0 and leaves result untouched, so callers see the array's previous content.
		return 0;
	}

	@Override
	public int ImgMatch(byte[] binImage, byte[] template, int[] result) {
		return 0;
	}

	@Override
	public int search(byte[] template, int[] validInfo, int[] matchedId) {
		return 0;
	}

	private static int getTemplateCount() {
		return 0;
	}

	@Override
	public int GetFBdata(byte[] gMBIndex, int[] fpcount, int[] erollcount,
			int[] empty) {
		return 0;
	}

	@Override
	public int saveTemplate(byte[] TemplateA, byte[] TemplateB,
			int[] p_nMatchCount, int[] p_pValidInfo) {
		return 0;
	}

	@Override
	public int DelFp(int FpID) {
		return 0;
	}

	@Override
	public int EmptyFp() {
		return 0;
	}

	@Override
	public String ReadParameters() {
		return null;
	}

	@Override
	public int ImageQuality(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight) {
		return 0;
	}

	@Override
	public String getDeviceType() {
		// The name ZAZ_api.ZAZ_Version returns when this class is selected.
		return "MB-10000";
	}

}
