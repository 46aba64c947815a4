package com.qihoo.kidwatch.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import com.qihoo.utils.common.LogUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QihooLoggerManagerTest {

	/**
	 * Regex for a replayed log line: TAG_BUFFER_LOG, a pipe, twelve digits, then "[" before the
	 * tag; the tests close the pattern as "GPS\\]fix lost".
	 */
	private static final String STAMPED = QihooLoggerManager.TAG_BUFFER_LOG + "\\|\\d{12}\\[";

	private final Context context = RuntimeEnvironment.getApplication();
	private final File logFile = new File(context.getFilesDir(), QihooLoggerService.LOG_FILE);

	@After
	public void release() {
		// Release replaces the singleton (checked in releaseEmptiesQueuesAndDisconnects), so
		// queued messages and bindings do not leak into the next test.
		QihooLoggerManager.getDefault().release(context);
	}

	/** Installs the stand-in logger app, as the example does. */
	private static void installLogger(Class<? extends QihooLoggerProvider> provider) {
		Robolectric.setupContentProvider(provider, QihooLoggerManager.LOG_AUTHORITY);
	}

	private List<String> logged() throws Exception {
		// A missing file means nothing has been written yet, so an empty list is returned rather
		// than an exception.
		return logFile.exists() ? Files.readAllLines(logFile.toPath()) : new ArrayList<String>();
	}

	/** Waits for the handler thread to replay the given number of lines. */
	private List<String> awaitLogged(int count) throws Exception {
		// At most 100 polls of 50 ms, about five seconds; the current lines are returned anyway,
		// so the caller's size assertion reports any shortfall.
		for (int i = 0; i < 100 && logged().size() < count; i++) {
			Thread.sleep(50);
		}
		return logged();
	}

	/** Lets the manager's one-second throttle on bind attempts pass. */
	private static void passThrottle() throws InterruptedException {
		// 100 ms margin over the one-second throttle.
		Thread.sleep(1100);
	}

	@Test
	public void initBindsAndLogLineReachesService() throws Exception {
		installLogger(QihooLoggerProvider.class);
		QihooLoggerManager manager = QihooLoggerManager.getDefault();
		manager.init(context);

		assertTrue(manager.isServiceConnected());
		assertEquals(0, manager.generalLogMessage(QihooLoggerManager.LOGTAG_MODULE_GPS, "fix ok"));
		// A bound call writes synchronously and unstamped, as "tag|info".
		assertEquals(Arrays.asList("GPS|fix ok"), logged());
	}

	@Test
	public void behaviorReachesService() throws Exception {
		installLogger(QihooLoggerProvider.class);
		QihooLoggerManager.getDefault().init(context);

		assertEquals(0, QihooLoggerManager.getDefault().recordQihooBehavior(QihooLoggerManager.BEHAVIOR_PHONE, 1));
		// Behaviors are written as "behavior&start".
		assertEquals(Arrays.asList("1&1"), logged());
	}

	@Test
	public void messagesWaitWithoutServiceAndReplayOnNextBind() throws Exception {
		QihooLoggerManager manager = QihooLoggerManager.getDefault();
		manager.init(context);
		// No provider is registered yet, so init cannot bind.
		assertFalse(manager.isServiceConnected());
		// -1 means the message was queued rather than delivered.
		assertEquals(-1, manager.generalLogMessage(QihooLoggerManager.LOGTAG_MODULE_GPS, "fix lost"));
		assertEquals(-1, manager.recordQihooBehavior(QihooLoggerManager.BEHAVIOR_CAMERA, 0));

		installLogger(QihooLoggerProvider.class);
		passThrottle();
		// This call, made after the throttle, triggers the bind yet still returns -1: its own
		// behavior is queued and then replayed with the older two.
		assertEquals(-1, manager.recordQihooBehavior(QihooLoggerManager.BEHAVIOR_SETTINGS, 1));

		assertTrue(manager.isServiceConnected());
		List<String> lines = awaitLogged(3);
		assertEquals(3, lines.size());
		assertTrue(lines.get(0), lines.get(0).matches(STAMPED + "GPS\\]fix lost"));
		// Replayed behaviors carry no stamp and keep their queued order.
		assertEquals(Arrays.asList("5&0", "7&1"), lines.subList(1, 3));
	}

	@Test
	public void oldestWaitingMessagesAreDroppedPast200() throws Exception {
		QihooLoggerManager manager = QihooLoggerManager.getDefault();
		manager.init(context);
		for (int i = 0; i < 200; i++) {
			manager.generalLogMessage("Q", String.valueOf(i));
		}
		installLogger(QihooLoggerProvider.class);
		passThrottle();
		// The 201st message overflows the 200-entry queue, so "0" is dropped; replay then runs
		// from "1" to "200", exactly 200 lines.
		manager.generalLogMessage("Q", "200");

		List<String> lines = awaitLogged(200);
		assertEquals(200, lines.size());
		assertTrue(lines.get(0), lines.get(0).matches(STAMPED + "Q\\]1"));
		assertTrue(lines.get(199), lines.get(199).matches(STAMPED + "Q\\]200"));
	}

	/** A logger app whose service has died: each call fails with a DeadObjectException. */
	public static class DeadLoggerProvider extends QihooLoggerProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle bundle = new Bundle();
			// Both methods throw DeadObjectException, which the manager treats as a dead service.
			bundle.putParcelable(QihooLoggerManager.TAG_PUT_BUNDLE, new BinderParcel(new IQihooLoggerService.Stub() {
				@Override
				public int generalLogMessage(String tag, String info) throws RemoteException {
					throw new DeadObjectException();
				}

				@Override
				public int recordQihooBehavior(int behavior, int start) throws RemoteException {
					throw new DeadObjectException();
				}
			}));
			return bundle;
		}
	}

	@Test
	public void deadServiceIsDroppedAndMessageReplayedOnRebind() throws Exception {
		installLogger(DeadLoggerProvider.class);
		QihooLoggerManager manager = QihooLoggerManager.getDefault();
		manager.init(context);
		assertTrue(manager.isServiceConnected());

		assertEquals(-1, manager.generalLogMessage(QihooLoggerManager.LOGTAG_MODULE_OTA, "download"));
		// The failing call drops the binding but keeps its message for later replay.
		assertFalse(manager.isServiceConnected());

		installLogger(QihooLoggerProvider.class);
		passThrottle();
		// init is called again to rebind once the throttle has passed.
		manager.init(context);
		List<String> lines = awaitLogged(1);
		assertEquals(1, lines.size());
		assertTrue(lines.get(0), lines.get(0).matches(STAMPED + "OTA\\]download"));
	}

	@Test
	public void releaseEmptiesQueuesAndDisconnects() throws Exception {
		QihooLoggerManager released = QihooLoggerManager.getDefault();
		released.init(context);
		released.generalLogMessage("Q", "dropped");
		released.recordQihooBehavior(QihooLoggerManager.BEHAVIOR_PET, 1);
		released.release(context);
		// Release discards the queued "dropped" line and the PET behavior, and replaces the
		// default instance.
		assertNotSame(released, QihooLoggerManager.getDefault());

		// Only what waits after release is replayed when the old manager binds again.
		released.generalLogMessage("Q", "kept");
		released.recordQihooBehavior(QihooLoggerManager.BEHAVIOR_GALLERY, 0);
		installLogger(QihooLoggerProvider.class);
		passThrottle();
		released.init(context);
		List<String> lines = awaitLogged(2);
		assertTrue(released.isServiceConnected());
		released.release(context);

		assertFalse(released.isServiceConnected());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).matches(STAMPED + "Q\\]kept"));
		// Only the GALLERY behavior queued after release comes back, unstamped.
		assertEquals("4&0", lines.get(1));
	}

	@Test
	public void logUtilSendsErrorsByDefaultAndOtherLevelsWhenAsked() throws Exception {
		installLogger(QihooLoggerProvider.class);
		QihooLoggerManager.getDefault().init(context);

		LogUtil.e("T", "e");
		LogUtil.exception("T", "x", new IllegalStateException("bad"));
		LogUtil.d("T", "d");
		LogUtil.w("T", "w");
		LogUtil.v("T", "v");
		LogUtil.d("T", "d!", true);
		LogUtil.w("T", "w!", true);
		LogUtil.v("T", "v!", true);

		// Without the extra true argument only e and exception reach the service; the exception
		// text joins the message with a bare comma.
		assertEquals(Arrays.asList("T|e", "T|x,java.lang.IllegalStateException: bad", "T|d!", "T|w!", "T|v!"),
				logged());
		List<String> logcat = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
			logcat.add(item.type + ":" + item.msg);
		}
		// Logcat receives every call, whatever the flag, and its exception line has a space after
		// the comma.
		assertEquals(Arrays.asList(Log.ERROR + ":e", Log.ERROR + ":x, java.lang.IllegalStateException: bad",
				Log.DEBUG + ":d", Log.WARN + ":w", Log.VERBOSE + ":v",
				Log.DEBUG + ":d!", Log.WARN + ":w!", Log.VERBOSE + ":v!"), logcat);
	}
}
