/*
 * Wraps one Android input device and splits its joystick axes into a hat pad (HAT_X/HAT_Y), a left
 * stick (X/Y), a right stick (Z/RZ) and the remaining axes. Each getter reads a MotionEvent and
 * scales the floats by 16384 to ints. It reports only values that differ from the last reading,
 * which is cached in mAxisOldValues by axis id. Hat changes go to the JoystickToGamepad under id
 * 100, which turns them into d-pad keys. The getters share one output buffer, mAxisValues, so a
 * returned array must be read before the next getter overwrites it.
 */
package com.cyveto.zenralia.input.joystick;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.MotionEvent;

public class InputDeviceState {
    private final InputDevice mDevice;

    /**
     * Shared result: x/y in slots 0 and 1 for a stick, or for other axes a count followed by
     * axis/value pairs, hence length 2*axes + 2.
     */
    private final int[] mAxisValues;
    /**
     * Indexed by axis id, so sized by the largest joystick axis id rather than by the axis count;
     * entries start at 0, so an axis resting at 0 reports nothing at first.
     */
    private final int[] mAxisOldValues;
    
    private final int[] mAxis;

    private final int[] mAxisOther;

    public final SparseIntArray mKeys;

    public static final int SANNING = 0;
    public static final int CONNECTED = 1;
    public static final int UNCONNECTED = 2;
    public int mScanningState = SANNING;

    /**
     * These hold axis ids, not indexes; -1 means the axis is absent, which is why checks use < 0,
     * since AXIS_X is 0.
     */
    int padX = -1;
    int padY = -1;

    int leftX = -1;
    int leftY = -1;

    int rightX = -1;
    int rightY = -1;

    public SparseArray<JoystickToGamepad> mJoystickToGamepad = new SparseArray<JoystickToGamepad>();

    public InputDeviceState(InputDevice device) {
        mDevice = device;

        int numAxes = 0;
        // Counted first to size mAxis; the fill loop uses the same source filter, so its index
        // stays in bounds.
        for (InputDevice.MotionRange range : device.getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                numAxes += 1;
            }
        }
        
        mAxis = new int[numAxes];
        
        {
        	int i = 0;
        	int max = 0;
            for (InputDevice.MotionRange range : device.getMotionRanges()) {
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                	mAxis[i] = range.getAxis();
                	if(mAxis[i] >max) {
                		max = mAxis[i];
                	}
                    i += 1;
                }
            }
            mAxisValues = new int[mAxis.length * 2 + 2];
            mAxisOldValues = new int[max + 2];
        }


        
        int count = getAxisCount();

        for (int i = 0; i < count; i++) {
            int axis = getAxis(i);
            if(axis == MotionEvent.AXIS_HAT_X) {
                padX = axis;
            }
            if(axis == MotionEvent.AXIS_HAT_Y) {
                padY = axis;
            }
            if(axis == MotionEvent.AXIS_X) {
                leftX = axis;
            }
            if(axis == MotionEvent.AXIS_Y) {
                leftY = axis;
            }
            if(axis == MotionEvent.AXIS_Z) {
                rightX = axis;
            }
            if(axis == MotionEvent.AXIS_RZ) {
                rightY = axis;
            }
        }
        
        int padCount = 0;
        // Counting the roles that were found sizes mAxisOther: for example, 8 joystick axes with
        // all six roles present leave 2 other axes.
        int[] Axis = new int[6];
        Axis[0] = padX;
        Axis[1] = padY;
        Axis[2] = leftX;
        Axis[3] = leftY;
        Axis[4] = rightX;
        Axis[5] = rightY;

        
        for(int i = 0; i < 6; i++) {
        	if (Axis[i] != -1) {
        		padCount += 1;
        	}
        }
        
        // Collect the axes that are neither pad nor stick axes
        {
            int i = 0;
        	int j = 0;
        	int k = 0;
            mAxisOther = new int[count - padCount];
            for(i = 0; i < count; i++) {
            	for (j = 0; j < 6; j++) {
            		if(Axis[j] == mAxis[i]) {
            			break;
            		}	
            	}
            	// j reaches 6 only when the axis matched none of the six roles.
            	if (j >= 6) {
            		mAxisOther[k] = mAxis[i];
            		k += 1;
            	}
            }
        }

        String deviceName = device.getName();
        // Converters keyed 100, 101 and 102; dispatchGamePad uses 100, and
        // dispatchJoyStickMovement must be given one of these keys because get returns null for
        // others.
        mJoystickToGamepad.put(100, new JoystickToGamepad(deviceName, 100));
        mJoystickToGamepad.put(101, new JoystickToGamepad(deviceName, 101));
        mJoystickToGamepad.put(102, new JoystickToGamepad(deviceName, 102));


        mKeys = new SparseIntArray();
    }

    public InputDevice getDevice() {
        return mDevice;
    }

    public int getAxisCount() {
        return mAxis.length;
    }

    public int getAxis(int axisIndex) {
        return mAxis[axisIndex];
    }


    public int[] getLeftAxisValues(MotionEvent event) {

        if(leftX < 0 || leftY < 0) {
            return null;
        }
        
        // Example: 0.5 gives 8192.499, which becomes 8192; -0.5 gives -8191.501, and the cast
        // truncates toward zero to -8191.
        int x = (int) (event.getAxisValue(leftX)*16384 + 0.499f);
        int y = (int) (event.getAxisValue(leftY)*16384 + 0.499f);

        // Returns null when neither axis changed, as it does when the device has no left stick.
        if(x != mAxisOldValues[leftX] || y != mAxisOldValues[leftY]) {
        	mAxisValues[0] = x;
        	mAxisValues[1] = y;
        	
        	mAxisOldValues[leftX] = x;
        	mAxisOldValues[leftY] = y;
        	
            return mAxisValues;
        }

        return null;
    }
    
    public int[] getRightAxisValues(MotionEvent event) {

        if(rightX < 0 || rightY < 0) {
            return null;
        }
        
        int x = (int) (event.getAxisValue(rightX)*16384 + 0.499f);
        int y = (int) (event.getAxisValue(rightY)*16384 + 0.499f);
        
        if(x != mAxisOldValues[rightX] || y != mAxisOldValues[rightY]) {
        	mAxisValues[0] = x;
        	mAxisValues[1] = y;
        	
        	mAxisOldValues[rightX] = x;
        	mAxisOldValues[rightY] = y;
        	
            return mAxisValues;
        }

        return null;
    }
    
    /**
     * Slot 0 gets the number of changed axes and the pairs start at index 1; with no changes the
     * array is still returned, with a count of 0.
     */
    public int[] getAxisOtherValues(MotionEvent event) {

        int count = 0;
        for (int i = 0; i < mAxisOther.length; i++) {
            int axis = mAxisOther[i];
            int value = (int) (event.getAxisValue(axis)*16384 + 0.499f);
            if(value != mAxisOldValues[axis]) {
                mAxisValues[count*2 + 1] = axis;
                mAxisValues[count*2 + 2] = value;
            	mAxisOldValues[axis] = value;
            	count ++;
            }
        }
        mAxisValues[0] = count;
            
        return mAxisValues;
    }

    public int getKeyCount() {
        return mKeys.size();
    }

    public int getKeyCode(int keyIndex) {
        return mKeys.keyAt(keyIndex);
    }

    /**
     * keyIndex is a position from 0 to getKeyCount()-1, not a key code; a nonzero stored value
     * means pressed.
     */
    public boolean isKeyPressed(int keyIndex) {
        return mKeys.valueAt(keyIndex) != 0;
    }

    public boolean dispatchJoyStickMovement(int Axis, int x, int y, long downTime) {
        JoystickToGamepad j2g = mJoystickToGamepad.get(Axis);

        return j2g.dispatchJoyStickMovement(x, y, downTime);
    }

    public boolean dispatchGamePad(MotionEvent event) {

        // Returns true both when there is no hat and when the hat did not move; otherwise it
        // returns the converter's result.
        if(padX < 0 || padY < 0) {
            return true;
        }
        int x = (int) (event.getAxisValue(padX)*16384 + 0.499f);
        int y = (int) (event.getAxisValue(padY)*16384 + 0.499f);
        if(x != mAxisOldValues[padX] || y != mAxisOldValues[padY] ) {
        	mAxisOldValues[padX] = x;
        	mAxisOldValues[padY] = y;

        	return dispatchJoyStickMovement(100, x, y, event.getEventTime());
        } else {
            return true;        	
        }
    }
}
