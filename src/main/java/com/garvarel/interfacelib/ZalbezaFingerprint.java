/*
 * Adapts a FingerprintReader to the FingerprintDevice interface for a reader whose images are
 * fixed at 256 by 360 pixels. The reader is given a Handler that does nothing, so any messages it
 * posts are ignored. Init_Fp calls initialize and UnInit_Fp closes the reader. UpFpimage captures,
 * turns the raw image 180 degrees into the caller's buffer and grades its quality; CreateTemplate,
 * Match and ImgMatch turn the reader's scores into pass/fail codes or scaled integers. showimg
 * wraps a raw image in an 8-bit BMP for display, and several methods return fixed values.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ZALBEZA.FingerprintReader;

import java.util.Arrays;

final class ZalbezaFingerprint implements FingerprintDevice {
    private FingerprintReader device = null;
    private boolean opened;
    /**
     * Logs at error level under a single tag, whatever the message.
     */
    private static void logDebug(String string){
        Log.e("test--->","  "+ string);
    }
    /**
     * handler is already set here even though it is declared below, because field initializers run
     * before the constructor body.
     */
    public ZalbezaFingerprint(Activity activity, int idLapi) {
        device = new FingerprintReader(activity, handler, idLapi);
    }

    /**
     * It has no message handling. The no-argument Handler constructor binds it to the Looper of
     * the thread that creates this object, so construction throws on a thread without a Looper.
     */
    private final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
        }
    };

    @Override
    public final String ZAZ_Version(){
        return "v1.1";
    }

    @Override
    public final boolean Init_Fp()
    {
        // Returns the reader's initialize result directly, with no retry.
        boolean bOpen = device.initialize();
        logDebug("bOpen  =" +bOpen);
        return bOpen;
    }

    @Override
    public final boolean UnInit_Fp() {
        // Closes the reader and always reports true.
        device.closeDevice();
        return true;
    }

    @Override
    public final boolean IsFingerPress()
    {

        // Always returns false, whatever the reader's state.
        return false;
    }

    @Override
    public final int UpFpimage(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight){
        // Ignores the incoming sizes and sets them to 256 and 360, so m_binImage must hold at
        // least 92,160 bytes. The getImage result is only logged and never changes the outcome.
        // The method returns 1 for a quality above 30 and 0 otherwise, so 31 gives 1 and 30 gives
        // 0.
        byte[] rawImage = new byte[256*360];
        Log.e("GetImage", "test ");
        int getImageResult = device.getImage(rawImage);
        Log.e("GetImage", "test ok" + getImageResult);
        w_nWidth[0] = 256;
        w_nHeight[0] = 360;
        Log.e("GetImageQuality", "test ");
        int quality = device.GetImageQuality(rawImage,w_nWidth[0],w_nHeight[0]);
        Log.e("GetImageQuality", "test ok");
        int i,j; //i:图像的高,j:图像的宽
        // Output row i, column j takes raw row 359 - i, column 255 - j, which turns the image 180
        // degrees. Shifting left by 8 multiplies by the 256-byte row width, so i = 1, j = 0 writes
        // index 256 from raw index 358·256 + 255 = 91,903.
        for(i=0;i<360;i++)
            for(j=0;j<256;j++)
                m_binImage[(i<<8)+j] = rawImage[((359-i)<<8)+(255-j)];

        if(quality>30) {
           return 1;
        }else{
           return 0;
        }
    }

    /**
     * Uses the same BMP wrapping as NativeFingerprint: header, gray palette, bottom-up rows padded
     * to 4 bytes, then decoding into image[0]. With the 256×360 size set by UpFpimage, no padding
     * is needed and 93,238 bytes are decoded.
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
        System.arraycopy(m_btHead, 0, m_bmpImage, 0, 14 + 40 + 1024);
        if (iImageStep == iImageX)
        {
            //像素是4字节对齐的，可以直接COPY
            for (i = 0; i < iImageY; i++)
            {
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
                System.arraycopy(m_binImage, (iImageY - i - 1) * iImageX, m_bmpImage,
                        1078 + i * (iImageX + iTep), iImageX);
                System.arraycopy(w_bTemp, 0, m_bmpImage, 1078 + i * (iImageX + iTep)
                        + iImageX, iTep);
            }
        }
        image[0] = BitmapFactory.decodeByteArray(m_bmpImage, 0, iImageSize);
    }

    /**
     * Writes the same BMP into Output and returns its byte count, leaving decoding to the caller.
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

    @Override
    public final int CreateTemplate(byte[] m_binImage, int w_nWidth, int w_nHeight, byte[] p_pTemplate){
        int res = device.CreateTemplate(m_binImage,w_nWidth,w_nHeight,p_pTemplate);
        Log.e("CreateTemplate", "CreateTemplate  =  " + res);
        // The reader's result is treated as a score: above 35 returns 1 and anything else returns
        // 0, so exactly 35 fails.
        if(res>35) {
            return 1;
        }else{
            return 0;
        }
    }

    @Override
    public final int Match(byte[] p_pTemplate1, byte[] p_pTemplate2, int[] scores){
       // Returns the comparison result scaled by 100 and truncated, so 0.734 gives 73; unlike
       // ImgMatch, it never writes scores.
       float res = device.CompareTemplates(p_pTemplate1,p_pTemplate2);
        Log.e("Match", "Match  =  " + res);
        return (int)(res*100);
    }

    @Override
    public final int ImgMatch(byte[] m_binImage, byte[] p_pTemplate, int[] scores){
        // A template is built from the image at the fixed 256×360 size that UpFpimage produces;
        // the CreateTemplate result is ignored before the comparison.
        byte[] matchchar= new byte[1024];
        device.CreateTemplate(m_binImage,256,360,matchchar);
        float res = device.CompareTemplates(matchchar,p_pTemplate);
        Log.e("CompareTemplates ", "  res   =" + res);
        scores[0] = (int)(res*100);
        // The scaled score is written to scores[0]. Above 30 counts as a match and returns 1.
        if(scores[0]>30) {
            return 1;
        }else{
            return 0;
        }
    }

    @Override
    public final int search(byte[] data, int[] index, int[] score) {
        // Returns -127 without searching; saveTemplate returns the same code.
        return -127;
    }

    @Override
    public final int GetFBdata(byte[] data, int[] width, int[] height, int[] size) {
        // Reports 1 without filling any of the output arrays.
        return 1;
    }

    @Override
    public final int saveTemplate(byte[] data, byte[] template, int[] index, int[] size) {
        return -127;
    }

    @Override
    public final int DelFp(int num){
        return 0;
    }

    @Override
    public final int EmptyFp(){
        return 0;
    }

    @Override
    public final String ReadParameters()
    {
        // Fixed text; nothing is read from the reader.
        return "指纹库大小:\r\n产品型号:LD8800\r\n软件版本:Version 3.0.0.1\r\n生产厂商: 示例电子";
    }

    @Override
    public final int ImageQuality(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight){
        // Unlike NativeFingerprint, this asks the reader for the quality score, using the sizes in
        // the first element of each array.
        return device.GetImageQuality(m_binImage,w_nWidth[0],w_nHeight[0]);
    }

    @Override
    public final String getDeviceType() {
        // Fixed identifier that tells this reader kind apart from NativeFingerprint's.
        return "ID-SF";
    }

}
