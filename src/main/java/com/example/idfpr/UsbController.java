/*
 * Finds an attached USB device with a fixed vendor and product id, gets permission for it through
 * a broadcast, and claims its first interface and bulk endpoints. findDevice either claims a
 * permitted device at once or registers PermissionReceiver and asks UsbManager for permission; the
 * reply later reaches claimDevice, and every outcome is reported to the ConnectionListener.
 * writeCommand, readCommand and transferCommand each send a 31-byte command block, run a data
 * phase and read a 13-byte status block. bulkWrite and bulkRead split these into endpoint-sized
 * packets through the shared transferBuffer, so claimDevice must set the connection, endpoints and
 * packet sizes before any transfer.
 */
package com.example.idfpr;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class UsbController {
	/**
	 * Set once in the constructor; each attached device is compared against this pair and the
	 * productId below.
	 */
	private int vendorId;
	private int productId;
	/**
	 * Filled from the endpoints in claimDevice and used as divisors in bulkRead and bulkWrite, so
	 * they stay zero until a device has been claimed.
	 */
	private int inPacketSize;
	private int outPacketSize;
	/**
	 * Staging area for every packet, so an endpoint packet size above its 512 bytes would make the
	 * copies in bulkWrite and bulkRead overrun it.
	 */
	private byte[] transferBuffer;
	/**
	 * Becomes true only at the end of a complete claimDevice, and false again in disconnect.
	 */
	private boolean connected;
	private Context context;
	private UsbManager usbManager;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	private ConnectionListener connectionHandler;
	/**
	 * The same action string goes into the PendingIntent and into the IntentFilter, so the
	 * receiver hears only the reply to this app's permission request.
	 */
	private static String ACTION_USB_PERMISSION = "com.aspl_gz.USB_PERMISSION";
	
	/**
	 * Only stores state and builds the receiver; no device is searched until findDevice runs.
	 */
	public UsbController(Activity parentActivity, ConnectionListener connectionHandler, int flagsArg, int offsetArg) {
		this.vendorId = 0x2009;
		this.productId = 0x7638;
		this.transferBuffer = new byte[512];
		this.connected = false;
		this.connection = null;
		this.usbInterface = null;
		this.inEndpoint = null;
		this.outEndpoint = null;
		// This listener only logs a denial; the listener that actually requests permission is
		// built fresh in each findDevice call.
		this.permissionReceiver = new PermissionReceiver(new PermissionListener() {
	        @Override
	        public final void onPermissionDenied(UsbDevice d) {
	            logDebug("Permission denied on " + d.getDeviceId());
	        }
	    });
		this.connectionHandler = connectionHandler;
		// The application context is used both for registering the permission receiver and for
		// looking up the UsbManager below.
		this.context = parentActivity.getApplicationContext();
		this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
	}
	
	private BroadcastReceiver permissionReceiver;

	/* *********************************************************************
	 * Looks for the reader; claims it if permitted, otherwise requests permission.
	 * @return always true
	 */
	public final boolean findDevice() {
		// Requests permission asynchronously: the user's answer arrives later in
		// PermissionReceiver.onReceive, which then claims the device or reports the failure.
		PermissionListener permissionListener = new PermissionListener() {
	        @Override
	        public final void onPermissionDenied(UsbDevice d) {
	            // Create a PendingIntent to request permission
	            PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
	            // Register the permission receiver and request permission
	            context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
	            usbManager.requestPermission(d, pi);
	        }
		};

		boolean bFound = false;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        UsbDevice dev;
        // Only the first device matching both ids is handled; after a permission request the loop
        // stops.
        for(Iterator<UsbDevice> deviter = deviceList.values().iterator(); deviter.hasNext();){
        	if((dev = deviter.next()).getVendorId() == this.vendorId &&
	           dev.getProductId() == this.productId){
        		bFound = true;
        		// With permission already held, the device is claimed at once and onConnected
        		// fires from claimDevice before this returns.
        		if(this.usbManager.hasPermission(dev)) {
        			this.claimDevice(dev);
        			return true;
        		}
        		permissionListener.onPermissionDenied(dev);
        		break;
        	}
        }
        // onDeviceNotFound fires only when nothing matched; after a permission request, the
        // outcome is left to the receiver.
        if(!bFound){
        	this.connectionHandler.onDeviceNotFound();
        }
		return true;
	}
	
	public final void disconnect()
	{
		// Does nothing when no connection is open, so repeated calls and calls from claimDevice
		// before any connection do no harm.
		if (this.connection != null)
		{
			this.connection.releaseInterface(this.usbInterface);
			this.connection.close();
			this.connection = null;
			this.connected = false;
		}
	}
	
	private void stop()
	{
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, and that case is deliberately ignored here.
			context.unregisterReceiver(permissionReceiver);
		} catch (IllegalArgumentException e) {
		}
	}
	public final boolean isConnected() {
		return this.connected;
	}
	
	/* *********************************************************************
	 * Called with a matching device that has no permission yet
	 */
	interface PermissionListener {
        void onPermissionDenied(UsbDevice d);
    }

	/* *********************************************************************
	 * Handles the USB permission broadcast
	 */
	final class PermissionReceiver extends BroadcastReceiver
    {
        private final PermissionListener listener;
        private UsbController controller;
        @Override
        public final void onReceive(Context context, Intent intent)
        {
        	// Unregisters before reading the reply, so each registration handles exactly one
        	// broadcast; findDevice registers it again on the next request.
        	controller.context.unregisterReceiver(this);
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                // A missing grant extra defaults to false and is treated as a denial, which is
                // reported as onDisconnected.
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    listener.onPermissionDenied(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
                    controller.connectionHandler.onDisconnected();
                    return;
                }
                logDebug("Permission granted");
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(dev != null)
                {
    	            // A grant for a device with other ids is dropped without any callback, while a
    	            // grant with no device extra is reported as not found.
    	            if((dev.getVendorId() == controller.vendorId) && (dev.getProductId() == controller.productId))
    	           	{
    	            	controller.claimDevice(dev);
    	            	return;
    	           	}
                }
                else
                {
                	controller.connectionHandler.onDeviceNotFound();
                }
            }
        }

        public PermissionReceiver(PermissionListener permissionListener)
        {
        	// Keeps the enclosing controller so onReceive can reach its context, ids, handler and
        	// claimDevice.
        	this.controller = UsbController.this;
            this.listener = permissionListener;
        }
    }

	/* *********************************************************************
	 * Support method
	 * @param permissionListener
	 */
	private void scanDevices(PermissionListener permissionListener){
    	// Same search as findDevice, but the caller supplies what happens when a matching device
    	// lacks permission, and nothing is returned.
    	boolean bFound = false;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        UsbDevice dev;
        for(Iterator<UsbDevice> deviter = deviceList.values().iterator(); deviter.hasNext();){
        	if((dev = deviter.next()).getVendorId() == vendorId &&
	           dev.getProductId() == productId){
        		bFound = true;
        		if(this.usbManager.hasPermission(dev)) {
        			this.claimDevice(dev);
        			return;
        		}
        		permissionListener.onPermissionDenied(dev);
        		break;
        	}
        }
        if(!bFound){
        	this.connectionHandler.onDeviceNotFound();
        }
    }
	
	/* *********************************************************************
	 * Support method
	 * @param dev
	 */
    private void claimDevice(UsbDevice dev){
    	UsbEndpoint ep;
    	
    	// Releases any earlier connection before a new one is opened, so claiming a device twice
    	// does not leave the old interface held.
    	this.disconnect();
    	this.connection = this.usbManager.openDevice(dev);
        int count = dev.getInterfaceCount();
        if(count > 0) {
        	// Claims interface 0 with force set to true, which lets Android detach a kernel driver
        	// bound to it; on failure the connection is closed and no callback fires.
        	if(!this.connection.claimInterface(dev.getInterface(0), true)) {
        		this.connection.close();
        		this.connection = null;
        		return;
        	}
        	this.usbInterface = dev.getInterface(0);
        } else {
        	this.connection.close();
        	this.connection = null;
        	return;
        }
        count = this.usbInterface.getEndpointCount();
        // Fewer than two endpoints cannot give one bulk IN and one bulk OUT, so the device is
        // released without notifying the handler.
        if(count < 2) {
        	this.disconnect();
        	return;
        }
        // Non-bulk endpoints are skipped, and if several bulk endpoints share a direction, the
        // last one found wins.
        for(int i = 0; i < count; i++) {
        	if(this.usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
        		if(this.usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN){
        			this.inEndpoint = this.usbInterface.getEndpoint(i);
        		} else {
        			this.outEndpoint = this.usbInterface.getEndpoint(i);
        		}
        	}
        }
        // These sizes are what later splits every transfer into packets in bulkWrite and bulkRead.
        this.inPacketSize = this.inEndpoint.getMaxPacketSize();
        this.outPacketSize = this.outEndpoint.getMaxPacketSize();
        // connected and onConnected are reached only after the interface and both endpoints have
        // been set up.
        this.connected = true;
        this.connectionHandler.onConnected();
    }
    
    /**************************************************************************
    *
    * @param pData
    * @param nDataLen
    * @param nTimeOut
    * @param bRead
    * @return
    *********************************************************************************/
   private boolean transferCommand(byte[] pData, int nDataLen, int nTimeOut, boolean bRead) {
       // Runs three phases in order: the command block, then nDataLen bytes in the direction given
       // by bRead, then the status block. A failure in any phase returns false at once and skips
       // the later phases.
       byte[] w_abyTmp = new byte[31];
       byte[] w_abyCSW = new byte[13];
       boolean w_bRet;

       // CBW transfer
       Arrays.fill(w_abyTmp, (byte)0);

       w_abyTmp[0] = 0x55;
       w_abyTmp[1] = 0x53;
       w_abyTmp[2] = 0x42;
       w_abyTmp[3] = 0x43;

       w_abyTmp[4] = 0x28;
       w_abyTmp[5] = 0x2B;
       w_abyTmp[6] = 0x18;
       w_abyTmp[7] = (byte)0x89;

       // Stores the data length little-endian; for example nDataLen 1000 (0x3E8) gives bytes 0xE8,
       // 0x03, 0x00, 0x00.
       w_abyTmp[8] = (byte)(nDataLen);
       w_abyTmp[9] = (byte)(nDataLen >> 8);
       w_abyTmp[10] = (byte)(nDataLen >> 16);
       w_abyTmp[11] = (byte)(nDataLen >>> 24 );

       // Byte 12 gives the direction, 0x80 for device to host and 0 for host to device, matching
       // the labels in readCommand and writeCommand.
       if (bRead) w_abyTmp[12] = (byte)0x80;
       else w_abyTmp[12] = 0x0;
       w_abyTmp[13] = 0x0;
       w_abyTmp[14] = 0xA;
       w_abyTmp[15] = (byte)(0xEF);
       if (bRead) w_abyTmp[16] = (byte)0xFF;
       else w_abyTmp[16] = (byte)0xFE;

       w_bRet = bulkWrite( w_abyTmp, 31, nTimeOut);
       if (!w_bRet) return w_bRet;

       // Data transfer
       if (bRead) w_bRet = bulkRead( pData, nDataLen, nTimeOut);
       else w_bRet = bulkWrite( pData, nDataLen, nTimeOut);

       if (!w_bRet) {

           return w_bRet;
       }

       // CSW transfer
       w_bRet = bulkRead( w_abyCSW, 13, nTimeOut);

       return w_bRet;
   }
   
   /**************************************************************************
    *
    * @param pCDB
    * @param nCDBLen
    * @param pData
    * @param nDataLen
    * @param nTimeOut
    * @return
    *************************************************************************/
    public final boolean writeCommand(byte[] pCDB, int nCDBLen, byte[] pData, int nDataLen, int nTimeOut) {
        // Builds the same frame as transferCommand, but the length field stays zero and the
        // caller's CDB bytes fill the block from byte 15 onward.
        byte[] w_abyTmp = new byte[31];
        byte[] w_abyCSW = new byte[13];
        boolean w_bRet;

        // CBW transfer
        w_abyTmp[0] = 0x55;
        w_abyTmp[1] = 0x53;
        w_abyTmp[2] = 0x42;
        w_abyTmp[3] = 0x43;

        w_abyTmp[4] = 0x28;
        w_abyTmp[5] = 0x2B;
        w_abyTmp[6] = 0x18;
        w_abyTmp[7] = (byte)0x89;

        w_abyTmp[8] = 0x0;//4byte data length
        w_abyTmp[9] = 0x0;
        w_abyTmp[10] = 0x0;
        w_abyTmp[11] = 0x0;

        w_abyTmp[12] = 0x0;	//Host to Device : 0x0
        w_abyTmp[13] = 0x0;
        w_abyTmp[14] = 0xA;

        // nCDBLen can be at most 16 for the copy to fit; with 10 it fills bytes 15 to 24, and the
        // new array keeps the rest zero.
        System.arraycopy( pCDB, 0, w_abyTmp, 15, nCDBLen );

        w_bRet = bulkWrite(w_abyTmp, 31, nTimeOut);
        if (!w_bRet) return w_bRet;

        w_bRet = bulkWrite(pData, nDataLen, nTimeOut);
        if (!w_bRet) return w_bRet;

        w_bRet = bulkRead( w_abyCSW, 13, nTimeOut);

        return( w_bRet );
    }

    /**************************************************************************
     *
     * @param pCDB
     * @param nCDBLen
     * @param pData
     * @param nDataLen
     * @param nTimeOut
     * @return
     *****************************************************************************/
     public final boolean readCommand(byte[] pCDB, int nCDBLen, byte[] pData, int nDataLen, int nTimeOut) {
         // Mirrors writeCommand with direction 0x80 and reads nDataLen bytes into pData, which
         // must be at least that long.
         byte[] w_abyTmp = new byte[31];
         byte[] w_abyCSW = new byte[13];
         boolean w_bRet;
         // CBW transfer
         w_abyTmp[0] = 0x55;
         w_abyTmp[1] = 0x53;
         w_abyTmp[2] = 0x42;
         w_abyTmp[3] = 0x43;

         w_abyTmp[4] = 0x28;
         w_abyTmp[5] = 0x2B;
         w_abyTmp[6] = 0x18;
         w_abyTmp[7] = (byte)0x89;

         w_abyTmp[8] = 0x0;//4byte data length
         w_abyTmp[9] = 0x0;
         w_abyTmp[10] = 0x0;
         w_abyTmp[11] = 0x0;

         w_abyTmp[12] = (byte)0x80;	//Device to Host : 0x80
         w_abyTmp[13] = 0x0;
         w_abyTmp[14] = 0xA;

         System.arraycopy( pCDB, 0, w_abyTmp, 15, nCDBLen );

         w_bRet = bulkWrite( w_abyTmp, 31,nTimeOut);
         if (!w_bRet) return w_bRet;

         w_bRet = bulkRead( pData, nDataLen,nTimeOut);

         if (!w_bRet) return w_bRet;

         w_bRet = bulkRead( w_abyCSW, 13,nTimeOut);
         return( w_bRet );
     }
     
   /**************************************************************************
    *
    * @param pBuf
    * @param nLen
    * @return
    *************************************************************************/
    private boolean bulkWrite(byte[] pBuf, int nLen, int nTimeOut)
    {
        // Sends whole packets first, then the remainder; for example nLen 1000 with a 512-byte
        // packet size gives one 512-byte transfer and then a 488-byte one, and nLen 31 with 64
        // gives a single 31-byte transfer.
        int n = nLen / this.outPacketSize;
        int r = nLen % this.outPacketSize;
        int l;

        for (int i = 0; i < n; i++) {
            System.arraycopy( pBuf, i * this.outPacketSize, this.transferBuffer, 0, this.outPacketSize);
            l = this.connection.bulkTransfer( this.outEndpoint, this.transferBuffer, this.outPacketSize, nTimeOut);
            // A short or failed transfer stops at once, so the bytes after it are never sent.
            if( l != this.outPacketSize)
                return( false );
        }

        if (r > 0) {
            System.arraycopy( pBuf, n * this.outPacketSize, this.transferBuffer, 0, r);
            l = this.connection.bulkTransfer( this.outEndpoint, this.transferBuffer, r, nTimeOut);
            if( l != r)
                return( false );
        }

        return( true );
    }

    /***************************************************************************
     *
     * @param pBuf
     * @param nLen
     * @return
     *************************************************************************/
     private boolean bulkRead(byte[] pBuf, int nLen, int nTimeOut) {
         // Reads the same way as bulkWrite splits data, copying each packet into pBuf only after
         // it arrives at full length; after a failure, pBuf keeps whatever earlier packets filled.
         int n = nLen / this.inPacketSize;
         int r = nLen % this.inPacketSize;
         int l;

         for (int i = 0; i < n; i++) {
        	 l = connection.bulkTransfer(inEndpoint, transferBuffer, inPacketSize, nTimeOut);
        	 if (l != inPacketSize) {
        		 return( false );
        	 }
                 System.arraycopy( transferBuffer, 0, pBuf, i * inPacketSize, inPacketSize);
         }

         if (r > 0) {
        	 l = connection.bulkTransfer( inEndpoint, transferBuffer, r, nTimeOut);
        	 if( l != r) {
        		 return( false );
        	 }
             System.arraycopy( transferBuffer, 0, pBuf, n * inPacketSize, r);
         }

         return( true );
     }
    
    /* *********************************************************************
     * Debugging functions
     * @param msg
     */
    private static String TAG = "USBController";
    /**
     * Calls msg.toString(), so a null message throws instead of being logged.
     */
    private static void logDebug(Object msg) {
        Log.d(TAG, ">==< " + msg.toString() + " >==<");
    }

    private static void logError(Object msg) {
        Log.e(TAG, ">==< " + msg.toString() + " >==<");
    }
    
    /**
     * Leaves context, usbManager and handler null, so findDevice and any transfer need the other
     * constructor.
     */
    public UsbController() {

    }
    
    /**
	 * Gives this app the USB device nodes through su
	 */
	public static void grantDevAccess() {
		// Runs su and has the shell chown the USB device nodes to this app's uid, then waits for
		// it to finish. Every exception is swallowed, including the one raised in the finally
		// block when exec fails and process stays null.
		Process process = null;
		DataOutputStream os = null;
		DataInputStream is = null;
		try {
			// do su 
			process = Runtime.getRuntime().exec("/system/xbin/su");
			 
			// get output and input streams
			os = new DataOutputStream(process.getOutputStream());
			is = new DataInputStream(process.getInputStream());
			
			// grant permission command
			os.writeBytes("/system/bin/chown " + android.os.Process.myUid() + " /dev/bus/usb/*/* \n");
			// Ends the shell so that waitFor below can return.
			os.writeBytes(" exit \n");
			os.flush();
			process.waitFor();
		} catch (Exception e) {

		} finally {
			try {
				if (os != null)
					os.close();
				if (is != null)
					is.close();
				process.destroy();
			} catch (Exception e) {
			}
		}

	}
    
}
