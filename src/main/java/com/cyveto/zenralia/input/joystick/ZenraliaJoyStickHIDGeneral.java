/*
 * Tracks Android input devices accepted as joysticks, keyed by device id, and forwards their
 * events to the manager. ScanDevices keeps the map in step with the system device list and reports
 * each device that appears or vanishes. getInputDeviceState adds any device whose events arrive
 * before a scan has seen it. Stick motion goes to the manager as onMove in joystick usage and
 * otherwise through the device state's own dispatch; key events become key down, long press or key
 * up calls.
 */
package com.cyveto.zenralia.input.joystick;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyveto.zenralia.ZenraliaSDK;

public class ZenraliaJoyStickHIDGeneral extends ZenraliaJoyStickBase {
	public ZenraliaJoyStickHIDGeneral(ZenraliaJoyStickManager manager) {
		super(manager);
	}
	/**
	 * Maps device id to state. Each entry was counted through OnConnected when it was added.
	 */
	protected SparseArray<InputDeviceState> mInputDeviceStates = new SparseArray<InputDeviceState>();

	///////////////////////////////////////////////////////////////////////////
    // JoyStick Dispatch event
    ///////////////////////////////////////////////////////////////////////////

    protected InputDeviceState getInputDeviceState(InputEvent event) {
        // An unseen id is registered and reported as connected on first use, without checking
        // IsSupportedJoyStick. Null comes back only when the event has no device.
        final int deviceId = event.getDeviceId();
        InputDeviceState state = mInputDeviceStates.get(deviceId);
        if (state == null) {
            final InputDevice device = event.getDevice();
            if (device == null) {
                return null;
            }
            state = new InputDeviceState(device);
            mInputDeviceStates.put(deviceId, state);
            OnConnected(Integer.toString(device.getId()), device.getName());
            ZenraliaSDK.LogError("Get input from not connected device: " + device.getName());
        }
        return state;
    }

    @Override
    public void ScanDevices(BluetoothDevice device, boolean bNew) {
		// Mark and sweep: every known state is first marked as scanning, and each supported device
		// still present is marked connected. Whatever is still marked afterwards is reported
		// disconnected and removed.
		int nDevicesOld = mInputDeviceStates.size();
		for (int i = 0; i < nDevicesOld; i++) {
			InputDeviceState state = mInputDeviceStates.valueAt(i);
			state.mScanningState = InputDeviceState.SANNING;
		}
		int[] deviceIds = InputDevice.getDeviceIds();
        for (int i =0; i < deviceIds.length; i++) {
        	InputDevice inputDevice = null;
        	try {
        		inputDevice = InputDevice.getDevice(deviceIds[i]);
			} catch (Exception e) {
				e.printStackTrace();
				ZenraliaSDK.LogTrace(e.getMessage());
				continue;
			}
        	// Removed since the ids were listed
        	if (inputDevice == null) {
        		continue;
        	}
        	String deviceName = inputDevice.getName();
            // Devices that fail the name check are skipped, and if already tracked they are swept
            // out below.
            if (IsSupportedJoyStick(deviceName)) {
    			final int deviceId = inputDevice.getId();
    			InputDeviceState deviceState = mInputDeviceStates.get(deviceId);
    			if (deviceState == null) {
    	            deviceState = new InputDeviceState(inputDevice);
    	            mInputDeviceStates.put(deviceId, deviceState);
    	            OnConnected(Integer.toString(inputDevice.getId()), inputDevice.getName());
    			}
    			deviceState.mScanningState = InputDeviceState.CONNECTED;
            }
        }
		// Devices not seen in this scan are treated as disconnected
		for (int i = mInputDeviceStates.size() - 1; i >=0; i--) {
			InputDeviceState state = mInputDeviceStates.valueAt(i);
			if (state.mScanningState == InputDeviceState.SANNING) {
				InputDevice device1 = state.getDevice();
				OnDisConnected(Integer.toString(device1.getId()), device1.getName());
				mInputDeviceStates.removeAt(i);
			}
		}
	}

    @Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// Check if this event is from a joystick.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
			// Only ACTION_MOVE is handled; other joystick actions are just logged.
			int action = event.getAction();
			if (action == MotionEvent.ACTION_MOVE) {
				InputDeviceState state = getInputDeviceState(event);
				if (state == null) return false;
				String deviceName = state.getDevice().getName();
				int x, y;
				// Left and right sticks are reported under codes 101 and 102, and a null array
				// from the state skips that stick.
				int []value = state.getLeftAxisValues(event);
				if (value != null) {
					x = value[0];
					y = value[1];
					if (mUsage == ZenraliaJoyStickManager.USAGE_JOYSTICK) {
						mManager.onMove(deviceName, 101, x, y, 0);
					} else {
						state.dispatchJoyStickMovement(101, x, y, event.getEventTime());
					}
				}
				value = state.getRightAxisValues(event);
				if (value != null) {
					x = value[0];
					y = value[1];
					if (mUsage == ZenraliaJoyStickManager.USAGE_JOYSTICK) {
						mManager.onMove(deviceName, 102, x, y, 0);
					} else {
						state.dispatchJoyStickMovement(102, x, y, event.getEventTime());
					}
				}
				if (mManager.isUsePadCenterKey()) {
					state.dispatchGamePad(event);
				}

				// value[0] is a count of further axes, followed by code and value pairs. For
				// example, {2, a, b, c, d} sends onMove with a, b and then with c, d.
				value = state.getAxisOtherValues(event);
				for (int i = 0; i < value[0]; i++) {
					mManager.onMove(deviceName, value[i * 2 + 1], value[i * 2 + 2], 0, 0);
				}
			} else {
				ZenraliaSDK.LogTrace("MotionEvent with action " + event.getAction());
			}
		} else {
			ZenraliaSDK.LogTrace("MotionEvent with source " + event.getSource());
		}
		// The event is always reported as not consumed.
		return false;
	}

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Events with no device are passed on unhandled.
		if (event.getDevice() == null) return false;
		String deviceName = event.getDevice().getName();
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		
		// With the pad center key in use, D-pad keys are consumed here and never reach the
		// manager.
		if (mManager.isUsePadCenterKey()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				return true;
			}
		}

		switch (action) {
		case KeyEvent.ACTION_DOWN:
			// A first press is a key down. A repeat counts as a long press only once the key has
			// been held past getLongPressTime; otherwise it is another key down.
			if (event.getRepeatCount() == 0) {
				return mManager.onKeyDown(deviceName, keyCode);
			}
			else if (event.getEventTime() - event.getDownTime() > mManager.getLongPressTime()) {
				return mManager.onKeyLongPress(deviceName, keyCode);
			}
			else
				return mManager.onKeyDown(deviceName, keyCode);
		case KeyEvent.ACTION_UP:
			return mManager.onKeyUp(deviceName, keyCode);
		}
		// Actions other than down and up are consumed.
		return true;
	}

    @Override
    public void OnDisConnectedAll() {
		mInputDeviceStates.clear();
		mConnectedJoyStick = 0;
		mState = STATE_UNCONNECTED;
    }
}
