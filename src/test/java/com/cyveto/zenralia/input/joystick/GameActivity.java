package com.cyveto.zenralia.input.joystick;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game: connects the joystick manager, forwards its input events and writes down every
 * callback it gets.
 */
public class GameActivity extends Activity implements ZenraliaJoyStickCallback {

	public final List<String> events = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZenraliaJoyStickManager.getZenraliaJoyStickManager().ConnectJoyStick(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return ZenraliaJoyStickManager.getZenraliaJoyStickManager().dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return ZenraliaJoyStickManager.getZenraliaJoyStickManager().dispatchGenericMotionEvent(event);
	}

	public void onBluetoothAdapterStateChanged(int state) {
		events.add("bluetooth " + state);
	}

	public boolean onZenraliaMove(String deviceName, int keyCode, int x, int y, int z) {
		return events.add("move " + deviceName + " " + keyCode + " " + x + " " + y + " " + z);
	}

	public boolean onZenraliaKeyDown(String deviceName, int keyCode) {
		return events.add("down " + deviceName + " " + keyCode);
	}

	public boolean onZenraliaKeyLongPress(String deviceName, int keyCode) {
		return events.add("long " + deviceName + " " + keyCode);
	}

	public boolean onZenraliaKeyUp(String deviceName, int keyCode) {
		return events.add("up " + deviceName + " " + keyCode);
	}

	public void onZenraliaDeviceAttached(String deviceName) {
		events.add("attached " + deviceName);
	}

	public void onZenraliaDeviceDetached(String deviceName) {
		events.add("detached " + deviceName);
	}
}
