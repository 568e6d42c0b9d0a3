/*
 * Adapts the HID pad handling for the device named in mJoystickName. D-pad up, down, left, right
 * and centre key events are consumed without reaching the base handler, and every other key goes
 * through ZenraliaJoyStickHIDGeneral. The creator returns an instance only when
 * IsSupportedJoyStick accepts the name, otherwise null.
 */
package com.cyveto.zenralia.input.joystick;

import android.view.KeyEvent;

public class ZenraliaJoyStickXiaoMi extends ZenraliaJoyStickHIDGeneral {
	public ZenraliaJoyStickXiaoMi(ZenraliaJoyStickManager mgr) {
		super(mgr);	
		joystickNameArray = mJoystickName;
	}

	final static String[] mJoystickName = {"小米蓝牙手柄"};
	static public ZenraliaJoyStickCreator joystickXiaomiCreator = new ZenraliaJoyStickCreator(mJoystickName) {
		@Override
		public ZenraliaJoyStickBase CreatJoystick(ZenraliaJoyStickManager mgr, String joystickname, String address) {
			if (IsSupportedJoyStick(joystickname)) {
				return new ZenraliaJoyStickXiaoMi(mgr);
			}
			return null;
		}
		
	};
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
				
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Returning true marks these keys as handled, so both their down and up events are
                // dropped.
                return true; // ignore these keys
            default:
                return super.dispatchKeyEvent(event);
        }
	}	
}
