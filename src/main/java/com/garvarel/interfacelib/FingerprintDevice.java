/*
 * Declares the operations a fingerprint module offers: start and release, a finger-present check,
 * capture of a raw image into caller buffers, template extraction, 1:1 matching (template to
 * template, or image to template), 1:N search, and managing the module's template store. Results
 * are written into arrays passed in by the caller, next to an int or boolean return.
 */
package com.garvarel.interfacelib;

import android.graphics.Bitmap;

public interface FingerprintDevice {

	public boolean Init_Fp();

	public boolean UnInit_Fp();
	/**
	 * 手指是否按压
	 */
	public boolean IsFingerPress();
	/**
	 * 采集指纹图像
	 */
	public int UpFpimage(byte[] binImage, int[] width, int[] height);
	/**
	 *  图像显示到屏幕
	 */
	public void showimg(byte[] binImage, int[] width, int[] height,Bitmap[] image);
	/**
	 * 从指纹图像生成指纹特征 
	 */
	public int CreateTemplate(byte[] binImage, int width, int height, byte[] template);
	/**
	 * 1:1
	 */
	public int Match(byte[] templateA, byte[] templateB, int[] result);
	/**
	 * 图像与指纹进行1:1比对
	 * @param binImage 比对的图片
	 * @param template 比对的特征模板数据
	 */
	public int ImgMatch(byte[] binImage, byte[] template, int[] result);
	/**
	 * 指纹和库内所有特征比对
	 */
	public int search(byte[] template, int[] validInfo, int[] matchedId);
	/**  
	 * 取出指纹库数据
	 */
	public int GetFBdata(byte[] gMBIndex,int[] fpcount,int[] erollcount,int[] empty );
	/**
	 * 将指纹模板数据存入库
	 */
	public int saveTemplate(byte[] templateA, byte[] templateB, int[] p_nMatchCount, int[] p_pValidInfo);
	/**
	 * 删除指定指纹
	 */
	public int DelFp(int FpID);
	/**
	 *清空指纹库
	 */
	public int EmptyFp();
	/**
	 * 读取指纹模块参数信息
	 */
	public String  ReadParameters();

	public int ImageQuality(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight);

	/**
	 * ZAZ_api.ZAZ_Version reports this value, not this interface's own ZAZ_Version.
	 */
	public String getDeviceType();

	public String ZAZ_Version();
}
