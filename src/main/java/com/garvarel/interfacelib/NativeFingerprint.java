/*
 * Adapts a USB fingerprint reader, driven through NativeAPI, to the FingerprintDevice interface.
 * The constructor creates a UsbController with usbListener as its callback. The listener's
 * onConnected hands the controller to nativeApi and restarts the native session with FpEnd then
 * FpBegin, which sets fingerReady; the other two callbacks clear fingerReady. Init_Fp either
 * starts a device search or restarts a session that is already connected, and UnInit_Fp
 * disconnects and ends it. Capture, quality scoring and image matching go to nativeApi, showimg
 * wraps raw grayscale pixels in an 8-bit BMP so BitmapFactory can decode them, and several
 * interface methods return fixed values.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.example.idfpr.ConnectionListener;
import com.example.idfpr.NativeAPI;
import com.example.idfpr.UsbController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

final class NativeFingerprint implements FingerprintDevice {
    UsbController device;
    /**
     * Written by the three connection callbacks and by Init_Fp; it becomes true only when FpBegin
     * has returned 1.
     */
    boolean fingerReady = false;
    NativeAPI nativeApi;
    private Activity activity;
    private Context context;
    public NativeFingerprint(Activity activity) {
        nativeApi = new NativeAPI();
        this.activity = activity;
        // device has no initializer, so it is still null here and this branch is always taken;
        // usbListener is already assigned because field initializers run before the constructor
        // body, whatever their textual order.
        if (device == null) {
            // 初始化USB设备
            device = new UsbController(activity, usbListener, 8201, 30264);
        }
    }
    /**
     * Each callback sets fingerReady, so this listener is what reports the outcome of a search
     * started by findDevice.
     */
    private final ConnectionListener usbListener = new ConnectionListener() {
        @Override
        public final void onConnected() {
            // 连接成功
            nativeApi.setUsbController(device);
            // FpEnd is called first and its result is discarded; only FpBegin's result, where 1
            // means success, decides fingerReady.
            int w_nRet = nativeApi.FpEnd();
            w_nRet = nativeApi.FpBegin();
            if (w_nRet == 1) {
                // The string concatenation puts a literal 0 before the code, so a return of 1 is
                // logged as 01.
                Log.d("SplInitialize","success ----- > 0"+w_nRet);
                fingerReady = true;
            } else {
                Log.d("SplInitialize","error ----- > 0"+w_nRet);
                fingerReady = false;
            }
        }
        @Override
        public final void onDisconnected() {
            //PERMISSION DENIED
            Log.d("onUsbPermissionDenied", "Permission denied!");
            fingerReady = false;
        }

        @Override
        public final  void onDeviceNotFound() {
            Log.d("onUsbPermissionDenied", "Can not find usb device!");
            fingerReady = false;
        }
    };
    /**
     * Fixed version string; the device is not queried.
     */
    @Override
    public final String ZAZ_Version(){
        return "v1.0";
    }

    /**
     * There are three outcomes. With no controller it returns false. With a controller that is not
     * yet connected it starts findDevice and returns true at once, before any callback has
     * reported, so true there means only that the search began. With a connected controller it
     * restarts the native session and returns true only if FpBegin gives 1.
     */
    @Override
    public final boolean Init_Fp()
    {

        if (device != null) {
            if (!device.isConnected()) {
                device.findDevice();
                Log.d("Init_Fp","Success init usb  ---1");
                return true;
            } else {
                nativeApi.FpEnd();
                int w_nRet = nativeApi.FpBegin();
                if (w_nRet == 1) {
                    Log.d("SplInitialize","success ----- > 0"+w_nRet);
                    fingerReady = true;
                    return true;
                } else {
                    // A failed restart marks the reader not ready, releases the controller, replaces
                    // it and searches again; the result is what the callbacks then report.
                    fingerReady = false;
                    device.disconnect();
                    device = new UsbController(activity, usbListener, 8201, 30264);
                    device.findDevice();
                    return fingerReady;
                }

            }
        } else {
            Log.d("SplInitialize","sssddd ----- > 0");
            return false;
        }
    }

    /**
     * Disconnects before ending the native session, and reports success only if FpEnd returns 1;
     * device is never null here, because the constructor sets it and Init_Fp only ever replaces it
     * with a new controller.
     */
    @Override
    public final boolean UnInit_Fp() {
        device.disconnect();
        return nativeApi.FpEnd() == 1;
    }

    /**
     * Always returns false, whatever the reader's state.
     */
    @Override
    public final boolean IsFingerPress()
    {
        return false;
    }

    /**
     * Captures into the caller's buffer and size arrays, then scores the image. A capture result
     * other than 1 is passed back unchanged; otherwise the method returns 1 for a score above 50
     * and -1 for anything else, so a score of 60 gives 1 and 50 gives -1. pScore is a signed byte,
     * so values 128 to 255 compare as negative and give -1.
     */
    @Override
    public final int UpFpimage(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight){
        byte[] pScore = new byte[1];
        int w_nRet = nativeApi.FpCaptureImage(m_binImage, w_nWidth, w_nHeight);
        if (w_nRet != 1) {
            return w_nRet;
        }
        nativeApi.FpGetQualityScore(m_binImage, pScore);
        Log.e("pScore " ,"      =   "+pScore[0]);
        if (pScore[0] > 50){
            return 1;
        }else{
            return -1;
        }
    }

    /**
     * Builds an uncompressed 8-bit grayscale BMP from top-down raw pixels in a 1,024,000-byte
     * scratch buffer and decodes it into image[0]. The header is 14 + 40 bytes, followed by a
     * palette of 256 four-byte entries, 1078 bytes in all. The scratch buffer must hold 1078 plus
     * the padded row size times the height, or arraycopy throws.
     */
    @Override
    public final void showimg(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight, Bitmap[] image){
        byte[] m_bmpImage = new byte[1024*1000];
        int iImageX = w_nWidth[0]; //x轴大小
        int iImageY = w_nHeight[0]; //y轴大小
        int iYi;
        byte[] w_bTemp = new byte[4];
        byte[] m_btHead = new byte[14 + 40 + 1024];
        byte[] m_btHeadTemplate = new byte[54];
        // These are BMP header fields. Bytes 10 and 11 give the pixel-data offset 54 + 4·256 =
        // 1078, byte 14 gives the 40-byte info header size, byte 26 one plane and byte 28 eight
        // bits per pixel; all other bytes stay zero.
        m_btHeadTemplate[0] = 66 ;
        m_btHeadTemplate[1] = 77 ;
        m_btHeadTemplate[10] = 54 ;
        m_btHeadTemplate[11] = 4 ;
        m_btHeadTemplate[14] = 40 ;
        m_btHeadTemplate[26] = 1 ;
        m_btHeadTemplate[28] = 8 ;
        Arrays.fill(w_bTemp, (byte)(0));
        System.arraycopy(m_btHeadTemplate, 0, m_btHead, 0, m_btHeadTemplate.length);
        int iImageStep;
        // BMP rows are padded to a multiple of 4 bytes: a width of 254 gives 254 + (4 - 2) = 256,
        // while a width of 256 stays 256.
        if ((iImageX % 4) != 0)
            iImageStep = iImageX + (4 - iImageX % 4);
        else
            iImageStep = iImageX;
        // This is the byte count passed to the decoder; for 256×360 it is 1078 + 256·360 = 93,238.
        int iImageSize = 1078 + iImageStep * iImageY;
        int i;
        // Width and height are stored little-endian at offsets 18 and 22, lowest byte first; a
        // width of 256 becomes the bytes 0, 1, 0, 0.
        m_btHead[18] = (byte) (iImageX);
        m_btHead[19] = (byte) (iImageX >> 8);
        m_btHead[20] = (byte) (iImageX >> 16);
        m_btHead[21] = (byte) (iImageX >> 24);
        m_btHead[22] = (byte) (iImageY);
        m_btHead[23] = (byte) (iImageY >> 8);
        m_btHead[24] = (byte) (iImageY >> 16);
        m_btHead[25] = (byte) (iImageY >> 24);
        //修改颜色表
        for (i = 54,iYi=0; i < 1078; i+=4,iYi ++)
        {
            // Palette entry n holds gray level n in its blue, green and red bytes with a zero
            // fourth byte, so each pixel byte displays as its own gray value.
            m_btHead[i] =(byte)(iYi);
            m_btHead[i + 1] = (byte)(iYi);
            m_btHead[i + 2] = (byte)(iYi);
            m_btHead[i + 3] = 0;
        }
        //将COPY数据到输出中
        System.arraycopy(m_btHead, 0, m_bmpImage, 0, 14 + 40 + 1024);
        if (iImageStep == iImageX)
        {
            //像素是4字节对齐的，可以直接COPY
            for (i = 0; i < iImageY; i++)
            {
                // BMP with a positive height stores the bottom row first, so output row i takes
                // input row iImageY - i - 1.
                System.arraycopy(m_binImage, (iImageY - i - 1) * iImageX, m_bmpImage,
                        1078 + i * iImageX, iImageX);
            }
        }
        else
        {
            //像素不是4字节对齐的，赋0补齐
            int iTep=iImageStep-iImageX;
            for (i = 0; i < iImageY; i++)
            {
                // Each output row is iImageStep bytes long: the iImageX pixels are copied, then
                // iTep zero bytes from w_bTemp fill the row; iTep is at most 3, so the 4 zeros are
                // enough.
                System.arraycopy(m_binImage, (iImageY - i - 1) * iImageX, m_bmpImage,
                        1078 + i * (iImageX + iTep), iImageX);
                System.arraycopy(w_bTemp, 0, m_bmpImage, 1078 + i * (iImageX + iTep)
                        + iImageX, iTep);
            }
        }
        // Only the first iImageSize bytes of the scratch buffer are decoded; BitmapFactory returns
        // null if it cannot decode them.
        image[0] = BitmapFactory.decodeByteArray(m_bmpImage, 0, iImageSize);
    }

    /**
     * Performs the same BMP construction as showimg but writes into the caller's Output array and
     * returns the number of bytes to use, leaving decoding to the caller; Output must hold at
     * least that many bytes.
     */
    private static int rawToBmp(byte[] Input,byte[] Output, int iImageX, int iImageY)
    {
        int iYi;
        byte[] w_bTemp = new byte[4];
        byte[] m_btHead = new byte[14 + 40 + 1024];
        byte[] m_btHeadTemplate = new byte[54];
        m_btHeadTemplate[0] = 66 ;
        m_btHeadTemplate[1] = 77 ;
        m_btHeadTemplate[10] = 54 ;
        m_btHeadTemplate[11] = 4 ;
        m_btHeadTemplate[14] = 40 ;
        m_btHeadTemplate[26] = 1 ;
        m_btHeadTemplate[28] = 8 ;
        Arrays.fill(w_bTemp, (byte)(0));
        System.arraycopy(m_btHeadTemplate, 0, m_btHead, 0, m_btHeadTemplate.length);
        int iImageStep;
        if ((iImageX % 4) != 0)
            iImageStep = iImageX + (4 - iImageX % 4);
        else
            iImageStep = iImageX;
        int iImageSize = 1078 + iImageStep * iImageY;
        int i;
        m_btHead[18] = (byte) (iImageX);
        m_btHead[19] = (byte) (iImageX >> 8);
        m_btHead[20] = (byte) (iImageX >> 16);
        m_btHead[21] = (byte) (iImageX >> 24);
        m_btHead[22] = (byte) (iImageY);
        m_btHead[23] = (byte) (iImageY >> 8);
        m_btHead[24] = (byte) (iImageY >> 16);
        m_btHead[25] = (byte) (iImageY >> 24);
        //修改颜色表
        for (i = 54,iYi=0; i < 1078; i+=4,iYi ++)
        {
            m_btHead[i] =(byte)(iYi);
            m_btHead[i + 1] = (byte)(iYi);
            m_btHead[i + 2] = (byte)(iYi);
            m_btHead[i + 3] = 0;
        }
        //将COPY数据到输出中
        System.arraycopy(m_btHead, 0, Output, 0, 14 + 40 + 1024);
        if (iImageStep == iImageX)
        {
            //像素是4字节对齐的，可以直接COPY
            for (i = 0; i < iImageY; i++)
            {
                System.arraycopy(Input, (iImageY - i - 1) * iImageX, Output,
                        1078 + i * iImageX, iImageX);
            }
        }
        else
        {
            //像素不是4字节对齐的，赋0补齐
            int iTep=iImageStep-iImageX;
            for (i = 0; i < iImageY; i++)
            {
                System.arraycopy(Input, (iImageY - i - 1) * iImageX, Output,
                        1078 + i * (iImageX + iTep), iImageX);
                System.arraycopy(w_bTemp, 0, Output, 1078 + i * (iImageX + iTep)
                        + iImageX, iTep);
            }
        }
        return iImageSize;
    }

    /**
     * Writes param as decimal text to a fixed sysfs node. It returns 0 if the node does not exist
     * or an IOException occurs, and 1 after the write and close finish; param 1 writes the single
     * character 1.
     */
    private static int writePowerNode(int param) {
        File fppowerNode;
        String fppowerPath = "/sys/zhwpower/zhw_power_finger";

        BufferedWriter bufWriter = null;
        try {

            fppowerNode = new File(fppowerPath);
            if (!fppowerNode.exists()) {
                return 0;
            }

            bufWriter = new BufferedWriter(new FileWriter(fppowerNode));//以只写方式创建FileWriter对象

            bufWriter.write(Integer.toString(param));//输出字符串参数
            bufWriter.close();

            return 1;

        } catch (IOException ioe) {
            return 0;
        }
    }

    /**
     * Returns 0 without using the reader, as Match, search, GetFBdata, saveTemplate, DelFp and
     * EmptyFp below also do.
     */
    @Override
    public final int CreateTemplate(byte[] m_binImage, int w_nWidth, int w_nHeight, byte[] p_pTemplate){
        return 0;
    }

    @Override
    public final int Match(byte[] p_pTemplate1, byte[] p_pTemplate2, int[] scores){
        return 0;
    }

    /**
     * Matches a raw image against a template in one native call. The float score is truncated
     * toward zero into scores[0], so 72.9 becomes 72, and the native result is returned unchanged.
     */
    @Override
    public final int ImgMatch(byte[] m_binImage, byte[] p_pTemplate, int[] scores){
        float[] score = new float[1];
        int nRet = nativeApi.FpImageMatch(m_binImage, p_pTemplate, score);
        scores[0] = (int) score[0];
        Log.e("ImgMatch","nRet  = "+nRet + " Image Score "+scores[0]);
        return nRet;
    }

    @Override
    public final int search(byte[] data, int[] index, int[] score) {
        return 0;
    }

    private static int defaultCode(){
        return 0;
    }

    @Override
    public final int GetFBdata(byte[] data, int[] width, int[] height, int[] size) {
        return 0;
    }

    @Override
    public final int saveTemplate(byte[] data, byte[] template, int[] index, int[] size) {
        return 0;
    }

    @Override
    public final int DelFp(int num){
        return 0;
    }

    @Override
    public final int EmptyFp(){
        return 0;
    }

    /**
     * Returns null instead of a parameter text.
     */
    @Override
    public final String ReadParameters(){
        return null;
    }

    /**
     * Always reports 100 without inspecting the image, unlike UpFpimage, which asks the native
     * layer for a score.
     */
    @Override
    public final int ImageQuality(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight){
        return 100;
    }

    /**
     * Fixed identifier for this reader kind; ZalbezaFingerprint returns a different one.
     */
    @Override
    public final String getDeviceType() {
        return "ID-10000";
    }

}
