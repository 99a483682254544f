package com.tortenor.inotify.util;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Sends the stack trace of an uncaught exception to the news service, then hands the crash on to
 * the handler that was in place before.
 */
public class AppCrashReporter implements Thread.UncaughtExceptionHandler {

	private final Context context;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public AppCrashReporter(Context context) {
		this.context = context.getApplicationContext();
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable throwable) {
		StringWriter stackTrace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stackTrace));
		final String report = stackTrace.toString();
		// The crashing thread may be the main thread, where network calls are not allowed.
		Thread sender = new Thread(new Runnable() {
			public void run() {
				try {
					ServerUtil.reportErrorToServer(context, report);
				} catch (Exception ex) {
					Log.e(Constants.TAG, "Could not report the crash", ex);
				}
			}
		});
		sender.start();
		try {
			sender.join();
		} catch (InterruptedException ignored) {
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, throwable);
		}
	}
}
