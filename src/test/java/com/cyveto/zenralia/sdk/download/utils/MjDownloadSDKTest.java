/*
 * Tests the download SDK end to end under Robolectric against a local HTTP server that serves a
 * fixed 200,000-byte body. Each test starts jobs through MjDownloadSDK.start, then replays the
 * intent that call queued into a MjDownloadService controller, so the service runs the job. The
 * Recorder added in setup writes start and per-job callbacks down as strings, and tests poll those
 * strings with until. The /slow.bin handler stops after the first half until the shared gate
 * semaphore is released, which lets tests pause, delete or clean a job with exactly half the body
 * cached.
 */
package com.cyveto.zenralia.sdk.download.utils;

import static com.cyveto.zenralia.Wait.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cyveto.zenralia.ZenraliaDownloader;
import com.cyveto.zenralia.sdk.download.entity.NativeCallbackInfo;
import com.cyveto.zenralia.sdk.download.service.MjDownloadService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class MjDownloadSDKTest {

	/**
	 * HALF is the point where slow.bin stops and also the offset a paused slow job is expected to
	 * report; BODY is twice that, so both halves have the same size.
	 */
	static final int HALF = 100000;
	static final byte[] BODY = new byte[2 * HALF];

	static {
		for (int i = 0; i < BODY.length; i++) {
			// The pattern stays below 251 and shifts by 31 per byte, so a chunk written at the
			// wrong place changes the compared bytes; for example, index 9 gives 279 % 251 = 28.
			BODY[i] = (byte) (i * 31 % 251);
		}
	}

	/** The game's download callback: writes down "start <status>" and "<id> <status> <error>". */
	public static class Recorder implements ZenraliaDownloader.DownloadCallback {
		/**
		 * Both lists are synchronized because callbacks arrive on download threads while the test
		 * thread reads them.
		 */
		public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final List<Double> progress = Collections.synchronizedList(new ArrayList<Double>());
		/**
		 * Each start callback overwrites this, so tests read it right after each start to get that
		 * job's id.
		 */
		volatile long startedId;

		public void startCallback(long id, String url, String savePath, int status) {
			startedId = id;
			events.add("start " + status);
		}

		public void callback(long id, int status, double progress, long error) {
			events.add(id + " " + status + " " + error);
			// Only DOWNLOADING calls add progress, so the last entry is the last progress reported
			// during the transfer, which the first test expects to be 1.0.
			if (status == MjDownloadStatus.DOWNLOADING) {
				this.progress.add(progress);
			}
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final Recorder recorder = new Recorder();
	/**
	 * Holds the Range header of every request in arrival order, with null for requests that had
	 * none, so a test can see where a resumed download asked to begin.
	 */
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * It starts with no permits, so every slow response without a Range header blocks after its
	 * first half until a permit is released.
	 */
	private final Semaphore gate = new Semaphore(0);
	private HttpServer server;
	private String base;
	private File dir;
	private File cache;
	private ServiceController<MjDownloadService> service;

	@Before
	public void serveAndInit() throws Exception {
		// Port 0 lets the system choose a free port, and base is then built from the port that was
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread, so a handler blocked on the gate does
		// not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/file.bin", exchange -> serve(exchange, false));
		// Sends half of the file, then waits for the gate before the rest.
		server.createContext("/slow.bin", exchange -> serve(exchange, true));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		dir = Files.createTempDirectory("downloads").toFile();
		cache = new File(dir, "cache");
		// The four limits are set to Long.MAX_VALUE so that none of them triggers; one test lowers
		// the fourth to 1000 to get FILE_TOO_BIG, and another passes 1 instead of 5 so that a
		// second job waits.
		MjDownloadSDK.init(app, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, 5, cache.getPath());
		MjDownloadSDK.addCallback(recorder);
	}

	@After
	public void stop() {
		MjDownloadSDK.removeAllCallback();
		ZenraliaDownloader.getInstance().destroy();
		// Releases far more permits than any test uses, so every blocked slow handler can finish
		// before the server is stopped without delay.
		gate.release(100);
		server.stop(0);
	}

	@Test
	public void startDownloadsThroughTheServiceAndReportsProgress() throws Exception {
		assertTrue(MjDownloadSDK.isEnabled());
		// Two more listeners, each of which drops itself once the job is complete.
		List<String> dropped = Collections.synchronizedList(new ArrayList<String>());
		// Both listeners remove themselves from inside their COMPLETE callback; waiting until
		// dropped holds 2 shows that each one still received that call.
		for (int i = 0; i < 2; i++) {
			MjDownloadSDK.addCallback(new Recorder() {
				public void callback(long id, int status, double progress, long error) {
					if (status == MjDownloadStatus.COMPLETE) {
						MjDownloadSDK.removeCallback(this);
						dropped.add(id + " " + status);
					}
				}
			});
		}
		// The a folder does not exist yet, so the job must create it before writing the file.
		String path = new File(dir, "a/file.bin").getPath();
		start(base + "/file.bin", path, 0);
		long id = recorder.startedId;
		assertEquals("start " + MjDownloadStatus.CONNECTING, recorder.events.get(0));
		until(() -> recorder.events.contains(id + " " + MjDownloadStatus.COMPLETE + " 0") && dropped.size() == 2);
		assertFalse(recorder.progress.isEmpty());
		assertEquals(1.0, recorder.progress.get(recorder.progress.size() - 1), 0);
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		assertEquals(MjDownloadStatus.COMPLETE, MjDownloadSDK.getStatus(id));

		// queryInfo matches the finished job by URL, path and cache type, and reports its status
		// and total length.
		NativeCallbackInfo info = MjDownloadSDK.queryInfo(base + "/file.bin", path, 0);
		assertEquals(MjDownloadStatus.COMPLETE, info.getStatus());
		assertEquals(BODY.length, info.getTotalLen());
		String renamed = new File(dir, "b/renamed.bin").getPath();
		// Passing a new path makes queryInfo report that path, and the full body can then be read
		// there, in a folder that did not exist before.
		assertEquals(renamed, MjDownloadSDK.queryInfo(base + "/file.bin", path, renamed, 0).getFilePath());
		assertArrayEquals(BODY, Files.readAllBytes(new File(renamed).toPath()));
		assertNull(MjDownloadSDK.queryInfo(base + "/other.bin", path, 0));

		// Starting the finished URL again at the new path answers at once with COMPLETE in the
		// start callback.
		start(base + "/file.bin", renamed, 0);
		assertEquals("start " + MjDownloadStatus.COMPLETE, recorder.events.get(recorder.events.size() - 1));
	}

	@Test
	public void pauseThenStartResumesFromTheCachedBytes() throws Exception {
		String path = new File(dir, "slow.bin").getPath();
		long id = startSlowAndPause(path);
		assertEquals(MjDownloadStatus.PAUSED, MjDownloadSDK.getStatus(id));
		NativeCallbackInfo info = MjDownloadSDK.queryInfo(base + "/slow.bin", path, 1);
		assertEquals(MjDownloadStatus.PAUSED, info.getStatus());
		// The offset is exactly HALF because startSlowAndPause pauses only once the cache holds
		// the first half.
		assertEquals(HALF, info.getOffset());
		assertEquals(1, cache.list().length);

		start(base + "/slow.bin", path, 1);
		until(() -> recorder.events.contains(id + " " + MjDownloadStatus.COMPLETE + " 0"));
		// The resumed request asked from byte 100000 onward, so serve sent only the second half
		// with a 206 status.
		assertEquals("bytes=" + HALF + "-", ranges.get(ranges.size() - 1));
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		// Once the job completes, its cached part is gone.
		assertEquals(0, cache.list().length);
	}

	@Test
	public void deleteAndCleanCacheRemovePartialData() throws Exception {
		long deleted = startSlowAndPause(new File(dir, "one.bin").getPath());
		MjDownloadSDK.delete(deleted);
		// Deleting a paused job resets its status to DEFAULT and removes its cache entry.
		assertEquals(MjDownloadStatus.DEFAULT, MjDownloadSDK.getStatus(deleted));
		assertEquals(0, cache.list().length);

		startSlowAndPause(new File(dir, "two.bin").getPath());
		assertEquals(1, cache.list().length);
		// cleanCache empties the cache even though the second paused job still exists.
		MjDownloadSDK.cleanCache();
		assertEquals(0, cache.list().length);
	}

	@Test
	public void serviceInitAndStopAll() throws Exception {
		ZenraliaDownloader.getInstance().destroy();
		assertFalse(MjDownloadSDK.isEnabled());
		service = Robolectric.buildService(MjDownloadService.class).create();
		// The service's own init command, which takes its cache folder from the extras, enables
		// the SDK again after destroy.
		service.withIntent(new Intent().putExtra("method", "init").putExtra("cachePath", cache.getPath())).startCommand(0, 1);
		assertTrue(MjDownloadSDK.isEnabled());

		start(base + "/slow.bin", new File(dir, "slow.bin").getPath(), 1);
		long id = recorder.startedId;
		until(() -> recorder.events.contains(id + " " + MjDownloadStatus.DOWNLOADING + " 0"));
		// stopAll asks the system to stop the service, and the test checks that request before
		// destroying the controller; destroying it pauses the running job and disables the SDK.
		MjDownloadSDK.stopAll(app);
		assertEquals(MjDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(MjDownloadStatus.PAUSED, MjDownloadSDK.getStatus(id));
		assertFalse(MjDownloadSDK.isEnabled());
	}

	@Test
	public void startAnswersBadInputsRunningAndWaitingJobs() throws Exception {
		MjDownloadSDK sdk = new MjDownloadSDK();
		ZenraliaDownloader.getInstance().destroy();
		start(base + "/file.bin", new File(dir, "x.bin").getPath(), 0);
		// A job rejected before it gets an id is read back with id 0.
		assertEquals(MjDownloadErrorCode.NETWORK_INIT_FAILED, sdk.getLastErrorCode(0));
		// With 1 in the slot that held 5, a second, different job further down reports WAITING
		// until the running job is paused.
		MjDownloadSDK.init(app, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, 1, cache.getPath());
		start("", new File(dir, "x.bin").getPath(), 0);
		assertEquals(MjDownloadErrorCode.URL_INVALID, sdk.getLastErrorCode(0));
		start(base + "/file.bin", "relative/x.bin", 0);
		assertEquals(MjDownloadErrorCode.OPENFILE_ERROR, sdk.getLastErrorCode(0));
		// Each rejected start gets only a start callback with status 5 and no per-job callbacks.
		assertEquals(List.of("start 5", "start 5", "start 5"), recorder.events);

		String slow = new File(dir, "slow.bin").getPath();
		start(base + "/slow.bin", slow, 1);
		long running = recorder.startedId;
		start(base + "/slow.bin", slow, 1);
		// Starting the same URL and path while the job runs answers with status 2 and gives no new
		// id.
		assertEquals("start 2", recorder.events.get(recorder.events.size() - 1));
		assertEquals(running, recorder.startedId);

		String waiting = new File(dir, "waiting.bin").getPath();
		start(base + "/file.bin", waiting, 0);
		assertEquals("start " + MjDownloadStatus.WAITING, recorder.events.get(recorder.events.size() - 1));
		// Pausing the running job lets the waiting one fetch file.bin to completion.
		MjDownloadSDK.pause(running);
		until(() -> new File(waiting).exists());
		assertArrayEquals(BODY, Files.readAllBytes(new File(waiting).toPath()));
	}

	@Test
	public void callbackCarriesTheErrorOfAFailedJob() throws Exception {
		MjDownloadSDK sdk = new MjDownloadSDK();
		start(base + "/missing.bin", new File(dir, "missing.bin").getPath(), 0);
		long missing = recorder.startedId;
		until(() -> recorder.events.contains(missing + " 5 " + MjDownloadErrorCode.FILE_NOT_EXIST));
		assertEquals(MjDownloadErrorCode.FILE_NOT_EXIST, sdk.getLastErrorCode(missing));

		// The port is bound and then closed, so nothing listens on it and the connection is
		// refused, which gives NETWORK_ERROR.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		start("http://127.0.0.1:" + closedPort + "/file.bin", new File(dir, "refused.bin").getPath(), 0);
		long refused = recorder.startedId;
		until(() -> recorder.events.contains(refused + " 5 " + MjDownloadErrorCode.NETWORK_ERROR));
		assertEquals(MjDownloadErrorCode.NETWORK_ERROR, sdk.getLastErrorCode(refused));

		// A fourth limit of 1000 is far below the 200,000-byte body, so the job fails with
		// FILE_TOO_BIG.
		MjDownloadSDK.init(app, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, 1000, 5, cache.getPath());
		start(base + "/file.bin", new File(dir, "big.bin").getPath(), 0);
		long big = recorder.startedId;
		until(() -> recorder.events.contains(big + " 5 " + MjDownloadErrorCode.FILE_TOO_BIG));
	}

	/** Starts a download the way the game does; the test runs the started intent as the system would. */
	private void start(String url, String path, int cacheType) {
		MjDownloadSDK.start(app, url, path, cacheType);
		// Takes the intent that MjDownloadSDK.start queued, and the first call builds the service
		// controller from it; later calls reuse that controller and replay each new intent with
		// startCommand.
		Intent intent = shadowOf(app).getNextStartedService();
		if (service == null) {
			service = Robolectric.buildService(MjDownloadService.class, intent).create();
		}
		service.withIntent(intent).startCommand(0, 1);
	}

	private long startSlowAndPause(String path) {
		start(base + "/slow.bin", path, 1);
		long id = recorder.startedId;
		// Waits until the cache holds exactly the first half, while the handler is blocked on the
		// gate, so the pause always lands at offset HALF.
		until(() -> recorder.events.contains(id + " " + MjDownloadStatus.DOWNLOADING + " 0")
				&& MjDownloadSDK.queryInfo(base + "/slow.bin", path, 1).getOffset() == HALF);
		MjDownloadSDK.pause(id);
		until(() -> recorder.events.contains(id + " " + MjDownloadStatus.PAUSED + " 0"));
		return id;
	}

	private void serve(HttpExchange exchange, boolean slow) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		ranges.add(range);
		// Stripping non-digits turns an open-ended header such as "bytes=100000-" into 100000, the
		// start offset.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		if (range != null) {
			// For a resume from 100000 this sends "bytes 100000-199999/200000".
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
		}
		// The declared length is what remains from the offset: 200000 for a full request, 100000
		// for a resume from HALF.
		exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
		try (OutputStream out = exchange.getResponseBody()) {
			// Only a fresh slow request stops at the gate; a ranged request is sent straight from
			// its offset.
			if (slow && range == null) {
				out.write(BODY, 0, HALF);
				out.flush();
				gate.acquireUninterruptibly();
				// After the gate opens, the final write sends the remaining second half.
				from = HALF;
			}
			out.write(BODY, from, BODY.length - from);
		}
	}
}
