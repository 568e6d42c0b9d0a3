/*
 * Runs Zenralia3 and Zenralia4-A pads through one Zenralia3Worker per Bluetooth address, held in
 * mZenralia3List. OnConnected starts a worker, but the address enters the map only when
 * OnDelayConnected is called, which also registers the device with the base class. OnDisConnected
 * and OnDisConnectedAll stop workers and drop them from the map. Map access in OnConnected and
 * OnDisConnected holds the instance lock.
 */
package com.cyveto.zenralia.input.joystick;

import android.bluetooth.BluetoothDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyveto.zenralia.ZenraliaSDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Drives each device through one Zenralia3Worker per Bluetooth address; input events from the view
 * system are consumed and ignored.
 */
public class ZenraliaJoyStickZenralia3 extends ZenraliaJoyStickBase {	
	public ZenraliaJoyStickZenralia3(ZenraliaJoyStickManager mgr) {
		super(mgr);
		joystickNameArray = mJoystickName;
	}
	
	final static String[] mJoystickName = new String[] {
		"Zenralia3",   
		"Zenralia4-A"
	};
	
	static public ZenraliaJoyStickCreator zenralia3Creator = new ZenraliaJoyStickCreator(mJoystickName) {

		@Override
		public ZenraliaJoyStickBase CreatJoystick(ZenraliaJoyStickManager mgr, String joystickname, String address) {
			if (IsSupportedJoyStick(joystickname) ) {
				return new ZenraliaJoyStickZenralia3(mgr);
			}
			return null;
		}
		
	};
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return true;
	}
	@Override
	public boolean dispatchGenericMotionEvent (MotionEvent event) {
		return true;
	}
	
	HashMap<String, Zenralia3Worker> mZenralia3List = new HashMap<String, Zenralia3Worker>();
	
	@Override
	public void ScanDevices(BluetoothDevice device, boolean bConnect) {
		
	}
	@Override
	public boolean OnConnected(BluetoothDevice device)  {
		final String address = device.getAddress();
		synchronized (this) {
			// The duplicate check only sees workers already registered through OnDelayConnected.
			if (! mZenralia3List.containsKey(address)) {
				Zenralia3Worker zenralia3 = new Zenralia3Worker();
				zenralia3.Connect(mManager, this, device);
			} else {
				ZenraliaSDK.LogWarning(String.format("Device %s (%s) already connected.", device.getName(), address));
			}
		}
		return true;
	}
	
	@Override
	public boolean OnDisConnected(BluetoothDevice device) {
		final String address = device.getAddress();
		ZenraliaSDK.LogWarning(String.format("Try to remove device %s (%s).", device.getName(), address));
		synchronized (this) {
			Zenralia3Worker zenralia3 = mZenralia3List.get(address);
			if (zenralia3 != null) {
				zenralia3.DisConnect();
				mZenralia3List.remove(address);
				// Passes the same name.address label that OnDelayConnected registered.
				OnDisConnected(address, device.getName()+"."+address);
				ZenraliaSDK.LogTrace(String.format("Remove device %s (%s).", device.getName(), address));
			} else {
				ZenraliaSDK.LogWarning(String.format("Try to remove not connected device %s (%s).", device.getName(), address));
			}
		}
		// Returns true when the base mConnectedJoyStick count is zero after the removal.
		return mConnectedJoyStick == 0;
	}	
	public void OnDelayConnected(Zenralia3Worker zenralia3, BluetoothDevice device) {
		final String address = device.getAddress();
		mZenralia3List.put(address, zenralia3);
		OnConnected(address, device.getName()+"."+address);
	}
	
	@Override
	public void OnDisConnectedAll() {
		// Iterates over a copy of the map so DisConnect calls cannot disturb the iteration; the
		// real map is cleared afterwards.
		Set<Map.Entry<String, Zenralia3Worker>> vSet = new HashMap<String, Zenralia3Worker>(mZenralia3List).entrySet();  
		Iterator<Map.Entry<String, Zenralia3Worker>> iter = vSet.iterator();
		
        while (iter.hasNext()) {  
        	Map.Entry<String, Zenralia3Worker> entry = iter.next();  
        	Zenralia3Worker val = entry.getValue();
        	val.DisConnect();
        }
        mZenralia3List.clear();
	}
}
