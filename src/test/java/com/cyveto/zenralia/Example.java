/*
 * Runs each part of the library once under Robolectric, acting as the host, and prints what each
 * part returns. A bonded pad drives a GameActivity through the joystick manager. A client binds
 * the head-tracker service. MjDownloadSDK fetches a file from a local HTTP server. The payment
 * prompt is drawn to a PNG, and the native renderer draws one frame. The parts run one after
 * another, and each waits for its own results before printing.
 */
package com.cyveto.zenralia;

import static com.cyveto.zenralia.input.joystick.ZenraliaJoyStickManagerTest.META;
import static com.cyveto.zenralia.input.joystick.ZenraliaJoyStickManagerTest.key;
import static com.cyveto.zenralia.input.joystick.ZenraliaJoyStickManagerTest.move;
import static com.cyveto.zenralia.input.joystick.ZenraliaJoyStickManagerTest.pad;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyveto.zenralia.input.joystick.GameActivity;
import com.cyveto.zenralia.input.joystick.ZenraliaJoyStickManager;
import com.cyveto.zenralia.sdk.download.service.MjDownloadService;
import com.cyveto.zenralia.sdk.download.utils.MjDownloadSDK;
import com.cyveto.zenralia.sdk.download.utils.MjDownloadSDKTest;
import com.cyveto.zenralia.service.ZenraliaSDKAIDLService;
import com.cyveto.zenralia.service.ZenraliaSDKService;
import com.cyveto.zenralia.service.ZenraliaSDKServiceTest;
import com.sun.net.httpserver.HttpServer;
import com.zenralia.sdk.pay.widget.ZenraliaPaySdkCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;

/**
 * The README's example, run with {@code mvn -B test -Dtest=Example}: it does the host's part for
 * each job of the library (the system, a game, a client) and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Made absolute so that the printed paths are full paths. Everything the run writes goes
		// under this folder.
		File out = new File("target/example").getAbsoluteFile();
		out.mkdirs();

		// A bonded Bluetooth pad, and a game that connects the joystick manager.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// The permission is granted first so that the adapter's bonded-device calls are allowed.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(bonded).setName("Gamepad");
		shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Set.of(bonded));
		// The input device has the same name as the bonded Bluetooth device, and it reports only
		// the left stick axes.
		pad("Gamepad", 1, MotionEvent.AXIS_X, MotionEvent.AXIS_Y);
		// With TranslateJoystickToGamePad set to false, stick moves arrive as move events, not as
		// D-pad keys, as the stick test in ZenraliaJoyStickManagerTest also shows.
		GameActivity game = GameActivity.launch(META + "use.hid", true, META + "TranslateJoystickToGamePad", false);
		game.dispatchKeyEvent(key(1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0));
		game.dispatchKeyEvent(key(1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 100));
		// Under InputDeviceState's scaling, 0.5 becomes 8192, and -0.5 becomes -8192 + 0.499,
		// which truncates to -8191.
		game.dispatchGenericMotionEvent(move(1, MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -0.5f));
		// Runs the posts on the main looper so that the callbacks are in game.events before they
		// are printed.
		Wait.idle();
		System.out.println("joystick: " + game.events);
		ZenraliaJoyStickManager.getZenraliaJoyStickManager().DisconnectJoyStick(game);

		// A client binds the head-tracker service and resumes it.
		ZenraliaSDKServiceTest.Client client = new ZenraliaSDKServiceTest.Client();
		// create() runs the service's onCreate. onBind with an empty Intent returns the binder,
		// and asInterface wraps it in the AIDL interface.
		ServiceController<ZenraliaSDKService> tracker = Robolectric.buildService(ZenraliaSDKService.class).create();
		ZenraliaSDKAIDLService service = ZenraliaSDKAIDLService.Stub.asInterface(tracker.get().onBind(new Intent()));
		service.clientResume("{\"PackageName\":\"example\"}", client);
		// Polls with Wait.until because the client's calls arrive over time; the step waits for at
		// least four of them.
		Wait.until(() -> client.calls.size() >= 4);
		System.out.println("head tracker: " + client.calls);
		service.clientPause("{\"PackageName\":\"example\"}");
		tracker.destroy();

		// A file from a local HTTP server through MjDownloadSDK.
		byte[] body = "Hello from the local server\n".getBytes();
		// Port 0 lets the system choose a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hello.txt", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream response = exchange.getResponseBody()) {
				response.write(body);
			}
		});
		server.start();
		File saved = new File(out, "hello.txt");
		// Deleted first so that a file left by an earlier run cannot satisfy the exists() wait
		// below.
		saved.delete();
		MjDownloadSDKTest.Recorder downloads = new MjDownloadSDKTest.Recorder();
		// The cache folder is placed under the output folder too.
		MjDownloadSDK.init(app, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, 5, new File(out, "cache").getPath());
		MjDownloadSDK.addCallback(downloads);
		MjDownloadSDK.start(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/hello.txt", saved.getPath(), 0);
		// Robolectric records started services but does not run them. This takes the Intent that
		// start queued, then creates the service and delivers it one start command.
		Robolectric.buildService(MjDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Wait.until(saved::exists);
		System.out.println("download: " + downloads.events + " " + saved + ": " + new String(Files.readAllBytes(saved.toPath())).trim());
		// stop(0) closes the server at once, without waiting for open exchanges.
		server.stop(0);

		// The payment prompt, saved as a PNG.
		Bitmap prompt = ZenraliaPaySdkCanvas.drawValidation(1920, 1080, "Buy the full game?", 2, true);
		File png = new File(out, "payment-prompt.png");
		try (FileOutputStream file = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect on it.
			prompt.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		// The confirm button's bounds are read from static fields of ZenraliaPaySdkCanvas after
		// the prompt has been drawn.
		System.out.println("payment prompt: " + png + ", confirm button " + ZenraliaPaySdkCanvas.btnConfirmLeft + ","
				+ ZenraliaPaySdkCanvas.btnConfirmTop + " to " + ZenraliaPaySdkCanvas.btnConfirmRight + ","
				+ ZenraliaPaySdkCanvas.btnConfirmBottom);

		// The host loads the renderer, then the game renders one frame.
		System.loadLibrary("render3288");
		// RenderInit and RenderFrame call into the library loaded just above, so the load must
		// come first.
		ZenraliaSDK3288.RenderInit(1920, 1080, new int[] {1, 2}, new int[] {3, 4}, 0, new float[] {0f, 0f, 0f, 1f}, new float[] {0.5f});
		ZenraliaSDK3288.RenderFrame(new float[] {0f, 0f, 0f, 1f});
	}
}
