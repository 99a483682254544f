/*
 * Installs an AppCrashReporter as the process-wide default handler for uncaught exceptions when
 * the application starts.
 */
package com.tortenor.inotify;

import android.app.Application;

import com.tortenor.inotify.util.AppCrashReporter;

public class HomeApplication extends Application {

    @Override
    public void onCreate() {

        super.onCreate();

        Thread.setDefaultUncaughtExceptionHandler(new AppCrashReporter(this));
    }
}
