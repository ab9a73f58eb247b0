/*
 * Builds one JavaMail session per sender account and uses it to send crash reports over
 * authenticated SMTP. The constructor reads host, port and SSL from system properties only once,
 * so later property changes affect only new instances. sendMail then builds a plain or two-part
 * MIME message and blocks the calling thread while sending it. hasActiveInternetConnection lets
 * callers skip sending while offline.
 */
package com.dratevan.crashnotifier.backgroundmail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail through an SMTP server with the account it is made with. The server is Gmail's
 * (smtp.gmail.com, SSL on port 465) unless the system properties crashnotifier.smtp.host and
 * crashnotifier.smtp.port name another, which is then reached without SSL.
 */
public class GMailSender {

	private final Session session;

	public GMailSender(final String user, final String password) {
		String host = System.getProperty("crashnotifier.smtp.host");
		Properties properties = new Properties();
		if (host == null) {
			host = "smtp.gmail.com";
			// SSL is enabled only for the default host, so a configured host gets plain SMTP,
			// which the tests' local server relies on.
			properties.put("mail.smtp.ssl.enable", "true");
		}
		properties.put("mail.smtp.host", host);
		// The port property is read even when the host is defaulted, so setting only the port
		// moves the default-host connection off 465.
		properties.put("mail.smtp.port", System.getProperty("crashnotifier.smtp.port", "465"));
		properties.put("mail.smtp.auth", "true");
		session = Session.getInstance(properties, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// The session asks this authenticator for credentials when it connects and gets
				// the account given to the constructor.
				return new PasswordAuthentication(user, password);
			}
		});
	}

	/** True when the device has an active, connected network. */
	public static boolean hasActiveInternetConnection(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Sends one mail to every recipient, its text the device information followed by the body.
	 * attachment is the path of a file to attach, or "" for none. Throws when the send fails.
	 */
	public void sendMail(String subject, String deviceInformation, String body, String sender,
			String[] recipients, String attachment) throws Exception {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		for (int i = 0; i < recipients.length; i++) {
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients[i]));
		}
		message.setSubject(subject);
		String text = deviceInformation + body;
		// An empty path sends a single-part text mail, and attachment must not be null, because
		// equals is called on it.
		if (attachment.equals("")) {
			message.setText(text);
		} else {
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(text);
			MimeBodyPart filePart = new MimeBodyPart();
			filePart.attachFile(new File(attachment));
			message.setContent(new MimeMultipart(textPart, filePart));
		}
		Transport.send(message);
	}

}
