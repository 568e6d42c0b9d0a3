/*
 * Robolectric tests of the joystick manager and its pad types. Before each test the two manager
 * singletons are reset and Bluetooth is switched on. Each test fakes input devices with pad and
 * bonded Bluetooth devices with bond. It then launches a GameActivity with meta-data settings,
 * sends key events, motion events or broadcasts, and compares the recorded callback lines with an
 * expected list. The key, move and pad helpers are public static so that Example can reuse them.
 */
package com.cyveto.zenralia.input.joystick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.cyveto.zenralia.Wait.idle;
import static com.cyveto.zenralia.Wait.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyveto.zenralia.input.hid.ZenraliaHIDManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowInputEvent;

import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ZenraliaJoyStickManagerTest {

	public static final String META = "com.cyveto.zenralia.joystick.";
	/**
	 * The trailing spaces are part of the name, and the pad and bond names must match it exactly.
	 */
	static final String ICADE = "BETOP 2585 iCA     ";
	/**
	 * The pad name is "Zenralia3." followed by the device address. bond hands out :55 first and
	 * :54 second, so these are the first and second Zenralia3 pads bonded in a test.
	 */
	static final String ZENRALIA3 = "Zenralia3.00:11:22:33:44:55";
	static final String SECOND_ZENRALIA3 = "Zenralia3.00:11:22:33:44:54";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
	private BluetoothAdapter adapter;
	private GameActivity game;
	/**
	 * Counts bonds so that each device gets its own address.
	 */
	private int bondedCount;

	@Before
	public void freshManagers() throws Exception {
		// Clears the static mManager of each singleton through reflection. Without this, one
		// test's connected pads and settings would carry into the next test.
		for (Class<?> manager : new Class<?>[] {ZenraliaHIDManager.class, ZenraliaJoyStickManager.class}) {
			Field field = manager.getDeclaredField("mManager");
			field.setAccessible(true);
			field.set(null, null);
		}
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	@After
	public void disconnect() {
		// game is null when a test never launched one or has already disconnected it.
		if (game != null) {
			ZenraliaJoyStickManager.getZenraliaJoyStickManager().DisconnectJoyStick(game);
		}
	}

	@Test
	public void connectCreatesBondedPadsAndDeliversTheirKeys() {
		pad("Pad", 1);
		pad("小米蓝牙手柄", 2);
		pad(ICADE, 3);
		bond("Pad");
		bond("小米蓝牙手柄");
		bond(ICADE);
		// Bonded but with no input device, so no "attached Headset" line is expected.
		bond("Headset");
		game = GameActivity.launch(META + "use.hid", true, META + "use.xiaomi", true, META + "use.icade", true, META + "LongPressTime", 500);
		// Compared as a set because the attach order is not fixed. 12 is
		// BluetoothAdapter.STATE_ON.
		assertEquals(new HashSet<String>(Arrays.asList("bluetooth 12", "attached Pad", "attached 小米蓝牙手柄", "attached " + ICADE)),
				new HashSet<String>(game.events));
		game.events.clear();

		assertTrue(game.dispatchKeyEvent(key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0)));
		// A repeat with event time 600 is past the LongPressTime of 500, so it gives "long Pad
		// 96". 96 is KEYCODE_BUTTON_A.
		game.dispatchKeyEvent(key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1, 600));
		game.dispatchKeyEvent(key(1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 700));
		game.dispatchKeyEvent(key(2, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0));
		// No line follows from this key in the expected list, yet it is still reported as handled.
		assertTrue(game.dispatchKeyEvent(key(2, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 0)));
		assertTrue(game.dispatchKeyEvent(key(3, KeyEvent.ACTION_DOWN, 37, 0, 0)));
		game.dispatchKeyEvent(key(3, KeyEvent.ACTION_UP, 37, 0, 0));
		// This up has no matching down and gives no line. The down and up of 37 both map to 102.
		game.dispatchKeyEvent(key(3, KeyEvent.ACTION_UP, 41, 0, 0));
		// Callbacks may be posted, so the main looper is run before the comparison.
		idle();
		assertEquals(Arrays.asList("down Pad 96", "long Pad 96", "up Pad 96", "down 小米蓝牙手柄 97",
				"down " + ICADE + " 102", "up " + ICADE + " 102"), game.events);
	}

	@Test
	public void stickMovesInJoystickUsageAndZenralia2PacketsAreDecoded() {
		// AXIS_BRAKE is not one of the six named axes, so it lands in the other-axes list.
		pad("Pad", 1, MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_BRAKE);
		pad("Zenralia", 2, MotionEvent.AXIS_X, MotionEvent.AXIS_Y);
		bond("Pad");
		bond("Zenralia");
		game = GameActivity.launch(META + "TranslateJoystickToGamePad", false, META + "use.hid", true, META + "use.zenralia2", true);
		game.events.clear();

		// Left stick: 0.5 gives 8192, and -0.25 gives -4096 + 0.499, which truncates to -4095.
		// This is move 101. Right stick: Z is unset, so 0, and RZ 1 gives 16384. This is move 102.
		// BRAKE is axis 23 and gives "move Pad 23 8192 0 0".
		game.dispatchGenericMotionEvent(move(1, MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -0.25f,
				MotionEvent.AXIS_RZ, 1f, MotionEvent.AXIS_BRAKE, 0.5f));
		// A packed Zenralia2 position: x 40 and y -20 from centre, with its check bits.
		assertTrue(game.dispatchGenericMotionEvent(move(2, MotionEvent.AXIS_X, 282 / 4096f, MotionEvent.AXIS_Y, 139 / 4096f)));
		idle();
		// The Zenralia pad's 5120 and -2560 are 128 times the decoded 40 and -20 that
		// zenralia2CheckSumRejectsABadPacket checks.
		assertEquals(Arrays.asList("move Pad 101 8192 -4095 0", "move Pad 102 0 16384 0", "move Pad 23 8192 0 0",
				"move Zenralia 100 5120 -2560 0"), game.events);
	}

	@Test
	public void stickAndHatBecomeDpadKeysInGamepadUsage() {
		pad("Pad", 1, MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y);
		bond("Pad");
		// With no TranslateJoystickToGamePad setting, moves become keys sent under
		// "name/moveType", here Pad/101 for the stick and Pad/100 for the hat.
		game = GameActivity.launch(META + "8DirectionGamePad", true, META + "SendPadCenterKeyEvent", true, META + "use.hid", true);
		game.events.clear();

		game.dispatchGenericMotionEvent(move(1, MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, 0.25f));
		// A hat at -1 on X gives key 21 (KEYCODE_DPAD_LEFT) under Pad/100.
		game.dispatchGenericMotionEvent(move(1, MotionEvent.AXIS_HAT_X, -1f));
		idle();
		assertEquals(Arrays.asList("down Pad/101 202", "up Pad/101 202", "down Pad/101 23", "down Pad/100 21"), game.events);
	}

	@Test
	public void bluetoothBroadcastsAddAndRemovePads() {
		game = GameActivity.launch(META + "use.hid", true);
		pad("LatePad", 5);
		pad("PairedPad", 6);
		BluetoothDevice late = bond("LatePad");
		BluetoothDevice paired = bond("PairedPad");

		// until also runs the main looper, which delivers the broadcast, so the attach is waited
		// for rather than assumed.
		game.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, late));
		until(() -> game.events.contains("attached LatePad"));
		game.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, paired));
		until(() -> game.events.contains("attached PairedPad"));

		// The input device is removed before the disconnect broadcast so that the pad is also gone
		// from the system's device list.
		shadowOf(app.getSystemService(InputManager.class)).removeInputDevice(5);
		game.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, late));
		until(() -> game.events.contains("detached LatePad"));
		game.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		idle();
		assertTrue(game.events.contains("bluetooth " + BluetoothAdapter.STATE_TURNING_OFF));
		// Turning the adapter off is reported, but it does not detach the paired pad.
		assertFalse(game.events.contains("detached PairedPad"));

		ZenraliaJoyStickManager manager = ZenraliaJoyStickManager.getZenraliaJoyStickManager();
		assertTrue(manager.dispatchKeyEvent(key(6, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0)));
		// No LongPressTime in the meta-data: 600 ms is short of the 3000 ms default.
		manager.dispatchKeyEvent(key(6, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1, 600));
		idle();
		// Both downs are plain downs because 600 ms is under the default long-press time.
		assertEquals(2, Collections.frequency(game.events, "down PairedPad 96"));
		manager.DisconnectJoyStick(game);
		// Cleared so that @After does not disconnect a second time.
		game = null;
		// Once disconnected, the manager no longer handles the pad's keys.
		assertFalse(manager.dispatchKeyEvent(key(6, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0)));
	}

	@Test
	public void generalHidPadScansAgainAfterDisconnectAllAndSkipsEventsOfUnknownDevices() {
		pad("Pad", 1, MotionEvent.AXIS_X, MotionEvent.AXIS_Y);
		BluetoothDevice device = bond("Pad");
		// Builds the HID pad directly through its creator, bypassing the game, to check the
		// connect and disconnect state it keeps.
		ZenraliaJoyStickBase hid = ZenraliaJoyStickHID.joystickHidCreator.CreatJoystick(
				ZenraliaJoyStickManager.getZenraliaJoyStickManager(), "Pad", device.getAddress());
		assertTrue(hid.OnConnected(device));
		hid.OnDisConnectedAll();
		// After OnDisConnectedAll the pad must accept the same device again.
		assertTrue(hid.OnConnected(device));
		shadowOf(app.getSystemService(InputManager.class)).removeInputDevice(1);
		assertTrue(hid.OnDisConnected(device));

		// Device 1 was removed, so move attaches no device to the event and it is not handled.
		assertFalse(hid.dispatchGenericMotionEvent(move(1, MotionEvent.AXIS_X, 0.5f)));
	}

	@Test
	public void zenralia3PadTalksOverRfcommAndReconnectsWhenSilent() throws Exception {
		// The first bond gets address :55, so the pad reports itself as ZENRALIA3.
		BluetoothDevice device = bond("Zenralia3");
		game = GameActivity.launch(META + "TranslateJoystickToGamePad", false, META + "use.zenralia3", true);
		until(() -> game.events.contains("attached " + ZENRALIA3));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());

		// Key byte 0x05 has two bits set, giving two downs. x 138 is 10 above the centre of 128,
		// and the expected 1280 is 10 × 128.
		feed(socket, 0x05, 138, 128);
		until(() -> game.events.containsAll(Arrays.asList("down " + ZENRALIA3 + " 82", "down " + ZENRALIA3 + " 66",
				"move " + ZENRALIA3 + " 100 1280 0 0")));
		// Clearing the key bits and centring x gives the two ups and a move back to 0.
		feed(socket, 0, 128, 128);
		until(() -> game.events.containsAll(Arrays.asList("up " + ZENRALIA3 + " 82", "up " + ZENRALIA3 + " 66",
				"move " + ZENRALIA3 + " 100 0 0 0")));

		// Silent for 5 s: the pad drops its link; the system then offers a new one.
		until(() -> !socket.isConnected());
		ShadowBluetoothDevice.reset();
		until(() -> game.events.contains("detached " + ZENRALIA3)
				&& game.events.lastIndexOf("attached " + ZENRALIA3) > game.events.indexOf("detached " + ZENRALIA3));
		// The new link's socket carries a packet whose single key bit gives "down … 4".
		feed(device.createRfcommSocketToServiceRecord(UUID.randomUUID()), 0x02, 128, 128);
		until(() -> game.events.contains("down " + ZENRALIA3 + " 4"));

		// A second pad joins; DisconnectJoyStick drops both.
		game.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, bond("Zenralia3")));
		until(() -> game.events.contains("attached " + SECOND_ZENRALIA3));
		ZenraliaJoyStickManager.getZenraliaJoyStickManager().DisconnectJoyStick(game);
		// The first pad must detach again after the second one attached, and the second must
		// detach too.
		until(() -> game.events.lastIndexOf("detached " + ZENRALIA3) > game.events.indexOf("attached " + SECOND_ZENRALIA3)
				&& game.events.contains("detached " + SECOND_ZENRALIA3));
	}

	@Test
	public void magP90KeysReachTheCallbackThroughTheHidManager() {
		pad("P90 P90", 9);
		// The mouse has an input device but is not handled: its key returns false.
		pad("Mouse", 10);
		game = GameActivity.launch(META + "use.MagP90", true);
		game.events.clear();

		assertTrue(game.dispatchKeyEvent(key(9, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1, 0, 0)));
		assertTrue(game.dispatchKeyEvent(key(9, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R1, 0, 10)));
		assertFalse(game.dispatchKeyEvent(key(10, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1, 0, 0)));
		idle();
		// KEYCODE_BUTTON_R1 is 103, so the gun passes its key code through unchanged.
		assertEquals(Arrays.asList("down P90 P90 103", "up P90 P90 103"), game.events);

		// The game pauses and resumes: the gun is set up again from the meta-data.
		ZenraliaJoyStickManager.getZenraliaJoyStickManager().DisconnectJoyStick(game);
		// Connecting again must restore the gun from the meta-data, with no new launch.
		ZenraliaJoyStickManager.getZenraliaJoyStickManager().ConnectJoyStick(game);
		game.events.clear();
		assertTrue(game.dispatchKeyEvent(key(9, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1, 0, 20)));
		idle();
		assertEquals(Arrays.asList("down P90 P90 103"), game.events);
	}

	@Test
	public void joystickToGamepadSplitsDirectionsAndRepeatsLongPress() {
		game = GameActivity.launch(META + "LongPressTime", 1000);
		game.events.clear();
		JoystickToGamepad stick = new JoystickToGamepad("stick", 100);

		// 4 ways: split at 45 degrees, exactly 45 counts as vertical.
		stick.dispatchJoyStickMovement(8000, 4000, 0);
		stick.dispatchJoyStickMovement(8000, 8000, 100);
		// 1100 ms after the down at 100 exceeds the LongPressTime of 1000, so key 20 gets a long
		// press.
		stick.dispatchJoyStickMovement(8000, 8000, 1200);
		stick.dispatchJoyStickMovement(1000, -1000, 1300);
		// 8 ways: split at 22.5 and 67.5 degrees.
		ZenraliaJoyStickManager.getZenraliaJoyStickManager().setUsage(ZenraliaJoyStickManager.USAGE_GAMEPAD_9KEY);
		// About 20.6 degrees, under 22.5, so the key stays 22 and nothing is sent.
		stick.dispatchJoyStickMovement(8000, 3000, 1400);
		// About 26.6 degrees upward lies in a diagonal sector, so 22 goes up and 203 goes down.
		stick.dispatchJoyStickMovement(8000, -4000, 1500);
		// About 82.9 degrees lies past 67.5, so the diagonal is released and key 19 goes down.
		stick.dispatchJoyStickMovement(1000, -8000, 1600);
		idle();
		assertEquals(Arrays.asList("down stick/100 22", "up stick/100 22", "down stick/100 20", "long stick/100 20",
				"up stick/100 20", "down stick/100 22", "up stick/100 22", "down stick/100 203", "up stick/100 203",
				"down stick/100 19"), game.events);
	}

	@Test
	public void zenralia2CheckSumRejectsABadPacket() {
		InputDevice device = pad("Zenralia", 2, MotionEvent.AXIS_X, MotionEvent.AXIS_Y);
		ZenraliaJoyStickZenralia2 pad = new ZenraliaJoyStickZenralia2(ZenraliaJoyStickManager.getZenraliaJoyStickManager());
		InputDeviceState state = new InputDeviceState(device);

		assertArrayEquals(new int[] {40, -20},
				pad.onJoystickMotion(state, move(2, MotionEvent.AXIS_X, 282 / 4096f, MotionEvent.AXIS_Y, 139 / 4096f)).clone());
		// One count more in x fails the check, and the result is {0, 0}.
		assertArrayEquals(new int[] {0, 0},
				pad.onJoystickMotion(state, move(2, MotionEvent.AXIS_X, 283 / 4096f, MotionEvent.AXIS_Y, 139 / 4096f)));
	}

	/** An input device with the given joystick axes (none for a keys-only pad). */
	public static InputDevice pad(String name, int id, int... axes) {
		InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName(name)
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
		for (int axis : axes) {
			// Each axis uses the joystick source so that InputDeviceState counts it, with a range
			// of -1 to 1.
			builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f);
		}
		InputDevice device = builder.build();
		Context context = RuntimeEnvironment.getApplication();
		// Added to the shadow InputManager so that InputDevice.getDevice(id) finds this device.
		shadowOf(context.getSystemService(InputManager.class)).addInputDevice(device);
		return device;
	}

	private BluetoothDevice bond(String name) {
		// Addresses count down from 0x55: the first bond ends in :55 and the second in :54.
		BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", 0x55 - bondedCount++));
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		bonded.add(device);
		// The whole set is given again each time, so earlier bonds stay bonded.
		shadowOf(adapter).setBondedDevices(bonded);
		return device;
	}

	public static KeyEvent key(int id, int action, int keyCode, int repeat, long eventTime) {
		// The down time is 0, so eventTime is also the time held, which is what the long-press
		// checks compare.
		KeyEvent event = new KeyEvent(0, eventTime, action, keyCode, repeat, 0, id, 0);
		((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(id));
		return event;
	}

	/** A joystick move from the device: axis and value pairs. */
	public static MotionEvent move(int id, Object... axisValues) {
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		for (int i = 0; i < axisValues.length; i += 2) {
			// The pairs must be an Integer axis followed by a Float value. A double literal would
			// fail the cast.
			coords.setAxisValue((Integer) axisValues[i], (Float) axisValues[i + 1]);
		}
		// One pointer, a joystick source and the given device id, as a pad's stick event would
		// carry.
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
				0, 0, 1f, 1f, id, 0, InputDevice.SOURCE_JOYSTICK, 0);
		((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(id));
		return event;
	}

	/**
	 * One 16-byte packet of the Zenralia3 pad: key bits in byte 8, the stick in bytes 2 and 3. It
	 * comes in two pieces, as a socket may deliver it.
	 */
	private static void feed(BluetoothSocket socket, int keys, int x, int y) throws Exception {
		byte[] packet = new byte[16];
		packet[2] = (byte) x;
		packet[3] = (byte) y;
		packet[8] = (byte) keys;
		PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		feeder.write(packet, 0, 10);
		feeder.flush();
		// The pause lets the reader see the first 10 bytes alone before the rest arrives, so it
		// must join the two reads.
		Thread.sleep(200);
		feeder.write(packet, 10, 6);
	}
}
