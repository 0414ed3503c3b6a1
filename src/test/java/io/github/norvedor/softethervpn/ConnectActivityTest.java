/*
 * Runs ConnectActivity under Robolectric and checks its notification, log list, menu, dialogs and
 * the shell commands it runs. Shells writes small scripts at the paths the activity runs commands
 * from, and each test compares the lines those scripts recorded with the commands it expects.
 * Every test opens the screen through start(), which passes the username, password and server
 * extras and keeps the activity's statusTimer. awaitLog then turns the main looper until the
 * timer's status checks have logged a line. setUp and tearDown save and restore global state that
 * tests change: the status script, Build.VERSION.SDK_INT and the default uncaught-exception
 * handler.
 */
package io.github.norvedor.softethervpn;

import static io.tables.LookupTables.lookupString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import io.github.norvedor.softethervpn.safecore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    /**
     * Each statusTimer a test has seen, so that tearDown can cancel it and its checks stop polling
     * the status script once the test is over.
     */
    private final List<Timer> timers = new ArrayList<>();
    private Thread.UncaughtExceptionHandler previousHandler;
    private int sdk;

    @Before
    public void setUp() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        sdk = Build.VERSION.SDK_INT;
        // Removes the status script at the path Shells.status writes, so a test that sets no
        // status does not read a script left behind by an earlier test.
        new File("target/test-bin/" + lookupString(90)).delete();
    }

    @After
    public void tearDown() {
        for (Timer timer : timers) {
            timer.cancel();
        }
        // SDK_INT is a static field, so a lowered value would otherwise carry into every later
        // test in the same run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    private ConnectActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectActivity.class);
        // The casts choose the CharSequence overload of putExtra for the credentials; the server
        // goes in as a plain String and MainActivityTest reads it back with getStringExtra.
        intent.putExtra(lookupString(86), (CharSequence) "alice");
        intent.putExtra(lookupString(87), (CharSequence) "secret");
        intent.putExtra(lookupString(88), "host2");
        // setup() takes the activity through create, start and resume, so the status checks are
        // already scheduled when statusTimer is read here.
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class, intent).setup().get();
        timers.add(ReflectionHelpers.getField(activity, "statusTimer"));
        return activity;
    }

    /** Where runCommandLogged's commands are run from. */
    private static String commands() {
        // Shells.record puts each expected command under this prefix, so a recorded line shows
        // which command the activity ran.
        return RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + lookupString(234);
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification with id 1; it returns null once the activity has cancelled that
        // notification.
        return shadowOf(manager).getNotification(1);
    }

    private static List<String> log(ConnectActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            lines.add((String) adapter.getItem(i));
        }
        return lines;
    }

    /** Lets the status checks run until the log holds the line the given number of times. */
    private static void awaitLog(ConnectActivity activity, String line, int times) throws InterruptedException {
        // At most 200 rounds of a 10 ms sleep, about two seconds in all; idle() runs the tasks the
        // timer thread has posted to the main looper, which is where log lines reach the adapter.
        for (int wait = 0; wait < 200; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Collections.frequency(log(activity), line) >= times) {
                return;
            }
            Thread.sleep(10);
        }
        // The failure message includes the whole log, so a wrong status shows which lines were
        // written instead.
        fail(line + " not logged " + times + " times: " + log(activity));
    }

    private static AlertDialog choose(ConnectActivity activity, int item, String message, int button) {
        shadowOf(activity).clickMenuItem(item);
        return answer(message, button);
    }

    /** Checks the open dialog's message and presses one of its buttons. */
    private static AlertDialog answer(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Lets the work the button click posted to the main looper finish before the caller checks
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The screen has closed, the notification is gone and the network clean-up has run. */
    private static void assertShutDown(ConnectActivity activity, File record) throws Exception {
        assertTrue(activity.isFinishing());
        assertNull(notification());
        // Exactly one command ran, the clean-up command; any other recorded command would make the
        // list differ.
        assertEquals(Arrays.asList(lookupString(159)), Shells.recorded(record));
    }

    @Test
    public void startNotifiesLogsConnectsAndStartsTheChecksAndTheService() throws Exception {
        // The connect and password commands are joined from fixed pieces around the host and the
        // credentials that start() passes, so the test fails if a value is not put into its place.
        String connect = lookupString(134) + "host2" + lookupString(135) + lookupString(136) + "alice" + lookupString(137);
        String password = lookupString(138) + "secret" + lookupString(139);
        // Four commands are registered, and the record has to list them in this order.
        File record = Shells.record(commands(), lookupString(128), connect, password, lookupString(140));
        Shells.status(lookupString(107));

        ConnectActivity activity = start();

        Notification notification = notification();
        assertEquals(lookupString(119), shadowOf(notification).getContentTitle().toString());
        assertEquals(lookupString(120), shadowOf(notification).getContentText().toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ConnectActivity.class.getName(), back.getComponent().getClassName());
        int running = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Only these two flag bits are compared, so any other flags on the saved intent do not
        // matter.
        assertEquals("brings back the running screen, not a new one without the values", running, back.getFlags() & running);
        List<String> log = log(activity);
        // Only the last two log rows are compared, so lines written earlier do not change the
        // result.
        assertEquals(Arrays.asList(lookupString(122) + "alice" + lookupString(123), lookupString(124) + "host2"), log.subList(log.size() - 2, log.size()));
        assertEquals(Arrays.asList(lookupString(128), connect, password, lookupString(140)), Shells.recorded(record));
        assertEquals(ConnectService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.listView)).getMenu();
        activity.onCreateOptionsMenu(menu);
        // Inflating into a PopupMenu's menu shows that onCreateOptionsMenu adds four items.
        assertEquals(4, menu.size());
        // The test ends only after one status check has run against the script set above.
        awaitLog(activity, lookupString(108), 1);
    }

    @Test
    public void connectedStatusNotifiesAndSetsUpPolicyRouting() throws Exception {
        // The record holds the one command that the connected status should trigger, with 11000
        // appended to it.
        File record = Shells.record(commands(), lookupString(185), lookupString(199) + 11000);
        Shells.status(lookupString(99));

        ConnectActivity activity = start();
        awaitLog(activity, lookupString(217), 1);

        assertEquals(lookupString(100), shadowOf(notification()).getContentText().toString());
        assertTrue(log(activity).contains(lookupString(101)));
        assertEquals(Arrays.asList(lookupString(199) + 11000), Shells.recorded(record));
    }

    @Test
    public void connectedStatusBeforeKitKatSetsUpForwardingRules() throws Exception {
        // Each of these scripts prints one fixed line of routing output for the forwarding set-up
        // to read.
        Shells.script(commands() + lookupString(170), "echo tun" + lookupString(180) + "via" + lookupString(180) + "10");
        Shells.script(commands() + lookupString(174), "echo wlan" + lookupString(178) + "via" + lookupString(178) + "gw");
        // The command with 100 appended is registered as well, so the assertion below would catch
        // it if it ran.
        File record = Shells.record(commands(), lookupString(185), lookupString(186), lookupString(194), lookupString(199) + 100);
        Shells.status(lookupString(99));

        // API 18 is below KitKat and below Lollipop, so VpnEnvironment.usesPolicyRouting is false
        // and usesForwardingRules is true.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        ConnectActivity activity = start();
        awaitLog(activity, lookupString(217), 1);
        assertEquals(Arrays.asList(lookupString(185), lookupString(186), lookupString(194)), Shells.recorded(record));

        // Without a default route the rules that need its fields are passed over, and the rest run.
        Shells.script(commands() + lookupString(174), "echo wlan");
        awaitLog(start(), lookupString(217), 1);
        // The second activity's commands come after the first three lines of the same record, at
        // rows 3 to 5.
        assertEquals(Arrays.asList(lookupString(185), lookupString(186), lookupString(194)), Shells.recorded(record).subList(3, 6));
    }

    @Test
    public void statusWithoutOutputOrWithoutSeparatorIsRead() throws Exception {
        String status = "target/test-bin/" + lookupString(90);
        File polls = File.createTempFile("polls", ".txt");
        // The script reads its input and prints nothing, so this checks that an empty reply still
        // lets the polling go on.
        Shells.script(status, "cat > /dev/null; echo poll >> '" + polls + "'");
        start();
        // Waits up to about two seconds for the first poll to append a line to the file.
        for (int wait = 0; wait < 200 && Shells.recorded(polls).isEmpty(); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(Shells.recorded(polls).isEmpty());

        // printf writes the status with no separator before or after it, unlike Shells.status.
        Shells.script(status, "cat > /dev/null; printf '%s' '" + lookupString(107) + "'");
        awaitLog(start(), lookupString(108), 1);
    }

    @Test
    public void otherStatusesUpdateTheLog() throws Exception {
        // Only two commands are registered; the disconnected status has to run both of them.
        File record = Shells.record(commands(), lookupString(168), lookupString(169));
        Shells.status(lookupString(102));
        ConnectActivity disconnected = start();
        awaitLog(disconnected, lookupString(106), 1);
        assertEquals(lookupString(103), shadowOf(notification()).getContentText().toString());
        assertTrue(log(disconnected).containsAll(Arrays.asList(lookupString(104), lookupString(105))));
        assertEquals(Arrays.asList(lookupString(168), lookupString(169)), Shells.recorded(record));

        // A second screen with another status shows that each status gets its own log line.
        Shells.status(lookupString(109));
        awaitLog(start(), lookupString(110), 1);
    }

    @Test
    public void disconnectAfterConfirmingShutsDownAndOpensTheMainScreen() throws Exception {
        File record = Shells.record(commands(), lookupString(159));
        ConnectActivity activity = start();

        // Cancelling leaves the screen, the notification and the network untouched, and no command
        // is recorded.
        choose(activity, R.id.disconnect, lookupString(141), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertNotNull(notification());
        assertTrue(Shells.recorded(record).isEmpty());

        choose(activity, R.id.disconnect, lookupString(141), DialogInterface.BUTTON_POSITIVE);
        assertShutDown(activity, record);
        // Disconnect opens the main screen; exit (exitAndBackShutDownAfterConfirming) starts no
        // activity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reconnectAfterConfirmingResendsTheCommandsAndRestartsTheChecks() throws Exception {
        File record = Shells.record(commands(), lookupString(149), lookupString(150));
        Shells.status(lookupString(107));
        ConnectActivity activity = start();
        awaitLog(activity, lookupString(108), 1);

        choose(activity, R.id.reconnect, lookupString(144), DialogInterface.BUTTON_POSITIVE);
        // Reconnecting puts a new Timer in statusTimer; it is added to the list so that tearDown
        // cancels it too.
        Timer restarted = ReflectionHelpers.getField(activity, "statusTimer");
        timers.add(restarted);

        assertTrue(log(activity).contains(lookupString(237)));
        assertEquals(Arrays.asList(lookupString(149), lookupString(150)), Shells.recorded(record));
        assertNotSame(timers.get(0), restarted);
        try {
            // Timer.schedule throws IllegalStateException on a cancelled timer, so reaching fail
            // means the first timer still runs.
            timers.get(0).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the first checks go on beside the new ones");
        } catch (IllegalStateException cancelled) {
        }
        // Two occurrences of the line: one from the first timer before the reconnect and one from
        // the new timer.
        awaitLog(activity, lookupString(108), 2);
    }

    @Test
    public void fixRoutesRedoesTheRoutesOnlyWhenConnected() throws Exception {
        ConnectActivity waiting = start();
        shadowOf(waiting).clickMenuItem(R.id.fix_routes);
        // Without a connected status, fix_routes writes only this log row, at position 0.
        assertEquals(lookupString(148), log(waiting).get(0));

        Shells.status(lookupString(99));
        ConnectActivity connected = start();
        awaitLog(connected, lookupString(217), 1);
        // The record is written after the connected set-up has run, so it holds only the commands
        // that fix_routes runs: the remove command, then the add command.
        File record = Shells.record(commands(), lookupString(160) + 11000, lookupString(199) + 11000);
        shadowOf(connected).clickMenuItem(R.id.fix_routes);

        assertEquals(lookupString(147), log(connected).get(0));
        assertEquals(Arrays.asList(lookupString(160) + 11000, lookupString(199) + 11000), Shells.recorded(record));
    }

    @Test
    public void exitAndBackShutDownAfterConfirming() throws Exception {
        File record = Shells.record(commands(), lookupString(159));
        ConnectActivity activity = start();

        choose(activity, R.id.exit, lookupString(155), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertNotNull(notification());

        // Back opens the same confirmation as the exit item.
        activity.onBackPressed();
        answer(lookupString(155), DialogInterface.BUTTON_POSITIVE);
        assertShutDown(activity, record);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anUncaughtErrorOpensTheCrashScreen() throws Exception {
        ConnectActivity activity = start();
        // The error is thrown on a thread of its own, so it reaches the default handler that the
        // running activity set, not a JUnit assertion.
        Thread failing = new Thread(() -> {
            throw new IllegalStateException("broken pipe");
        });
        failing.start();
        failing.join();

        assertTrue(activity.isFinishing());
        Intent crash = shadowOf(activity).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        // Building CrashActivity from the intent CrashHandler started shows that the trace sent as
        // an extra arrives as one list row.
        CrashActivity screen = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
        ListAdapter rows = ((ListView) screen.findViewById(R.id.listView)).getAdapter();
        assertEquals(1, rows.getCount());
        // printStackTrace begins with the exception's toString, its class name followed by the
        // message.
        assertTrue(rows.getItem(0).toString().startsWith("java.lang.IllegalStateException: broken pipe"));
        assertNull(notification());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
