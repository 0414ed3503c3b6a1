/*
 * Cleans up when the app's task is removed. onTaskRemoved first cancels notification 1. It then
 * runs a series of shell commands through RootTools, all of them as root. runVpnCommand builds
 * each command from the app's files directory and blocks until the command finishes. Which
 * commands run depends on whether VpnEnvironment reports an active VPN and on whether the device
 * is Lollipop or newer. onStartCommand returns START_STICKY so the system recreates the service
 * after killing it, and onBind returns null, so clients cannot bind to it.
 */
package io.github.norvedor.softethervpn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;

import kotlin.jvm.internal.Intrinsics;

import io.tables.LookupTables;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Service for cleaning up on {@link Service#onTaskRemoved(Intent)}.
 */
public final class ConnectService extends Service {

    /**
     * Builds a two-element command. The first element is a looked-up prefix joined with the
     * absolute files-directory path; the second is that path plus a looked-up suffix plus cmd. The
     * root flag chooses which RootTools shell runs it. The calling thread then polls every 50 ms
     * until the command reports finished. IOException, RootDeniedException and TimeoutException
     * are printed and swallowed, so a failure to get a shell returns without running anything.
     */
    private final void runVpnCommand(String cmd, boolean root) {
        //first command, built from the files directory.
        String cmdPath = LookupTables.lookupString(78);
        File filesDir = getFilesDir();
        Intrinsics.checkExpressionValueIsNotNull((Object) filesDir, LookupTables.lookupString(79));
        String vpnclientFolder = cmdPath + filesDir.getAbsolutePath();

        //command to execute.
        File vpnclientDir = getFilesDir();
        Intrinsics.checkExpressionValueIsNotNull((Object) vpnclientDir, LookupTables.lookupString(80));
        String command = vpnclientDir.getAbsolutePath() + LookupTables.lookupString(81);
        Command commandTask = new Command(0, false, new String[] {vpnclientFolder, command + cmd}) {};

        try {
            RootTools.getShell(root).add(commandTask);

            //wait until the command has finished
            while (!commandTask.isFinished()) {
                try {
                    // An interrupt is printed and the loop goes on waiting, so interruption never
                    // ends the wait early.
                    Thread.sleep(50L);
                } catch (InterruptedException ignored) {
                    ignored.printStackTrace();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RootDeniedException ex) {
            ex.printStackTrace();
        } catch (TimeoutException ex) {
            ex.printStackTrace();
        }
    }

    public IBinder onBind(Intent paramIntent) {
        Intrinsics.checkParameterIsNotNull(paramIntent, LookupTables.lookupString(67));
        return (IBinder)null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public void onTaskRemoved(Intent intent) {
        Intrinsics.checkParameterIsNotNull(intent, LookupTables.lookupString(68));
        // Notification id 1 is cancelled before any command runs; CrashActivity cancels the same
        // id.
        NotificationManagerCompat.from(this.getApplicationContext()).cancel(1);
        // This command runs as root whatever the VPN state is.
        this.runVpnCommand(LookupTables.lookupString(69), true);
        String cmd;
        boolean root;
        int devNumber = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? 11000 : 100;
        if (VpnEnvironment.isVpnActive((Context) this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On this branch devNumber is 11000, so each command ends with 11000 or with 11000
                // followed by another looked-up part.
                this.runVpnCommand(LookupTables.lookupString(70) + devNumber, true);
                this.runVpnCommand(LookupTables.lookupString(71) + devNumber, true);
                this.runVpnCommand(LookupTables.lookupString(72) + devNumber + LookupTables.lookupString(73), true);
                this.runVpnCommand(LookupTables.lookupString(74) + devNumber, true);
                cmd = LookupTables.lookupString(75) + devNumber;
            } else {
                cmd = LookupTables.lookupString(76);
            }

            // Both branches set root to true, so the final command below always runs as root.
            root = true;
        } else {
            cmd = LookupTables.lookupString(77);
            root = true;
        }

        this.runVpnCommand(cmd, root);
    }
}
