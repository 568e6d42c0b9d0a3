/*
 * Turns a pad that sends each button edge as its own letter key into paired gamepad down and up
 * reports to the manager. The creator builds an instance only for a name that IsSupportedJoyStick
 * accepts, and stores that name as mDeviceName. dispatchKeyEvent then drops the platform's press
 * events and maps each letter's release to either a press or a release of one gamepad button. The
 * result is one down and one up per physical press, with no repeats and no long-press reports from
 * this class.
 */
package com.cyveto.zenralia.input.joystick;

import android.view.KeyEvent;

public class ZenraliaJoyStickiCade extends ZenraliaJoyStickHIDGeneral {
	public ZenraliaJoyStickiCade(ZenraliaJoyStickManager mgr) {
		super(mgr);		
		joystickNameArray = mJoystickName;
	}

	/**
	 * The trailing spaces are part of the stored name, so IsSupportedJoyStick compares against
	 * them too.
	 */
	final static String[] mJoystickName = {"BETOP 2585 iCA     "};
	static public ZenraliaJoyStickCreator joystickiCadeCreator = new ZenraliaJoyStickCreator(mJoystickName) {
		@Override
		public ZenraliaJoyStickBase CreatJoystick(ZenraliaJoyStickManager mgr, String joystickname, String address) {
			// An unmatched name yields null, and no instance is built.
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
		
		// Any action other than ACTION_DOWN, including ACTION_MULTIPLE, goes on to the translation
		// switch.
		int iAction = event.getAction();

		// Press events are consumed without any report.
		if(iAction == KeyEvent.ACTION_DOWN)
			return true;
		
		// Each raw keycode is one edge, e.g. KEYCODE_I reports a down of KEYCODE_BUTTON_L1 and
		// KEYCODE_M its up. Unlisted codes are consumed silently.
		switch(event.getKeyCode())
		{
		// The manager's return values are ignored; the method's result does not depend on them.
		case KeyEvent.KEYCODE_I:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_L1);
			break;
		case KeyEvent.KEYCODE_J:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_X);
			break;
		case KeyEvent.KEYCODE_U:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_A);
			break;
		case KeyEvent.KEYCODE_M:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_L1);
			break;
		case KeyEvent.KEYCODE_N:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_X);
			break;
		case KeyEvent.KEYCODE_R:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_B);
			break;
		case KeyEvent.KEYCODE_Q:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_DPAD_LEFT);
			break;
		case KeyEvent.KEYCODE_T:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_Y);
			break;
		case KeyEvent.KEYCODE_F:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_A);
			break;
		case KeyEvent.KEYCODE_E:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_DPAD_UP);
			break;		
		case KeyEvent.KEYCODE_V:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_START); 
			break;
		case KeyEvent.KEYCODE_Z:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		case KeyEvent.KEYCODE_P:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_R1);
			break;
		case KeyEvent.KEYCODE_C:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_DPAD_RIGHT);
			break;
		case KeyEvent.KEYCODE_G:
			mManager.onKeyUp(mDeviceName, KeyEvent.KEYCODE_BUTTON_SELECT);
			break;
		// Cases are not grouped by button. For example, DPAD_UP goes down on W and up on E, and
		// START goes down on L and up on V. Each of the twelve buttons has exactly one down letter
		// and one up letter, so editing one half of a pair without the other leaves that button
		// stuck or never pressed.
		case KeyEvent.KEYCODE_W:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_DPAD_UP);
			break;
		case KeyEvent.KEYCODE_H:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_B);
			break;
		case KeyEvent.KEYCODE_O:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_SELECT);
			break;
		case KeyEvent.KEYCODE_Y:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_Y);
			break;
		case KeyEvent.KEYCODE_X:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_DPAD_DOWN);
			break;
		case KeyEvent.KEYCODE_L:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_START);
			break;		
		case KeyEvent.KEYCODE_D:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_DPAD_RIGHT);
			break;
		case KeyEvent.KEYCODE_K:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_BUTTON_R1);
			break;
		case KeyEvent.KEYCODE_A:
			mManager.onKeyDown(mDeviceName, KeyEvent.KEYCODE_DPAD_LEFT); 
			break;
		}
		// Releases are always consumed, matched or not.
		return true;
	}		
}
