/*
 * Runs MainActivity under Robolectric and checks its start-up, its handling of the bundled files,
 * the root check, the saved credentials, the connect button and the navigation drawer. Most tests
 * build a new activity through start(). The refill test keeps the ActivityController so that it
 * can pause and resume the screen. The credential tests read the preferences file named by
 * lookupString(64), and the connect test expects the values it saved there. The root test changes
 * a system property and clears it in finally, so the other tests run with root available.
 */
package io.github.norvedor.softethervpn;

import static io.tables.LookupTables.lookupString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import io.github.norvedor.softethervpn.safecore.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        // setup() runs create, start and resume, so the fields, the spinner and the start-up
        // dialogs are in place when the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTheScreenAndCopiesTheBundledFiles() throws Exception {
        MainActivity activity = start();

        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.getUsernameField());
        assertNotNull(activity.getPasswordField());
        assertNotNull(activity.findViewById(R.id.button));
        Spinner servers = activity.findViewById(R.id.serverList);
        assertEquals(4, servers.getCount());
        for (int i = 0; i < 4; i++) {
            // The four server names are lookupString(60) to lookupString(63), in that order.
            assertEquals(lookupString(60 + i), servers.getItemAtPosition(i));
        }
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        assertNotNull(navigation.getMenu().findItem(R.id.nav_info));
        // With root available no dialog opens; withoutRootTheDialogClosesTheScreen covers the
        // other case.
        assertNull("root is given here", ShadowAlertDialog.getLatestAlertDialog());

        File command = new File(activity.getFilesDir(), lookupString(41));
        File data = new File(activity.getFilesDir(), lookupString(46));
        // The copied command file has to hold exactly the expected text, ending with a newline.
        assertEquals(lookupString(41) + "\n", new String(Files.readAllBytes(command.toPath())));
        Set<PosixFilePermission> commandBits = Files.getPosixFilePermissions(command.toPath());
        Set<PosixFilePermission> dataBits = Files.getPosixFilePermissions(data.toPath());
        // The command file has to be executable by its owner, while the data file is writable and
        // not executable.
        assertTrue(commandBits.contains(PosixFilePermission.OWNER_EXECUTE));
        assertTrue(dataBits.contains(PosixFilePermission.OWNER_WRITE));
        assertFalse(dataBits.contains(PosixFilePermission.OWNER_EXECUTE));
    }

    @Test
    public void anExpectedFileKeepsTheAssetsUncopied() throws Exception {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // A file with this name already in the files directory makes start-up skip the copy, so
        // the command file is never written.
        assertTrue(new File(filesDir, lookupString(33)).createNewFile());

        start();

        assertFalse(new File(filesDir, lookupString(41)).exists());
    }

    @Test
    public void withoutRootTheDialogClosesTheScreen() {
        // Pointing the su path at a program that does not exist makes the root check fail.
        System.setProperty("roottools.su", "no-such-su");
        try {
            MainActivity activity = start();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(lookupString(23), shadowOf(dialog).getMessage().toString());
            // The negative button is hidden, so closing the screen is the only choice the dialog
            // offers.
            assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        } finally {
            System.clearProperty("roottools.su");
        }
    }

    @Test
    public void fieldsAreRefilledFromTheSavedCredentials() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With nothing saved yet, the fields show these default texts.
        assertEquals(lookupString(25), activity.getUsernameField().getText().toString());
        assertEquals(lookupString(26), activity.getPasswordField().getText().toString());

        activity.getSharedPreferences(lookupString(64), Context.MODE_PRIVATE).edit()
                .putString(lookupString(65), "alice").putString(lookupString(66), "secret").commit();
        activity.getUsernameField().setText("typed");
        // Resuming reads the saved values and overwrites the text typed before the pause.
        controller.pause().resume();

        assertEquals("alice", activity.getUsernameField().getText().toString());
        assertEquals("secret", activity.getPasswordField().getText().toString());
    }

    @Test
    public void connectSavesTheCredentialsAndOpensTheConnectionScreen() {
        MainActivity activity = start();
        activity.getUsernameField().setText("alice");
        activity.getPasswordField().setText("secret");
        ((Spinner) activity.findViewById(R.id.serverList)).setSelection(2);

        activity.findViewById(R.id.button).performClick();

        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", next.getExtras().get(lookupString(86)).toString());
        assertEquals("secret", next.getExtras().get(lookupString(87)).toString());
        assertEquals(lookupString(58), next.getStringExtra(lookupString(88)));
        assertEquals("alice", activity.getSharedPreferences(lookupString(64), 0).getString(lookupString(65), null));
    }

    @Test
    public void aBlankFieldShowsASnackbarInstead() {
        MainActivity activity = start();
        activity.getUsernameField().setText("alice");
        // A field holding only spaces counts as blank.
        activity.getPasswordField().setText("   ");

        activity.findViewById(R.id.button).performClick();
        // The snackbar appears after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(showsText(activity.findViewById(android.R.id.content), lookupString(89)));
        // A blank field also means that nothing is saved.
        assertNull(activity.getSharedPreferences(lookupString(64), 0).getString(lookupString(65), null));
    }

    @Test
    public void infoShowsTheDialogAndBackClosesTheDrawerFirst() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Passing false opens the drawer without the slide, so it is open straight away.
        drawer.openDrawer(Gravity.START, false);

        navigation.getMenu().performIdentifierAction(R.id.nav_info, 0);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(lookupString(54), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(drawer);
        assertFalse(dialog.isShowing());
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        drawer.openDrawer(Gravity.START, false);
        // The first back press only closes the open drawer; the second one finishes the screen.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Runs the drawer's slide to its end, as drawing frames would. */
    private static void settle(DrawerLayout drawer) {
        // Sixty steps of 16 ms each, about one second of frames, which lets the slide reach its
        // end.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /**
     * Searches the view tree depth-first and returns true at the first TextView whose text equals
     * the given text.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
