/*
 * Runs under Robolectric to check the crash handler's notification path end to end. An uncaught
 * exception is appended to the report file and notified, tapping the notification reaches
 * EmailNotificationService and a mail chooser, Ignore reaches the close receiver, and subject and
 * body settings shape the mail extras. Each test gets a fresh handler from newHandler, and the
 * helpers read back the report file and the single notification the handler posts.
 */
package com.dratevan.crashnotifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericExceptionHandlerTest {

	static final String DEFAULT_SUBJECT = "CrashNotifier : com.dratevan.crashnotifier : RuntimeException";

	private Application app;
	private NotificationManager notificationManager;
	private GenericExceptionHandler handler;

	/** The handler is a process-wide singleton: each test starts one on its own application. */
	public static GenericExceptionHandler newHandler(Context context) throws Exception {
		// Clearing the singleton field by reflection makes sharedInstance build a new handler
		// bound to the given context, so recipients, subject or body set in one test never leak
		// into the next. The background mail tests depend on this too, and the field name must
		// match the handler's.
		Field instance = GenericExceptionHandler.class.getDeclaredField("genericExceptionObject");
		instance.setAccessible(true);
		instance.set(null, null);
		return GenericExceptionHandler.sharedInstance(context);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		handler = newHandler(app);
	}

	@Test
	public void uncaughtCrashIsWrittenNotifiedAndHandedOn() throws Exception {
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// This default handler, set before registering, records every exception the crash handler
		// passes on, and the finally block restores the original one.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		try {
			handler.registerForCapturingGenericException();
			// Each crash runs on its own thread and is joined, so the uncaught handler has
			// finished before the assertions read the file.
			crashOnThread(new IllegalStateException("first", new IOException("disk full")));
			crashOnThread(new IllegalArgumentException("second"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}

		String report = new String(Files.readAllBytes(reportFile().toPath()));
		// Splitting on the header and subtracting one counts its occurrences: one header gives two
		// parts, so 2 - 1 = 1. Two crashes must therefore leave a single device-info header, with
		// the second trace appended after the first.
		assertEquals(1, report.split("Device Info").length - 1);
		assertTrue(report.startsWith("------------------ Device Info"));
		assertTrue(report.contains("Exception Name : IllegalStateException\nException Reason : first\n"));
		assertTrue(report.contains("java.io.IOException: disk full"));
		assertTrue(report.indexOf("Exception Reason : second") > report.indexOf("disk full"));
		assertEquals(2, handedOn.size());

		// The notification reflects only the latest crash, so its text is the second exception's
		// simple name.
		Notification notification = notification();
		assertEquals("com.dratevan.crashnotifier", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("IllegalArgumentException", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Ignore", notification.actions[0].title);
		assertEquals("Report", notification.actions[1].title);
	}

	@Test
	public void reportOpensMailChooserAndRemovesNotification() throws Exception {
		String[] recipients = { "dev@mail.example" };
		handler.setRecipientsEmail(recipients);
		handler.logCrashReport(new RuntimeException("boom"));

		notification().contentIntent.send();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(EmailNotificationService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started services, so the test runs the recorded intent through
		// the service itself.
		Robolectric.buildIntentService(EmailNotificationService.class, started).create().handleIntent();

		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(recipients, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(DEFAULT_SUBJECT, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Exception Reason : boom"));
		List<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.fromFile(reportFile()), streams.get(0));
		// The service cancels the notification before opening the chooser, so none is left posted.
		assertEquals(0, shadowOf(notificationManager).size());
	}

	@Test
	public void ignoreRemovesNotification() throws Exception {
		handler.logCrashReport(new RuntimeException());

		notification().actions[0].actionIntent.send();
		// The action's broadcast is delivered on the main looper, which must be idled before the
		// receiver runs.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, shadowOf(notificationManager).size());
	}

	@Test
	public void subjectAndBodyFollowTheirAppendRules() throws Exception {
		handler.logCrashReport(new RuntimeException());
		assertEquals(DEFAULT_SUBJECT, mailExtra("SUBJECT"));
		assertTrue(mailExtra("MAILBODY").startsWith("------------------ Stack Trace :"));

		handler.setSubject("Checkout", true);
		handler.setBody("Steps", true);
		handler.logCrashReport(new RuntimeException());
		// With append set to true, the text follows the default subject after " : " and comes
		// before the body after a blank line. With false, it replaces them.
		assertEquals(DEFAULT_SUBJECT + " : Checkout", mailExtra("SUBJECT"));
		assertTrue(mailExtra("MAILBODY").startsWith("Steps\n\n------------------ Stack Trace :"));

		handler.setSubject("Checkout", false);
		handler.setBody("Steps", false);
		handler.logCrashReport(new RuntimeException());
		assertEquals("Checkout", mailExtra("SUBJECT"));
		assertEquals("Steps", mailExtra("MAILBODY"));
	}

	private void crashOnThread(RuntimeException e) throws InterruptedException {
		Thread thread = new Thread(() -> {
			throw e;
		});
		thread.start();
		thread.join();
	}

	private File reportFile() {
		return new File(app.getFilesDir(), "Exception/Exception.txt");
	}

	private Notification notification() {
		// Reads the notification the handler posts under its fixed id.
		return shadowOf(notificationManager).getNotification(2491992);
	}

	private String mailExtra(String name) {
		// The saved intent is the one behind the notification's tap, so its extras are what
		// EmailNotificationService receives.
		return shadowOf(notification().contentIntent).getSavedIntent().getStringExtra(name);
	}
}
