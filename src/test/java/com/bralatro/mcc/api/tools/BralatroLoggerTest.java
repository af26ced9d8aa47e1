/*
 * With the debugger package installed and MccService started, log lines must reach the logger's
 * file. An uncaught exception must reach both the exceptions log on external storage and the
 * handler installed before the service; without the storage permission the exception is only
 * passed on. Each test first installs a recording default handler, so the service's handler has
 * one to pass to. tearDown restores the JVM-wide handler and the static debug and file-logging
 * switches so they do not leak into other tests.
 */
package com.bralatro.mcc.api.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import stubs.host.Host;

/**
 * The library logs to files in debug mode (the debugger package installed); the service installs
 * the uncaught exception handler.
 */
@RunWith(RobolectricTestRunner.class)
public class BralatroLoggerTest {

	private final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * Written on the thread that dies and read on the test thread, hence an AtomicReference.
	 */
	private final AtomicReference<Throwable> mPassedOn = new AtomicReference<>();
	private Host mHost;

	@Before
	public void setUp() {
		mHost = new Host();
		Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> mPassedOn.set(exception));
	}

	@After
	public void tearDown() {
		mHost.close();
		Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
		MccServiceSettings.DEBUG_MODE_ENABLED = false;
		BralatroLogger.getInstance().setLogToFile(false);
	}

	/** Log lines (and a line appended as it is) reach the log file, and an uncaught exception the exceptions log and the previous handler. */
	@Test
	public void linesAndUncaughtExceptionsGoToTheirFiles() throws Exception {
		mHost.installDebugger();
		mHost.service(MccService.class);

		BralatroLogger.getInstance().appendToLogFile("BralatroLoggerTest", "appended as it is");
		for (int i = 0; i < 50; i++) {
			BralatroTools.log("BralatroLoggerTest", "line " + i);
		}
		String log = new String(Files.readAllBytes(new File(BralatroLogger.getInstance().getLogFilename()).toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("D/BralatroLoggerTest: line 0"));
		// The appended text is written as it is, with no tag prefix, so it forms a whole line
		// either at the file's start or after a newline.
		assertTrue(log, log.contains("\nappended as it is\n") || log.startsWith("appended as it is\n"));

		IllegalStateException exception = throwUncaught();
		assertSame(exception, mPassedOn.get());
		assertTrue(exceptionsLog().contains("UncaughtException " + exception));
	}

	/** Without the storage permission the exception is still passed on, and nothing is written. */
	@Test
	public void withoutStoragePermissionExceptionIsOnlyPassedOn() throws Exception {
		shadowOf(mHost.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		mHost.service(MccService.class);
		String before = exceptionsLog();

		IllegalStateException exception = throwUncaught();
		assertSame(exception, mPassedOn.get());
		assertEquals(before, exceptionsLog());
	}

	private static IllegalStateException throwUncaught() throws InterruptedException {
		// nanoTime makes the message unique, so a line left in the exceptions log by an earlier
		// run cannot satisfy the check.
		IllegalStateException exception = new IllegalStateException("uncaught " + System.nanoTime());
		Thread thread = new Thread(() -> {
			throw exception;
		});
		thread.start();
		// The handler runs on the dying thread before it ends, so after join the exception has
		// already been passed on.
		thread.join();
		return exception;
	}

	private static String exceptionsLog() throws java.io.IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "MCC/MCC_UncaughtExceptions.log");
		// A missing file reads as empty, so the before-and-after comparison also holds when
		// nothing was ever written.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}
}
