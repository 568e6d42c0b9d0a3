package com.cyveto.zenralia.input.base;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * One kind of input device, known by the names in mDeviceNameArray, that the input manager hands
 * the device's events to.
 */
public abstract class ZenraliaInputBase {

	protected String[] mDeviceNameArray;

	public abstract boolean isConnected();

	public abstract boolean dispatchKeyEvent(KeyEvent event);

	public abstract boolean dispatchGenericMotionEvent(MotionEvent event);
}
