/*
 * Starts a local HTTP server on a free port before each test and drives Downloader against it. A
 * listener records each callback as a short string in events and the finish listener sets done, so
 * tests wait on the main looper with idleUntil. They then check the files on disk, the events, the
 * notifications, the download database and the activities that act on downloads. The release latch
 * holds back the slow path's second half until a test or tearDown lets it go, and requests counts
 * every call to the serve handlers.
 */
package com.valdaza.apps.util.download;

import static com.valdaza.file.manager.StartedApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.ui.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.download.activities.CancelDownloadActivity;
import com.valdaza.apps.util.download.activities.ManageDownloadsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloader against a small HTTP server on 127.0.0.1, the cancel screen and the downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] small = "hello downloads\n".getBytes();
	/**
	 * Filled in setUp from a fixed seed, so each run serves the same bytes.
	 */
	private final byte[] large = new byte[300000];
	/**
	 * Counted down by the cancel test and by tearDown, so a slow handler never waits past its
	 * test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final AtomicInteger requests = new AtomicInteger();
	private final List<String> events = new ArrayList<String>();
	private HttpServer server;
	private String base;
	private File dir;
	private boolean done;

	@Before
	public void setUp() throws Exception {
		new Random(7).nextBytes(large);
		// Port 0 lets the system pick a free port, read back for base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Contexts match by path prefix; paths with no context, such as /missing.txt, get the
		// server's own 404 and never reach requests.
		server.createContext("/a.txt", serve(small, false));
		server.createContext("/b.bin", serve(large, false));
		server.createContext("/slow.bin", serve(large, true));
		// A cached pool answers each request on its own thread, so a held slow response does not
		// block the rest.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		dir = tmp.newFolder("dl");
		// Robolectric's StatFs reports no free space unless told.
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		// Counting down before stop(0) lets any handler still waiting on the latch finish before
		// the server closes at once.
		release.countDown();
		server.stop(0);
	}

	/** Sends the bytes; a slow one sends half, then waits for the test to release the rest. */
	private HttpHandler serve(final byte[] body, final boolean slow) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				requests.incrementAndGet();
				try {
					// The length goes out as Content-Length, which gives the downloader a total
					// for its percentages.
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					// For the 300000-byte body a slow reply sends 150000 bytes first, exactly 50
					// percent.
					int half = slow ? body.length / 2 : body.length;
					out.write(body, 0, half);
					out.flush();
					if (slow) {
						// Waits at most 20 seconds; if never released, the rest is written anyway.
						release.await(20, TimeUnit.SECONDS);
						out.write(body, half, body.length - half);
					}
					out.close();
				} catch (Exception e) {
					// Any failure while writing, such as the client going away, ends with the
					// exchange closed.
					exchange.close();
				}
			}
		};
	}

	private Downloader listen(Downloader downloader) {
		// Each event is a short string the tests compare exactly, for example start b.bin 2/2 for
		// the second of two downloads.
		return downloader.setDownloadListener(new Downloader.DownloadListener() {
			@Override
			public void onDownloadCancelled(DownloadInfo info) {
				events.add("cancelled " + info.getName());
			}

			@Override
			public void onErrored(DownloadInfo info, int error) {
				events.add("error " + info.getName() + " " + error);
			}

			@Override
			public void onFinished(DownloadInfo info, boolean lastDownload) {
				events.add("finished " + info.getName() + " " + lastDownload);
			}

			@Override
			public void onStart(DownloadInfo info, int currentNum, List<DownloadInfo> infos) {
				events.add("start " + info.getName() + " " + currentNum + "/" + infos.size());
			}

			@Override
			public void onUpdate(DownloadInfo info, int percent) {
				events.add("update " + percent);
			}
		}).setDownloadFinishedListener(new Downloader.DownloadFinishedListener() {
			@Override
			public void onFinished(Downloader dl) {
				// idleUntil(null) waits for this flag.
				done = true;
			}
		});
	}

	/** Runs the main looper (where Downloader posts its reports) until the condition holds. */
	private void idleUntil(String what) throws Exception {
		try {
			waitFor(what == null ? "the end" : what, () -> what == null ? done : events.contains(what));
		} catch (AssertionError e) {
			// Adds the recorded events to the message so a timeout shows how far the downloads
			// got.
			throw new AssertionError(e.getMessage() + ": " + events);
		}
	}

	/** The sum as md5sum prints it: 32 lowercase hex digits. */
	private static String md5(byte[] bytes) throws Exception {
		// Signum 1 reads the digest as positive; %032x keeps leading zeros a shorter hex string
		// would drop.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	private String path(String name) {
		return new File(dir, name).getPath();
	}

	private Notification notification(int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Robolectric's notification manager keeps posted notifications by id and returns null
		// once one is cancelled.
		return shadowOf(nm).getNotification(id);
	}

	@Test
	public void twoFilesDownloadToTheirPathsWithMd5CheckedNotifiedAndStored() throws Exception {
		// The folder sub does not exist beforehand, so the download must create it.
		listen(new Downloader(new String[] { base + "/a.txt", base + "/b.bin" },
				new String[] { path("a.txt"), path("sub/b.bin") }, new String[] { md5(small), md5(large) }))
				.showStatusbarNotifications(app, null, null, 1000).storeDownloadsInDatabase(app).download();
		idleUntil(null);

		assertArrayEquals(small, Files.readAllBytes(new File(path("a.txt")).toPath()));
		assertArrayEquals(large, Files.readAllBytes(new File(path("sub/b.bin")).toPath()));
		// No partial file with DOWNLOAD_EXTENSION remains after success.
		assertFalse(new File(path("sub/b.bin") + Downloader.DOWNLOAD_EXTENSION).exists());
		assertTrue(events.toString(), events.contains("finished a.txt false"));
		assertTrue(events.contains("start b.bin 2/2"));
		assertTrue(events.contains("update 100"));
		// Only the last download's finish has lastDownload true; a.txt's earlier one has false.
		assertEquals("finished b.bin true", events.get(events.size() - 1));
		// The ongoing notification makes way for the finished one (id + 2).
		assertNull(notification(1000));
		assertEquals(app.getString(R.string.download_finished),
				notification(1002).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		List<DownloadDatabase.DownloadDatabaseInfo> rows = DownloadDatabase.getDownloads(new DownloadDatabase(app), "FINISHED");
		assertEquals(2, rows.size());
		// rows.get(1) is b.bin, so its stored length is 300000.
		assertEquals(large.length, rows.get(1).fileLength);
		assertTrue(rows.get(1).endTime > 0);
		// A finished downloader leaves the shared list of downloaders.
		assertTrue(Downloader.getDownloaders().isEmpty());
	}

	@Test
	public void wrongMd5And404ReportErrorsAndAFileAlreadyThereStays() throws Exception {
		for (String name : new String[] { "have.txt", "same.txt", "stale.txt" }) {
			// All three files already hold the small body before the downloads start.
			Files.write(new File(path(name)).toPath(), small);
		}
		String bad = "00000000000000000000000000000000";
		// With four arrays the names come first, then URLs, paths and sums; same.txt and
		// missing.txt get a null sum.
		listen(new Downloader(new String[] { "bad.txt", "missing.txt", "have.txt", "same.txt", "stale.txt" },
				new String[] { base + "/a.txt", base + "/missing.txt", base + "/a.txt", base + "/a.txt", base + "/a.txt" },
				new String[] { path("bad.txt"), path("missing.txt"), path("have.txt"), path("same.txt"), path("stale.txt") },
				new String[] { bad, null, md5(small), null, bad }))
				.setMaxRetries(1).showStatusbarNotifications(app, null, null, 3000).storeDownloadsInDatabase(app).download();
		idleUntil(null);

		assertTrue(events.toString(), events.contains("error bad.txt " + Downloader.ErrorCodes.ERRORED_CHECKSUM_DOESNT_MATCH));
		// The 404 from the server reports ERRORED_NON_200_STATUS.
		assertTrue(events.contains("error missing.txt " + Downloader.ErrorCodes.ERRORED_NON_200_STATUS));
		assertTrue(events.contains("finished have.txt false"));
		// A file already there at the served length stays whole, and a wrong sum fails it too.
		assertTrue(events.contains("finished same.txt false"));
		assertArrayEquals(small, Files.readAllBytes(new File(path("same.txt")).toPath()));
		assertTrue(events.contains("error stale.txt " + Downloader.ErrorCodes.ERRORED_CHECKSUM_DOESNT_MATCH));
		// A bad sum leaves neither the file nor its partial copy.
		assertFalse(new File(path("bad.txt")).exists());
		assertFalse(new File(path("bad.txt") + Downloader.DOWNLOAD_EXTENSION).exists());
		assertFalse(new File(path("missing.txt")).exists());
		// The file already there with the right sum is not fetched.
		assertEquals(3, requests.get());
		// Base id 3000 plus 3 carries the failed text when some downloads failed.
		assertEquals(app.getString(R.string.download_failed),
				notification(3003).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// bad.txt, missing.txt and stale.txt are stored as FAILED.
		assertEquals(3, DownloadDatabase.getDownloads(new DownloadDatabase(app), "FAILED").size());
	}

	@Test
	public void refusedResumeStartsOverAFileInTheFolderPlaceMakesWayAndNoLengthGivesNoPercent() throws Exception {
		// refuses any range (416), as for a partial file longer than the file served
		server.createContext("/norange.txt", exchange -> {
			// Any Range header gets 416 with no body (-1), so a resume fails; a plain request gets
			// the small body.
			if (exchange.getRequestHeaders().containsKey("Range")) {
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
			} else {
				serve(small, false).handle(exchange);
			}
		});
		// no Content-Length: the body is sent chunked
		server.createContext("/nolength.bin", exchange -> {
			// Length 0 makes HttpServer send the body chunked with no Content-Length, so no total
			// is known.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(large);
			exchange.close();
		});
		// The partial r.txt holds 300000 bytes while only 16 are served, so a resume from its end
		// asks for a range past the file.
		Files.write(new File(path("r.txt") + Downloader.DOWNLOAD_EXTENSION).toPath(), large);
		// A plain file named blocked sits where c.txt's folder must go; the check below shows
		// blocked became a folder holding c.txt.
		Files.write(new File(path("blocked")).toPath(), small);
		listen(new Downloader(new String[] { "r.txt", "c.txt", "n.bin" },
				new String[] { base + "/norange.txt", base + "/a.txt", base + "/nolength.bin" },
				new String[] { path("r.txt"), path("blocked/c.txt"), path("n.bin") }, null))
				.setMaxRetries(1).download();
		idleUntil(null);

		assertTrue(events.toString(), events.contains("finished r.txt false"));
		assertArrayEquals(small, Files.readAllBytes(new File(path("r.txt")).toPath()));
		assertArrayEquals(small, Files.readAllBytes(new File(path("blocked/c.txt")).toPath()));
		assertArrayEquals(large, Files.readAllBytes(new File(path("n.bin")).toPath()));
		assertEquals("finished n.bin true", events.get(events.size() - 1));
		// With no total known, no negative percent may be reported.
		for (String event : events) {
			assertFalse(events.toString(), event.startsWith("update -"));
		}
	}

	@Test
	public void twoDownloadsAtOnceEachGetTheirOwnBytes() throws Exception {
		// Two 4000000-byte bodies from different seeds, so bytes crossing between the downloads
		// would fail the comparison.
		byte[][] bodies = { new byte[4000000], new byte[4000000] };
		for (int i = 0; i < 2; i++) {
			new Random(i).nextBytes(bodies[i]);
			server.createContext("/big" + i, serve(bodies[i], false));
		}
		// Two separate Downloaders run at once, each with its own listener writing to the shared
		// events.
		listen(new Downloader("big0", base + "/big0", path("big0"), null)).download();
		listen(new Downloader("big1", base + "/big1", path("big1"), null)).download();
		idleUntil("finished big0 true");
		idleUntil("finished big1 true");
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(bodies[i], Files.readAllBytes(new File(path("big" + i)).toPath()));
		}
	}

	@Test
	public void cancelDownloadActivityFromTheNotificationCancelsARunningDownload() throws Exception {
		Downloader downloader = listen(new Downloader("Slow file", base + "/slow.bin", path("slow.bin")))
				.showStatusbarNotifications(app, null, null, 2000);
		downloader.download();
		// update 50 arrives once 150000 of the 300000 bytes are read and the handler holds back
		// the rest.
		idleUntil("update 50");
		Notification ongoing = notification(2000);
		assertEquals(50, ongoing.extras.getInt(Notification.EXTRA_PROGRESS));
		// While running, the notification is ongoing and carries the percent as its progress.
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(downloader.isDownloading());

		// The notification's own intent opens the cancel screen; "yes" stops the download.
		Intent cancel = shadowOf(ongoing.contentIntent).getSavedIntent();
		assertEquals(2000, cancel.getIntExtra(Downloader.Extras.NOTIFICATION_ID, -1));
		ActivityController<CancelDownloadActivity> controller = Robolectric.buildActivity(CancelDownloadActivity.class, cancel).setup();
		EasyDialog dialog = (EasyDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.ask_cancel_download, "Slow file"),
				((TextView) dialog.findViewById(R.id.easy_dialog_message)).getText().toString());
		// Back closes the dialog and the screen; the download goes on.
		dialog.cancel();
		// idle runs what the dismissal posted to the main looper, so the activity finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		assertTrue(downloader.isDownloading());
		// A new activity from the same intent asks again.
		controller = Robolectric.buildActivity(CancelDownloadActivity.class, cancel).setup();
		dialog = (EasyDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.easy_dialog_positive).performClick();
		assertTrue(controller.get().isFinishing());
		// Confirming removes the ongoing notification at once.
		assertNull(notification(2000));
		// Releasing the held half lets the blocked handler finish so the download can end.
		release.countDown();
		idleUntil(null);

		assertTrue(events.contains("cancelled Slow file"));
		assertFalse(events.toString(), events.contains("finished Slow file true"));
		// The cancelled download leaves no file at its path.
		assertFalse(new File(path("slow.bin")).exists());
		// Base id 2000 plus 1 carries the cancelled text.
		assertEquals(app.getString(R.string.cancelled_download),
				notification(2001).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void sendToServiceDownloadsInTheServiceWhichStopsWhenDone() throws Exception {
		// sendToService hands the download to DownloadService; Robolectric only records the start,
		// so the test builds and starts the service itself.
		new Downloader("a.txt", base + "/a.txt", path("svc.txt")).sendToService(app, false, true, true).download();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
		// The service stops itself once its download is done.
		waitFor("the service to stop", () -> shadowOf(service).isStoppedBySelf());
		assertArrayEquals(small, Files.readAllBytes(new File(path("svc.txt")).toPath()));
		List<String> actions = new ArrayList<String>();
		// The finished download is announced by a broadcast with DOWNLOAD_FINISHED.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			actions.add(broadcast.getAction());
		}
		assertTrue(actions.toString(), actions.contains(Downloader.Actions.DOWNLOAD_FINISHED));
		assertEquals(1, DownloadDatabase.getDownloads(new DownloadDatabase(app), "FINISHED").size());
	}

	@Test
	public void manageDownloadsShowsStoredFinishedDownloadsAndRemovesOne() throws Exception {
		File file = new File(path("stored.txt"));
		new FileOutputStream(file).close();
		DownloadDatabase db = new DownloadDatabase(app).open(false);
		// A FINISHED row for an existing empty file and a FAILED row go straight into the database
		// before the screen opens.
		db.create("stored.txt", "http://www.example.com/stored.txt", file.getPath(), "FINISHED", false, 2048, 1, 2);
		db.create("failed.txt", "http://www.example.com/failed.txt", path("failed.txt"), "FAILED", false, 0, 1, -1);
		db.close();

		ManageDownloadsActivity activity = Robolectric.buildActivity(ManageDownloadsActivity.class).setup().get();
		// The list is the first child of the view set as content.
		ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) container.getChildAt(0);
		// Waits until the adapter holds at least two items.
		waitFor("the stored downloads", () -> list.getAdapter().getCount() >= 2);
		assertEquals(2, list.getAdapter().getCount());
		// Item 0 is the COMPLETED heading and item 1 the stored row; the FAILED row adds no item.
		assertEquals("COMPLETED", list.getAdapter().getItem(0));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("stored.txt", ((TextView) row.findViewById(R.id.filename)).getText().toString());
		assertEquals("example.com", ((TextView) row.findViewById(R.id.site)).getText().toString());

		// Open hands the file to other apps through the app's content provider.
		list.performItemClick(row, 1, 1);
		EasyDialog dialog = (EasyDialog) ShadowDialog.getLatestDialog();
		ListView items = (ListView) dialog.findViewById(R.id.easy_dialog_list);
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		Intent open = shadowOf(app).getNextStartedActivity();
		// A content URI with a read grant lets another app open the file.
		assertEquals("content", open.getData().getScheme());
		assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// Remove drops the row from the list and the database, and keeps the file.
		list.performItemClick(row, 1, 1);
		dialog = (EasyDialog) ShadowDialog.getLatestDialog();
		items = (ListView) dialog.findViewById(R.id.easy_dialog_list);
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		// Only the heading is left.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(DownloadDatabase.getDownloads(new DownloadDatabase(app), "FINISHED").isEmpty());
		assertTrue(file.exists());
	}

}
