/*
 * Single facade an app uses for an ID card reader, a fingerprint module and a local user database.
 * The constructor copies asset files to external storage and switches fingerprint power on. It
 * then picks the card reader from sfztype and the fingerprint implementation from fptype[0],
 * probing lsusb when fptype[0] is 0 and the finger power file exists. Most later methods check
 * that the object they need is not null, return a neutral value (false, 0, "", null or -1) if it
 * is, and otherwise forward the call; power methods go to SysPowerControl's static setters.
 * Init_Fp and InitIDCardDevice switch power on before initialising, and UnInit_Fp and
 * CloseIDCardDevice switch it off.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import android_serialport_api.sample.IDCard;

import com.database.UserDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class ZAZ_api {
	//身份证类型
	private static final int SFZ_TYPE_DEFAULT = 1;
	private static final int SFZ_TYPE_EXTENDED = 2;
	//指纹类型
	private static final int FP_TYPE_ID_10000 = 1;
	/**
	 * Codes for fptype[0]. The value 0 asks the constructor to detect the module, and any value
	 * outside 1 to 7 leaves fingerDevice null.
	 */
	private static final int FP_TYPE_MB_10000 = 2;
	private static final int FP_TYPE_MB_1000_LD = 3;
	private static final int FP_TYPE_ID_SFZI = 4;
	private static final int FP_TYPE_MB_1000 = 5;
	private static final int FP_TYPE_ID_SFZJ = 6;
	private static final int FP_TYPE_ID_LAPG = 7;
	//=====================================


	public int  FPtype = 0;
	private FingerprintDevice fingerDevice = null;
	private IdCardReader idCardReader = null;
	/**
	 * Assigned only in the constructor, so the power methods' null checks pass once construction
	 * finishes; the writes themselves use the static setters.
	 */
	private SysPowerControl powerControl = null;
	/**
	 * Created only for fingerprint types 1, 2, 4, 6 and 7; for types 3 and 5 the DB_ methods
	 * return false, 0 or nothing.
	 */
	private UserDatabase userDatabase=null;
	
	/**
	 * Both branches of the mount check give "/mnt/sdcard/", so the result does not depend on
	 * storage state; callers append "/wltlib" or "/ZAZDB" after its trailing slash.
	 */
	public String getSDPath(){	  
        Log.e("Environment.MEDIA_MOUNTED"," mounted"); 
		//判断sd卡是否存在
		return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))? "/mnt/sdcard/" : "/mnt/sdcard/";
	}
	/** 
	 * 拷贝资产文件到存储目录
	 * @param sContext => 读取资产文件的Activity
	 */ 
	public void Init_data(Activity sContext){
		 //检测并拷贝资产文件到SD卡
		 String sdPath = getSDPath();
		 // Files already present are kept, and copy failures are swallowed inside copyAssetToDir,
		 // so this never throws on I/O.
		 String destDir = sdPath + "/wltlib";
		 copyAssetToDir(destDir,"base.dat",sContext);  
		 copyAssetToDir(destDir,"license.lic",sContext);  
		 
		 destDir = sdPath + "/ZAZDB";
		 copyAssetToDir(destDir,"info.txt",sContext);  
		 copyAssetToDir(destDir,"infochar.txt",sContext);  	
		 copyAssetToDir(destDir,"infofp.txt",sContext);  
		 copyAssetToDir(destDir,"LDDATA.db",sContext);  
		 
		 //拷贝蒙板
		 copyAssetToDir(destDir,"mengban258288.png",sContext);  	
		 copyAssetToDir(destDir,"mengban258360.png",sContext);  	
		 copyAssetToDir(destDir,"mengbandefalut.png",sContext);  	
		 copyAssetToDir(destDir,"mengbannull.png",sContext);  

	}	
	
	/**
	 * fptype is both read and written: when fptype[0] is 0 it receives the detected code, so the
	 * caller learns which type was chosen.
	 */
	public ZAZ_api(Activity sContext, int[] fptype,int sfztype){
		Init_data(sContext);
		powerControl = new SysPowerControl();
		// Fingerprint power goes on before the lsusb probe below, which looks for the module on
		// USB.
		SysPowerControl.setFingerPower(1);
		switch(sfztype){ 
			// Only sfztype 1 creates a reader; any other value leaves idCardReader null, and the
			// card methods then return false, null, "" or -1.
			case SFZ_TYPE_DEFAULT:
				idCardReader = new IdCardReader();
				break;
			default:
				idCardReader = null;
				break;
		}
		File _file;
		String fppowerPath = "/sys/zhwpower/zhw_power_finger";
		_file = new File(fppowerPath);
		// If neither probe string matches, fptype[0] stays 0 and the default case below leaves
		// fingerDevice null.
		if((fptype[0] == 0)&&(_file.exists())){
			//检测指纹型号
			String fpstr = checkfp();
			Log.e("ZAZ_api","in ZAZ_api ok");

			if(fpstr.equals("核验指纹")){
				fptype[0] = FP_TYPE_ID_SFZI;
			}else if(fpstr.equals("LD8220指纹")){
				fptype[0] = FP_TYPE_MB_1000_LD;
			}
		}
		Log.e("fptype[0]"," 当前指纹类型选择："+fptype[0]);
         // Example: fptype[0] = 0 with an lsusb line containing "0483:5720 STMicro" becomes 4,
         // giving a ZalbezaFingerprint plus a UserDatabase.
         switch (fptype[0]) {

		case FP_TYPE_ID_10000:
			Log.e("fptype", "指纹类型:ID-10000");
			fingerDevice = new NativeFingerprint(sContext);
			userDatabase= new UserDatabase(sContext);
			break;
		case FP_TYPE_MB_10000:
			Log.e("fptype", "指纹类型:MB-10000");
			fingerDevice = new NullFingerprintDevice();
			userDatabase= new UserDatabase(sContext);
			break;
		// Types 3 and 5 both use FingerprintDeviceImpl, which is passed the type code, and create
		// no UserDatabase.
		case FP_TYPE_MB_1000_LD:
			Log.e("fptype", "指纹类型:MB-1000");
			fingerDevice = new FingerprintDeviceImpl(sContext,fptype[0]);
			break;
		 case FP_TYPE_ID_SFZI:
			 Log.e("fptype", "指纹类型:ID-SFZI");
			 fingerDevice = new ZalbezaFingerprint(sContext,fptype[0]);
			 userDatabase= new UserDatabase(sContext);
			 break;
		 case FP_TYPE_MB_1000:
			 Log.e("fptype", "指纹类型:MB-1000");
			 fingerDevice = new FingerprintDeviceImpl(sContext, fptype[0]);
			 break;
		 case FP_TYPE_ID_SFZJ:
			 Log.e("fptype", "指纹类型:ID-SFZJ");
			 fingerDevice = new ZalbezaFingerprint(sContext,fptype[0]);
			 userDatabase= new UserDatabase(sContext);
			 break;
		 case FP_TYPE_ID_LAPG:
			 Log.e("fptype", "指纹类型:ID-ID_LAPG");
			 fingerDevice = new ZalbezaFingerprint(sContext,fptype[0]);
			 userDatabase= new UserDatabase(sContext);
			 break;
         default:
        	 fingerDevice = null; 
        	 break;
         }
	}
	// 通过lsusb查找USB设备，判断指纹模块型号
	public String checkfp(){
		
		// Retries lsusb for about 1.5 s. Each pass runs the command and scans its output, then
		// sleeps 200 ms if nothing matched. Because the time check sits at the top, the last pass
		// can start just under 1500 ms and finish after it.
		long startTime = System.currentTimeMillis();
		long currentTimeMillis = System.currentTimeMillis();
		boolean getisok = false;
		String getSTR = "指纹异常";
		while(getisok == false && (currentTimeMillis - startTime) <= 1500){
			try {
				
				final String sysCommand = "lsusb"; 
				Process process = Runtime.getRuntime().exec(sysCommand); 
				BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())); 
				String deviceInfo = null; 
				while ((deviceInfo = in.readLine()) != null) {                    

					String str = deviceInfo.trim(); //使用 trim() 去首尾空 
					// Keeps up to 29 characters after the first colon.
					str =  str.substring(str.indexOf(":")+1, Math.min(str.indexOf(":")+30, str.length()));
					Log.e("查找USB设备",str);
					if(str.contains("0483:5720 BR Micro")){
						getisok = true;
						getSTR = "LD8220指纹";
						break;  
					}else if(str.contains("0483:5720 STMicro")){
						getisok = true;
						getSTR = "核验指纹";
						break;  
					}

				} 
				// An exception from exec or from reading skips these calls and is swallowed, and
				// the loop simply tries again.
				in.close();
				process.destroy();
			} catch (Exception e) { 
			} 
			currentTimeMillis = System.currentTimeMillis();
			Log.e("TAG", "  " + (currentTimeMillis - startTime) + " ms");
			if(!getisok) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
		}
		return getSTR;
	}
	public String ZAZ_Version(){
		return fingerDevice.getDeviceType();
	}
	public String LIB_Version(){
		return "Version 7.7(2015.05.13)";
	}
	
	// 上电 
	public int card_power_on(){
		// powerControl is only checked here; the write goes through the static setter, which also
		// returns 1 when the sysfs file is missing.
		if (powerControl==null){
			return 0;
		}
		return SysPowerControl.setCardPower(1);
	}
	// 下电
	public int card_power_off(){
		if (powerControl==null){
			return 0;
		}
		return SysPowerControl.setCardPower(0);
	}
	
	// 指纹--指纹供电
	public int finger_power_on(){
		if (powerControl==null){
			return 0;
		}
		return SysPowerControl.setFingerPower(1);
	}
	// 指纹--指纹下电
	public int finger_power_off(){
		if (powerControl==null){
			return 0;
		}
		return SysPowerControl.setFingerPower(0);
	}
	// 上电
	public int usart_power_on() {
		if (powerControl == null) {
			return 0;
		}
		return SysPowerControl.setUsartPower(1);
	}
	// 下电
	public int usart_power_off() {
		if (powerControl == null) {
			return 0;
		}
		return SysPowerControl.setUsartPower(0);
	}
		// HUB复位 写1
	public int hubrest_on(){
			if (powerControl==null){
				return 0;
			}
			return SysPowerControl.setHubRest(1);
		}
	// HUB复位 写0
	public int hubrest_off(){
			if (powerControl==null){
				return 0;
			}
			return SysPowerControl.setHubRest(0);
		}
	
	//初始化身份证
	public boolean InitIDCardDevice(Object obj){
		if (idCardReader==null){
			return false;
		}
		// The null check runs first, so an unsupported sfztype never powers the card; power goes
		// on before the serial init.
		SysPowerControl.setCardPower(1);
		return idCardReader.initIdCard();
	}
	//关闭身份证
	public boolean CloseIDCardDevice(Object obj){
		if (idCardReader==null){
			return false;
		}
		// Power is cut before closeDevice, which always returns true.
		SysPowerControl.setCardPower(0);
		return idCardReader.closeDevice();
	}
	//读取身份证 
	public IDCard ReadCard(){
		if (idCardReader==null){
			return null;
		}
		return idCardReader.ReadCard();
	}

	/**
	 * Returns "" when there is no reader, but the reader itself returns null, so callers may get
	 * either.
	 */
	public String getIDbaseyinan(){
		if (idCardReader==null){
			return "";
		}
		return idCardReader.getIDbaseyinan();
	}

	public Bitmap getPhotoBmp(){
		if (idCardReader==null){
			return null;
		}
		return idCardReader.getPhotoBmp();
	}
	//寻卡
	public boolean FindIDCard(){
		if (idCardReader==null){
			return false;
		}
		return idCardReader.FindIDCard();
	}
	//选卡
	public boolean SelectCard(){
		if (idCardReader==null){
			return false;
		}
		return idCardReader.SelectCard();
	}
	//读取身份证
	public IDCard readCard(){
		if (idCardReader==null){
			return null;
		}
		return idCardReader.readCard();
	}

	/**
	 * -1 means there is no reader; any other value comes from SerialPort.
	 */
	public int getIDbaseshenzhen(byte[] cardno){
		if (idCardReader==null){
			return -1;
		}
		return  idCardReader.getIDbaseshenzhen(cardno);
	}

	public boolean lowreadmode(){
		if (idCardReader==null){
			return false;
		}
		return idCardReader.lowreadmode();
	}

	//模块号
	public String Softmodulenumber(){
		if (idCardReader==null){
			return "";
		}
		return idCardReader.Softmodulenumber();

	}
	//第二代身份证物理卡号
	public String Read_SFZ_PHYIDNumber(){
		if (idCardReader==null){
			return null;
		}
		return  idCardReader.Read_SFZ_PHYIDNumber();
	}
	//IC身份证IC卡号
	public String Read_ICSFZ_PHYIDNumber(){
		if (idCardReader==null){
			return null;
		}
		return  idCardReader.Read_ICSFZ_PHYIDNumber();
	}
	//=====================
	//初始化指纹
	public boolean Init_Fp() {
		// Power goes on even when fingerDevice is null and stays on after a false return; "Init_Fp
		// ok" is logged before the device's own init runs.
		SysPowerControl.setFingerPower(1);
		Log.e("Init_Fp","Init_Fp start");
		if (fingerDevice==null){
			Log.e("Init_Fp","Init_Fp  异常");
			return false;
		}
		Log.e("Init_Fp","Init_Fp ok");
		return fingerDevice.Init_Fp();
	}
	
	//关闭指纹
	public boolean UnInit_Fp(){
		// Returns true whenever powerControl exists, ignoring the device's UnInit_Fp result; power
		// is cut only after the device is released.
		if (powerControl==null){
			return false;
		}
		if(fingerDevice != null){
			fingerDevice.UnInit_Fp();
		}
		SysPowerControl.setFingerPower(0);///断开电源
		return true;
	}
	//按压手指?
	public boolean IsFingerPress(){
		if (fingerDevice==null){
			return false;
		}
		return fingerDevice.IsFingerPress();
	}
	// 采集指纹图像
	
	public int UpFpimage(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight){		
		// A missing device and NullFingerprintDevice both give 0, so the result alone can't tell
		// them apart.
		if (fingerDevice==null){ 
			return 0;
		}
		return fingerDevice.UpFpimage(m_binImage, w_nWidth, w_nHeight);
	}
	//指纹图像质量
	public int ImageQuality(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight){		
		if (fingerDevice==null){ 
			return 0;
		}
		return fingerDevice.ImageQuality(m_binImage, w_nWidth, w_nHeight);
	}
	// 显示图像到屏幕
	public void showimg(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight, Bitmap[] image){
		if (fingerDevice==null){ 
			return ;
		}
		fingerDevice.showimg(m_binImage, w_nWidth, w_nHeight, image);
	}
	// 指纹特征生成
	public int CreateTemplate(byte[] m_binImage, int w_nWidth, int w_nHeight, byte[] p_pTemplate ){		
		if (fingerDevice==null){ 
			return 0;
		}
		return fingerDevice.CreateTemplate(m_binImage, w_nWidth, w_nHeight, p_pTemplate);
	}
	// 指纹特征匹配
	public int Match(byte[] w_pTemplateA, byte[] w_pTemplateB, int[] w_scores){		
		if (fingerDevice==null){ 
			return 0;
		}
		return fingerDevice.Match(w_pTemplateA,w_pTemplateB,w_scores);
	}
	// 指图像特征匹配
	public int ImgMatch(byte[] m_binImage, byte[] p_pTemplate, int[] scores){		
		if (fingerDevice==null){ 
			return 0;
		}
		return fingerDevice.ImgMatch(m_binImage, p_pTemplate, scores);
	}
	
	/**
	 * temA and temB are accepted but not passed on; only the template and the two output arrays
	 * reach the device.
	 */
	public int Search(byte[] MatchTemplate, Object temA, Object temB, int[] p_pValidInfo, int[] p_pnMatchedID){
		if (fingerDevice==null){ 
			return 0;
		}
		return fingerDevice.search(MatchTemplate, p_pValidInfo, p_pnMatchedID);
	}
	
	public int GetFBdata(byte[] gMBIndex,int[] fpcount,int[] erollcount,int[] empty )
	{
		if (fingerDevice==null){ 
			return 0;
		}
		return fingerDevice.GetFBdata(gMBIndex, fpcount, erollcount, empty);
	}
	
	/**
	 * The is array is not passed to the device; p_nMatchCount and p_pValidInfo are.
	 */
	public int SaveFP(byte[] TemplateA, byte[] TemplateB, int[] is, int[] p_nMatchCount, int[] p_pValidInfo)
	{
		if (fingerDevice==null){ 
			return 0;
		}
		return fingerDevice.saveTemplate(TemplateA, TemplateB, p_nMatchCount, p_pValidInfo);
	}

	public int DelFp(int Fpid) {
		if (fingerDevice == null) {
			return 0;
		}
		return fingerDevice.DelFp(Fpid);
	}

	public int EmptyFp() {
		if (fingerDevice == null) {
			return 0;
		}
		return fingerDevice.EmptyFp();
	}
	public String ReadParameters()
	{
		if (fingerDevice==null){ 
			return "";
		}
		return fingerDevice.ReadParameters();
	}
	//----数据库
	public int DB_Add_user(String fpdata,String finger,String userlifeend,String userlifebegin,String grantdept,String idcardno,String address,String birthday,String nation,String sex,String name)
	{
		// 0 when the fingerprint type created no database, that is types 3 and 5 or an
		// unrecognised code.
		if (userDatabase==null){ 
			return 0;
		}
		return userDatabase.DB_Add_user(fpdata,finger,userlifeend,userlifebegin,grantdept,idcardno,address,birthday,nation,sex,name);
	}
	public boolean DB_Find_User(String userid) {
		if (userDatabase == null) {
			return false;
		}

		return userDatabase.DB_Find_User(userid);
	}
	
	public boolean DB_Dll_User(String userid) {
		if (userDatabase == null) {
			return false;
		}

		return userDatabase.DB_Dll_User(userid);
	}
	
	public boolean DB_DLLALL_User() {
		if (userDatabase == null) {
			return false;
		}
		return userDatabase.DB_DLLALL_User();
	}
	
	public void DB_Get_User(IDCard user) {
		if (userDatabase == null) {
			return ;
		}
		userDatabase.DB_Get_User(user);
	}
	

	/**
	 * Does nothing when no database was created for this fingerprint type.
	 */
	public void Savephoto(String savephotoname,Intent data,Bitmap[] mBitmap) {
		if(userDatabase==null){return;}
		userDatabase.Savephoto(savephotoname,data,mBitmap);
	}

	/** 
	 * 拷贝资产文件到存储体
	 * @param dir => 存储目录
	 * @param fileName => 文件名称
	 */ 
	private static void copyAssetToDir(String dir, String fileName,Activity sContext){  
		// 创建文件夹  
		File mWorkingPath = new File(dir);  
		// if this directory does not exists, make one.  
		if (!mWorkingPath.exists()) {  
			// A failed mkdirs is only logged; opening the output file then throws an IOException,
			// which the catch below swallows.
			if (!mWorkingPath.mkdirs()) {  
				Log.e("--CopyAssets--", "cannot create directory.");  
			}  
		}  
		  
		try {  
			// 创建文件，已存在则不拷贝
			File outFile = new File(mWorkingPath, fileName);  
			// An existing file is skipped whatever its size or content.
			if (!outFile.exists()) {  
				Log.d("zhw", "zhw file creat :  " + fileName);  		  
				InputStream in = sContext.getAssets().open(fileName);  
				OutputStream out = new FileOutputStream(outFile);  

				// Transfer bytes from in to out  
				byte[] buf = new byte[1024];  
				int len;  
				// read returns -1 at end of stream, and the > 0 test also stops on a 0 return.
				while ((len = in.read(buf)) > 0) {  
					out.write(buf, 0, len);  
				}  
				in.close();  
				out.close();  
			}  
		} catch (IOException e) {  
		}  
	}
}
