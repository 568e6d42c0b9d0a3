/*
 * Drives the SDK service under Robolectric through its bound AIDL interface, using the shadow USB
 * and sensor managers to attach devices and deliver sensor events. bind creates the service and
 * wraps its binder, and a Client stub writes every callback down as a string for the tests to
 * compare or poll with until. Setup registers four phone sensor types; the tests then attach or
 * remove a USB headset or accessory, feed samples, and check client calls, socket datagrams and
 * query results. Every test must call bind, because teardown pauses the game client through
 * service and destroys controller before it deletes the files the tests made.
 */
package com.cyveto.zenralia.service;

import static com.cyveto.zenralia.Wait.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.DeadObjectException;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZenraliaSDKServiceTest {

	/**
	 * 11561 and 4097 are the decimal forms of 0x2D29 and 0x1001, the vendor and product ids given
	 * to the headset in hmd().
	 */
	static final String HMD_NAME = "{\"GlassName\":\"11561:4097\",\"PackageName\":\"game\"}";

	/** The client's callback: writes down every call it gets, and throws once it is dead. */
	public static class Client extends IServiceResponse.Stub {
		public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Once this is set, event throws DeadObjectException, and the first test waits for the
		 * service to drop its phone sensor listeners after that.
		 */
		volatile boolean dead;

		public void sensorSuccess(String params) {
			calls.add("sensorSuccess " + params);
		}

		public void sensorStarted(String params) {
			calls.add("sensorStarted " + params);
		}

		public void sensorStopped() {
			calls.add("sensorStopped");
		}

		public void event(String json) throws RemoteException {
			if (dead) {
				throw new DeadObjectException();
			}
			calls.add("event " + json);
		}

		public void onControllerData(int id, byte[] data) {
			// Reads the first four bytes as a big-endian int, ByteBuffer's default order, so the
			// recorded number matches the key code given to onControllerKeyData.
			calls.add("controllerData " + id + " " + ByteBuffer.wrap(data).getInt());
		}

		public void onControllerConnect(int id) {
			calls.add("controllerConnect " + id);
		}

		public void onControllerDisconnect(int id) {
			calls.add("controllerDisconnect " + id);
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowUsbManager usb = shadowOf(context.getSystemService(UsbManager.class));
	private final ShadowSensorManager sensors = shadowOf(context.getSystemService(SensorManager.class));
	private final Client client = new Client();
	/**
	 * Files and folders are kept in creation order, so stop can delete them in reverse.
	 */
	private final List<File> made = new ArrayList<File>();
	private ServiceController<ZenraliaSDKService> controller;
	private ZenraliaSDKAIDLService service;

	@Before
	public void phoneSensors() {
		// Registering these types lets getDefaultSensor find a sensor for each type the tests
		// sample.
		for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD,
				Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED}) {
			sensors.addSensor(ShadowSensor.newInstance(type));
		}
	}

	@After
	public void stop() throws Exception {
		service.clientPause("{\"PackageName\":\"game\"}");
		controller.destroy();
		// Walking backwards deletes each file before its folder, because File.delete does not
		// remove a folder that still has entries.
		for (int i = made.size() - 1; i >= 0; i--) {
			made.get(i).delete();
		}
	}

	@Test
	public void resumeWithoutHmdRunsOnPhoneSensorsUntilTheClientDies() throws Exception {
		bind();
		service.clientResume("{\"PackageName\":\"game\"}", client);
		until(() -> client.calls.contains("event {\"Name\":\"HMDWorking\",\"State\":true}"));
		// With no headset and no SensorDataFromJava flag, the glass is named FromNative, the
		// tracker is reported as absent, and no phone sensor listener is registered.
		assertEquals("sensorSuccess {\"GlassName\":\"FromNative\"}", client.calls.get(0));
		assertEquals("event {\"Name\":\"HMDTracker\",\"State\":false}", client.calls.get(1));
		assertTrue(client.calls.contains("event {\"Name\":\"HeartBeat\"}"));
		assertTrue(sensors.getListeners().isEmpty());

		client.calls.clear();
		// With SensorDataFromJava set, the same client is switched to phone sensors, and listeners
		// appear.
		service.clientResume("{\"PackageName\":\"game\",\"SensorDataFromJava\":true}", client);
		assertEquals("sensorSuccess {\"GlassName\":\"FromJAVA\"}", client.calls.get(0));
		assertFalse(sensors.getListeners().isEmpty());

		// Pausing a different package leaves the game's listeners in place; they go only after the
		// dead client throws from event.
		service.clientPause("{\"PackageName\":\"other\"}");
		assertFalse(sensors.getListeners().isEmpty());
		client.dead = true;
		until(() -> sensors.getListeners().isEmpty());
	}

	@Test
	public void usbHmdIsTrackedAndItsPlugOutAndInAreReported() throws Exception {
		UsbDevice hmd = hmd();
		usb.addOrUpdateUsbDevice(hmd, true);
		bind();
		service.clientResume("{\"PackageName\":\"game\"}", client);
		assertEquals("sensorSuccess " + HMD_NAME, client.calls.get(0));
		assertEquals("event {\"Name\":\"HMDTracker\",\"State\":true}", client.calls.get(1));
		// The ids are read from the attached device, and getVID returns 0 after it is unplugged.
		assertEquals(0x2D29, service.getVID());
		assertEquals(0x1001, service.getPID());
		until(() -> client.calls.contains("event {\"Name\":\"HMDWorking\",\"State\":true}"));

		usb.removeUsbDevice(hmd);
		until(() -> client.calls.contains("event {\"Name\":\"HMDTracker\",\"State\":false}"));
		assertTrue(client.calls.contains("sensorStopped"));
		assertEquals(0, service.getVID());

		// Plugging the headset back in gives sensorStarted rather than sensorSuccess and a second
		// tracker event.
		usb.addOrUpdateUsbDevice(hmd, true);
		until(() -> client.calls.contains("sensorStarted " + HMD_NAME));
		assertEquals(2, Collections.frequency(client.calls, "event {\"Name\":\"HMDTracker\",\"State\":true}"));
	}

	@Test
	public void phoneSensorSamplesReachASocketTargetInTheDocumentedLayout() throws Exception {
		bind();
		try (DatagramSocket target = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// The timeout makes the test fail instead of hanging if no datagram arrives.
			target.setSoTimeout(5000);
			service.addSocketTarget(target.getLocalPort());
			service.clientResume("{\"PackageName\":\"game\",\"SensorDataFromJava\":true,\"UseSocket\":true}", client);

			sample(Sensor.TYPE_ACCELEROMETER, 1f, 2f, 3f);
			sample(Sensor.TYPE_MAGNETIC_FIELD, 45f, 0f, -45f);
			sample(Sensor.TYPE_GYROSCOPE, 0.1f, 0.2f, 0.3f);
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			target.receive(packet);
			// Twelve 4-byte floats followed by one 8-byte double, 56 bytes in all.
			assertEquals(12 * 4 + 8, packet.getLength());
			ByteBuffer data = ByteBuffer.wrap(packet.getData()).order(ByteOrder.nativeOrder());
			float[] values = new float[12];
			data.asFloatBuffer().get(values);
			// The packet holds accelerometer, then gyroscope, then magnetic values divided by 100
			// (45 becomes 0.45), then three zeros, whatever order the samples were sent in.
			assertArrayEquals(new float[] {1f, 2f, 3f, 0.1f, 0.2f, 0.3f, 0.45f, 0f, -0.45f, 0f, 0f, 0f}, values, 1e-6f);
			// The double right after the floats, at byte 48, must be positive.
			assertTrue(data.getDouble(48) > 0);

			service.socketHeartbeat(target.getLocalPort());
			service.removeSocketTarget(target.getLocalPort());
			// After removal a short timeout is enough, and a receive that times out shows that no
			// sample was sent.
			target.setSoTimeout(500);
			sample(Sensor.TYPE_GYROSCOPE, 0.1f, 0.2f, 0.3f);
			try {
				target.receive(packet);
				fail("a removed target still gets samples");
			} catch (SocketTimeoutException expected) {
			}
		}
	}

	@Test
	public void deviceQueriesAndFirmwareUpgrade() throws Exception {
		bind();
		service.clientPause("{\"PackageName\":\"game\"}");
		// Before any headset is attached, the version is 0 and the serial number is empty.
		assertEquals(0, service.getMCUVersion());
		assertEquals("", service.getSN());
		usb.addOrUpdateUsbDevice(hmd(), true);
		service.clientResume("{\"PackageName\":\"game\"}", client);
		assertTrue(service.getMCUVersion() > 0);
		assertTrue(service.getBLEVersion() > 0);
		// The serial begins with the vendor and product ids in upper-case hex.
		assertEquals("2D2910010001", service.getSN());
		assertFalse(service.getHMDJoystickState());
		assertFalse(service.getHMDLowPowerState());

		File outside = File.createTempFile("firmware", ".bin");
		outside.deleteOnExit();
		// Images outside SDKDir, or missing inside it, are refused and no upgrade begins.
		assertFalse(service.startUpgrade(outside.getPath()));
		assertFalse(service.startUpgrade(ZenraliaSDKService.SDKDir + "missing.bin"));
		assertFalse(service.isUpgrading());

		File firmware = sdcardFile(ZenraliaSDKService.SDKDir + "firmware.bin", new byte[] {1, 2, 3, 4});
		assertTrue(service.startUpgrade(firmware.getPath()));
		assertTrue(service.isUpgrading());
		// A second upgrade is refused while one is running.
		assertFalse(service.startUpgrade(firmware.getPath()));
		until(() -> client.calls.contains("event {\"Name\":\"HMDUpload\"}"));
		// Progress reads 1 once the upload event has arrived; a successful upgrade then starts the
		// headset sensors again.
		assertEquals(1f, service.getUpgradeProgress(), 0f);
		until(() -> client.calls.contains("event {\"Name\":\"HMDUpgrade\",\"Result\":true}"));
		assertTrue(client.calls.contains("sensorStarted " + HMD_NAME));
		assertFalse(service.isUpgrading());

		// The headset refuses an empty image.
		assertTrue(service.startUpgrade(sdcardFile(ZenraliaSDKService.SDKDir + "empty.bin", new byte[0]).getPath()));
		until(() -> client.calls.contains("event {\"Name\":\"HMDUpgrade\",\"Result\":false}"));
		assertFalse(service.isUpgrading());
	}

	@Test
	public void accessorySkinsAndControllers() throws Exception {
		// Permission is granted before bind, so the service can use the accessory as the headset.
		UsbAccessory accessory = new UsbAccessory("Cyveto, Inc.", "AccessoryActions", "HMD", "1.0", "", "1");
		usb.setAttachedUsbAccessory(accessory);
		usb.grantPermission(accessory);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		sdcardFile(ZenraliaSDKService.SkinsDir + "blue.png", png.toByteArray());
		bind();
		assertEquals("{\"ClassName\":\"SkinList\",\"FileList\":[\"blue.png\"]}", service.getSkinList());
		// The 4 by 2 ARGB_8888 skin loads as 32 bytes, four per pixel, and a file that does not
		// decode as an image gives -1.
		assertEquals(4 * 2 * 4, service.loadOneSkin("blue.png"));
		sdcardFile(ZenraliaSDKService.SkinsDir + "notes.txt", "not an image".getBytes());
		assertEquals(-1, service.loadOneSkin("notes.txt"));

		service.clientResume("{\"PackageName\":\"game\"}", client);
		// The glass name is the accessory's manufacturer and model joined by a colon.
		assertEquals("sensorSuccess {\"GlassName\":\"Cyveto, Inc.:AccessoryActions\",\"PackageName\":\"game\"}",
				client.calls.get(0));

		assertEquals("{\"ClassName\":\"DeviceList\",\"DeviceList\":[]}", service.getControllerList());
		ZenraliaSDKService.onControllerKeyData(1, 66);
		ZenraliaSDKService.onControllerKeyData(1, 66);
		ZenraliaSDKService.onControllerKeyData(7, 23);
		// A controller is listed once however many keys it sends, in order of its first key, with
		// Connect 1.
		assertEquals("{\"ClassName\":\"DeviceList\",\"DeviceList\":[{\"ID\":1,\"DeviceName\":\"AirMouse\",\"Connect\":1},"
				+ "{\"ID\":7,\"DeviceName\":\"AirMouse\",\"Connect\":1}]}", service.getControllerList());
		assertTrue(service.disconnectController(1));
		assertFalse(service.isControllerConnected(1));
		assertTrue(service.connectController(1));
		assertTrue(service.isControllerConnected(1));
		assertTrue(service.isControllerConnected(7));
		List<String> controllerCalls = new ArrayList<String>(client.calls);
		controllerCalls.removeIf(call -> !call.startsWith("controller"));
		// The repeated key for ID 1 produces a single controllerData call, and disconnecting and
		// reconnecting each give one call.
		assertEquals(List.of("controllerData 1 66", "controllerData 7 23", "controllerDisconnect 1", "controllerConnect 1"),
				controllerCalls);
	}

	/** Writes a file on the sdcard, with the folders it lacks; stop() removes what this made. */
	private File sdcardFile(String path, byte[] data) throws IOException {
		File file = new File(path);
		List<File> dirs = new ArrayList<File>();
		// Collects the missing folders up to the first one that exists, outermost first, so each
		// mkdir runs after its parent has been made.
		for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
			dirs.add(0, dir);
		}
		for (File dir : dirs) {
			dir.mkdir();
			made.add(dir);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		made.add(file);
		return file;
	}

	private void bind() {
		controller = Robolectric.buildService(ZenraliaSDKService.class).create();
		// Wraps the binder that onBind returns, so calls go through the AIDL interface rather than
		// the service object itself.
		service = ZenraliaSDKAIDLService.Stub.asInterface(controller.get().onBind(new Intent()));
	}

	private static UsbDevice hmd() {
		// Vendor 0x2D29 and product 0x1001 give the ids and glass name the tests expect, and the
		// serial reader answers "1".
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2D29, 0x1001, 0, 0, 0, "Cyveto", "HMD", "1.0",
				new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "1";
					}
				});
	}

	private void sample(int type, float... values) {
		Sensor sensor = context.getSystemService(SensorManager.class).getDefaultSensor(type);
		// The event goes to whichever listeners the service registered for that sensor, and to
		// none if it registered none.
		sensors.sendSensorEventToListeners(new SensorEvent(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, values), sensor);
	}
}
