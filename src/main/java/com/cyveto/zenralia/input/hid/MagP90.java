package com.cyveto.zenralia.input.hid;

import android.view.InputDevice;
import android.view.MotionEvent;

import com.cyveto.zenralia.ZenraliaSDK;
import com.cyveto.zenralia.input.base.ZenraliaInputManagerBase;

/**
 * Maps a MAG P90 to the HID input path: it supplies the device name to match and screens generic
 * motion events by source and action.
 */
public class MagP90 extends ZenraliaHIDGeneral {

	public MagP90(ZenraliaInputManagerBase manager) {
		// mJoystickName is already set when this runs, because field initializers run before the
		// constructor body.
		mDeviceNameArray = mJoystickName;
	}

	private String mJoystickName[] = { "P90 P90" };
	static final String name = "MAG P90";
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// Check that the event came from a joystick or gamepad since a generic
		// motion event could be almost anything.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
			if (event.getAction() != MotionEvent.ACTION_MOVE) {
				ZenraliaSDK.LogTrace("MotionEvent with action " + event.getAction());
			} else {
				String deviceName = event.getDevice().getName();
				int[] values = null;
			}
		} else {
			ZenraliaSDK.LogTrace("MotionEvent with source " + event.getSource());
		}

		// Always returns false, so this handler never reports a motion event as consumed.
		return false;
	}
}
