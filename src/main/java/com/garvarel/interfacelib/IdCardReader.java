/*
 * Wraps one SerialPort created with the object; most reading methods forward to the matching
 * SerialPort call and return its result unchanged. closeDevice, getIdNumber and getIDbaseyinan
 * never touch the port and return fixed values.
 */
package com.garvarel.interfacelib;

import android.graphics.Bitmap;

import android_serialport_api.SerialPort;
import android_serialport_api.sample.IDCard;

public class IdCardReader {
    public SerialPort serialPort = new SerialPort();

    public boolean initIdCard() {

        return serialPort.InitIDCardDevice(null);
    }

	//关闭成功
	public boolean closeDevice() {
		return true;
	}

	public String getIdNumber() {
		return null;
	}
	
	public IDCard ReadCard(){
		return serialPort.ReadCard();
	}
	public String getIDbaseyinan() {
		return null;
	}

	public Bitmap getPhotoBmp(){
		return serialPort.getPhotoBmp();
	}
	public boolean FindIDCard(){
		return serialPort.findCard();
	}
	public boolean SelectCard(){
		return serialPort.selectCard();
	}
	public IDCard readCard(){
		return serialPort.readIdCardInfo();
	}

	public boolean lowreadmode(){
		return serialPort.lowreadmode();
	}

	public int getIDbaseshenzhen(byte[] cardno){
		 return serialPort.getIDbaseshenzhen(cardno);
	}

	public String Softmodulenumber(){
		return serialPort.Softmodulenumber();
	}

	public String Read_ICSFZ_PHYIDNumber(){
		return serialPort.Read_ICSFZ_PHYIDNumber();
	}

	public String Read_SFZ_PHYIDNumber(){
		return serialPort.Read_SFZ_PHYIDNumber();
	}

}
