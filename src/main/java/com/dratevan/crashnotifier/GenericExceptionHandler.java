/*
 * Installs itself as the process-wide default uncaught-exception handler and turns each throwable
 * into a text report. The report is appended to Exception.txt under the app's files directory,
 * with a device-information header only when that file is first created. It then either posts a
 * notification whose tap or Report action starts EmailNotificationService, or, when background
 * mail is enabled, starts SendBackgroundMailService directly. The setters store recipients,
 * attachments, body and subject overrides on the one shared instance, and these values are read
 * only when a report is built, so they must be set before a crash. After reporting, control passes
 * to the handler that was default at registration time.
 */
package com.dratevan.crashnotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dratevan.android.component.logging.DratevanLogger;
import com.dratevan.crashnotifier.backgroundmail.SendBackgroundMailService;
import com.dratevan.device.utility.DratevanUtilityManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GenericExceptionHandler implements IGenericExceptionHandler,
		Thread.UncaughtExceptionHandler {

	String MyPREFERENCES = "deviceInfopreference";
	private Context _context;

	/**
	 * Captured during registration and called last in uncaughtException, so the previous crash
	 * behaviour still runs after the report is made.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;

	String toPerson;

	String fileName;

	boolean isLogEnable;

	// for attaching the file
	String[] filePaths;

	private String body;

	private String subject;

	private boolean appendDefaultBody;

	private boolean appendDefaultSubject;

	/**
	 * Left false, crashes are reported through a notification. Set true, the mail service is
	 * started directly with no user action.
	 */
	private boolean isBackgroundMailSubmissionTriggered = false;

	private static GenericExceptionHandler genericExceptionObject;

	String[] toRecipients;

	private GenericExceptionHandler() {

	}

	/**
	 * Only the Context from the first call is kept. Later calls return the same instance and
	 * ignore their argument.
	 */
	public static GenericExceptionHandler sharedInstance(Context context) {

		if (genericExceptionObject == null) {

			genericExceptionObject = new GenericExceptionHandler();
			genericExceptionObject._context = context;
		}

		return genericExceptionObject;
	}

	@Override
	public void registerForCapturingGenericException() {
		// get the default uncaught exception handler
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		// set our uncaught handler
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// The report is written and dispatched before forwarding, because the default handler
		// generally ends the process.
		logCrashReport(e);
		DratevanLogger.error(e);
		e.printStackTrace();
		// Calls the default Android handler which generally kills the app and
		// shows the default crash popup
		defaultUEH.uncaughtException(t, e);
	}

	@Override
	public void logCrashReport(Throwable e) {

		StringBuilder report = new StringBuilder();
		String currentreport = "";
		String stackTrace = "";

		try {
			// Reports go to <files dir>/Exception/Exception.txt. The directory is created on
			// demand.
			String crashReportPath = _context.getFilesDir().getAbsolutePath()
					+ File.separator;

			File crashReportPathDirectory = new File(crashReportPath,
					"/Exception");
			if (!crashReportPathDirectory.exists()) {
				crashReportPathDirectory.mkdir();
			}
			File file = new File(crashReportPathDirectory, "Exception.txt");

			StackTraceElement[] arr = e.getStackTrace();
			String exceptionName = e.getClass().getSimpleName();

			// device information is written only once, at the top of a new report file
			if (!file.exists()) {
				currentreport = getDeviceInformation();
			}

			Date now = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			// Each entry opens with a banner timestamped as yyyy-MM-dd HH:mm:ss, followed by name,
			// message, one indented frame per line, and the cause chain, all closed by ")".
			stackTrace = "------------------ Stack Trace :"
					+ formatter.format(now) + "------------------\n\n";

			stackTrace = stackTrace + "Exception Name : " + exceptionName
					+ "\n";
			stackTrace = stackTrace + "Exception Reason : " + e.getMessage()
					+ "\n";
			stackTrace = stackTrace + "Exception Trace : (" + "\n";

			for (int i = 0; i < arr.length; i++) {

				stackTrace = stackTrace + "    " + arr[i].toString() + "\n";
			}

			Throwable cause = e.getCause();
			// Causes are listed inside the same parentheses as the top-level trace.
			stackTrace = stackTrace + getCauseReport(cause);

			stackTrace = stackTrace + ")";

			stackTrace = stackTrace + "\n\n";

			report.append(currentreport);
			report.append(stackTrace);

			// Append mode, so reports from successive crashes accumulate in the one file rather
			// than replacing it.
			FileOutputStream trace = new FileOutputStream(file, true);
			try {
				trace.write(report.toString().getBytes());
			} finally {
				trace.close();
			}

			String filePath = file.toString();

			StringBuilder mailBody = new StringBuilder();

			// Body with no custom text gives only the trace. Custom text with appendDefault gives
			// text, a blank line, then the trace. Custom text without it gives the text alone. The
			// device header never goes into the mail body.
			if (body != null) {
				mailBody.append(body);
				if (appendDefaultBody) {
					mailBody.append("\n\n");
					mailBody.append(stackTrace);
				}
			} else {
				mailBody.append(stackTrace);
			}

			StringBuilder mailSubject = new StringBuilder();
			String subjectPrefix = "CrashNotifier : "
					+ DratevanUtilityManager.getApplicationName(_context)
					+ " : " + exceptionName;

			// Example: app name Foo, an IOException, subject "Bug" and appendDefault true yield
			// "CrashNotifier : Foo : IOException : Bug". With appendDefault false the subject is
			// just "Bug".
			if (subject != null) {
				if (appendDefaultSubject) {
					mailSubject.append(subjectPrefix);
					mailSubject.append(" : ");
				}
				mailSubject.append(subject);
			} else {
				mailSubject.append(subjectPrefix);
			}

			if (!isBackgroundMailSubmissionTriggered) {
				// A fixed notification id means a later crash's notification replaces an earlier
				// one.
				sendNotification(2491992, exceptionName, _context,
						mailBody.toString(), mailSubject.toString(), filePath,
						toRecipients, filePaths);
			} else {

				// This path passes no report file path or attachments, and it rebuilds device
				// information for every crash, not only for a new file.
				Intent intent = new Intent(_context,
						SendBackgroundMailService.class);

				intent.putExtra("SUB", mailSubject.toString());
				intent.putExtra("BODY", mailBody.toString());
				intent.putExtra("TOPERSON", toRecipients);
				intent.putExtra("DEVICE_INFO", getDeviceInformation());

				_context.startService(intent);
			}

		} catch (FileNotFoundException fe) {
			// Failures while writing or dispatching are swallowed and logged only when logging is
			// on, so uncaughtException still reaches the default handler.
			if (isLogEnable)
				DratevanLogger.error(fe);

		} catch (Exception genericexception) {
			if (isLogEnable)
				DratevanLogger.error(genericexception);
		}
	}

	/**
	 * Walks the cause chain recursively. Each level adds a newline, the cause's toString, a blank
	 * line, and its indented frames. A null cause yields just "\n".
	 */
	private String getCauseReport(Throwable cause) {

		String currentReport = "";
		currentReport += "\n";

		if (cause != null) {
			Throwable causeCause = cause.getCause();

			currentReport += cause.toString() + "\n\n";

			// Loop through the elements.
			StackTraceElement[] arr = cause.getStackTrace();
			for (int j = 0; j < arr.length; j++) {
				currentReport += ("    " + arr[j].toString() + "\n");
			}

			if (null != causeCause) {
				// Log next Throwable.
				currentReport += getCauseReport(causeCause);
			}
		}
		return currentReport;
	}

	/**
	 * Builds a send intent carrying the mail data and an ignore broadcast, then posts a
	 * notification under the given id and plays the default notification sound. Both
	 * PendingIntents use request code 0 with FLAG_UPDATE_CURRENT, so each call replaces the extras
	 * held by earlier pending intents of the same kind.
	 */
	public void sendNotification(int id, String exceptionName, Context context,
			String mailBody, String mailSubject, String filePath,
			String[] toPerson, String[] attachmentfilePaths) {
		Notification notification = null;

		if (isLogEnable) {
			DratevanLogger.debug("EXCEPTIONNAME ", exceptionName);
			DratevanLogger.debug("MAILBODY", mailBody);
			DratevanLogger.debug("TOPERSON", String.valueOf(toPerson));
			DratevanLogger.debug("FILEPATH ", filePath);
			DratevanLogger.debug("SUBJECT", mailSubject);
			if (attachmentfilePaths != null) {

				DratevanLogger.debug("ATTACHEDFILEPATHS",
						attachmentfilePaths.toString());
			}
		}

		Intent sendIntent = new Intent(context, EmailNotificationService.class);

		sendIntent.putExtra("SUBJECT", mailSubject);
		sendIntent.putExtra("MAILBODY", mailBody);
		sendIntent.putExtra("TO", toPerson);
		sendIntent.putExtra("FILEPATH", filePath);
		sendIntent.putExtra("ID", id);
		sendIntent.putExtra("ATTACHMENTFILEPATHS", attachmentfilePaths);

		PendingIntent sendPendingIntent = PendingIntent.getService(context, 0,
				sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent ignoreintent = new Intent(context,
				CloseNotificationReceiver.class);
		// Carries the same id that is passed to notify below.
		ignoreintent.putExtra("notificationId", id);
		PendingIntent ignoreActionPendingIntent = PendingIntent.getBroadcast(
				context, 0, ignoreintent, PendingIntent.FLAG_UPDATE_CURRENT);

		PackageManager pm = context.getPackageManager();
		String applicationPakage = context.getPackageName();
		// The app's own launcher icon serves as the small icon. If the package lookup fails, no
		// notification is posted.
		int icon = 0;
		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo(
					applicationPakage, 0);
			icon = applicationInfo.icon;

			// Below API 16 the compat builder is used without actions, so only tapping sends. API
			// 16 to 19 add actions by icon and title. API 20 and above use Notification.Action
			// objects.
			if (android.os.Build.VERSION.SDK_INT < 16) {
				notification = new NotificationCompat.Builder(context)
						.setTicker("Exception").setSmallIcon(icon)
						.setContentTitle(DratevanUtilityManager
								.getApplicationName(context))
						.setContentText(exceptionName)
						.setContentIntent(sendPendingIntent).build();
			} else if (android.os.Build.VERSION.SDK_INT >= 16
					&& android.os.Build.VERSION.SDK_INT < 20) {
				notification = new Notification.Builder(context)
						.setTicker("Exception")
						.setSmallIcon(icon)
						.setContentTitle(
								DratevanUtilityManager
										.getApplicationName(context))
						.setContentText(exceptionName)
						.addAction(android.R.drawable.ic_delete,
								"Ignore", ignoreActionPendingIntent)
						.addAction(
								android.R.drawable.ic_dialog_email,
								"Report", sendPendingIntent)
						.setContentIntent(sendPendingIntent).build();

			} else {
				notification = new Notification.Builder(context)
						.setTicker("Exception")
						.setSmallIcon(icon)
						.setContentTitle(
								DratevanUtilityManager
										.getApplicationName(context))
						.setContentText(exceptionName)
						.addAction(
								new Notification.Action.Builder(
										android.R.drawable.ic_delete,
										"Ignore", ignoreActionPendingIntent)
										.build())
						.addAction(
								new Notification.Action.Builder(
										android.R.drawable.ic_dialog_email,
										"Report", sendPendingIntent).build())
						.setContentIntent(sendPendingIntent).build();
			}
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Auto-cancel clears the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(id, notification);
			Uri notificationSoundURI = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context,
					notificationSoundURI);
			r.play();
		} catch (PackageManager.NameNotFoundException e) {
			if (isLogEnable)
				DratevanLogger.error(e);
		}
	}

	@Override
	public void setIsLogEnable(boolean isEnable) {
		isLogEnable = isEnable;
	}

	@Override
	public void setRecipientsEmail(String[] toRecipients) {
		this.toRecipients = toRecipients;
	}

	@Override
	public void attachFiles(String[] filePaths) {
		this.filePaths = filePaths;
	}

	/**
	 * The stored values are read at the next report. Passing null for the body restores the
	 * default trace-only body.
	 */
	@Override
	public void setBody(String body, boolean appendDefault) {

		this.body = body;
		this.appendDefaultBody = appendDefault;
	}

	/**
	 * Passing null for the subject restores the default prefix-only subject.
	 */
	@Override
	public void setSubject(String subject, boolean appendDefault) {

		this.subject = subject;
		this.appendDefaultSubject = appendDefault;
	}

	@Override
	public void enableBackgroundMailTriggering(
			boolean backgroundMailSubmissionTrigger) {

		isBackgroundMailSubmissionTriggered = backgroundMailSubmissionTrigger;
	}

	/**
	 * Collects device, OS, app, RAM, storage and ABI details into a multi-line block. Any
	 * exception yields "", so a report is still written without the header.
	 */
	private String getDeviceInformation() {
		try {
			String OSVersion = null;
			String ApplicationVersion = null;
			String DeviceModel = null;
			String Ram = null;
			String memory = null;

			DratevanUtilityManager utilityManager = DratevanUtilityManager
					.getInstance(_context);

			ArrayList<String> list = DratevanUtilityManager.getSupportedABIs();
			StringBuilder str = new StringBuilder();

			// ABIs are comma-joined with no trailing comma: ["arm64-v8a", "armeabi-v7a"] becomes
			// "arm64-v8a,armeabi-v7a". A null or empty list leaves the field blank.
			if (list != null && list.size() != 0) {
				for (int i = 0; i < list.size(); i++) {
					String abi = list.get(i).toString();
					str.append(abi);
					if (i != (list.size() - 1)) {
						str.append(",");
					}
				}
			}

			DeviceModel = DratevanUtilityManager.getDeviceModel();
			OSVersion = DratevanUtilityManager.getOSVersion();

			ApplicationVersion = DratevanUtilityManager
					.getApplicationVersion(_context);

			Ram = "Total RAM:" + utilityManager.getTotalRamSize()
					+ "\t\t\t "
					+ "Available RAM:" + utilityManager.getAvailableRamSize();

			// Starts with the bare total size. Its "Total Internal Memory:" label is added where
			// the string is placed in deviceInfo.
			memory = utilityManager.getTotalInternalMemorySize()
					+ "\t\t Available Internal Memory:"
					+ utilityManager.getAvailableInternalMemorySize();

			String deviceInfo = "------------------ Device Info ------------------\n\n";

			deviceInfo = deviceInfo + "Device Name:" + DeviceModel
					+ "\t\t\t OS Version:" + OSVersion + "\n";
			deviceInfo = deviceInfo
					+ "Application Version:"
					+ ApplicationVersion
					+ "\t\t\t "
					+ "Application Name:"
					+ DratevanUtilityManager.getApplicationName(_context)
					+ "\n";

			deviceInfo = deviceInfo + Ram + "\n";
			deviceInfo = deviceInfo + "Total Internal Memory:" + memory + "\n";

			deviceInfo = deviceInfo + "Supported ABI's:" + str.toString()
					+ "\t CPU Architechture:"
					+ DratevanUtilityManager.getCPUArchitecture() + "\n"
					+ "Application Version Code:"
					+ DratevanUtilityManager.getApplicationVersionCode(_context)
					+ "\n" + "\n";

			return deviceInfo;

		} catch (Exception e) {
			if (isLogEnable)
				DratevanLogger.error(e);
		}

		return "";
	}

}
