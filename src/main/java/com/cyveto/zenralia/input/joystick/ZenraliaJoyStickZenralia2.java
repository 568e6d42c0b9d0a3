/*
 * Handles the Zenralia pad. Buttons are remapped per device so that L1, R1 and L2 arrive as Enter,
 * Back and Menu, and stick motion is unpacked from bit-packed axis readings. OnConnected installs
 * the remap table in the device's InputDeviceState, and dispatchKeyEvent consults that table on
 * every key. dispatchGenericMotionEvent calls onJoystickMotion, where getProcData fills the shared
 * AdcX, AdcY and sumX fields before getCheckSum verifies them; a mismatch yields (0, 0).
 */
package com.cyveto.zenralia.input.joystick;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyveto.zenralia.ZenraliaSDK;

public class ZenraliaJoyStickZenralia2 extends ZenraliaJoyStickHIDGeneral{		
	public ZenraliaJoyStickZenralia2(ZenraliaJoyStickManager mgr) {
		super(mgr);		
		joystickNameArray = mJoystickName;
	}

	static final String[] mJoystickName = {
		"Zenralia",
	};

	public static ZenraliaJoyStickCreator zenralia2Creator = new ZenraliaJoyStickCreator(mJoystickName) {
		@Override
		public ZenraliaJoyStickBase CreatJoystick(ZenraliaJoyStickManager mgr, String name, String address) {
			if(IsSupportedJoyStick(name)) {
				return new ZenraliaJoyStickZenralia2(mgr);
			}
			return null;
		}
	};
	
	@Override
	protected void OnConnected (String vendor_id, String device_name) {
		super.OnConnected(vendor_id, device_name);
		
		// The state is looked up by vendor_id parsed as an int, so a non-numeric id throws
		// NumberFormatException here. Clearing first leaves exactly three mappings.
		InputDeviceState eState = mInputDeviceStates.get(Integer.parseInt(vendor_id));
        if (eState != null) {
        	eState.mKeys.clear();
        	eState.mKeys.put(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_ENTER);
        	eState.mKeys.put(KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BACK);
        	eState.mKeys.put(KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_MENU);
        }		
	}
	
	public class KeyState{
		public int keycode;
		public long downtime;
		public int repeat;
		public int action;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		String deviceName = event.getDevice().getName();
		int iAction = event.getAction();
		
		InputDeviceState eState = mInputDeviceStates.get(event.getDeviceId());
        if (eState != null) {
        	int origKeycode = event.getKeyCode();
        	// Translates the pressed code through the table installed in OnConnected.
        	int keycode = eState.mKeys.get(origKeycode);
            
            switch (iAction)
            {
            				
            	case KeyEvent.ACTION_DOWN:
            		// The first DOWN is a plain press. Auto-repeats become long presses once held
            		// longer than getLongPressTime: a press at 1000 ms with a repeat at 1700 ms
            		// gives 700, which is a long press if the threshold is 500.
            		if (event.getRepeatCount() == 0){
            			return mManager.onKeyDown(deviceName, keycode);
            		}else{
            			long duration = event.getEventTime()-event.getDownTime();
            			if(duration > mManager.getLongPressTime())
            				return mManager.onKeyLongPress(deviceName, keycode);
            			else
            				return mManager.onKeyDown(deviceName, keycode);
            		}
            	case KeyEvent.ACTION_UP:
            		return mManager.onKeyUp(deviceName, keycode);
            }
        }
        
		// Unknown devices, and actions other than DOWN and UP, are consumed without a callback.
		return true;
	}
	
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		boolean handled = false;
		
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
        	if(event.getAction() == MotionEvent.ACTION_MOVE){
        		InputDeviceState state = getInputDeviceState(event); 
        		if(state != null){
        			// historySize is only logged; batched history samples are not decoded.
        			final int historySize = event.getHistorySize();
        			int[] ret = onJoystickMotion(state, event);
        			int x = ret[0];
        			int y = ret[1];
        			
        			ZenraliaSDK.LogTrace("Motion position ["+x+", " + y + "], " + historySize + " move arrived together.");
        			
        			if (mUsage == ZenraliaJoyStickManager.USAGE_JOYSTICK) {
        				// Both branches scale the offsets by 128, so -128..127 becomes
        				// -16384..16256.
        				return mManager.onMove(event.getDevice().getName(), 100, x*128, y*128, 0);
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
	 * A shared result array, reset and returned on each call.
	 */
	private final int[] mValues = new int[2];
	private final int[] mCheckValues = new int[2]; 	
	private int AdcX, AdcY, sumX;
	
    public int[] onJoystickMotion(InputDeviceState state, MotionEvent event) {
    	mValues[0] = 0;
    	mValues[1] = 0;
    	try{
            // Each axis id must be 0 or 1 to index mCheckValues; otherwise the exception is logged
            // and (0, 0) is returned.
            for(int i=0; i<2; ++i) {
                final int axis = state.getAxis(i);    
                mCheckValues[axis] = (int)(event.getAxisValue(axis)*4096);
            }
            
            getProcData(mCheckValues[0], mCheckValues[1]);
            int sum = getCheckSum();
            // Raw X 2047 with Y 0 gives AdcX 0xFF, AdcY 0, sumX 56 and checksum 8, so that sample
            // is dropped.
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
    	// Left-padding to 8 digits makes string position n hold bit 7 - n.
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
    	
    	// Scores 1 for each clear X bit 6, 4, 2, 0 and each set Y bit 7, 5, 3, 1, plus 2 for each
    	// X bit 7, 5, 3, 1 that differs from Y bit 6, 4, 2, 0, so the total is at most 16.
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
    	// Zero on both axes forces the centre 128/128 with sumX 0.
    	if ((proc_x == 0) && (proc_y == 0)) {
        	AdcX = 128;
        	AdcY = 128;
        	sumX = 0;
        } else {
        	// Input bits 0-3 and 7-10 form the 8-bit position (9-10 to 0-1, 0-3 to 2-5, 7-8 to
        	// 6-7). Bits 4-6 of each axis feed sumX: X into bits 3-5 and Y into bits 0-2.
        	int x = proc_x;
        	x = (x >> 9) & 0x03;
        	AdcX = x;
        	x = proc_x;
        	x = (x<<2) & 0x3c;
        	AdcX = AdcX | x;
        	x = proc_x;
        	x = (x>>1) & 0xc0;
        	AdcX = AdcX | x;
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
