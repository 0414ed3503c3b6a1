package io.github.norvedor.softethervpn;

import android.app.Activity;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Opens CrashActivity with the stack trace of an uncaught error and ends the activity that crashed.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;

    public CrashHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        Intent intent = new Intent(activity, CrashActivity.class);
        intent.putExtra("error", trace.toString());
        activity.startActivity(intent);
        activity.finish();
    }
}
