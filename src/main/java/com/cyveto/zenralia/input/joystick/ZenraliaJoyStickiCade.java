package com.cyveto.zenralia.input.joystick;

import android.view.KeyEvent;

public class ZenraliaJoyStickiCade extends ZenraliaJoyStickHIDGeneral {
	public ZenraliaJoyStickiCade(ZenraliaJoyStickManager mgr) {
		super(mgr);		
		joystickNameArray = mJoystickName;
	}

	final static String[] mJoystickName = {"BETOP 2585 iCA     "};
	static public ZenraliaJoyStickCreator joystickiCadeCreator = new ZenraliaJoyStickCreator(mJoystickName) {
		@Override
		public ZenraliaJoyStickBase CreatJoystick(ZenraliaJoyStickManager mgr, String joystickname, String address) {
			if (IsSupportedJoyStick(joystickname)) {
				ZenraliaJoyStickiCade iCade = new ZenraliaJoyStickiCade(mgr);
				// Every report below uses this matched name, not the name of the event's device.
				iCade.mDeviceName = joystickname;
				return iCade;
			}
			return null;
		}		
	};
	
	// The device reports each press and release as a separate key; only the release events are translated
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		int iAction = event.getAction();

		// Press events are consumed without any report.
		if(iAction == KeyEvent.ACTION_DOWN)
			return true;
		
		event.getKeyCode();

		// Each raw keycode is one edge, e.g. 37 reports a down of 102 and 41 its up. Unlisted
		// codes are consumed silently.
		switch(event.getKeyCode())
		{
		case 37:
			mManager.onKeyDown(mDeviceName, 102);
			break;
		case 38:
			mManager.onKeyDown(mDeviceName, 99);
			break;
		case 49:
			mManager.onKeyDown(mDeviceName, 96);
			break;
		case 41:
			mManager.onKeyUp(mDeviceName, 102);
			break;
		case 42:
			mManager.onKeyUp(mDeviceName, 99);
			break;
		case 46:
			mManager.onKeyUp(mDeviceName, 97);
			break;
		case 45:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_DPAD_LEFT);
			break;
		case 48:
			mManager.onKeyUp(mDeviceName, 100);
			break;
		case 34:
			mManager.onKeyUp(mDeviceName, 96);
			break;
		case 33:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_DPAD_UP);
			break;		
		case 50:
			mManager.onKeyUp(mDeviceName, 108); 
			break;
		case 54:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		case 44:
			mManager.onKeyUp(mDeviceName, 103);
			break;
		case 31:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_DPAD_RIGHT);
			break;
		case 35:
			mManager.onKeyUp(mDeviceName, 109);
			break;
		case 51:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_DPAD_UP);
			break;
		case 36:
			mManager.onKeyDown(mDeviceName, 97);
			break;
		case 43:
			mManager.onKeyDown(mDeviceName, 109);
			break;
		case 53:
			mManager.onKeyDown(mDeviceName, 100);
			break;
		case 52:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		case 40:
			mManager.onKeyDown(mDeviceName, 108);
			break;		
		case 32:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_DPAD_RIGHT);
			break;
		case 39:
			mManager.onKeyDown(mDeviceName, 103);
			break;
		case 29:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_DPAD_LEFT); 
			break;
		}
		// Releases are always consumed, matched or not.
		return true;
	}		
}
