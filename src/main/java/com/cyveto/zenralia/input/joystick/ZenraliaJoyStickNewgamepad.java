/*
 * Turns stick motion into move callbacks by unpacking an 8-bit X and Y position and a 6-bit check
 * value from the bits of the axis readings scaled by 4096. dispatchGenericMotionEvent calls
 * onJoystickMotion, where getProcData fills the shared AdcX, AdcY and sumX fields and getCheckSum
 * then reads them, so that order must hold. A failed check leaves the offset at (0, 0). The static
 * creator returns an instance when IsSupportedJoyStick accepts the name, otherwise null.
 */
package com.cyveto.zenralia.input.joystick;

import android.view.InputDevice;
import android.view.MotionEvent;

import com.cyveto.zenralia.ZenraliaSDK;

/**
 * Decodes the stick the same way as the Zenralia2 pad; key events go through the base HID handling.
 */
public class ZenraliaJoyStickNewgamepad extends ZenraliaJoyStickHIDGeneral{		
	public ZenraliaJoyStickNewgamepad(ZenraliaJoyStickManager mgr) {
		super(mgr);		
		joystickNameArray = mJoystickName;
	}

	static final String[] mJoystickName = {
		"Newgamepad N1 Pro",
	};

	public static ZenraliaJoyStickCreator newgamepadCreator = new ZenraliaJoyStickCreator(mJoystickName) {
		@Override
		public ZenraliaJoyStickBase CreatJoystick(ZenraliaJoyStickManager mgr, String name, String address) {
			if(IsSupportedJoyStick(name)) {
				return new ZenraliaJoyStickNewgamepad(mgr);
			}
			return null;
		}
	};

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		boolean handled = false;		
        // Returns false for non-joystick sources, for actions other than move and for devices
        // without a state entry.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            if(event.getAction() == MotionEvent.ACTION_MOVE){
        		InputDeviceState state = getInputDeviceState(event); 
        		if(state != null){
        			ZenraliaSDK.LogTrace("Motion position --- decriptioning"); 
        			int[] ret = onJoystickMotion(state, event); 
        			int x = ret[0];
        			int y = ret[1];

        			ZenraliaSDK.LogTrace("Motion position ["+x+", " + y + "]");
        			
        			// Offsets run from -128 to 127; onMove gets them as they are, while
        			// dispatchJoyStickMovement gets them times 128, so 127 becomes 16256.
        			if (mUsage == ZenraliaJoyStickManager.USAGE_JOYSTICK) {
        				return mManager.onMove(event.getDevice().getName(), 100, x, y, 0);
        			}else{
        				return state.dispatchJoyStickMovement(100,
        					x*128,
        					y*128,
        					event.getEventTime());
        			}	
        		}
        	}else{
            	ZenraliaSDK.LogTrace("MotionEvent with action "+event.getAction()); 
            }
        }else
        	ZenraliaSDK.LogTrace("MotionEvent with source "+event.getSource());
        
        return handled;
	}

	/**
	 * onJoystickMotion refills and returns this same array on every call, so a caller must read it
	 * before the next event.
	 */
	private final int[] mValues = new int[2];
	private final int[] mCheckValues = new int[2]; 	
	private int AdcX, AdcY, sumX;
	
    public int[] onJoystickMotion(InputDeviceState state, MotionEvent event) {
    	mValues[0] = 0;
    	mValues[1] = 0;
    	try{
            // Axis ids index mCheckValues directly, so only 0 and 1 fit; any other id throws, the
            // exception is logged below, and the result stays (0, 0).
            for(int i=0; i<2; ++i) {
                final int axis = state.getAxis(i);    
                mCheckValues[axis] = (int)(event.getAxisValue(axis)*4096);
            }
            
            getProcData(mCheckValues[0], mCheckValues[1]);
            int sum = getCheckSum();
            // A sample counts only when the recomputed checksum, from 0 to 16, equals the 6-bit
            // sumX.
            if (sum == sumX) {
            	mValues[0] = AdcX - 128;
            	mValues[1] = AdcY - 128;
            } 	
    	}catch (Exception e) {  
            e.printStackTrace();
            ZenraliaSDK.LogError(e.toString());
        }
                 
        return mValues;
    }	
    
    private int getCheckSum() {
    	String AdcXStr = Integer.toBinaryString(AdcX);
    	String AdcYStr = Integer.toBinaryString(AdcY);
    	int length1 = AdcXStr.length();
    	int length2 = AdcYStr.length();
    	// Padding to eight digits makes string index 0 bit 7 and index 7 bit 0.
    	if (length1 < 8) {
    		for (int i = 0; i < 8 - length1; i++) {
    			AdcXStr = "0" + AdcXStr;
    		}
    	}
    	if (length2 < 8) {
    		for (int i = 0; i < 8 - length2; i++) {
    			AdcYStr = "0" + AdcYStr;
    		}
    	}
    	
    	// Adds 1 for each clear X bit 6, 4, 2, 0 and each set Y bit 7, 5, 3, 1, and 2 for each X
    	// bit 7, 5, 3, 1 that differs from Y bit 6, 4, 2, 0. For 128 on both axes (10000000) this
    	// is 4 + 1 + 2 = 7.
    	int sum = 0;
    	if (AdcXStr.substring(1, 2).equals("0"))    sum += 1;
    	if (AdcXStr.substring(3, 4).equals("0"))	sum += 1;
    	if (AdcXStr.substring(5, 6).equals("0"))    sum += 1;
    	if (AdcXStr.substring(7, 8).equals("0"))    sum += 1;
    	if (AdcYStr.substring(0, 1).equals("1"))    sum += 1;
    	if (AdcYStr.substring(2, 3).equals("1"))    sum += 1;
    	if (AdcYStr.substring(4, 5).equals("1"))    sum += 1;
    	if (AdcYStr.substring(6, 7).equals("1"))    sum += 1;
    	if(AdcXStr.charAt(0) != AdcYStr.charAt(1)) sum += 2;
    	if(AdcXStr.charAt(2) != AdcYStr.charAt(3)) sum += 2; 
    	if(AdcXStr.charAt(4) != AdcYStr.charAt(5)) sum += 2; 
    	if(AdcXStr.charAt(6) != AdcYStr.charAt(7)) sum += 2; 	
    	if (sum > 16) {
    		return (sum-16);
    	} 
    	return sum;
    }
    
    private void getProcData(int proc_x, int proc_y) {
    	// Zero on both axes sets centre 128 and sumX 0; their checksum is 7, so onJoystickMotion
    	// keeps (0, 0).
    	if ((proc_x == 0) && (proc_y == 0)) {
        	AdcX = 128;
        	AdcY = 128;
        	sumX = 0;
        } else {
        	// AdcX takes input bits 9-10 as bits 0-1, bits 0-3 as bits 2-5 and bits 7-8 as bits
        	// 6-7, so 2047 gives 0xFF.
        	int x = proc_x;
        	x = (x >> 9) & 0x03;
        	AdcX = x;
        	x = proc_x;
        	x = (x<<2) & 0x3c;
        	AdcX = AdcX | x;
        	x = proc_x;
        	x = (x>>1) & 0xc0;
        	AdcX = AdcX | x;
        	// sumX takes input X bits 4-6 as its bits 3-5 and, below, input Y bits 4-6 as bits
        	// 0-2, giving 0 to 63.
        	x = proc_x;
        	x = (x >> 1) & 0x38;
        	sumX = x;
        	int y = proc_y;
    
        	y = (y >> 9) & 0x03;
        	AdcY = y;
        	y = proc_y;
        	y = (y<<2) & 0x3c;
        	AdcY = AdcY | y;
        	y = proc_y;
        	y = (y>>1) & 0xc0;
        	AdcY = AdcY | y;
        	y = proc_y;
        	y = (y >> 4) & 0x07;
        	sumX = sumX | y;
        } 
    }
}
