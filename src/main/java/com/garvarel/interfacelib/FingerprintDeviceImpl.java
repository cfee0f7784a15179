/*
 * Wraps a fingerprint module object behind the FingerprintDevice interface: it opens and closes
 * the module, captures a raw image, turns it into an 8-bit grayscale BMP for display, builds and
 * compares templates, and searches, reads and edits the module's stored library. Each device
 * command reports success through its return value and a module error flag in slot 0 of a small
 * int array. Many methods map a bad return to -9 and a nonzero flag to 0. The deviceType given at
 * construction picks between two command variants for image upload and template transfer, and
 * Init_Fp opens the module that the other calls use.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.EvraRia.NETLH_E;
import com.EvraRia.PARA_TABLE;

import java.util.Arrays;

final class FingerprintDeviceImpl implements FingerprintDevice {

    /**
     * Result codes shared by most methods: 1 means the command ran and the module flag was 0, 0
     * means the module reported a failure, and -9 means the command itself did not return 1.
     */
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_FAIL = 0;
    private static final int RESULT_ERROR = -9;

    /**
     * Only the value 5 is tested; every other value selects the 256x360 upload and the Ext
     * template commands.
     */
    private int deviceType = 0;
    private NETLH_E device = null;
    private Activity activity = null;
    private Context context = null;

    /**
     * 构造函数
     *
     * @param act  窗体环境
     * @param type 指纹设备类型：5 与其他值使用不同的指令
     */
    public FingerprintDeviceImpl(Activity act, int type) {
        device = new NETLH_E();
        deviceType = type;
    }


    /**
     * 当前Jar包版本号
     *
     * @return 版本号
     */
    @Override
    public final String ZAZ_Version() {
        return "v1.3";
    }

    /**
     * 1.初始化指纹仪，
     *
     * @return 初始化是否成功，成功为true,失败为false;
     */
    @Override
    public final boolean Init_Fp() {
        // If the first Init fails, CmdDeviceGetChmod(0) is sent and Init is tried exactly once
        // more; the result of that second attempt is returned.
        boolean ret = device.Init();
        if (!ret) {
            device.CmdDeviceGetChmod(0);
            ret = device.Init();
        }
        return ret;
    }

    /**
     * 2.关闭指纹仪
     *
     * @return 关闭是否成功，成功为true,失败为false;
     */
    @Override
    public final boolean UnInit_Fp() {
        return device.Close();
    }


    /**
     * 3.指纹检测， 查询指纹仪是否有输入手指
     *
     * @return 指纹是否按下，有手指则为true，否则为false；
     */
    @Override
    public final boolean IsFingerPress() {
        // Polls by requesting a corrected image; true only when the command returns 1 and the
        // error flag is 0.
        int[] _ErrFlag = new int[1];
        int ret = device.CmdGetRedressImage(_ErrFlag);//检测图像
        if (RESULT_SUCCESS == ret) {
            if (_ErrFlag[0] == 0)//手指按下
                return true;
        }
        return false;
    }

    /**
     * 4.获取指纹原始图像
     *
     * @param _ImageArray 原始图像数据
     * @param w_nWidth    原始图像宽度
     * @param w_nHeight   原始图像高度
     * @return 读取图像是否成功，失败时返回0，成功时返回1， 失败时返回-9；
     */
    @Override
    public final int UpFpimage(byte[] _ImageArray, int[] w_nWidth, int[] w_nHeight) {
        int[] _ErrFlag = new int[1];
        int ret = device.CmdGetRedressImage(_ErrFlag);//检测图像
        if (RESULT_SUCCESS != ret)//指令失败
            return RESULT_ERROR;
        // A command that ran but left a nonzero flag means no finger image was captured, so this
        // returns 0 rather than -9.
        if (0 != _ErrFlag[0])//图像没有读取到
            return RESULT_FAIL;
        // The sizes written here are the ones showimg and CreateTemplate take as input. For type 5
        // that is 256*288 = 73728 bytes of pixels, and for other types 256*360 = 92160.
        if (deviceType == 5) {
            ret = device.CmdUpLoadRedressImage(_ImageArray);
            w_nWidth[0] = 256;
            w_nHeight[0] = 288;
        } else {
            ret = device.CmdUpLoadRedressImage256x360(_ImageArray);
            w_nWidth[0] = 256;
            w_nHeight[0] = 360;
        }
        if (RESULT_SUCCESS != ret)
            return RESULT_FAIL;
        return RESULT_SUCCESS;
    }

    @Override
    public final void showimg(byte[] _ImageArray, int[] w_nWidth, int[] w_nHeight, Bitmap[] image) {
        // The 1024000-byte scratch buffer bounds the image size: 1078 + padded width * height must
        // fit. For 256x360 that is 93238 bytes.
        byte[] m_bmpImage = new byte[1024000];
        int nSize = toBmp(_ImageArray, m_bmpImage, w_nWidth[0], w_nHeight[0]);
        image[0] = BitmapFactory.decodeByteArray(m_bmpImage, 0, nSize);
    }

    /**
     * Builds an uncompressed 8-bit BMP in Output and returns its total length. The file header and
     * info header take 54 bytes, then a 256-entry grayscale palette of 4 bytes each brings the
     * pixel data offset to 1078.
     */
    private static int toBmp(byte[] Input, byte[] Output, int iImageX, int iImageY) {
        byte[] w_bTemp = new byte[4];
        byte[] head = new byte[1078];
        byte[] bs = new byte[54];
        bs[0] = 'B';// bfType
        bs[1] = 'M';// bfType
        // The two bytes 54 and 4 form the little-endian offset 54 + 4*256 = 1078.
        bs[10] = 54;// bfOffBits(bmp file's data offset)
        bs[11] = 4;// bfOffBits(bmp file's data offset)
        bs[14] = 40;// biSize of biInfo
        bs[26] = 1;// biPlanes
        bs[28] = 8;//biBitCount
        Arrays.fill(w_bTemp, (byte) 0);
        System.arraycopy(bs, 0, head, 0, bs.length);
        int iImageStep = iImageX;// bmp对齐方式
        // BMP rows must be padded to a multiple of 4 bytes. For example, width 257 gives 257 % 4 =
        // 1, so the step becomes 257 + 3 = 260 and each row gets 3 zero bytes.
        if (0 != iImageStep % 4) {
            iImageStep += (4 - (iImageX % 4));// ((iImageStep+3)/4)*4
        }
        int size = 1024 + 54 + iImageStep * iImageY;// size of whole file
        // Width and height are written as 4-byte little-endian values by shifting 8 bits for each
        // byte. A positive height marks the rows as stored bottom-up.
        head[18] = (byte) iImageX;
        int num = iImageX >> 8;
        head[19] = (byte) num;
        num >>= 8;
        head[20] = (byte) num;
        num >>= 8;
        head[21] = (byte) num;
        head[22] = (byte) iImageY;
        num = iImageY >> 8;
        head[23] = (byte) num;
        num >>= 8;
        head[24] = (byte) num;
        num >>= 8;
        head[25] = (byte) num;
        // init color
        int i_temp = 0;
        // Palette entry k has R = G = B = k, so each pixel byte shows as the matching gray level.
        for (int i = 54; i < 1078; i += 4) {
            head[i + 2] = (byte) i_temp;// R
            head[i + 1] = (byte) i_temp;// G
            head[i] = (byte) i_temp;// B
            head[i + 3] = 0;// NC
            i_temp++;
        }
        System.arraycopy(head, 0, Output, 0, 1078);
        int i;
        int j;
        // Rows are copied in reverse, with input row height-1-i going to output row i, because BMP
        // stores the bottom row first.
        if (iImageStep == iImageX) {
            for (i = 0; i < iImageY; i++) {
                System.arraycopy(Input, (iImageY - i - 1) * iImageX, Output, 1078 + i * iImageX, iImageX);
            }
        } else {
            j = iImageStep - iImageX;
            for (i = 0; i < iImageY; i++) {
                System.arraycopy(Input, (iImageY - i - 1) * iImageX, Output, 1078 + i * (iImageX + j), iImageX);
                // The zero-filled w_bTemp pads each row. It has only 4 bytes, which covers the at
                // most 3 padding bytes.
                System.arraycopy(w_bTemp, 0, Output, 1078 + i * (iImageX + j) + iImageX, j);
            }
        }
        return size;
    }

    /**
     * 5.采集指纹指纹特征值
     *
     * @param _ImageArray 原始图像数据
     * @param w_nWidth    原始图像宽度
     * @param w_nHeight   原始图像高度
     * @param p_pTemplate 指纹特征值
     * @return 指令是否成功，失败时返回0，成功时返回1， 失败时返回-9；
     */
    @Override
    public final int CreateTemplate(byte[] _ImageArray, int w_nWidth, int w_nHeight, byte[] p_pTemplate) {

        int[] _ErrFlag = new int[2];
        int ret;
        // Sends width*height bytes of the raw image to the module, generates features into buffer
        // 1, then reads them back into p_pTemplate.
        ret = device.CmdDownLoadImagebyte(_ImageArray, w_nWidth * w_nHeight);
        if (RESULT_SUCCESS != ret) {
            return RESULT_ERROR;
        }

        ret = device.CmdGenChar(0x01, _ErrFlag);
        // A failure at either the download or the generation step returns -9, while only a failure
        // at the final read-back returns 0.
        if (RESULT_SUCCESS != ret || 0 != _ErrFlag[0]) {
            return RESULT_ERROR;
        }

        if (deviceType == 5) {
            ret = device.CmdGetChar(0x01, p_pTemplate, _ErrFlag);
        } else {
            ret = device.CmdGetCharExt(0x01, p_pTemplate, _ErrFlag);
        }
        if ((RESULT_SUCCESS != ret) || (0 != _ErrFlag[0])) {
            return RESULT_FAIL;
        }
        return RESULT_SUCCESS;
    }

    /**
     * 6.指纹比对，比对两个特征值，将指纹比对结果返回
     *
     * @param w_pTemplateA       指纹特征值
     * @param w_pTemplateB       指纹特征值
     * @param scores 指纹比对结果
     * @return 0: 失败或不匹配; 100: 匹配;
     */
    @Override
    public final int Match(byte[] w_pTemplateA, byte[] w_pTemplateB, int[] scores) {
        int[] _RetScore = new int[1];
        int[] _ErrFlag = new int[2];
        // scores is cleared first, so any early failure leaves it at 0.
        scores[0] = 0;
        if (deviceType == 5) {
            // Template A goes to buffer 1 and template B to buffer 2 before CmdMatchChar compares
            // the two. The command's return is stored in _ErrFlag[1], and the module flag is in
            // _ErrFlag[0].
            _ErrFlag[1] = device.CmdPutChar(0x01, w_pTemplateA, _ErrFlag);
        } else {
            _ErrFlag[1] = device.CmdPutCharExt(0x01, w_pTemplateA, _ErrFlag);
        }
        // Every failure in this method returns 0, and no failure here returns -9.
        if ((RESULT_SUCCESS != _ErrFlag[1]) || (0 != _ErrFlag[0])) {
            return RESULT_FAIL;
        }
        if (deviceType == 5) {
            _ErrFlag[1] = device.CmdPutChar(0x02, w_pTemplateB, _ErrFlag);
        } else {
            _ErrFlag[1] = device.CmdPutCharExt(0x02, w_pTemplateB, _ErrFlag);
        }
        if ((RESULT_SUCCESS != _ErrFlag[1]) || (0 != _ErrFlag[0])) {
            return RESULT_FAIL;
        }

        _ErrFlag[1] = device.CmdMatchChar(_RetScore, _ErrFlag);
        if ((RESULT_SUCCESS != _ErrFlag[1]) || (0 != _ErrFlag[0])) {
            return RESULT_FAIL;
        }
        // A match returns 100 rather than RESULT_SUCCESS; scores gets the module's score.
        scores[0] = _RetScore[0];
        return 100;
    }

    @Override
    public final int ImgMatch(byte[] w_pFingerA, byte[] p_pRegTemplate, int[] p_w_pScore) {
        return 0;
    }

    /**
     * 7.搜索指纹，搜索指纹特征值与指纹库匹配
     *
     * @param matchTemplate   用于搜索的指纹特征值
     * @param p_pValidInfo   搜索返回的有效信息
     * @param p_pnMatchedID 指纹index
     * @return 指令是否成功，失败时返回0，成功时返回1， 失败时返回-9；
     */
    @Override
    public final int search(byte[] matchTemplate, int[] p_pValidInfo, int[] p_pnMatchedID) {
        int[] _ErrFlag = new int[2];
        Log.e("Search", "----------------");
        // A null template returns 0 before any device command is sent.
        if (null == matchTemplate) {
            return RESULT_FAIL;
        }
        if (deviceType == 5) {
            _ErrFlag[1] = device.CmdPutChar(0x01, matchTemplate, _ErrFlag);
        } else {
            _ErrFlag[1] = device.CmdPutCharExt(0x01, matchTemplate, _ErrFlag);
        }
        if (RESULT_SUCCESS != _ErrFlag[1]) {
            return RESULT_ERROR;
        }
        if (0 != _ErrFlag[0]) {
            return RESULT_FAIL;
        }
        // On success the module writes the matched library index into p_pnMatchedID and extra
        // information into p_pValidInfo.
        _ErrFlag[1] = device.CmdSearchChar(0x01, p_pnMatchedID, p_pValidInfo, _ErrFlag);

        if ((RESULT_SUCCESS == _ErrFlag[1]) && (0 == _ErrFlag[0]))
            return RESULT_SUCCESS;
        return RESULT_FAIL;
    }

    /**
     * 8.读取指纹仪模块数据
     *
     * @param gMBIndex      模块中的指纹存储数据
     * @param p_nFpCount    指纹库大小
     * @param p_nEroolCount 当前模块中有效数量
     * @param p_pnStaCount  当前空闲模块第一个空位的序号
     * @return 指令是否成功，失败时返回0，成功时返回1， 失败时返回-9；
     */
    @Override
    public final int GetFBdata(byte[] gMBIndex, int[] p_nFpCount, int[] p_nEroolCount, int[] p_pnStaCount) {
        int[] _ErrFlag = new int[2];
        int nErollCount = 0;
        boolean nstate = true;
        PARA_TABLE _ParaTable = new PARA_TABLE();
        // Only a successful read of the parameter table supplies dwFingerNum, the library size
        // that bounds the scan below.
        int ret = device.CmdReadParaTable(_ParaTable, _ErrFlag);// 读取参数表
        if (RESULT_SUCCESS != ret) {
            return RESULT_FAIL;
        }
        if (0 != _ErrFlag[0]) {
            return RESULT_FAIL;
        }
        p_nFpCount[0] = _ParaTable.dwFingerNum;// 获取指纹库大小
        // 读取指纹库中的数据 检查有效字节的个数,记下第一个可以的index
        int nIndex = 0;
        // Reads the index table in blocks of 250 entries starting at nIndex. A nonzero entry
        // counts as an enrolled slot, and the first zero entry seen gives the first free slot. For
        // example, a library of 500 takes two reads, at 0 and 250, so gMBIndex must hold at least
        // 250 bytes.
        while (nIndex < p_nFpCount[0]) {
            ret = device.CmdGetMBIndex(gMBIndex, nIndex, 250, _ErrFlag);
            if (RESULT_SUCCESS != ret)
                return RESULT_ERROR;
            if (0 != _ErrFlag[0])
                return RESULT_FAIL;
            for (int i = 0; i < 250; i++) {
                if (0 != gMBIndex[i]) {
                    nErollCount++;
                } else {
                    if (nstate) //记下空位中第一个空位的序号
                    {
                        nstate = false;
                        p_pnStaCount[0] = nIndex + i;
                    }
                }
            }
            nIndex += 250;
        }
        if (nstate) //没有空位
        {
            // 0xffff means that no zero entry was found.
            p_pnStaCount[0] = 0xffff;
        }

        p_nEroolCount[0] = nErollCount;
        return RESULT_SUCCESS;
    }

    /**
     * 9.保存指纹特征值，如果判断当前指纹和记录的指纹匹配的话，则保存；
     *
     * @param templateA       指纹特征值A
     * @param templateB       指纹特征值B
     * @param _RetMbIndex 指纹特征值index
     * @param p_pValidInfo  指纹特征值值信息
     * @return 指令是否成功，失败时返回0，成功时返回1， 失败时返回-9；
     */
    @Override
    public final int saveTemplate(byte[] templateA, byte[] templateB, int[] _RetMbIndex, int[] p_pValidInfo) {
        int[] _ErrFlag = new int[2];
        int[] _RetScore = new int[1];

        // Both templates are loaded into buffers 1 and 2 and matched first. The match score and
        // p_pValidInfo[0] are then passed to CmdStoreChar, which writes the library index it used
        // into _RetMbIndex.
        if (deviceType == 5) {
            _ErrFlag[1] = device.CmdPutChar(0x01, templateA, _ErrFlag);
        } else {
            _ErrFlag[1] = device.CmdPutCharExt(0x01, templateA, _ErrFlag);
        }
        if (RESULT_SUCCESS != _ErrFlag[1]) {
            return RESULT_ERROR;
        }
        if (0 != _ErrFlag[0]) {
            return RESULT_FAIL;
        }

        if (deviceType == 5) {
            _ErrFlag[1] = device.CmdPutChar(0x02, templateB, _ErrFlag);
        } else {
            _ErrFlag[1] = device.CmdPutCharExt(0x02, templateB, _ErrFlag);
        }
        if (RESULT_SUCCESS != _ErrFlag[1]) {
            return RESULT_ERROR;
        }
        if (0 != _ErrFlag[0]) {
            return RESULT_FAIL;
        }

        _ErrFlag[1] = device.CmdMatchChar(_RetScore, _ErrFlag);
        // Unlike Match, a failed comparison here returns -9 rather than 0.
        if ((RESULT_SUCCESS != _ErrFlag[1]) || (0 != _ErrFlag[0])) {
            return RESULT_ERROR;
        }

        _ErrFlag[1] = device.CmdStoreChar(p_pValidInfo[0], _RetMbIndex, _RetScore, _ErrFlag);
        if (RESULT_SUCCESS != _ErrFlag[1]) {
            return RESULT_ERROR;
        }
        if (0 != _ErrFlag[0]) {
            return RESULT_FAIL;
        }
        return RESULT_SUCCESS;
    }

    /**
     * 10.删除指定index的指纹
     *
     * @param indexFp   指定指纹index
     * @return 指令是否成功，失败时返回0，成功时返回1， 失败时返回-9；
     */
    @Override
    public final int DelFp(int indexFp) {
        int[] _ErrFlag = new int[2];
        // The module flag lets a command that ran be told apart from one the module rejected: 0 is
        // returned for the first case and -9 when the command itself fails.
        _ErrFlag[1] = device.CmdDelChar(indexFp, _ErrFlag);
        if (RESULT_SUCCESS != _ErrFlag[1]) {
            return RESULT_ERROR;
        }
        if (_ErrFlag[0] != 0) {
            return RESULT_FAIL;
        }
        return RESULT_SUCCESS;
    }

    /**
     * 11.清空指纹仪
     *
     * @return 指令是否成功，失败时返回0，成功时返回1， 失败时返回-9；
     */
    @Override
    public final int EmptyFp() {
        int[] _ErrFlag = new int[2];
        // Sends the module's restore-to-factory command. The result codes follow the same pattern
        // as DelFp.
        _ErrFlag[1] = device.CmdResumeFactory(_ErrFlag);
        if (RESULT_SUCCESS != _ErrFlag[1]) {
            return RESULT_ERROR;
        }
        if (_ErrFlag[0] != 0) {
            return RESULT_FAIL;
        }
        return RESULT_SUCCESS;
    }

    @Override
    public final int ImageQuality(byte[] imageBuffer, int[] imageSize, int[] areaSize) {

        return 100;
    }

    @Override
    public final String ReadParameters() {
        int[] _ErrFlag = new int[2];
        PARA_TABLE _ParaTable = new PARA_TABLE();
        // On success the library size, model, software version and manufacturer fields are joined
        // into one text with CRLF line breaks. If the read fails, an empty string is returned.
        _ErrFlag[1] = device.CmdReadParaTable(_ParaTable, _ErrFlag);

        if (RESULT_SUCCESS == _ErrFlag[1] && (0 == _ErrFlag[0])) {

            return new StringBuilder("指纹库大小:")
                    .append(_ParaTable.dwFingerNum).append("\r\n产品型号:")
                    .append(_ParaTable.cproductModel).append("\r\n软件版本:")
                    .append(_ParaTable.cSWVersion).append("\r\n生产厂商:")
                    .append(_ParaTable.cManuFacture).toString();
        }
        return "";
    }

    @Override
    public final String getDeviceType() {
        return "MB-1000";
    }
}
