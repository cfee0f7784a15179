/*
 * Callbacks that UsbController invokes on claiming the device, on refused permission, or when no
 * matching device is found.
 */
package com.example.idfpr;

public interface ConnectionListener
{
	public abstract void onConnected();
	public abstract void onDisconnected();
	public abstract void onDeviceNotFound();
}
