/*
 * A test activity that stands in for a game. onCreate connects it to the joystick manager, and its
 * dispatch methods forward key and motion events to that manager. The manager reports back through
 * the callback methods, each of which appends one text line to events. Tests then compare those
 * lines with expected lists. launch registers the activity's meta-data before creating it, so the
 * manager reads that meta-data on connect.
 */
package com.cyveto.zenralia.input.joystick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyveto.zenralia.Wait;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game: connects the joystick manager, forwards its input events and writes down every
 * callback it gets.
 */
public class GameActivity extends Activity implements ZenraliaJoyStickCallback {

	/**
	 * Line formats are "down name code", "up name code", "long name code", "move name code x y z",
	 * "attached name", "detached name" and "bluetooth state".
	 */
	public final List<String> events = new ArrayList<String>();

	/**
	 * Starts the game with the given meta-data, key and value pairs (Boolean or Integer values), as
	 * its manifest would declare them.
	 */
	public static GameActivity launch(Object... meta) {
		Bundle metaData = new Bundle();
		// Arguments are read in pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
		// value that is neither Boolean nor Integer throws ClassCastException.
		for (int i = 0; i < meta.length; i += 2) {
			if (meta[i + 1] instanceof Boolean) {
				metaData.putBoolean((String) meta[i], (Boolean) meta[i + 1]);
			} else {
				metaData.putInt((String) meta[i], (Integer) meta[i + 1]);
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		ActivityInfo info = new ActivityInfo();
		info.name = GameActivity.class.getName();
		info.packageName = app.getPackageName();
		info.metaData = metaData;
		// Registered with the package manager so that looking up this activity returns these
		// meta-data.
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		// create() runs onCreate, which connects the manager.
		GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
		// Runs the work the connect posted, such as attach callbacks, so that the game's events
		// are already recorded when launch returns.
		Wait.idle();
		return game;
	}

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
		// ArrayList.add always returns true, so every callback tells the manager the event was
		// handled.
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
