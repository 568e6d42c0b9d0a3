/*
 * Factory for one joystick type. CreatJoystick builds a joystick object for a Bluetooth device,
 * and IsSupportedJoyStick tells by exact name match whether this creator handles a device.
 */
package com.cyveto.zenralia.input.joystick;

public abstract class ZenraliaJoyStickCreator {
	public abstract ZenraliaJoyStickBase CreatJoystick(ZenraliaJoyStickManager manager, String strBTName, String strBTAddress);
	
	protected String []joystickNameArray;
	ZenraliaJoyStickCreator(String []name) {
		joystickNameArray = name;
	}
	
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
