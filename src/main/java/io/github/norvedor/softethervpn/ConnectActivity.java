/*
 * Runs a command-line client through RootTools shells and shows its progress in a list and an
 * ongoing notification. onCreate reads three intent extras, runs a fixed sequence of blocking
 * shell commands, then starts a timer that checks the client's status every 3 seconds. When the
 * status holds one marker, the activity sets connected and calls updateRoutes. updateRoutes splits
 * captured command output into fields and builds routing commands from them. The fields connected,
 * sessionName, pendingOutput and statusTimer carry state between these steps, and shutdown,
 * reconnect and the fix-routes menu item reuse the same command helpers.
 */
package io.github.norvedor.softethervpn;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import io.github.norvedor.softethervpn.safecore.R;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import static io.tables.LookupTables.lookupString;

public final class ConnectActivity extends AppCompatActivity {
    /**
     * Backs the on-screen log; new entries go in at index 0, so the newest line is shown first. It
     * stays null until onCreate assigns it, which is why each use checks for null.
     */
    private ArrayAdapter<String> logAdapter;
    /**
     * Becomes true only in the polling task, when the status line holds the first marker.
     * reconnect clears it. configureNetwork, refreshNetwork, updateRoutes and the fix-routes item
     * all do nothing useful while it is false.
     */
    private boolean connected;
    private volatile String sessionName;
    /**
     * A new timer is made on each startStatusPolling call. It is cancelled when either terminal
     * status marker is seen, on shutdown, and in the confirm dialogs.
     */
    private Timer statusTimer;
    private String serverAddress;
    private Notification.Builder notificationBuilder;
    /**
     * Accumulates output from runCommandLogged calls made with collectOutput set. updateRoutes
     * reads it after each capturing command and then resets it.
     */
    private volatile String pendingOutput = lookupString(235);

    /**
     * Builds and posts an ongoing notification with id 1. shutdown cancels that same id and the
     * polling task re-posts under it, so all three must keep id 1.
     */
    private void showNotification(final String title, final String content){
        Context context = this;

        Intent resultIntent = new Intent(context, this.getClass());
        resultIntent.setAction(lookupString(151));
        resultIntent.addCategory(lookupString(152));
        // CLEAR_TOP with SINGLE_TOP makes a tap on the notification bring back the running
        // instance of this activity instead of stacking a new one.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Create the PendingIntent
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
            context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder is kept in a field so the polling task can change its text later and rebuild
        // it. Because it is ongoing, the user cannot swipe it away; only cancel(1) removes it.
        notificationBuilder = new Notification.Builder(context)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
            .setContentIntent(resultPendingIntent)
            .setOngoing(true);

        if (notificationBuilder != null) {
            notificationBuilder.setContentIntent(resultPendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * Back does not leave directly. It shows a dialog that cannot be cancelled, so the user must
     * pick a button. The positive button stops polling and shuts everything down; the negative
     * button only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(lookupString(155))
            .setCancelable(false)
            .setPositiveButton(lookupString(156), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The timer is stopped before shutdown's blocking commands run, so no status
                    // check fires while they execute.
                    if (statusTimer != null) {
                        statusTimer.cancel();
                    }
                    shutdown();
                }
            })
            .setNegativeButton(lookupString(157), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
               }
            });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Every helper call blocks until its command finishes, so the steps run strictly in this
     * order. They remove the notification, run the environment commands, clean up, and run a final
     * root command. Last, finishAffinity closes every activity in the task.
     */
    private void shutdown () {
        NotificationManagerCompat.from(getApplicationContext()).cancel(1);
        setupEnvironment();
        cleanupNetwork();
        runCommand(lookupString(158), true, true);
        if (statusTimer != null) {
            statusTimer.cancel();
        }
        finishAffinity();
    }

    /**
     * Runs one quiet root command, then configureNetwork, which only acts while connected is true.
     */
    private void cleanupNetwork () {
        runCommandLogged(lookupString(159), true, false, true);
        configureNetwork();
    }

    private void configureNetwork () {
        if (connected) {
            // The number appended to the commands is 11000 on API 21 and above and 100 below that.
            // updateRoutes computes the same value, so the two must stay in step.
            int MTU = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 11000 : 100;
            // There are three paths. With policy routing on API 21 and above, five commands run,
            // each carrying the number. With policy routing on older API levels, one fixed command
            // runs. Without policy routing, a different single command runs.
            if (VpnEnvironment.usesPolicyRouting(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    runCommandLogged(lookupString(160) + MTU, true, false, true);
                    runCommandLogged(lookupString(161) + MTU, true, false, true);
                    runCommandLogged(lookupString(162) + MTU + lookupString(163), true, false, true);
                    runCommandLogged(lookupString(164) + MTU, true, false, true);
                    runCommandLogged(lookupString(165) + MTU, true, false, true);
                } else {
                    runCommandLogged(lookupString(166), true, false, true);
                }
            } else {
                runCommandLogged(lookupString(167), true, false, true);
            }
        }
    }

    /**
     * Two quiet root commands. They are called from shutdown and when the status holds the second
     * marker.
     */
    private void setupEnvironment () {
        runCommandLogged(lookupString(168), true, false, true);
        runCommandLogged(lookupString(169), true, false, true);
    }

    /**
     * Used by the fix-routes menu item. Both callees check connected again themselves.
     */
    private void refreshNetwork () {
        if (connected) {
            configureNetwork();
            updateRoutes();
        }
    }

    /**
     * Captures two command outputs through pendingOutput. The first becomes defaultIface[0] (split
     * into tunData) and the second becomes defaultIface[1] (split into defaultData). pendingOutput
     * is reset after each read so the captures stay separate. Collected lines are joined with no
     * separator, so a multi-line output arrives as one string.
     */
    private void updateRoutes () {
        if (connected) {
            ArrayList<String> defaultIface = new ArrayList<>();
            runCommandLogged(lookupString(170), true, true, true);
            defaultIface.add(pendingOutput.toString());
            pendingOutput = lookupString(171);
            runCommandLogged(lookupString(172), true, false, true);
            runCommandLogged(lookupString(173), true, false, true);
            runCommandLogged(lookupString(174), true, true, true);
            defaultIface.add(pendingOutput.toString());
            pendingOutput = lookupString(175);

            Log.d(lookupString(176), defaultIface.toString());

            // Only fields 0 and 2 are used. For example, a split result [a, b, c] gives get(0)=a
            // and get(2)=c. Fewer than three fields throws IndexOutOfBoundsException, which the
            // blocks below catch.
            List defaultData = StringsKt.split((CharSequence) defaultIface.get(1), new String[]{lookupString(178)}, false, 0);
            List tunData = StringsKt.split((CharSequence) defaultIface.get(0), new String[]{lookupString(180)}, false, 0);
            Log.d(lookupString(181), defaultData.toString());
            Log.d(lookupString(182), tunData.toString());

            // If defaultData is too short, the first built command throws and the second is
            // skipped with it. The second can also fail alone when only tunData is short. The two
            // fixed commands after the try always run.
            if (VpnEnvironment.usesForwardingRules(this)) {
                Log.d(lookupString(183), lookupString(184));
                runCommandLogged(lookupString(185), true, false, true);
                runCommandLogged(lookupString(186), true, false, true);
                try {
                    runCommandLogged(lookupString(187)+ defaultData.get(0)+lookupString(188)+defaultData.get(2)+lookupString(189), true, false, true);
                    runCommandLogged(lookupString(190)+
                        serverAddress+lookupString(191)+tunData.get(2)+lookupString(192)+defaultData.get(2)+lookupString(193), true, false, true);
                } catch (IndexOutOfBoundsException ex) {
                    Log.d(lookupString(206), lookupString(207));
                }
                runCommandLogged(lookupString(194), true, false, true);
                runCommandLogged(lookupString(195), true, false, true);
            }
            if (VpnEnvironment.usesPolicyRouting(this)) {
                Log.d(lookupString(196), lookupString(197));
                int MTU = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 11000 : 100;
                runCommandLogged(lookupString(198), false, false, true);
                runCommandLogged(lookupString(199)+MTU, true, false, true);
                try {
                    runCommandLogged(lookupString(200) + defaultData.get(0) + lookupString(201) + defaultData.get(2) + lookupString(202) + MTU, true, false, true);
                    runCommandLogged(lookupString(203) + serverAddress + lookupString(204) + defaultData.get(2) + lookupString(205) + MTU, true, false, true);
                } catch (IndexOutOfBoundsException ex) {
                    Log.d(lookupString(206), lookupString(207));
                    runCommandLogged(lookupString(208) + serverAddress + lookupString(209) + MTU, true, false, true);
                }
                runCommandLogged(lookupString(210) + MTU, true, false, true);
                // API 19 and below runs the extra command, and API 21 and above runs three others.
                // API 20 satisfies neither condition and runs neither block.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    runCommandLogged(lookupString(211) + MTU + lookupString(212) + MTU, true, false, true);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    runCommandLogged(lookupString(213) + MTU + lookupString(214), true, false, true);
                    runCommandLogged(lookupString(215) + MTU, true, false, true);
                    runCommandLogged(lookupString(216) + MTU, true, false, true);
                }
            }
        }

        // This entry is outside the connected check, so it is added even when no routing commands
        // ran.
        if (logAdapter != null) {
            logAdapter.insert(lookupString(217), 0);
        }

        if (logAdapter != null) {
            logAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs two commands, clears connected and restarts polling. Routes are therefore applied again
     * only when the status reaches the first marker once more.
     */
    private void reconnect() {
        runCommandLogged(lookupString(149), true, false, true);
        runCommandLogged(lookupString(150), true, false, true);
        connected = false;
        startStatusPolling();
    }

    private void startStatusPolling () {
        String log = DateFormat.format((CharSequence) lookupString(218), new Date()).toString();
        Log.d(lookupString(219), log);
        // These three commands run as root with storeSession false, so they do not change
        // sessionName. If the line-372 command printed nothing, sessionName is still null and Java
        // concatenation inserts the text "null" here.
        runCommand(lookupString(220)+sessionName+lookupString(221)+sessionName+lookupString(222), false, true);
        runCommand(lookupString(223)+sessionName+lookupString(224)+sessionName+lookupString(225), false, true);
        runCommand(lookupString(226), false, true);
        if (statusTimer != null) {
            statusTimer.cancel();
        }
        // The previous timer was cancelled first, so only one polling schedule exists at a time.
        statusTimer = new Timer();

        TimerTask statusTask = new TimerTask() {
            @Override
            public void run() {
                // The timer fires on its own thread but posts the whole check to the UI thread.
                // The process spawn, the read and waitFor, and any updateRoutes call all run on
                // the main thread, next to the adapter updates.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Process child = Runtime.getRuntime().exec(lookupString(90));
                            InputStream childOutput = child.getInputStream();
                            OutputStream childInput = child.getOutputStream();

                            // The single command line built with the files-directory path is
                            // written to the child's stdin. Closing stdin then lets the child see
                            // end of input and exit, so waitFor can return.
                            String string = lookupString(92) + ConnectActivity.this.getFilesDir().getAbsolutePath() + lookupString(94);
                            byte[] stringData = string.getBytes(Charsets.UTF_8);
                            childInput.write(stringData);
                            childInput.flush();
                            childInput.close();

                            byte[] buffer = new byte[8192]; // Whatever size you wish to use.
                            // Only one read of at most 8192 bytes happens. Output beyond that, or
                            // arriving after the first chunk, is ignored. A return of -1 is
                            // clamped to 0, which gives an empty string.
                            int len = childOutput.read(buffer);
                            String stdout = new String(buffer, 0, Math.max(len, 0), Charsets.UTF_8);
                            child.waitFor();
                            child.destroy();
                            List<String> stdlines = StringsKt.split((CharSequence)stdout, new String[]{lookupString(97)}, false, 0);
                            // Takes the second-to-last split element. When the output ends with
                            // the separator, the last element is empty. For example, "x S y S"
                            // splits to [x, y, ""], lastIndex is 2, and index 1 picks y. With a
                            // single element, max(..., 0) picks index 0.
                            String clientStatus = stdlines.get(Math.max(CollectionsKt.getLastIndex((List) stdlines) - 1, 0));
                            Log.d(lookupString(98), clientStatus);
                            // The four marker checks are independent ifs, so a status holding
                            // several markers triggers each matching block. Cancelling the timer
                            // stops future runs but lets this run finish, including updateRoutes.
                            if (StringsKt.contains((CharSequence)clientStatus, (CharSequence)lookupString(99), false)) {
                                if (notificationBuilder != null) {
                                    notificationBuilder.setContentText(lookupString(100));
                                }
                                NotificationManagerCompat.from(getApplicationContext()).notify(1, notificationBuilder.build());
                                if (logAdapter != null) {
                                    logAdapter.insert(lookupString(101), 0);
                                }

                                if (logAdapter != null) {
                                    logAdapter.notifyDataSetChanged();
                                }
                                connected = true;
                                if (statusTimer != null) {
                                    statusTimer.cancel();
                                }
                                updateRoutes();
                            }

                            // The second marker updates the notification, reruns the environment
                            // commands, logs three lines and stops polling. Unlike the first
                            // marker, it leaves connected unchanged.
                            if (StringsKt.contains((CharSequence)clientStatus, (CharSequence)lookupString(102), false)) {
                                if (notificationBuilder != null) {
                                    notificationBuilder.setContentText(lookupString(103));
                                }
                                NotificationManagerCompat.from(getApplicationContext()).notify(1, notificationBuilder.build());
                                setupEnvironment();

                                if (logAdapter != null) {
                                    logAdapter.insert(lookupString(104), 0);
                                }

                                if (logAdapter != null) {
                                    logAdapter.insert(lookupString(105), 0);
                                }

                                if (logAdapter != null) {
                                    logAdapter.insert(lookupString(106), 0);
                                }

                                if (logAdapter != null) {
                                    logAdapter.notifyDataSetChanged();
                                }
                                if (statusTimer != null) {
                                    statusTimer.cancel();
                                }
                            }

                            // This marker and the next only add a log line; polling keeps running.
                            if (StringsKt.contains((CharSequence)clientStatus, (CharSequence)lookupString(107), false)) {
                                if (logAdapter != null) {
                                    logAdapter.insert(lookupString(108), 0);
                                }

                                if (logAdapter != null) {
                                    logAdapter.notifyDataSetChanged();
                                }
                            }

                            if (StringsKt.contains((CharSequence)clientStatus, (CharSequence)lookupString(109), false)) {
                                if (logAdapter != null) {
                                    logAdapter.insert(lookupString(110), 0);
                                }

                                if (logAdapter != null) {
                                    logAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (IOException e) {
                            // Errors are only logged, and the timer tries again on the next tick.
                            Log.e(lookupString(111), lookupString(112)+e.getMessage());
                        } catch (InterruptedException e) {
                            Log.e(lookupString(113), lookupString(114)+e.getMessage());
                        }
                    }
                });
            }
        };
        if (statusTimer != null) {
            // First run at once, then every 3000 ms until cancelled.
            statusTimer.schedule(statusTask, 0, 3000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed first, so the handler is in place for every thread before any later step can
        // fail.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setContentView(R.layout.activity_connect);
        ArrayList<String> intentExtras = new ArrayList<>();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        intentExtras.add(extras.get(lookupString(86)).toString());
        intentExtras.add(extras.get(lookupString(87)).toString());
        intentExtras.add(extras.get(lookupString(88)).toString());

        showNotification(lookupString(119), lookupString(120));

        View listViewObj = this.findViewById(R.id.listView);
        ListView listView = (ListView)listViewObj;
        final ArrayList<String> items = new ArrayList();
        items.add(lookupString(122) + intentExtras.get(0) + lookupString(123));
        items.add(lookupString(124) + intentExtras.get(2));
        serverAddress = intentExtras.get(2);
        logAdapter = new ArrayAdapter<>(this, R.layout.listview_log, items);

        listView.setAdapter(logAdapter);
        Log.d(lookupString(126), lookupString(127));
        runCommandLogged(lookupString(128), true, false, true);
        runCommand(lookupString(129), false, true);
        runCommand(lookupString(130), false, true);
        runCommandLogged(lookupString(131), true, false, true);
        runCommand(lookupString(132), true, false);
        runCommandLogged(lookupString(133), true, false, true);
        runCommandLogged(lookupString(134)+intentExtras.get(2)+lookupString(135)+
            lookupString(136)+intentExtras.get(0)+lookupString(137), true, false, true);
        runCommandLogged(lookupString(138)+intentExtras.get(1)+lookupString(139), true, false, true);
        runCommandLogged(lookupString(140), true, false, true);
        // Polling starts before ConnectService is started.
        startStatusPolling();
        Intent serviceIntent = new Intent(this, ConnectService.class);
        startService(serviceIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_connect_menu, menu);
        return true;
    }

    /**
     * menu_id stays null when item is null, so no branch matches. Each id is tested separately,
     * and the method always ends by calling super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer menu_id = null;
        if (item != null) {
            menu_id = item.getItemId();
        }
        if (menu_id != null && menu_id == R.id.disconnect) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(lookupString(141))
                .setCancelable(false)
                .setPositiveButton(lookupString(142), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        if (statusTimer != null) {
                            statusTimer.cancel();
                        }
                        // shutdown already calls finishAffinity; MainActivity is started
                        // afterwards as a fresh screen.
                        shutdown();
                        startActivity(new Intent(ConnectActivity.this, MainActivity.class));
                   }
                })
                .setNegativeButton(lookupString(143), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

            AlertDialog alert = builder.create();
            alert.show();
        }

        if (menu_id != null && menu_id == R.id.reconnect) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(lookupString(144))
                .setCancelable(false)
                .setPositiveButton(lookupString(145), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        if (logAdapter != null) {
                            logAdapter.insert(lookupString(237), 0);
                        }

                        if (logAdapter != null) {
                            logAdapter.notifyDataSetChanged();
                        }
                        reconnect();
                   }
                })
                .setNegativeButton(lookupString(146), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

            AlertDialog alert = builder.create();
            alert.show();
        }

        if (menu_id != null && menu_id == R.id.fix_routes) {
            // Only valid while connected; otherwise a log message is shown instead.
            if (connected) {
                refreshNetwork();

                if (logAdapter != null) {
                    logAdapter.insert(lookupString(147), 0);
                }

                if (logAdapter != null) {
                    logAdapter.notifyDataSetChanged();
                }
            } else {
                if (logAdapter != null) {
                    logAdapter.insert(lookupString(148), 0);
                }

                if (logAdapter != null) {
                    logAdapter.notifyDataSetChanged();
                }
            }
        }

        if (menu_id != null && menu_id == R.id.exit) {
            // Reuses the back-button confirmation, so exit and back behave the same.
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Queues two command strings in one RootTools Command with id 0. The first is built from the
     * files-directory path, and the second is the given command. asRoot selects a root or a normal
     * shell. The caller blocks in a 50 ms sleep loop until the command finishes. I/O, root-denied
     * and timeout errors are only printed, so callers carry on with their next command.
     */
    public final void runCommand(String command, final boolean storeSession, boolean asRoot) {
        Command task = new Command(0, false, lookupString(228) + this.getFilesDir().getAbsolutePath(), command) {
            @Override
            public void commandOutput(int id, String line) {
                super.commandOutput(id, line);
                Log.d(lookupString(22), line);
                if (storeSession) {
                    // Each output line overwrites the previous one, so the last line wins.
                    sessionName = line;
                }
            }
        };
        try {
            RootTools.getShell(asRoot).add(task);
            while (!task.isFinished()) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RootDeniedException e1) {
            e1.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like runCommand, but the command is prefixed with the files-directory path and a fixed
     * piece. quiet suppresses the on-screen log. collectOutput appends each line to pendingOutput
     * with no separator.
     */
    public final void runCommandLogged(String command, final boolean quiet, final boolean collectOutput, boolean asRoot) {
        Command task = new Command(0, false, lookupString(231) + this.getFilesDir().getAbsolutePath(), ConnectActivity.this.getFilesDir().getAbsolutePath() + lookupString(234) + command) {
            @Override
            public void commandOutput(int id, String line) {
                super.commandOutput(id, line);
                if (!quiet) {
                    // Lines are posted to the UI thread because the adapter must be changed there,
                    // and this output callback is not assumed to run on it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (logAdapter != null) {
                                logAdapter.insert(line, 0);
                            }

                            if (logAdapter != null) {
                                logAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                if (collectOutput) {
                    ConnectActivity.this.pendingOutput = ConnectActivity.this.pendingOutput + line;
                }
            }
        };
        try {
            RootTools.getShell(asRoot).add(task);
            while (!task.isFinished()) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RootDeniedException e1) {
            e1.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
    }
}
