/*
 * HID joystick whose supported name list holds only the Bluetooth name it was created for.
 */
package com.cyveto.zenralia.input.joystick;

import com.cyveto.zenralia.ZenraliaSDK;

public class ZenraliaJoyStickHID extends ZenraliaJoyStickHIDGeneral {
	
	public ZenraliaJoyStickHID(ZenraliaJoyStickManager manager) {
		super(manager);
	}
		
	private String []mJoystickName = {
		"",
	};
    /**
     * The creator is given no name list. Each joystick it makes gets its own one-slot array
     * holding strBTName, so that instance's IsSupportedJoyStick matches only that name.
     */
    public static ZenraliaJoyStickCreator joystickHidCreator =  new ZenraliaJoyStickCreator(null) {
    	@Override
    	public ZenraliaJoyStickBase CreatJoystick(ZenraliaJoyStickManager manager, String strBTName, String strBTAddress) {
    		ZenraliaJoyStickHID joystick = new ZenraliaJoyStickHID(manager);
			ZenraliaSDK.LogTrace("Joystick: " + strBTName);
			joystick.mJoystickName[0] = strBTName;
			joystick.joystickNameArray = joystick.mJoystickName;
    		return joystick;
    	}
    };
}
