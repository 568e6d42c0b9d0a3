/*
 * Joystick type tied to one fixed device name. Its static creator builds an instance only for a
 * supported name, and returns null for any other. Its key and motion handlers return false, so no
 * event is consumed here.
 */
package com.cyveto.zenralia.input.joystick;

import android.bluetooth.BluetoothDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Class ZenraliaJoyStickZenralia1
 * Support Zenralia1 bluetooth joystick
 */
public class ZenraliaJoyStickZenralia1 extends ZenraliaJoyStickBase {

	static final String[] mJoystickName = new String[]{
		"Zeemote JS1 V3"
	};
	public static ZenraliaJoyStickCreator zenralia1Creator = new ZenraliaJoyStickCreator(mJoystickName) {
		@Override
		public ZenraliaJoyStickBase CreatJoystick(ZenraliaJoyStickManager manager, String joystickName, String macAddress) {
			if(IsSupportedJoyStick(joystickName)) {
				return new ZenraliaJoyStickZenralia1(manager);
			}
			return null;
		}};
	
	public ZenraliaJoyStickZenralia1(ZenraliaJoyStickManager manager) {
		super(manager);
		// Sets the name list the base class uses to decide which names this type supports.
		joystickNameArray = mJoystickName;
	}
	
	@Override
	public void ScanDevices(BluetoothDevice device, boolean isAdd) {
		device.getAddress();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return false;
	}
	
	@Override
	public void OnDisConnectedAll() {
	}


}
