/*
 * Declares a callback contract whose ten methods each return nothing and take a single String
 * argument, the only data passed to implementers.
 */
package com.cyveto.zenralia.unity.inputinterface;

/**
 * Implementers must define all ten methods, because none has a default body.
 */
public interface InputListenerCallBack {

	void OnButtonDown(String outcode);

	void OnButtonUp(String outcode);

	void OnButtonLongPress(String outcode);

	void onDeviceAttached(String outcode);

	void onDeviceDetached(String outcode);

	void onMove(String outcode);

	void OnTouchEvent(String outcode);

	void onBluetoothAdapterStateChanged(String outcode);

	void onTouchPadStatusChange(String outcode);

	void onTouchPadPos(String outcode);
}
