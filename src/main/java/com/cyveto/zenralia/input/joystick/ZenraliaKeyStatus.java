/*
 * Tracks one key's up/down level and turns each change into onKeyUp or onKeyDown on the manager,
 * stamping the press time. Each repeated DOWN call more than getLongPressTime milliseconds after
 * the press fires onKeyLongPress, while repeated UP calls do nothing.
 */
package com.cyveto.zenralia.input.joystick;

public class ZenraliaKeyStatus{ 
	public static final int KEY_UP = 0;
	public static final int KEY_DOWN = 1;
	public int mKeyCode = 0;
	public int mStatus = KEY_UP;	
	public long mDownTime = 0;
	public boolean mIsRepeat = false;
	ZenraliaJoyStickManager mManager = null;
	String mName = null;
	
	public ZenraliaKeyStatus(ZenraliaJoyStickManager mgr, int keyCode, String name) {
		mManager = mgr;
		mKeyCode = keyCode;
		mName = name;
	}
	
	public void SetKeyStatus(int status) {
		if (status != mStatus) {
			if (status == KEY_UP) {
				mManager.onKeyUp(mName, mKeyCode);
			} else {
				mManager.onKeyDown(mName, mKeyCode);
				mDownTime = System.currentTimeMillis();
			}
			mStatus = status;
		} else if ((mStatus == KEY_DOWN) && ((System.currentTimeMillis() - mDownTime) > mManager.getLongPressTime())) {
			mManager.onKeyLongPress(mName, mKeyCode);
		}
	}
}
