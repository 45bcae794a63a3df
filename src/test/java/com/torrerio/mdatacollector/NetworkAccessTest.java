/*
 * Tests how the collector transfers media files. With a login, it works against a local
 * ContentServer started for each test with the account surveyor/secret. Without one, it works
 * through the registered listeners. A logged-in transfer reports its summary later, so those tests
 * wait on the Listener's latch, while the not-logged-in and no-dataset reports are read at once.
 * Each summary reads Succeed:n, Failed:m, FailedFilesName: followed by every failed name and a
 * space. The calls go: setMediaDataset with captures, login, add a listener, then upload or
 * download a rectangle.
 */
package com.torrerio.mdatacollector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.torrerio.data.Rectangle2D;

import contentserver.ContentServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkAccessTest extends MediaTestSupport {
	private ContentServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		server = new ContentServer(0, "surveyor", "secret", 100000);
		// start returns the port the URL is built from.
		url = "http://127.0.0.1:" + server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void loginChecksPasswordAndServer() throws Exception {
		try {
			// A wrong password must throw, with the text for Username_AndPasswordOfAProblem at the
			// end of the message.
			collector.login(url, "surveyor", "wrong");
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().endsWith(text("Username_AndPasswordOfAProblem")));
		}

		collector.setMediaDataset(datasource, "Media");
		Listener listener = new Listener();
		collector.addNetworkAccessMediaFileListener(listener);
		// After the refused login the upload is not logged in, and the listener's summary must be
		// set before the call returns.
		collector.uploadMediaFiles(WORLD);
		assertTrue("not logged in after a refused login", listener.summary.endsWith(text("Not_LoggedIn")));

		// A trailing slash on the URL is accepted.
		assertTrue(collector.login(url + "/", "surveyor", "secret"));
		collector.logout();
		// With the server gone, login returns false instead of throwing.
		server.stop();
		assertFalse(collector.login(url, "surveyor", "secret"));
	}

	@Test
	public void uploadThenDownloadRestoresFiles() throws Exception {
		twoPhotos();
		assertTrue(collector.login(url, "surveyor", "secret"));
		Listener uploaded = new Listener();
		collector.addNetworkAccessMediaFileListener(uploaded);
		collector.uploadMediaFiles(WORLD);
		assertEquals("Succeed:2, Failed:0, FailedFilesName: ", uploaded.await());
		assertArrayEquals("first photo".getBytes(), server.file("imd_1000.jpeg"));
		assertArrayEquals("second photo".getBytes(), server.file("imd_2000.jpeg"));

		// Only the new listener hears the download summary.
		collector.removeNetworkAccessMediaFileListener(uploaded);
		File first = mediaFile("imd_1000.jpeg");
		// With both local files deleted, the download must restore both from the server.
		assertTrue(first.delete() && mediaFile("imd_2000.jpeg").delete());
		Listener downloaded = new Listener();
		collector.addNetworkAccessMediaFileListener(downloaded);
		collector.downloadMediaFiles(WORLD);
		assertEquals("Succeed:2, Failed:0, FailedFilesName: ", downloaded.await());
		assertArrayEquals("first photo".getBytes(), Files.readAllBytes(first.toPath()));
		assertArrayEquals("second photo".getBytes(), Files.readAllBytes(mediaFile("imd_2000.jpeg").toPath()));
	}

	@Test
	public void filesTheServerCannotTakeOrGiveFail() throws Exception {
		twoPhotos();
		// Enlarging the second photo to 95000 zero bytes makes the server refuse it, while the
		// small first photo still goes in.
		Files.write(mediaFile("imd_2000.jpeg").toPath(), new byte[95000]);
		assertTrue(collector.login(url, "surveyor", "secret"));
		Listener uploaded = new Listener();
		collector.addNetworkAccessMediaFileListener(uploaded);
		collector.uploadMediaFiles(WORLD);
		assertEquals("over capacity", "Succeed:1, Failed:1, FailedFilesName: imd_2000.jpeg ", uploaded.await());

		collector.removeNetworkAccessMediaFileListener(uploaded);
		// Only imd_1000.jpeg reached the server, so the second download fails and no local file
		// appears.
		assertTrue(mediaFile("imd_1000.jpeg").delete() && mediaFile("imd_2000.jpeg").delete());
		Listener downloaded = new Listener();
		collector.addNetworkAccessMediaFileListener(downloaded);
		collector.downloadMediaFiles(WORLD);
		assertEquals("not on the server", "Succeed:1, Failed:1, FailedFilesName: imd_2000.jpeg ", downloaded.await());
		assertFalse(mediaFile("imd_2000.jpeg").exists());
	}

	@Test
	public void brokenOffDownloadLeavesNoFile() throws Exception {
		// A server that lists the file with 100 bytes, then breaks off its download after fewer.
		HttpServer breaking = HttpServer.create(new InetSocketAddress(0), 0);
		breaking.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Answers login with success and every other path with a listing of one 100-byte file,
			// the download itself included.
			byte[] body = (path.endsWith("login.rjson") ? "{\"succeed\":true}" : "{\"content\":[{\"id\":\"1\",\"size\":100,\"status\":\"OK\"}]}").getBytes();
			// For /download it promises 100 bytes but sends only the shorter listing and closes,
			// so the client sees a cut-off body.
			exchange.sendResponseHeaders(200, path.endsWith("/download") ? 100 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		breaking.start();
		twoPhotos();
		// Only the first photo is missing locally, and the bounds below select only that photo.
		assertTrue(mediaFile("imd_1000.jpeg").delete());
		assertTrue(collector.login("http://127.0.0.1:" + breaking.getAddress().getPort(), "surveyor", "secret"));
		Listener downloaded = new Listener();
		collector.addNetworkAccessMediaFileListener(downloaded);
		collector.downloadMediaFiles(new Rectangle2D(116, 39, 117, 40));
		assertEquals("Succeed:0, Failed:1, FailedFilesName: imd_1000.jpeg ", downloaded.await());
		assertFalse("a later download would take it as present", mediaFile("imd_1000.jpeg").exists());
		breaking.stop(0);
	}

	@Test
	public void uploadAndDownloadRunTogether() throws Exception {
		twoPhotos();
		assertTrue(collector.login(url, "surveyor", "secret"));
		Listener uploaded = new Listener();
		collector.addNetworkAccessMediaFileListener(uploaded);
		collector.uploadMediaFiles(WORLD);
		// Both photos are on the server before the combined run starts.
		uploaded.await();
		collector.removeNetworkAccessMediaFileListener(uploaded);
		assertTrue(mediaFile("imd_2000.jpeg").delete());
		// A Vector and a latch of two are used because the two summaries may arrive from different
		// threads, in either order.
		final List<String> summaries = new Vector<String>();
		final CountDownLatch both = new CountDownLatch(2);
		collector.addNetworkAccessMediaFileListener(new Listener() {
			public void onUploadMediaFiles(String information) {
				summaries.add("upload " + information);
				both.countDown();
			}

			public void onDownloadMediaFiles(String information) {
				summaries.add("download " + information);
				both.countDown();
			}
		});
		// The upload bounds hold only the first photo, and the download bounds only the second at
		// (10, 20), so each reports one success.
		collector.uploadMediaFiles(new Rectangle2D(116, 39, 117, 40));
		collector.downloadMediaFiles(new Rectangle2D(9, 19, 11, 21));
		both.await(30, TimeUnit.SECONDS);
		// Sorted because the order in which the transfers finish is not fixed.
		Collections.sort(summaries);
		assertEquals(Arrays.asList("download Succeed:1, Failed:0, FailedFilesName: ", "upload Succeed:1, Failed:0, FailedFilesName: "), summaries);
	}

	@Test
	public void listenersTransferWhenNotLoggedIn() throws Exception {
		twoPhotos();
		Listener listener = new Listener();
		Listener removed = new Listener();
		Listener second = new Listener();
		// Only listener accepts a file, and only imd_1000.jpeg. second refuses both.
		listener.accepted.add("imd_1000.jpeg");
		collector.addNetworkAccessMediaFileListener(listener);
		collector.addNetworkAccessMediaFileListener(removed);
		collector.addNetworkAccessMediaFileListener(second);
		// A removed listener must get neither file calls nor a summary.
		collector.removeNetworkAccessMediaFileListener(removed);

		// Without a login, every registered listener is asked about each file in record order.
		// Each gets its own summary, set before the call returns.
		collector.uploadMediaFiles(WORLD);
		assertEquals("Succeed:1, Failed:1, FailedFilesName: imd_2000.jpeg ", listener.summary);
		assertEquals("Succeed:0, Failed:2, FailedFilesName: imd_1000.jpeg imd_2000.jpeg ", second.summary);
		// The download asks the listeners about both files, even though both exist locally.
		collector.downloadMediaFiles(WORLD);
		assertEquals("Succeed:1, Failed:1, FailedFilesName: imd_2000.jpeg ", listener.summary);
		assertEquals("Succeed:0, Failed:2, FailedFilesName: imd_1000.jpeg imd_2000.jpeg ", second.summary);
		assertEquals(Arrays.asList("upload imd_1000.jpeg", "upload imd_2000.jpeg", "download imd_1000.jpeg", "download imd_2000.jpeg"), listener.calls);
		assertEquals(listener.calls, second.calls);
		assertEquals(Collections.emptyList(), removed.calls);
		assertEquals(null, removed.summary);
	}

	@Test
	public void transfersWithoutDatasetTellTheListeners() {
		// setMediaDataset is never called here, so both transfers only report the
		// MediaDataset_IsNull text.
		Listener listener = new Listener();
		collector.addNetworkAccessMediaFileListener(listener);
		collector.uploadMediaFiles(WORLD);
		assertTrue(listener.summary.endsWith(text("MediaDataset_IsNull")));
		// Cleared so that the next assertion sees the download's own report.
		listener.summary = null;
		collector.downloadMediaFiles(WORLD);
		assertTrue(listener.summary.endsWith(text("MediaDataset_IsNull")));
	}
}
