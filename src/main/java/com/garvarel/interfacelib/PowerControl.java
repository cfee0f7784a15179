/*
 * Power switches for the card reader, the fingerprint module and a hub reset line, each returning
 * an int status.
 */
package com.garvarel.interfacelib;

public interface PowerControl {
	public String getDeviceName();

	public int card_power_on();
	public int card_power_off();
	public int finger_power_on();
	public int finger_power_off();
	public int hubrest_on();
	public int hubrest_off();
}
