/*
 * Talks to a card reader over a serial port. A native open call returns a file descriptor, which
 * is wrapped in input and output streams kept in fields. Three send helpers each clear stale
 * input, write a command, and poll the input until a whole reply frame arrives or a deadline
 * passes. Each returns its receive buffer and stores the frame length in datalenth[0]. The public
 * operations build fixed commands, pick a helper and check fixed status bytes in the reply.
 * InitIDCardDevice must succeed first; until then the streams are null, so every helper catches
 * the NullPointerException and returns null.
 */
package android_serialport_api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import android_serialport_api.sample.IDCard;

import com.ivsign.android.IDCReader.IDCReaderSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class SerialPort {

	
	private static final String TAG = "SerialPort";

	/**
	 * Set by openDevice from the native open; both stream fields below wrap this same descriptor.
	 */
	private FileDescriptor fileDescriptor;
	private FileInputStream serialInput;
	private FileOutputStream serialOutput;
	
	/**
	 * Written only by readIdCardInfo when it decodes card fields, so it keeps the previous card's
	 * photo when a read fails earlier, and is read back through getPhotoBmp.
	 */
	private Bitmap photoBitmap;

	static {
		// Runs once when the class loads, so the native open and close methods are bound before
		// any instance can call them; a missing library fails class initialization.
		System.loadLibrary("serial_port");
	}

	/**
	 * Ensures the node is readable and writable, escalating through su only when it is not, then
	 * opens it natively. Permission failures surface as SecurityException and a null descriptor as
	 * IOException, which callers map to false.
	 */
	private void openDevice(File device, int baudrate, int flags)
	        throws SecurityException, IOException
	    {
	    	
	        if (!device.canRead() || !device.canWrite()) {
	            try {
	                // try missing "rw" first, so that we don't needlessly execute
	                // "su" in the common case
	                Process su;
	                su = Runtime.getRuntime().exec("/system/bin/su");
	                String cmd = "chmod 666 " + device.getAbsolutePath() + "\n"
	                        + "exit\n";
	                // The trailing exit ends the su shell so waitFor below can return instead of
	                // blocking.
	                su.getOutputStream().write(cmd.getBytes());
	                if ((su.waitFor() != 0) || !device.canRead()
	                        || !device.canWrite()) {
	                    throw new SecurityException();
	                }
	            } catch (Exception e) {
	                // Catches everything in the block, including the SecurityException thrown just
	                // above, and rethrows a fresh one without the cause.
	                throw new SecurityException();
	            }
	        }
	
	
	        fileDescriptor = open(device.getAbsolutePath(), baudrate, flags);
	        if (fileDescriptor == null) {
	              Log.e(TAG, "native open returns null");
	              throw new IOException();
	        }
	
	        // The send helpers read and write through these two fields, so they stay null until
	        // this line runs.
	        serialInput = new FileInputStream(fileDescriptor);
	        serialOutput = new FileOutputStream(fileDescriptor);
	    }

	private static String getSDPath()
	{ 
		Log.e("Environment.MEDIA_MOUNTED"," mounted"); 
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			return "/mnt/sdcard/";	
		}
		else
		{
			return "/mnt/sdcard/";
		}
	}


	private String readDevicePath(){
		
		// Only the first line of this file is used: "0" to "4" select /dev/ttyS0 to /dev/ttyS4,
		// any other text gives /dev/ttyS0, and a missing file or read error gives null.
		String devicePath = "/sys/zhwpower/zhw_id";
		try {
			
			getSDPath();
			
			File fDevicePath = new File(devicePath);
			
			if(!fDevicePath.exists()){
				return null;
			}

			BufferedReader bufReader = null;
			
			String strPort = null; 
			bufReader = new BufferedReader(new FileReader(fDevicePath));			
			strPort = bufReader.readLine();
			bufReader.close();
			if ( strPort.equals("0")) 
			{
				return "/dev/ttyS0";
			}
			if ( strPort.equals("1"))
			{
				return "/dev/ttyS1";
			}
			if ( strPort.equals("2"))
			{
				return "/dev/ttyS2";
			}
			
			if ( strPort.equals("3"))
			{
				return "/dev/ttyS3";
			}
			
			if ( strPort.equals("4"))
			{
				return "/dev/ttyS4";
			}
			
			return "/dev/ttyS0";
		} catch (IOException e) {
			return null;
		}
		
	}
	
	private void openDefaultPort()
	{
		String portPath = readDevicePath();
		
		if(portPath == null )
		{
			// Failures below are swallowed, leaving the stream fields as they were.
			portPath = "/dev/ttyS0";
		}
		
		
		try {
			openDevice(new File(portPath), 115200, 0);
		} catch (SecurityException e) {
			return;
			
		} catch (IOException e) {
			return;			
		}

	}
	/**
	 * Opens the configured port at 115200 baud, or /dev/ttyS3 when readDevicePath gives null.
	 * Returns true only when the native open succeeded; the argument is not read.
	 */
	public boolean InitIDCardDevice(Object thisobj)
	{
		
		String portPath = readDevicePath();
		if(portPath == null )
		{
			portPath = "/dev/ttyS3";
		}
		
		Log.e("InitIDCardDevice", "    " + portPath);		
		
		try {
			openDevice(new File(portPath), 115200, 0);

		} catch (SecurityException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
		
	}	
	
	public  native void close();

	/**
	 * Sends the command with a 2000 ms limit and succeeds only when reply bytes 7 through 14 match
	 * the fixed pattern; a missing or malformed reply gives false.
	 */
	public boolean findCard() {
		byte findcmd[] = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22 };
		int datalenth[] = new int[2];

		byte findRecvBuff[] = null;
		byte Status = 0;

		findRecvBuff = sendCommand(findcmd, datalenth, 2000);

		if (findRecvBuff == null) {
			Status = 1;
		} else if (findRecvBuff[7] != 0x00 || findRecvBuff[8] != 0x00
				|| findRecvBuff[9] != (byte) 0x9F
				|| findRecvBuff[10] != (byte) 0x00
				|| findRecvBuff[11] != (byte) 0x00
				|| findRecvBuff[12] != (byte) 0x00
				|| findRecvBuff[13] != (byte) 0x00
				|| findRecvBuff[14] != (byte) 0x97) {
			Status = 2;
		}
		if (Status == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Same scheme as findCard, but the reply must match a longer pattern over bytes 7 through 18.
	 */
	public boolean selectCard() {
		byte selectcmd[] = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, 0x69, 0x00, 0x03, 0x20, 0x02, 0x21 };
		int datalenth[] = new int[2];

		byte selRecvBuff[] = null;
		byte Status = 0;

		selRecvBuff = sendCommand(selectcmd, datalenth, 2000);

		if (selRecvBuff == null) {
			Status = 1;
		} else if (!(selRecvBuff[7] == 0x00 && selRecvBuff[8] == 0x00
				&& selRecvBuff[9] == (byte) 0x90 && selRecvBuff[10] == 0x00
				&& selRecvBuff[11] == 0x00 && selRecvBuff[12] == 0x00
				&& selRecvBuff[13] == 0x00 && selRecvBuff[14] == 0x00
				&& selRecvBuff[15] == 0x00 && selRecvBuff[16] == 0x00
				&& selRecvBuff[17] == 0x00 && selRecvBuff[18] == (byte) 0x9c)) {
			Status = 2;
		}
		if (Status == 0) {
			return true;
		}
		return false;

	}

	public IDCard readIdCardInfo() {
		byte readcmd[] = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, 0x69, 0x00, 0x03, 0x30, 0x10, 0x23 };
		int datalenth[] = new int[2];

		byte readRecvBuff[] = null;
		byte Status = 0;
		int datalen = 0;
		byte getdata[] = null;
		// Gets 2500 ms, more than the other commands, because the reply frame can exceed 2000
		// bytes.
		readRecvBuff = sendCommand(readcmd, datalenth, 2500);
		IDCard idcard = new IDCard();
		idcard.fpflag = false;

		if (readRecvBuff != null) {
			// getdata keeps only the frame itself, using the length sendCommand stored, and that
			// length selects the layout below.
			getdata = new byte[datalenth[0]];
			System.arraycopy(readRecvBuff, 0, getdata, 0, getdata.length);
			datalen = getdata.length;
			if (datalen > 1024) {
				Log.e("getdata", "身份证数据长度:" + datalen);
			}
		}
		if (readRecvBuff == null) {
			Status = 1;
		} else if (!(readRecvBuff[7] == 0x00 && readRecvBuff[8] == 0x00
				&& readRecvBuff[9] == (byte) 0x90 && readRecvBuff[10] == 0x01
				&& readRecvBuff[11] == 0x00 && readRecvBuff[12] == 0x04
				&& readRecvBuff[13] == 0x00
		)) {
			Status = 2;
		}

		int fplen = 0;
		int decdata = 0;
		// Byte 14 shifted left eight bits in two steps, so 0x02 gives 0x200; the value is only
		// used for logging.
		if (datalen > 1299) {
			fplen = (readRecvBuff[14] & 0xff) << 4;
			fplen = fplen << 4;
		}
		// Frame length picks the layout: 1297 bytes is text plus photo, 1809 adds 512 fingerprint
		// bytes, and 2321 adds 1024. Any other length, including 0 when there was no reply, sets
		// Status 3, so null is returned.
		if (datalen == 1281 + 16) {
			Log.e("getdata", "文字信息+图片信息");
			decdata = 1;
		} else if (datalen == 1281 + 16) {
			if (fplen != 0) {
				Log.e("fplen", "无指纹");
			}
			Log.e("getdata", "文字信息+图片信息+无指纹信息");
			decdata = 2;
		} else if (datalen == 1793 + 16) {
			if (fplen == 0x200) {
				Log.e("fplen", "1枚指纹");
			}
			Log.e("getdata", "文字信息+图片信息+指纹1");
			decdata = 3;
		} else if (datalen == 2305 + 16) {
			if (fplen == 0x400) {
				Log.e("fplen", "2枚指纹");
			}
			Log.e("getdata", "文字信息+图片信息+指纹1+指纹2");
			decdata = 4;
		} else
		{
			Status = 3;
		}
		
		
		// Fields are decoded whenever the length matches, even if the status bytes failed; only
		// Status 0 below returns the card.
		if (decdata > 0) {
			idcard = new IDCard();

			// Text fields are fixed-width UTF-16LE starting at frame offset 16: name 30 bytes, sex
			// 2, nation 4, birthday 16, address 70, number 36, issuing department 30, then
			// validity start and end at 16 each.
			byte temp[] = new byte[30];
			System.arraycopy(readRecvBuff, 16, temp, 0, temp.length);
			idcard.name = decodeUtf16le(temp); 

			temp = new byte[2];
			System.arraycopy(readRecvBuff, 30 + 16, temp, 0, temp.length);
			idcard.sex = decodeUtf16le(temp); 
			// Only the code "1" maps to the first string; anything else, including an empty field,
			// maps to the second.
			if (idcard.sex.equalsIgnoreCase("1")) {
				idcard.sex = "男";
			} else {
				idcard.sex = "女";
			}

			temp = new byte[4];
			System.arraycopy(readRecvBuff, 32 + 16, temp, 0, temp.length);
			idcard.nation = decodeUtf16le(temp); 
			idcard.nation = idcard.getNationName(idcard.nation);

			temp = new byte[16];
			System.arraycopy(readRecvBuff, 36 + 16, temp, 0, temp.length);
			idcard.birthday = decodeUtf16le(temp); 

			temp = new byte[70];
			System.arraycopy(readRecvBuff, 52 + 16, temp, 0, temp.length);
			idcard.address = decodeUtf16le(temp); 

			temp = new byte[36];
			System.arraycopy(readRecvBuff, 122 + 16, temp, 0, temp.length);
			idcard.idcardno = decodeUtf16le(temp); 

			temp = new byte[30];
			System.arraycopy(readRecvBuff, 158 + 16, temp, 0, temp.length);
			idcard.grantdept = decodeUtf16le(temp); 

			temp = new byte[16];
			System.arraycopy(readRecvBuff, 188 + 16, temp, 0, temp.length);
			idcard.userlifebegin = decodeUtf16le(temp); 

			temp = new byte[16];
			System.arraycopy(readRecvBuff, 204 + 16, temp, 0, temp.length);
			idcard.userlifeend = decodeUtf16le(temp); 

			temp = new byte[36];
			System.arraycopy(readRecvBuff, 220 + 16, temp, 0, temp.length);
			// These 36 bytes at offset 236 are only logged, not stored.
			logBytes("nouse", temp);

			temp = new byte[1024];
			// The 1024 photo bytes start at offset 272, just after the 256 text bytes.
			System.arraycopy(readRecvBuff, 256 + 16, temp, 0, temp.length);
			idcard.wlt = temp;

			// Removes any earlier photo file so the load below cannot pick up the previous card's
			// image if no new file is written.
			deleteFile("/mnt/sdcard/wltlib/zp.bmp");
			try {
				int ret;
							
					ret = IDCReaderSDK.e();
					// The buffer is built and passed on only when IDCReaderSDK.e() returns 0.
					if (ret == 0) {
						// The 1384-byte buffer holds the 14 byInit bytes at the start, the 1024
						// photo bytes at offset 270, and zeros elsewhere. Any result other than 1
						// from IDCReaderSDK.a is only logged.
						byte[] datawlt = new byte[1384];
						byte[] byInit = new byte[14];
						byInit[0] = (byte) 0xAA;
						byInit[1] = (byte) 0xAA;
						byInit[2] = (byte) 0xAA;
						byInit[3] = (byte) 0x96;
						byInit[4] = (byte) 0x69;
						byInit[5] = (byte) 0x05;
						byInit[6] = (byte) 0x08;
						byInit[9] = (byte) 0x90;
						byInit[10] = (byte) 0x01;
						byInit[12] = (byte) 0x04;
						// Licence data for the photo decoder (placeholder value)
						byte[] byLicData = new byte[12];
						for (int k = 0; k < 14; k++) {
							datawlt[k] = byInit[k];
						}
						System.arraycopy(idcard.wlt, 0, datawlt, 270, 1024);
						int unpackResult = IDCReaderSDK.a(datawlt, byLicData);
						Log.e("IDCReaderSDK","===unpack=======    " + unpackResult);
						if (unpackResult != 1) {
							Log.e("Readflage", "===->1   6" + ret);
						}
						
					} else {
						Log.e("IDCReaderSDK","Init 初始化失败");
					}
				
			} catch (Exception e) {
				// Errors here are only logged; the code still tries to load the bitmap.
				Log.e("IDCReaderSDK", " 异常 ");
			}

			try {
				// A missing file raises FileNotFoundException, an IOException, so photoBitmap
				// becomes null and decodeResult 0.
				FileInputStream fis = new FileInputStream(getSDPath()+"/wltlib/zp.bmp");
				photoBitmap = BitmapFactory.decodeStream(fis);
				 fis.close();
			} catch (IOException e) {
				photoBitmap = null;
			}			

			if (photoBitmap != null) {
				idcard.decodeResult = 1;
			} else {
				idcard.decodeResult = 0;
			}
		}
		
		Log.e("fpflag", ".fpflag = 无");
		if (decdata == 2) {
			Log.e("fpflag", ".fpflag = 有");
			idcard.fp = "有";
			idcard.fpflag = true;
			byte fpdata[] = new byte[1024];
			idcard.fpdata = fpdata;
		}

		if (decdata == 3) // 1 枚指纹
		{
			Log.e("fpflag", ".fpflag = 有");
			idcard.fp = "有";
			idcard.fpflag = true;
			byte fpdata[] = new byte[1024];
			// Fingerprint data starts at offset 1296, which is 16 plus 256 text plus 1024 photo
			// bytes. One print copies 512 bytes into a 1024-byte array and leaves the rest zero.
			System.arraycopy(readRecvBuff, 1296, fpdata, 0, 512);
			idcard.fpdata = fpdata;
		}
		if (decdata == 4) // 2枚指纹
		{
			Log.e("fpflag", ".fpflag = 有");
			idcard.fp = "有";
			idcard.fpflag = true;
			byte fpdata[] = new byte[1024];
			System.arraycopy(readRecvBuff, 1296, fpdata, 0, 1024);
			idcard.fpdata = fpdata;
		}

		if (Status == 0) {
			Log.e("IDreadCard", "IDreadCard  ok");
			return idcard;
		}
		return null;
	}

	/**
	 * Runs find, select and read in that order, stopping at the first failure, and returns null
	 * unless all three succeed.
	 */
	public IDCard ReadCard() {
		IDCard idcard = null;
		if (findCard()) 
		{
			if (selectCard()) 
			{
				idcard = readIdCardInfo();
			}
		}
		return idcard;		
	}
	public String Softmodulenumber() {
		byte Softmoduleversioncmd[] = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, 0x69, 0x00, 0x03, 0x12, (byte) 0xFF, (byte) 0xEE };
		int datalenth[] = new int[2];

		String Softversionnumber = "";
		byte SoftversionnumberBuff[] = null;
		byte Status = 0;

		SoftversionnumberBuff = sendCommand(Softmoduleversioncmd, datalenth,
				2000);
		if (SoftversionnumberBuff != null) {
			byte getdata[] = new byte[datalenth[0]];
			System.arraycopy(SoftversionnumberBuff, 0, getdata, 0,
					getdata.length);
			// At least 26 bytes are needed because the last field read is four bytes at index 22.
			if (getdata.length >= 26 && getdata[7] == 0x00 && getdata[8] == 0x00
					&& getdata[9] == (byte) 0x90) {

				int index = 10;

				// Java evaluates left to right, so the first index++ is the low byte: bytes 0x05,
				// 0x00 format as "05".
				Softversionnumber += String
						.format("%02d", (getdata[index++] + (getdata[index++] << 8)));
				Softversionnumber += ".";

				Softversionnumber += String
						.format("%02d", (getdata[index++] + (getdata[index++] << 8)));
				Softversionnumber += "-";

				// Three unsigned 4-byte little-endian values follow at 14, 18 and 22, each padded
				// to ten digits, giving the shape NN.NN-dddddddddd-dddddddddd-dddddddddd.
				Softversionnumber += String.format("%010d", bytesToLong(getdata, index));
				index += 4;
				Softversionnumber += "-";

				Softversionnumber += String.format("%010d", bytesToLong(getdata, index));
				index += 4;
				Softversionnumber += "-";

				Softversionnumber += String.format("%010d", bytesToLong(getdata, index));
			} else {
				Status = 2;
			}
		} else {
			Status = 1;
		}

		if (Status == 0) {
			return Softversionnumber;
		}
		return "error";
	}

	public String Read_ICSFZ_PHYIDNumber() {
		byte phyIdCmd[] = new byte[16];
	
		String PHYIDNumber = "";
		
		byte PHYIDNumberBuff[] = null;
		byte Status = 1;
		long value_1 = 0;
		long value_2 = 0;
		
		phyIdCmd[0] = 0x02;
		phyIdCmd[1] = 0x30;
		phyIdCmd[2] = 0x30;
		phyIdCmd[3] = 0x30;
		phyIdCmd[4] = 0x34;
		phyIdCmd[5] = 0x33;
		phyIdCmd[6] = 0x32;
		phyIdCmd[7] = 0x34;
		phyIdCmd[8] = 0x31;
		phyIdCmd[9] = 0x30;
		phyIdCmd[10] = 0x30;
		phyIdCmd[11] = 0x30;
		phyIdCmd[12] = 0x30;
		phyIdCmd[13] = 0x37;
		phyIdCmd[14] = 0x33;
	   	phyIdCmd[15] = 0x03;
		int datalenth[] = new int[2];		   

		// Reply length is always at least 12 bytes, since sendShortCommand rejects lengths below 2
		// (2*2+8), so indices 5 to 10 exist.
		PHYIDNumberBuff = sendShortCommand( phyIdCmd, 1000,datalenth);
		if(PHYIDNumberBuff != null)
		{
			byte getdata[] = new byte[datalenth[0]];
			
			System.arraycopy(PHYIDNumberBuff, 0, getdata, 0, getdata.length);
			   if( getdata[5] == 0x30 && getdata[6] == 0x30 && getdata[7] == 0x30  && getdata[8] == 0x30 )
				{  
				   if( getdata.length > 18 && getdata[9] == 0x30 && getdata[10]  == 0x3A )
				   {
					// digits are sent as ASCII characters offset from '0'
					value_1 += getdata[18] - 0x30;
					// Each ASCII digit minus 0x30 is one nibble: bytes 17 and 18 of '1','2' give
					// 0x12 = 18, formatted "018".
					value_1 += (getdata[17] - 0x30) << 4;
					
					value_2 += getdata[16] - 0x30;
					value_2 += (getdata[15] - 0x30) << 4;
					// Bytes 15 and 16 form the high byte and 13 and 14 the low byte:
					// '3','4','1','2' at 13 to 16 give 0x1234 = 4660, formatted "04660".
					value_2 = value_2 << 8;
					value_2 += getdata[14] - 0x30;
					value_2 += (getdata[13] - 0x30) << 4;

					PHYIDNumber = String.format("%03d",value_1);
					PHYIDNumber += String.format("%05d",value_2);
					Status = 0;				
					Log.e("PHYIDNumber = ",PHYIDNumber);
				}
				else
				 {
					// A ';' instead of ':' at byte 10 makes the code fall back to the framed
					// variant below.
					if( getdata[9] == 0x30 && getdata[10]  == 0x3B )
				   	{
						PHYIDNumber = Read_SFZ_PHYIDNumber( );
						 if(PHYIDNumber == null)
						 {
							 Status = 1;
						 }
						 else
						 {
							 Status = 0;
						 }
					}
					else
					{
						Status = 1;
					}
				 }
				
				}
				else	
				{
					Status = 2;
				}
		}
		else
		{
			Status = 1;
		}
	
			if(Status ==  0)
			{
				
				return PHYIDNumber;
				
			}
			else
			{				
				return null;
			}
	 	
	}


	public String Read_SFZ_PHYIDNumber() {
		                       
	 byte phyIdCmd[] = { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, 0x69, 0x00, 0x03, (byte)0x90, 0x01, (byte)0x92 };
	 byte PHYIDNumberBuff[] = null;
	
	 String PHYIDNumber = null;
	 byte Status = 0;
	 long value_1 = 0;
	 long value_2 = 0;
	
	
	 int datalenth[] = new int[2];
		   
	 PHYIDNumberBuff = sendCommand(phyIdCmd, datalenth,2000);
	 if(PHYIDNumberBuff != null)
	 {
			byte getdata[] = new byte[datalenth[0]];
			System.arraycopy(PHYIDNumberBuff, 0, getdata, 0, getdata.length);
			   if( getdata.length > 17 && getdata[7] == 0x00 && getdata[8] == 0x00         && getdata[9] == (byte)0x90 )
				{  	
					// Byte 15 gives the three-digit part; bytes 16 (high) and 17 (low) give the
					// five-digit part. For example 0x01, 0x02, 0x03 yield "001" and 0x0203 = 515,
					// so the result is "00100515".
					value_1 += getdata[15] & 0xff;
					value_2 += (long)(getdata[16] & 0xff) <<8;   
					value_2 += (getdata[17] & 0xff)	;     

					PHYIDNumber = String.format("%03d",value_1);
					PHYIDNumber += String.format("%05d",value_2);
					Status = 0;				
					Log.e("PHYIDNumber = ",PHYIDNumber);
				}
				else	
				{
					Status = 2;
				}
		}
		else
		{
			Status = 1;
		}
		if(Status ==  0)
		{
			return PHYIDNumber;				
		}
		else
		{				
			return null;
		}
		                               
	}  
	
	
  // Reads four bytes little-endian as an unsigned value
  private static long bytesToLong(byte[] bytes, int startIndex) {
	  long result = 0;
	    for (int i = 0; i < 4; ++i) {
	    	
	    	// Shifts are 0, 8, 16 and 24 bits, so bytes 01 02 00 00 give 0x0201 = 513. Masking
	    	// keeps the sum unsigned, so it is at most 0xFFFFFFFF.
	    	result += (long)(bytes[i+startIndex]&0xff)<<(i<<3);
	    	
	      Log.e("byteArrayToInt", "  " + result);
	    }
	    return result;
	  }	
	/**
	 * Truncates or right-pads to exactly length characters, treating null as empty: ("ab", 4, '0')
	 * gives "ab00".
	 */
	private static String padString(String s, int length, char c) {
		if (s == null || s.length() == 0) {
			s = "";
		}
		if (s.length() == length) {
			return s;

		} else if (s.length() > length) {
			return s.substring(0, length);

		} else {
			StringBuilder sb = new StringBuilder(s);
			while (sb.length() < length) {
				sb.append(c);
			}
			return sb.toString();
		}
	}
	


	/**
	 * Returns 0 for no reply, -2 for a short frame or a wrong length field, -1 for bad status
	 * bytes, and 1 after copying. The do-while(false) lets each check break out to the one return.
	 */
	public int getIDbaseshenzhen(byte[] cardCode){
		int retcode;
		byte readcmd[] = { 0x02, 0x00, 0x03, 0x32, 0x29, 0x00, 0x1b, 0x03 };
		int datalenth[] = new int[2];
		int length;
		byte readRecvBuff[] = null;
		byte getdata[] = null;
		readRecvBuff = sendFrameCommand(readcmd, 100, datalenth);
		 
		if (readRecvBuff != null) {
			getdata = new byte[datalenth[0]];
			System.arraycopy(readRecvBuff, 0, getdata, 0, getdata.length);
			logBytes("getIDbaseshenzhen", getdata);
	
		}
		
		do{
			if( getdata == null )
			{
				retcode = 0;
				break;
			}
			if( getdata.length < 15 )
			{
				retcode = -2;
				break;
			}
			if( getdata[3] != 0x00 || getdata[4] != 0x00 )
			{
				retcode = -1;
				break;
			}			
			if( (getdata[13] & 0xff) != 0x90 || (getdata[14] & 0xff) != 0 )
			{
				retcode = -1;
				break;
			}
			
			// A valid length of 0x0C makes the frame 17 bytes, so at most 12 bytes after offset 5
			// exist for cardCode.
			length = (getdata[1]<<8) + getdata[2];
			
			if( length != 0x0c )
			{
				retcode = -2;
				break;
			}
			System.arraycopy(getdata, 5,cardCode,0,cardCode.length);
			retcode = 1;
			
		}while(false);
		
		return retcode;
	}
	
	
	/**
	 * sendFrameCommand frames are at least 7 bytes, so indices 3 to 6 exist. True only when bytes
	 * 3 and 4 are zero and bytes 5 and 6 are 00 03.
	 */
	public boolean lowreadmode() {
		byte readcmd[] = { 0x02, 0x00, 0x02, 0x31, 0x21, 0x10, 0x03 };
		int datalenth[] = new int[2];

		byte readRecvBuff[] = null;
		byte Status = 0;
		byte getdata[] = null;
		readRecvBuff = sendFrameCommand(readcmd, 100, datalenth);
		if (readRecvBuff != null) {
			getdata = new byte[datalenth[0]];
			System.arraycopy(readRecvBuff, 0, getdata, 0, getdata.length);
			logBytes("lowreadmode", getdata);
		}
		if (readRecvBuff == null) {
			Status = 1;
		}
		else if (getdata[3] != 0x00 || getdata[4] != 0x00) {
			Status = 1;
		} 
		else {
		
		    if(getdata[5] ==0x00 && getdata[6] == 0x03 )
			{
				return true;
			}
			else
			{
				
				return false;
			}
		}

		return false;
	}


	
	/**
	 * Only a regular file is deleted; directories and missing paths are left alone.
	 */
	private static boolean deleteFile(String sPath) {
	    File file = new File(sPath);
	    if (file.exists() && file.isFile()) {
	        file.delete();
	    }
	    return true;
	}

	private static String decodeUtf16le(byte[] utf16) {
		try {
			// trim also strips the NUL characters that pad fixed-width fields. UTF-16LE is a
			// charset every Java platform must support, so the catch does not run in practice.
			return new String(utf16, "UTF-16LE").trim();
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	// Frame: STX, then the payload length as two ASCII hex digits at offsets 3 and 4
	private byte[] sendShortCommand(byte[] cmd, long overTime, int[] datalenth) {
		 int readLen;
		 long TickCount;

		 byte recv[] = new byte[1024];
		 byte rbuf[] = new byte[1024];
		 int recvLen = 0;
		 int msgLen;
		datalenth[0] = 0;
		try {
			// discard stale input before sending
			if (serialInput.available() > 0) {
				serialInput.read(rbuf);
			}
			serialOutput.write(cmd);
			TickCount = System.currentTimeMillis();
			// The deadline is a fixed 1000 ms from the write. When nothing is available the loop
			// spins without sleeping.
			while (System.currentTimeMillis() - TickCount < 1000) {
				if (serialInput.available() <= 0) continue;
				
				readLen = serialInput.read(rbuf);
				System.arraycopy(rbuf, 0, recv, recvLen, readLen);
				recvLen += readLen;

				if (recvLen > 5) break;
				Thread.sleep(10);
			}

			if (recvLen < 5) {
				return null;
			}

			if (recv[0] != 0x02)
			{
				return null;
			}
			// Two ASCII digits, high nibble first: "12" gives 0x12 = 18, so the whole frame is
			// 18*2+8 = 44 bytes.
			msgLen = ((recv[3] - 0x30) << 4) + (recv[4]-0x30);

			if(msgLen<2){
				return null;
			}
			if ((msgLen<<1)+8 > recv.length) {
				return null;
			}
			
			datalenth[0] = (msgLen<<1)+8;
		
			// Reads until the remaining count drops to zero or the same deadline, measured from
			// the write, expires.
			msgLen = (msgLen<<1) + 8 - recvLen;
			while (msgLen > 0
					&& System.currentTimeMillis() - TickCount < 1000) {

				if (serialInput.available() > 0) {
					readLen = serialInput.read(rbuf);

					System.arraycopy(rbuf, 0, recv, recvLen, readLen);

					msgLen -= readLen;
					recvLen += readLen;
					Thread.sleep(10);
				}
			}

			if (msgLen > 0) {
				return null;
			}
			return recv;
		} catch (NullPointerException e) {
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	// Frame: STX, then a two-byte binary length at offsets 1 and 2
	private byte[] sendFrameCommand(byte[] cmd, long overTime, int[] datalenth) {
		 int readLen;
		 long TickCount;

		 byte recv[] = new byte[1024];
		 byte rbuf[] = new byte[1024];
		 int recvLen = 0;
		 int msgLen;
		datalenth[0] = 0;
		try {
			// discard stale input before sending
			if (serialInput.available() > 0) {
				serialInput.read(rbuf);
			}
			serialOutput.write(cmd);
			TickCount = System.currentTimeMillis();
			// This helper allows only 100 ms for the whole reply.
			while (System.currentTimeMillis() - TickCount < 100) {
				if (serialInput.available() <= 0) continue;
			
				readLen = serialInput.read(rbuf);
				System.arraycopy(rbuf, 0, recv, recvLen, readLen);
				recvLen += readLen;

				if (recvLen > 3) break;
				Thread.sleep(10);
			}

			if (recvLen < 3) {
				return null;
			}

			if (recv[0] != 0x02)
			{
				return null;
			}

			// Big-endian length at offsets 1 and 2; a payload length of 12 gives a 17-byte frame.
			// This format has no checksum check.
			msgLen =  ((recv[1] & 0xFF)<<8) + (recv[2] & 0xFF);
			if(msgLen<2){
				return null;
			}
			if (msgLen + 5 > recv.length) {
				return null;
			}
			
			datalenth[0] =msgLen +3 +2;
		
			msgLen = msgLen + 5 - recvLen;
			while (msgLen > 0
					&& System.currentTimeMillis() - TickCount < 100
			) {

				if (serialInput.available() > 0) {
					readLen = serialInput.read(rbuf);

					System.arraycopy(rbuf, 0, recv, recvLen, readLen);

					msgLen -= readLen;
					recvLen += readLen;
					Thread.sleep(10);
				}
			}

			if (msgLen > 0) {
				return null;
			}
			return recv;
		} catch (NullPointerException e) {
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	// Frame: AA AA AA 96 69 header, two-byte length, XOR-checked payload
	private byte[] sendCommand(byte[] cmd, int[] datalenth, long overTime) {
		byte checkSum;
		int readLen = 0;
		// Replies can exceed 2300 bytes, so these buffers are 4096 bytes; callers must use
		// datalenth[0], not the array length.
		byte recv[] = new byte[1024 * 4];
		int recvLen = 0;
		int msgLen = 0;
		long TickCount;
		byte rbuf[] = new byte[1024 * 4];
		datalenth[0] = 0;
		try {
			// discard stale input before sending
			if (serialInput.available() > 0) {
				serialInput.read(rbuf);
			}
			serialOutput.write(cmd);
			TickCount = System.currentTimeMillis();
			while (System.currentTimeMillis() - TickCount < overTime) {
				if (serialInput.available() <= 0) continue;
				
				readLen = serialInput.read(rbuf);
				System.arraycopy(rbuf, 0, recv, recvLen, readLen);
				recvLen += readLen;

				if (recvLen > 7) break;
				Thread.sleep(10);
			}

			if (recvLen < 7) {
				return null;
			}

			if (recv[0] != (byte) 0xAA || recv[1] != (byte) 0xAA || recv[2] != (byte) 0xAA
					|| recv[3] != (byte) 0x96 || recv[4] != 0x69)
			{
				return null;
			}

			// Big-endian length after the five header bytes; the frame is msgLen+7 bytes in total.
			msgLen = ((recv[5] & 0xFF) << 8) + (recv[6] & 0xFF);

			if(msgLen<2){
				return null;
			}
			if (msgLen + 7 > recv.length) {
				return null;
			}
			
			datalenth[0] = msgLen + 7;
		
			int lenLeft = msgLen + 7 - recvLen;
			while (lenLeft > 0
					&& System.currentTimeMillis() - TickCount < overTime) {

				if (serialInput.available() > 0) {
					readLen = serialInput.read(rbuf);

					System.arraycopy(rbuf, 0, recv, recvLen, readLen);

					lenLeft -= readLen;
					recvLen += readLen;
					Thread.sleep(50);
				}
			}

			if (lenLeft > 0) {
				return null;
			}

			// XOR over everything after the header must be zero
			checkSum = xorChecksum(recv, 5, msgLen + 7 - 5);
			if (checkSum != 0)
			{
				return null;
			}
			return recv;
		} catch (NullPointerException e) {
			Log.e("commandReader", "NullPointerException");
			return null;
		} 
		catch (Exception e) {
			Log.e("commandReader", "Exception");
			return null;
		}
	}

	 /**
	  * XOR of len bytes starting at offset.
	  */
	 private static byte xorChecksum (byte[] bytes, int offset, int len) {
	  byte ret = 0;
	  for (int i = 0; i < len; i++) {
	   ret ^= bytes[i+offset];
	  }
	  return ret;
	 }

	private static void logBytes(String message, byte[] data) {
		Log.e("LOG---->" + message, bytesToHex(data));
	}

	/**
	 * Two uppercase hex digits per byte, so {0x0A, 0xFF} gives "0AFF"; null or empty input gives
	 * null.
	 */
	private static String bytesToHex(byte[] bytes) {
		String s = null;
		int value;
		StringBuilder buf = new StringBuilder("");

		if (bytes != null && bytes.length > 0) {
			for (int i = 0; i < bytes.length; i++) {
				value = bytes[i] & 0xff;
				s = Integer.toHexString(value);
				if (s.length() < 2) {
					buf.append(0);
				}
				buf.append(s.toUpperCase());
			}
			return buf.toString();
		} else {
			return null;
		}
	}
	/**
	 * Returns the bitmap from the last readIdCardInfo that decoded fields; it is null if that
	 * photo could not be loaded.
	 */
	public Bitmap getPhotoBmp() {
		return photoBitmap;

	}

	private InputStream getInputStream() {
		return serialInput;
	}

	private OutputStream getOutputStream() {
		return serialOutput;
	}

	// JNI
	private native static FileDescriptor open(String path, int baudrate,
			int flags);
}
