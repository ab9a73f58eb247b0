package com.dratevan.crashnotifier;

/**
 * Configuration surface of the crash notifier. The settings are read at crash time, so each one
 * affects only crashes that happen after it is set. Passing null text to setBody or setSubject
 * makes the default body or subject be used alone. Register once, early, before any crash should
 * be captured.
 */
public interface IGenericExceptionHandler {

	/**
	 * This method will register your app classes to the CrashNotifier library
	 * for all exceptions that will be occurring in the app
	 */
	public void registerForCapturingGenericException();

	/**
	 * Set multiple recipients email id to which mail containing crash report
	 * will be sent
	 * 
	 * @param toRecipients
	 *            : recipient email id's
	 */
	public void setRecipientsEmail(String[] toRecipients);

	/**
	 * Enables the logs of the library
	 * 
	 * @param isEnable
	 *            :true for enabling and false for disabling
	 */
	public void setIsLogEnable(boolean isEnable);

	/**
	 * This method log the exception captured by
	 * registerForCapturingGenericException method.
	 * 
	 * @param e
	 *            : the exception to be logged
	 */
	public void logCrashReport(Throwable e);

	/**
	 * Set multiple file paths which will be attached to the mail
	 * 
	 * @param filePaths
	 *            : path of the files to be attached
	 */
	public void attachFiles(String[] filePaths);

	/**
	 * Sets crash report body beforehand
	 * 
	 * @param body
	 *            : default mail body
	 * @param appendDefault
	 *            : default mail body will be appended to text set through this
	 *            method if set to true
	 */
	public void setBody(String body, boolean appendDefault);

	/**
	 * Sets crash report subject beforehand
	 * 
	 * @param subject
	 *            : default mail subject
	 * @param appendDefault
	 *            : default mail subject will be prepended to text set through
	 *            this method if set to true
	 */
	public void setSubject(String subject, boolean appendDefault);

	/**
	 * Enables background mail triggering
	 * 
	 * @param backgroundMailSubmissionTrigger
	 *            : if set to true crash report will be send through background
	 *            mail else a notification is shown to report it
	 */
	public void enableBackgroundMailTriggering(
			boolean backgroundMailSubmissionTrigger);

}
