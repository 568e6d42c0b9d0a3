/*
 * Passes a HID device's key events to the HID manager, keyed by the name of the device that sent
 * the event. A repeated key down held longer than the joystick manager's long-press time becomes a
 * long press instead. Motion events are refused, and connection is checked by searching the
 * system's current input devices for a listed name.
 */
package com.cyveto.zenralia.input.hid;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyveto.zenralia.input.base.ZenraliaInputBase;
import com.cyveto.zenralia.input.joystick.ZenraliaJoyStickManager;

import java.util.Arrays;

/**
 * HID device whose key events go to the HID manager under the event's device name.
 */
public class ZenraliaHIDGeneral extends ZenraliaInputBase {

	/**
	 * True while an input device with one of the names is present.
	 */
	@Override
	public boolean isConnected() {
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(id);
			if (device != null && Arrays.asList(mDeviceNameArray).contains(device.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		ZenraliaHIDManager manager = ZenraliaHIDManager.getZenraliaHIDManager();
		String deviceName = event.getDevice().getName();
		int keyCode = event.getKeyCode();

		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			// Only repeats can become long presses: a first down, with repeat count 0, always goes
			// to onKeyDown, however late its event time.
			if (event.getRepeatCount() != 0 && event.getEventTime() - event.getDownTime()
					> ZenraliaJoyStickManager.getZenraliaJoyStickManager().getLongPressTime()) {
				return manager.onKeyLongPress(deviceName, keyCode);
			}
			return manager.onKeyDown(deviceName, keyCode);
		case KeyEvent.ACTION_UP:
			return manager.onKeyUp(deviceName, keyCode);
		}
		// Other actions, such as ACTION_MULTIPLE, are reported as handled without reaching the
		// manager.
		return true;
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return false;
	}
}
