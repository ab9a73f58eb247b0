/*
 * Checks the background mail path against a local GreenMail SMTP server. With background
 * triggering on, logging a crash starts SendBackgroundMailService, which either mails every
 * recipient or keeps the report on disk until a connectivity broadcast starts it again. The system
 * properties point GMailSender at the local server, and each test runs the started service by
 * hand, then inspects the received messages or the kept body file.
 */
package com.dratevan.crashnotifier.backgroundmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.dratevan.crashnotifier.GenericExceptionHandler;
import com.dratevan.crashnotifier.GenericExceptionHandlerTest;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SendBackgroundMailServiceTest {

	private static final String SUBJECT = "CrashNotifier : com.dratevan.crashnotifier : IllegalStateException";

	private Application app;
	private GreenMail smtp;
	private GenericExceptionHandler handler;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the server take a free port, which is read back below for the port property.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		smtp.start();
		// GMailSender's session always authenticates, so the server needs a matching user.
		smtp.setUser("sender@mail.example", "YOUR_MAIL_PASSWORD");
		System.setProperty("crashnotifier.smtp.host", "127.0.0.1");
		System.setProperty("crashnotifier.smtp.port", String.valueOf(smtp.getSmtp().getPort()));

		handler = GenericExceptionHandlerTest.newHandler(app);
		handler.enableBackgroundMailTriggering(true);
		handler.setRecipientsEmail(new String[] { "dev@mail.example", "qa@mail.example" });
	}

	@After
	public void tearDown() {
		smtp.stop();
		// Clearing the properties keeps later tests, in any class, on GMailSender's default host.
		System.clearProperty("crashnotifier.smtp.host");
		System.clearProperty("crashnotifier.smtp.port");
	}

	@Test
	public void onlineCrashIsMailedToEachRecipientFromTheAppsAccount() throws Exception {
		smtp.setUser("crash@mail.example", "app-password");
		// The sender account comes from the app's manifest metadata, which is written into
		// Robolectric's package info before the crash is logged.
		Bundle account = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData;
		account.putString("com.dratevan.crashnotifier.SENDER_EMAIL", "crash@mail.example");
		account.putString("com.dratevan.crashnotifier.SENDER_PASSWORD", "app-password");
		handler.logCrashReport(new IllegalStateException("online"));
		runStartedService();

		assertMailedToEachRecipient("online");
		// The From header shows that the metadata account sent the mail.
		assertEquals("crash@mail.example", smtp.getReceivedMessages()[0].getFrom()[0].toString());
	}

	@Test
	public void offlineCrashIsKeptAndSentOnReconnect() throws Exception {
		setConnected(false);
		handler.logCrashReport(new IllegalStateException("offline"));
		runStartedService();
		assertEquals(0, smtp.getReceivedMessages().length);
		// While offline, the service sends nothing and leaves the body on disk for a retry.
		assertTrue(keptBody().exists());

		setConnected(true);
		broadcastConnectivityChange();
		runStartedService();

		assertMailedToEachRecipient("offline");
		// A successful retry removes the kept body.
		assertFalse(keptBody().exists());
	}

	@Test
	public void failedSendIsKeptForTheNextBroadcast() throws Exception {
		// Binding and then closing a socket gives a port that nothing listens on, so the SMTP
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("crashnotifier.smtp.port", String.valueOf(closed.getLocalPort()));
		handler.logCrashReport(new IllegalStateException("refused"));
		runStartedService();
		assertTrue(keptBody().exists());

		broadcastConnectivityChange();
		// The retry is checked only by its intent, which carries the connectivity flag, the kept
		// subject and both recipients.
		Intent retry = shadowOf(app).getNextStartedService();
		assertTrue(retry.getBooleanExtra(Constants.CONNECTIVITY_CHANGED, false));
		assertEquals(SUBJECT, retry.getStringExtra(Constants.SUBJECT));
		assertEquals(2, retry.getStringArrayExtra(Constants.TOPERSON).length);
	}

	@Test
	public void broadcastWithNothingKeptSendsNothing() throws Exception {
		broadcastConnectivityChange();
		runStartedService();

		assertEquals(0, smtp.getReceivedMessages().length);
		assertFalse(keptBody().exists());
	}

	private void assertMailedToEachRecipient(String reason) throws Exception {
		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals(SUBJECT, received[0].getSubject());
		String text = GreenMailUtil.getBody(received[0]);
		assertTrue(text.startsWith("------------------ Device Info"));
		assertTrue(text.contains("Exception Reason : " + reason));
	}

	private void runStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SendBackgroundMailService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(SendBackgroundMailService.class, started).create().handleIntent();
	}

	private void broadcastConnectivityChange() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast to its receiver, which starts the service
		// again.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setConnected(boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null active network info reads as offline in hasActiveInternetConnection.
		shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
	}

	private File keptBody() {
		return new File(app.getFilesDir(), "BackgroundException/BackgroundException.txt");
	}
}
