/*
 * Switches board power lines by writing "1" or "0" into fixed sysfs files, with each on/off pair
 * calling one static setter per line. ZAZ_api calls these static setters directly instead of going
 * through an instance. Return codes differ by line: the card, finger and UART setters return 1
 * both after a write and when the file is missing, while the hub-reset setter returns 0 for a
 * missing file. An IOException gives 0 in all four setters.
 */
package com.garvarel.interfacelib;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

final class SysPowerControl implements PowerControl{

	@Override
	public int card_power_on() {
		return setCardPower(1);
	}
	@Override
	public int card_power_off() {
		return setCardPower(0);
	}
	@Override
	public String getDeviceName() {
		// Returns null; no name is recorded.
		return null;
	}
	public static int setCardPower(int enable) {
		String cardpowerPath = "/sys/zhwpower/zhw_power_card";
		BufferedWriter bufWriter;
		File _file;
		try {
			_file = new File(cardpowerPath);
			// A missing file returns 1, the same as a completed write, so callers can't tell the
			// two apart.
			if(!_file.exists()) return 1;
			bufWriter = new BufferedWriter(new FileWriter(_file));
			bufWriter.write(Integer.toString(enable));
			// Closing flushes the buffered digit into the sysfs file; if write throws, close is
			// skipped and the method returns 0.
			bufWriter.close();			
			return 1;
		} catch (IOException ex) {
			// Ignore
		}
		return 0;
	}
	
	@Override
	public int finger_power_on() {
		return setFingerPower(1);
	}
	@Override
	public int finger_power_off() {
		return setFingerPower(0);
	}
	public static int setFingerPower(int enable) {
		String fppowerPath = "/sys/zhwpower/zhw_power_finger";
		BufferedWriter bufWriter;
		File _file;
		try {
			_file = new File(fppowerPath);
			if(!_file.exists())
			{
				Log.e("fppower","fppower  " + 1);
				return 1;
			}
			bufWriter = new BufferedWriter(new FileWriter(_file));
			bufWriter.write(Integer.toString(enable));
			bufWriter.close();			
			// Logs the constant 1 rather than enable, so on and off produce the same log line.
			Log.e("fppower","fppower  " + 1);
			return 1;
		} catch (IOException ex) {
			// Ignore
			Log.e("fppower","fppower  异常  ");
		}
		return 0;
	}

	/**
	 * Not part of PowerControl; ZAZ_api reaches the UART line through the static setUsartPower
	 * instead.
	 */
	public int usart_power_on() {
		return setUsartPower(1);
	}
	public int usart_power_off() {
		return setUsartPower(0);
	}
	public static int setUsartPower(int enable) {
		String usartPowerPath = "/sys/zhwpower/zhw_uart_contl";
		BufferedWriter bufWriter;
		File _file;
		try {
			_file = new File(usartPowerPath);
			if(!_file.exists())
			{
				Log.e("usart_power","usart_power  " + 1);
				return 1;
			}
			bufWriter = new BufferedWriter(new FileWriter(_file));
			bufWriter.write(Integer.toString(enable));
			bufWriter.close();
			Log.e("usart_power","usart_power  " + enable);
			return 1;
		} catch (IOException ex) {
			// Ignore
			Log.e("usart_power","usart_power  异常  ");
		}
		return 0;
	}

	@Override
	public int hubrest_on() {
		return setHubRest(1);
	}
	@Override
	public int hubrest_off() {
		return setHubRest(0);
	}
	public static int setHubRest(int enable) {
		String hubRestPath = "/sys/zhwpower/zhw_hubrest";
		BufferedWriter bufWriter;
		File _file;
		try {
			_file = new File(hubRestPath);
			// Unlike the other three setters, a missing file returns 0 here.
			if(!_file.exists()) return 0;
			bufWriter = new BufferedWriter(new FileWriter(_file));
			bufWriter.write(Integer.toString(enable));
			bufWriter.close();
			Log.e("hubrest","hubrest  " + enable);
			return 1;
		} catch (IOException ex) {
			// Ignore
		}
		return 0;
	}
}
