/*
 * Common state for one kind of joystick: a count of connected devices, a connected or unconnected
 * state and the usage mode. Each connect and disconnect is passed on to the manager by name.
 * Subclasses find devices in ScanDevices, which the Bluetooth-triggered OnConnected and
 * OnDisConnected run under the object's lock, and they dispatch key and motion events.
 */
package com.cyveto.zenralia.input.joystick;

import android.bluetooth.BluetoothDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

public abstract class ZenraliaJoyStickBase {
    /**
     * Becomes STATE_CONNECTED once any device connects, and goes back to STATE_UNCONNECTED only
     * when the count reaches zero.
     */
    public int mState = 0;
    public int mConnectedJoyStick = 0;
    public final int STATE_UNCONNECTED = 0;
    public final int STATE_CONNECTED = 1;
    public String mDeviceName = null;
    ZenraliaJoyStickManager mManager = null;
	public ZenraliaJoyStickBase(ZenraliaJoyStickManager manager) {
		mManager = manager;
	}
	int mUsage = 0;
	public void setUsage(int iUsage) {
		mUsage = iUsage;
	}

    protected void OnConnected(String StrUniqueId, String strName) {
    	mConnectedJoyStick++;
    	mState = STATE_CONNECTED;
    	mManager.onConnected(strName);
    }
    /**
     * The count is clamped at zero, so an extra disconnect cannot leave it negative.
     */
    protected void OnDisConnected(String StrUniqueId, String strName) {
    	mConnectedJoyStick--;
    	if (mConnectedJoyStick <= 0) {
    		mConnectedJoyStick = 0;
    		mState = STATE_UNCONNECTED;
    	}
    	mManager.onDisConnected(strName);
    }

	/**
	 * Rescans and returns whether at least one joystick is connected afterwards.
	 */
	public boolean OnConnected(BluetoothDevice device) {
		boolean ret = false;
		synchronized (this) {
			ScanDevices(device, true);
			ret = (mConnectedJoyStick > 0);
		}
		return ret;
	}

	/**
	 * Rescans and returns true once no joystick is left.
	 */
	public boolean OnDisConnected(BluetoothDevice device) {
		boolean ret = false;
		synchronized (this) {
			ScanDevices(device, false);
			ret = (mConnectedJoyStick == 0);
		}
		return ret;
	}
	
	public abstract void ScanDevices(BluetoothDevice device, boolean bNew);
	public abstract void OnDisConnectedAll();
	public abstract boolean dispatchKeyEvent(KeyEvent event);
	public abstract boolean dispatchGenericMotionEvent(MotionEvent event);
	protected String []joystickNameArray;
	/**
	 * Exact, case-sensitive match against joystickNameArray, which a subclass must set first. A
	 * null Name gives false.
	 */
	public boolean IsSupportedJoyStick(String Name)
    {
    	for (String item: joystickNameArray) {
    		if (item.equals(Name)) {
    			return true;
    		}
    	}
    	return false;
    }
	
}
