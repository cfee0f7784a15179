/*
 * Wraps a native fingerprint-reader library loaded in the static block. Its device commands are
 * exposed as native methods, and Java helpers chain them into capture, feature extraction,
 * matching, storage and BMP file steps. The helpers share one convention: a native call returns 1
 * on success and writes a device error code into _ErrFlag[0], where 0 means success. Each next
 * step runs only if the previous one passed both checks, and ret[0] keeps the last return value.
 * Templates are loaded into numbered device buffers: buffer 1 is used by Verify, Save,
 * searchFinger and extractFromRaw, and buffer 2 by Verify.
 */
package com.EvraRia;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class NETLH_E {
	private int state;
	static {
		// Runs once when the class is initialised; if the library cannot be loaded, class
		// initialisation fails with UnsatisfiedLinkError and none of the native methods can be
		// called.
		System.loadLibrary("ZAZFinger_BR");
	}
	
	/**
	 * 获取设备节点路径并通过 su 将其属主设为本应用
	 * @param Mode 未使用
	 * @return 成功执行返回1,否则返回0
	 */
	public int CmdDeviceGetChmod(int Mode)
	{
		int nRet=1;//1为成功0为失败
		byte[] ChmodPath = new byte[128];
		String SPath;
		
		CmdDeviceInitGetPath(ChmodPath);
		SPath=new String(ChmodPath);
		
		// The native call fills ChmodPath with a NUL-terminated path, so the string is cut at the
		// first zero byte; if none of the 128 bytes is zero, indexOf returns -1 and substring
		// throws before the try block is reached.
		SPath=SPath.substring(0, SPath.indexOf(0));	
		Process process = null;
		DataOutputStream os = null;
				
		// myUid gives the numeric UID of this app, so the command has the form chown <uid> <path>.
		String command = "chown " + android.os.Process.myUid() + " " + SPath;
		Log.e("sspath",SPath);
		try{
			// Needs a rooted device; the command is written to the shell's stdin, and "exit" lets
			// waitFor return. nRet stays 1 even if chown itself fails.
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
			os.close();
			process.destroy();
		}catch(Exception e){
			// Any failure to start su, write to it or wait for it yields 0.
			nRet=0;
		}
		
		return nRet;
	}
	
	public native int CmdDeviceInitGetPath(byte[] pIntResult);			//获得当前设备的路径
	public native int ConfigCommParameterUDisk(int deviceType,int baud);// 配置通讯参数
	public native int CmdReadParaTable(PARA_TABLE ParaTable,
			int[] _ErrFlag); // 读参数表
	public native int CmdGetMBIndex(byte[] _MBBuf, int offset, int length,
			int[] _ErrFlag); // 获取模板索引表
	public native int CmdDetectFinger(int[] _ErrFlag); // 判断手指是否压好
	public native int CmdGetRedressImage(int[] _ErrFlag); // 获取手指的矫正图像
	public native int CmdUpLoadRedressImage(byte[] _RedressImageBuf); // 上传图像
	public native int CmdGetRawImage(int[] _ErrFlag); // 获取原始图像
	public native int CmdUpLoadRawImage(int[] _ErrFlag); // 上传原始图像
	public native int CmdUpLoadRawImage(byte[] _ImageBuf); // 上传原始图像
	public native int CmdGenChar(int BufferId, int[] _ErrFlag); // 生成特征
	public native int CmdStoreChar(int RollIndex, int[] RetMbIndex,
			int[] RetScore, int[] _ErrFlag); // 指定位置存储特征
	public native int CmdSearchChar(int BufferId, int[] RetMbIndex,
			int[] RetScore, int[] _ErrFlag); // 搜索指纹
	public native int CmdVerifyChar(int RollIndex, int CompareId,
			int[] _RetScore, int[] _ErrFlag); // 比对指定位置模板
	public native int CmdGetChar(int RollIndex, byte[] _CharBuf, int[] _ErrFlag); // 上传模板
	public native int CmdPutChar(int RollIndex, byte[] _CharBuf, int[] _ErrFlag); // 下载模板
	public native int CmdEmptyChar(int[] _ErrFlag); // 清空模板
	public native int CmdDelChar(int DeleID, int[] _ErrFlag); // 删除指定模板
	public native int CmdReadNoteBook(int NotePageNum, byte[] _NoteBuf,
			int[] _ErrFlag); // 读记事本
	public native int CmdWriteNoteBook(int NotePageNum, byte[] _NoteBuf,
			int[] _ErrFlag); // 写记事本
	public native int CmdSetSecurLevel(int _Level, int[] _ErrFlag); // 设置安全等级
	public native int CmdResumeFactory(int[] _ErrFlag); // FLASH 复位
	public native int CmdDeviceReset(int[] _ErrFlag); // 系统复位
	public native int CmdOnDefinition(byte[] _ImageBuf,int ImageLength); // 原始图像质量评估
	public native int CmdGetCharExt(int offSet, byte[] Feature,
			int[] _ErrFlag); // 上传模板扩展

	public native int CmdPutCharExt(int offSet, byte[] Feature,
			int[] _ErrFlag); // 下载模板扩展
	
	public native int CreatBmp(String path,byte[] buf, int BmpWidth, int  BmpHeight);// 生成BMP文件

	public native int CmdReadNoteSF(int NotePageNum, byte[] pNoteBuf,
			int[] _ErrFlag); // 读记事本(SF)

	public native int CmdWriteNoteSF(int NotePageNum, byte[] pNoteBuf,
			int[] _ErrFlag); // 写记事本(SF)

	public native int CmdDownLoadImage(byte[] Image);// 下载图像到指纹仪

	public native int CmdDownLoadImagebyte(byte[] Image,int Len);// 按长度下载图像到指纹仪

	public native int CmdMatchChar(int[] RetScore, int[] _ErrFlag); // 比对两个特征进行比对

	public native int CmdMergeChar(int[] RetScore, int[] _ErrFlag); // 合成模板

	public native int CmdSetBaudRate(int BaudRateValue, int[] _ErrFlag); // 设置波特率

	public native int CmdSetCmosPara(int LightVal, int Gain, int[] _ErrFlag); // 设置传感器的增益和光强

	public native int CmdGetRawImageBuf(byte[] _ImageBuf); // 上传原始图像

	public native int CmdEraseProgram(int[] _ErrFlag); // 擦除程序标志

	
	

	public native void CommClose(); // 关闭通讯端口
	public native int GetLastCommErr(); // 取得通讯错误值
	public native int GetLastCommSystemErr(); // 取得系统通讯错误

	public native void SetTimeOutValue(int timeout); // 设置超时长度

	public native int GetTimeOutValue(); // 获得超时长度

	public native int CmdTestPro(); // 程序测试
	public native int CmdDeviceConnect(); // 连接设备
	public native int CmdDeviceDeConnect(); // 断开设备
	public native int CmdHandDevice(); // 握手
	public native int CmdOnBeep(); // 蜂鸣
	public native int CmdSetBeepTime(int BeepTime); // 设置蜂鸣时间
	public native int CmdGetBeepTime(int[] BeepTime); // 读取蜂鸣时间
	public native int CmdUpLoadRedressImage256x360(byte[] _RedressImageBuf); // 上传矫正图像

	public native int CmdDownLoadData(byte[] Data, int Len); // 下载数据到指纹仪上

	public native int CmdWriteMbIndex(int AddrBuf, int Len, int[] _ErrFlag); // 写模板索引表

	public native int CmdStoreCharExt(int DeleID, int BufferId,int[] _ErrFlag);// 模板注册指定位置存储扩展

	public native int CmdStoreCardExt(int DeleID, int BufferId,int[] _ErrFlag); // 保存模板扩展

	// 返回错误描述
	// ErrFlag 是错误标识号
	public String CmdError(int[] _ErrFlag) {

		String tempstr = "";
		// Only _ErrFlag[0] is read; any code outside 0 to 27, including negative ones, falls to
		// the default message meaning other error.
		switch (_ErrFlag[0]) {

		case 0:
			tempstr = "成功";
			break;
		case 1:
			tempstr = "数据包接收错误";
			break;
		case 2:
			tempstr = "设备地址错误";
			break;
		case 3:
			tempstr = "通信密码错误";
			break;
		case 4:
			tempstr = "传感器上没有手指";
			break;
		case 5:
			tempstr = "从传感器上获取图像失败";
			break;
		case 6:
			tempstr = "生成特征失败";
			break;
		case 7:
			tempstr = "指纹不匹配";
			break;
		case 8:
			tempstr = "没搜索到指纹";
			break;
		case 9:
			tempstr = "特征合并失败";
			break;
		case 10:
			tempstr = "将模板存库时地址序号超出指纹库范围";
			break;
		case 11:
			tempstr = "从指纹库读模板出错";
			break;
		case 12:
			tempstr = "上传特征失败";
			break;
		case 13:
			tempstr = "上传图像失败";
			break;
		case 14:
			tempstr = "删除模板失败";
			break;
		case 15:
			tempstr = "清空指纹库失败";
			break;
		case 16:
			tempstr = "残留指纹或传感器窗口的按指长时间未移开";
			break;
		case 17:
			tempstr = "指定位置没有有效模板";
			break;
		case 18:
			tempstr = "指纹重复，需要注册的指纹已经在FLASH中注册";
			break;
		case 19:
			tempstr = "该地址中不存在指纹模板";
			break;
		case 20:
			tempstr = "获取模板索引长度溢出";
			break;
		case 21:
			tempstr = "设置波特率失败";
			break;
		case 22:
			tempstr = "擦除程序标志失败";
			break;
		case 23:
			tempstr = "系统复位失败";
			break;
		case 24:
			tempstr = "操作FLASH出错";
			break;
		case 25:
			tempstr = "记事本地址溢出";
			break;
		case 26:
			tempstr = "设置参数错误";
			break;
		case 27:
			tempstr = "命令不存在";
			break;
		default:
			tempstr = "其他错误";

		}
		return tempstr;
	}

	// *******************************************************************
	// 设置通信参数，使用UDISK
	// *******************************************************************
	public boolean Init() {
		int nRet;

		// Returns true only when the native configuration reports exactly 1; every other value
		// gives false.
		nRet = this.ConfigCommParameterUDisk(-1, -1);
		if (nRet == 1) {
			return true;
		}
		return false;

	}
	
	public boolean Close() {

		// True is returned whatever CommClose did, so it carries no result.
		this.CommClose(); // 关闭端口
		return true;
	}
	
	public byte[] Extract(int iBuffer, int[] ret, int[] _ErrFlag) {
		// If any step fails, charbuf is returned still zero-filled, so callers must check ret[0]
		// and _ErrFlag[0] rather than the array contents.
		byte[] charbuf = new byte[810];

		// 生成特征
		ret[0] = this.CmdGenChar(iBuffer, _ErrFlag);
		// iBuffer is reused as the offSet argument of CmdGetCharExt.
		if (1 == ret[0] && 0 == _ErrFlag[0]) {
			// 上传模板扩展
			ret[0] = this.CmdGetCharExt(iBuffer, charbuf, _ErrFlag);
		}
		return charbuf;
	}

	public byte[] CaptureRaw( int[] ret, int[] _ErrFlag) {
		byte[] rawbuf = new byte[92160]; // (256x360px byte[])
		// 判断手指是否压好
		ret[0] = this.CmdDetectFinger(_ErrFlag);
		
		
		// A missing finger stops the chain at the first step, and the returned rawbuf stays all
		// zero.
		if (1 == ret[0] && 0 == _ErrFlag[0]) {
			// 获取矫正图像
			ret[0] = this.CmdGetRedressImage(_ErrFlag);
			if (1 == ret[0] && 0 == _ErrFlag[0]) {
				// 上传矫正图像
				ret[0] = this.CmdUpLoadRedressImage256x360(rawbuf);
				
			}
		}
		return rawbuf;
	}

	public byte[] CaptureBmp( int[] ret, int[] _ErrFlag) {
		// Bmp header 54byte + 256 color palette 1024byte + 256x360 image data
		byte[] rawbuf = new byte[93238];

		// Unlike CaptureRaw, no finger detection precedes the capture, and the 270 ms pause
		// happens whether or not the capture succeeded.
		ret[0] = this.CmdGetRedressImage(_ErrFlag);
		try {
			Log.d("*** Thread.sleep ***", "Thread.sleep:270");
			Thread.sleep(270);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
		if (1 == ret[0] && 0 == _ErrFlag[0]) {
			Log.d("*** CmdGetChar ***", " CaptureBmp " + " 1 " + "ret=:"
					+ ret[0]);
			// 上传矫正图像
			ret[0] = this.CmdUpLoadRedressImage256x360(rawbuf);
			Log.d("*** CmdGetChar ***", " CaptureBmp" + " 2 " + " ret=:"
					+ ret[0]);
		}
		// Raw2Bmp runs even after a failed capture, giving a valid header and palette over
		// all-zero pixels; it reads only the first 92160 bytes of rawbuf, so the extra 1078
		// trailing bytes are ignored.
		return Raw2Bmp(rawbuf);
	}

	public int GetQualityScore(byte[] raw, int buflenth) {
		// 原始图像质量评估
		return this.CmdOnDefinition(raw,buflenth);
	}

	public int Verify(byte[] temp1, byte[] temp2, int[] ret, int[] _ErrFlag) {
		int[] _RetScore = new int[1];
		Log.d("*** test_E ***", " exec Verify" + " in");
		// A null temp1 skips loading buffer 1 and counts as success, so whatever template is
		// already in buffer 1 is compared with temp2.
		if (temp1 != null)
			ret[0] = this.CmdPutCharExt(1, temp1, _ErrFlag);
		else {
			ret[0] = 1;
			_ErrFlag[0] = 0;
		}
		Log.d("*** CmdGetChar ***", "Verify" + " CmdPutCharExt " + " 1 " + "ret=:"
				+ ret[0] + ",_ErrFlag[0] = " + _ErrFlag[0]);
		if (1 == ret[0] && 0 == _ErrFlag[0]) {
			// 下载模板扩展
			ret[0] = this.CmdPutCharExt(2, temp2, _ErrFlag);
			Log.d("*** CmdGetChar ***", "Verify" + " CmdPutCharExt " + " 2 "
					+ "ret=:" + ret[0] + ",_ErrFlag[0] = " + _ErrFlag[0]);
			if (1 == ret[0] && 0 == _ErrFlag[0]) {
				// 比对两个特征
				ret[0] = this.CmdMatchChar(_RetScore, _ErrFlag);
				// The score in _RetScore is discarded; the result is 100 for a match and 0
				// otherwise, so a mismatch and a communication error give the same result.
				if (1 == ret[0] && 0 == _ErrFlag[0]) {
					return 100;
				} else {
					return 0;
				}
			}
		}
		return 0;
	}

	public int Save(byte[] temp, int idtemp, byte[] bs, int[] ret, int[] _ErrFlag,int[] _RetMbIndex ,int[] _RetScore) {
		// Ids above 5000 return 0 before any device call, leaving ret and _ErrFlag untouched.
		if(idtemp > 5000) return 0;
		// 下载模板扩展
		ret[0] = this.CmdPutCharExt(1, temp, _ErrFlag);
		
		if (1 == ret[0] && 0 == _ErrFlag[0]) {
			// 指定位置存储特征
			ret[0] = this.CmdStoreChar(idtemp, _RetMbIndex, _RetScore, _ErrFlag);
			
			if (1 == ret[0] && 0 == _ErrFlag[0]) {
				return 1;
			} else
				return 0;
		} else
			return 0;

	}

	public int Del(String id, int[] ret, int[] _ErrFlag) {
		// A non-numeric id makes parseInt throw NumberFormatException.
		int idtemp = Integer.parseInt(id);
		
		if(idtemp > 5000) return 0;
		// 删除指定模板
		ret[0] = this.CmdDelChar(idtemp, _ErrFlag);
		if (1 == ret[0] && 0 == _ErrFlag[0]) {

			return 1;
		} else
			return 0;
	}

	public int Clear(int[] _ErrFlag) {
		// 清空模板
		int ret = this.CmdEmptyChar(_ErrFlag);

		if (1 == ret && 0 == _ErrFlag[0]) {

			return 1;
		} else
			return 0;
	}

	// 将256x360的原始灰度图像转换为8位BMP文件数据
	public byte[] Raw2Bmp(byte[] fpRaw)
	{
		int cols = 256;
		int rows = 360;

		// fpRaw must hold at least 256 x 360 = 92160 bytes or the pixel loop throws; the output is
		// 92160 + 54 + 1024 = 93238 bytes.
		byte[] bmpbuf = new byte[rows * cols + 54 + 1024];
		byte[] head = { 66, 77, 0, 0, 0, 0, 0, 0, 0, 0, 54, 4, 0, 0, 40, 0, 0,
				0, 0, 1, 0, 0, 104, 1, 0, 0, 1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		int i;
		byte j;

		for (i = 0; i < 54; i++) {
			bmpbuf[i] = head[i];
		}

		// 灰度调色板
		for (i = 54, j = 0; i < 54 + 1024; i += 4, j++) {

			// Builds 256 entries of 4 bytes with equal blue, green and red. The byte j counts 0 to
			// 127, then wraps to -128 through -1, which as unsigned bytes continues 128 to 255, so
			// entry n is gray level n.
			bmpbuf[i] = j;
			bmpbuf[i + 1] = j;
			bmpbuf[i + 2] = j;
			bmpbuf[i + 3] = 0;
		}

		for (i = 0; i < rows * cols; i++) {
			// Pixels are copied in fpRaw's row order, starting right after the palette at offset
			// 54 + 1024 = 1078.
			bmpbuf[i + 54 + 1024] = fpRaw[i];

		}

		return bmpbuf;

	}
	
	public int makebmp(byte[] fpRaw,String path){		
		File f = new File(path);
		try{
		// The result of createNewFile is ignored; FileOutputStream truncates an existing file, so
		// the bytes replace any earlier content.
		f.createNewFile();
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(fpRaw);
		} finally {
			out.close();
		}
		}catch(IOException e){
			Log.d("*** makebmp ***", "makebmp is error");
			// Any IOException from creating, writing or closing the file gives 0.
			return 0;
		}
		return 1;
		
	}

	
	public byte[] getbmp(String path,int size){
		byte[] fpRaw = new byte[size];
		try{
		File f = new File(path);		
		FileInputStream in = new FileInputStream(f);
		try {
			// Skips 1078 bytes, the header plus palette size that Raw2Bmp writes, then reads
			// pixels into fpRaw. Bytes this single read does not fill stay zero, and on
			// IOException the buffer is returned as it stands.
			in.skip(1078);
			in.read(fpRaw);
		} finally {
			in.close();
		}
		
		}catch(IOException e){
			Log.d("*** getbmp ***", "getbmp is error");
		}
		return fpRaw;
		
	}
	public String searchFinger(byte[] fpchar,byte[] fpRaw, int[] ret, int[] _ErrFlag) {

		String temp = "";
		// Only index 0 of these arrays is read.
		int[] _RetMbIndex = new int[10];
		int[] _RetScore = new int[10];
		// 下载模板扩展
		ret[0] = this.CmdPutCharExt(1, fpchar, _ErrFlag);
		if (1 == ret[0] && 0 == _ErrFlag[0]) {
			// 搜索指纹
		    ret[0] = this.CmdSearchChar(1, _RetMbIndex, _RetScore, _ErrFlag);
			if (1 == ret[0] && 0 == _ErrFlag[0]) {
		      // The matched index is returned as decimal text, so slot 12 gives "12"; any failed
		      // step returns temp unchanged.
		      temp  = Integer.toString(_RetMbIndex[0]);
				return temp;
			} else
				return temp;
		} else
			return temp;
	}
	public byte[] extractFromRaw(byte[] pRawData, int length,int iBuffer, int[] ret, int[] _ErrFlag) {
		byte[] bmpbuf = new byte[810];
		
		ret[0] = this.CmdDownLoadImagebyte(pRawData,length);
		// Only the download's return value is checked, not _ErrFlag; if it is not 1, the
		// zero-filled 810-byte buffer is returned.
		if (1 == ret[0]) {
			// 始终使用缓冲区1提取特征
			bmpbuf = this.Extract(1, ret, _ErrFlag);
			} 
		
		return bmpbuf;
	}
	
}
