/*
 * Login screen for the VPN client. onCreate copies the bundled assets into the app's files
 * directory unless a known file is already there. It warns and closes the activity if root access
 * was not granted, and it wires up a server spinner, a connect button and a navigation drawer.
 * Username and password are reloaded from private SharedPreferences on every onStart and onResume,
 * and saved when the button launches ConnectActivity. The button sends the credentials and the
 * serverHosts entry at the spinner's selected position, so serverHosts and serverNames must stay
 * in the same order and length.
 */
package io.github.norvedor.softethervpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import kotlin.TypeCastException;
import kotlin._Assertions;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import io.github.norvedor.softethervpn.safecore.R;
import io.tables.LookupTables;

import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Activity for entering credentials and choosing a server.
 */
public final class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Assigned in onCreate and null before it; the click listener reads it through
     * getServerSpinner.
     */
    private Spinner serverSpinner;
    /**
     * Both fields stay null until onCreate assigns them; every reader checks for null first.
     */
    private EditText usernameField;
    private EditText passwordField;

    //server values passed on for the selected list entry
    private String[] serverHosts = {LookupTables.lookupString(56), LookupTables.lookupString(57), LookupTables.lookupString(58), LookupTables.lookupString(59)};

    //names shown in the server list
    private String[] serverNames = {
            LookupTables.lookupString(60),
            LookupTables.lookupString(61),
            LookupTables.lookupString(62),
            LookupTables.lookupString(63)};
    /**
     * Preference file name and key names. Saving and loading must use these same three values for
     * the credentials to survive a restart.
     */
    private final String prefsName = LookupTables.lookupString(64);
    private final String usernameKey = LookupTables.lookupString(65);
    private final String passwordKey = LookupTables.lookupString(66);

    /**
     * Static bridge that lets the anonymous click listener call the private saveCredentials.
     */
    public static final void saveFromActivity(MainActivity activity) {
        activity.saveCredentials();
    }

    //copies the input stream into the output stream
    private final void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns zero or less, which for a blocking stream
        // means end of input. Nothing is flushed or closed here; the caller closes both streams.
        byte[] buffer = new byte[1024];
        do {
            //throws when the input stream is null
            if (in == null) {
                // A null input stream raises a NullPointerException on the first pass, before
                // anything is written.
                Intrinsics.throwNpe();
            }

            int read = in.read(buffer);
            if (read <= 0) {
                break;
            }

            out.write(buffer, 0, read);
        } while (true);
    }

    /**
     * Returns the field's own array, so a change made through it changes what later clicks send.
     */
    public static final String[] getServerHosts(MainActivity activity) {
        return activity.serverHosts;
    }

    public static final Spinner getServerSpinner(MainActivity activity) {
        return activity.serverSpinner;
    }

    /**
     * Writes both fields through one editor. A null field is stored as the text "null", because
     * String.valueOf of a null reference gives that. apply() updates the in-memory preferences at
     * once and writes to disk in the background.
     */
    private final void saveCredentials() {
        SharedPreferences.Editor editor = this.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();

        String key = this.usernameKey;
        EditText field = this.usernameField;

        Editable text;
        if (field == null) {
            text = (Editable)null;
        } else {
            text = field.getText();
        }

        editor.putString(key, String.valueOf(text));
        key = this.passwordKey;
        field = this.passwordField;

        if (field == null) {
            text = (Editable)null;
        } else {
            text = field.getText();
        }

        editor.putString(key, String.valueOf(text));
        editor.apply();
    }

    /**
     * Fills each non-null field from preferences, falling back to a looked-up default when the key
     * is missing. Whatever the user has typed but not saved is overwritten.
     */
    private final void loadCredentials() {
        SharedPreferences prefs = this.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        EditText field = this.usernameField;

        if (field != null) {
            String key = this.usernameKey;
            String defaultValue = LookupTables.lookupString(25);

            String value = prefs.getString(key, defaultValue);
            field.setText((CharSequence)value);
        }

        field = this.passwordField;
        if (field != null) {
            String key = this.passwordKey;
            String defaultValue = LookupTables.lookupString(26);

            String value = prefs.getString(key, defaultValue);
            field.setText((CharSequence)value);
        }
    }

    /**
     * @return true when one of the expected files already exists in the files directory
     */
    private final boolean hasExtractedFiles() {
        Log.d(LookupTables.lookupString(27), LookupTables.lookupString(28));

        File filesDir = this.getFilesDir();

        //files in the files directory
        File[] filesArr = filesDir.listFiles();
        // listFiles returns null when the directory cannot be listed; this check then throws
        // IllegalStateException instead of letting the loop fail on a null array.
        Intrinsics.checkExpressionValueIsNotNull((Object) filesArr, LookupTables.lookupString(29));
        int index = 0;

        int len = filesArr.length;
        while (true) {
            if (index >= len) {
                break;
            }

            File file = filesArr[index];
            Intrinsics.checkExpressionValueIsNotNull((Object) file, LookupTables.lookupString(30));

            //true when the name is none of the expected ones, then inverted
            boolean result = !Intrinsics.areEqual((Object) file.getName(), (Object) LookupTables.lookupString(31))
                    && !Intrinsics.areEqual((Object) file.getName(), (Object) LookupTables.lookupString(32))
                    && !Intrinsics.areEqual((Object) file.getName(), (Object) LookupTables.lookupString(33))
                    && !Intrinsics.areEqual((Object) file.getName(), (Object) LookupTables.lookupString(34));

            // Before this flip, result is true when the name matches none of the four expected
            // names. Flipping it makes result true only when the name equals one of them, so the
            // first matching entry ends the scan with true.
            result ^= true;
            if (result) {
                return true;
            }

            ++index;
        }

        // Reached for an empty directory or one holding only other names; extractAssets then
        // copies everything.
        return false;
    }

    //extract the asset files into the files directory
    private final void extractAssets() {
        // Finding any one of the four names counts as a finished extraction. Assets are therefore
        // copied only when none of those names is present, such as on a first run.
        if (!this.hasExtractedFiles()) {
            Log.d(LookupTables.lookupString(35), LookupTables.lookupString(36));
            //Assets manager
            AssetManager assetManager = this.getAssets();
            //array of the asset file name
            String[] assetsArr = (String[])null;

            try {
                // A listing failure is logged and assetsArr stays null.
                assetsArr = assetManager.list(LookupTables.lookupString(37));
            } catch (IOException caught) {
                Log.e(LookupTables.lookupString(38), LookupTables.lookupString(39), (Throwable)caught);
            }

            int index = 0;

            //sanity check of the assets files
            boolean listed = assetsArr != null;
            // This assertion fires only when Kotlin assertions are enabled. Otherwise a null
            // listing reaches throwNpe below, and onCreate fails either way.
            if (_Assertions.ENABLED && !listed) {
                String message = LookupTables.lookupString(40);
                throw new AssertionError(message);
            }

            //copy the files to file directory
            if (assetsArr == null) {
                Intrinsics.throwNpe();
            }

            int len = assetsArr.length;
            while (index < len) {
                InputStream in = (InputStream)null;
                OutputStream out = (OutputStream)null;
                // open() receives the bare name from the listing, which it resolves from the
                // assets root. The copy goes to a file of the same name in the files directory,
                // replacing any existing file.
                String filename = assetsArr[index];

                try {
                    in = assetManager.open(filename);
                    File filesDir = this.getFilesDir();
                    File file = new File(filesDir, filename);
                    out = new FileOutputStream(file);
                    this.copyStream(in, out);

                    boolean match = Intrinsics.areEqual((Object)filename, (Object)LookupTables.lookupString(41))
                            || Intrinsics.areEqual((Object)filename, (Object)LookupTables.lookupString(42))
                            || Intrinsics.areEqual((Object)filename, (Object)LookupTables.lookupString(43));

                    // The three files named here get read, write and execute permission for the
                    // owner only.
                    if (match) {
                        Log.d(LookupTables.lookupString(44), LookupTables.lookupString(45) + filename);
                        file.setReadable(true, true);
                        file.setExecutable(true, true);
                        file.setWritable(true, true);
                    }

                    match = Intrinsics.areEqual((Object)filename, (Object)LookupTables.lookupString(46));
                    // This file gets owner read and write but no execute permission.
                    if (match) {
                        Log.d(LookupTables.lookupString(47), LookupTables.lookupString(48) + filename);
                        file.setReadable(true, true);
                        file.setWritable(true, true);
                    }
                } catch (IOException caught) {
                    // A failure on one asset is logged and the loop moves on to the next, so a
                    // partly written file can be left behind.
                    Log.e(LookupTables.lookupString(49), LookupTables.lookupString(50) + filename, (Throwable)caught);
                } finally {
                    //close both streams
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException caught) {
                            ;
                        }
                    }

                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException caught) {
                            ;
                        }

                    }

                }

                ++index;
            }

        } else {
            // Logs that extraction was skipped and leaves the files directory untouched.
            Log.d(LookupTables.lookupString(51), LookupTables.lookupString(52));
            return;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Only nav_info does anything: it shows a dialog that cannot be cancelled by back or an
        // outside tap, and its single button dismisses it. Every item then closes the drawer, and
        // returning true marks the item as selected.
        Intrinsics.checkParameterIsNotNull(item, LookupTables.lookupString(53));
        int id = item.getItemId();
        if (id == R.id.nav_info) {
            AlertDialog.Builder builder = new AlertDialog.Builder((Context)this);
            //info dialog
            builder.setMessage((CharSequence)LookupTables.lookupString(54)).setCancelable(false).setPositiveButton((CharSequence)LookupTables.lookupString(55), (DialogInterface.OnClickListener)(new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }));
            AlertDialog alert11 = builder.create();
            alert11.show();
        }

        DrawerLayout drawer = (DrawerLayout)this.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    public final EditText getUsernameField() {
        return this.usernameField;
    }

    public final EditText getPasswordField() {
        return this.passwordField;
    }

    /**
     * The first back press closes an open drawer; only a back press with the drawer closed falls
     * through to the default behaviour.
     */
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout)this.findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }

    }

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        this.setContentView(R.layout.activity_main);
        // Extraction runs on the main thread before the views are set up, so copying the assets
        // delays the first frame.
        this.extractAssets();
        // Without root, a dialog appears that cannot be cancelled and whose button finishes the
        // activity. show() does not block, so the setup below still runs behind it.
        if (!RootTools.isAccessGiven()) {
            AlertDialog.Builder builder = new AlertDialog.Builder((Context)this);
            builder.setMessage((CharSequence)LookupTables.lookupString(23)).setCancelable(false).setPositiveButton((CharSequence)LookupTables.lookupString(24), (DialogInterface.OnClickListener)(new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            }));

            AlertDialog alert11 = builder.create();
            alert11.show();
        }

        View found = this.findViewById(R.id.username);
        this.usernameField = (EditText)found;

        found = this.findViewById(R.id.password);
        this.passwordField = (EditText)found;
        found = this.findViewById(R.id.toolbar);
        Toolbar toolbar = (Toolbar)found;

        this.setSupportActionBar(toolbar);

        // Spinner rows come from serverNames; a row's position is later used as an index into
        // serverHosts, so choosing row 2 sends serverHosts[2].
        android.widget.ArrayAdapter adapter = new ArrayAdapter<Object>((Context)this, android.R.layout.simple_list_item_1, (Object[])this.serverNames);

        found = this.findViewById(R.id.serverList);
        this.serverSpinner = (Spinner)found;
        Spinner spinner = this.serverSpinner;
        // throwNpe fires only if the layout lacks the serverList id.
        if (spinner == null) {
            Intrinsics.throwNpe();
        }

        spinner.setAdapter((SpinnerAdapter)adapter);
        found = this.findViewById(R.id.button);
        ((Button)found).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EditText field = MainActivity.this.getUsernameField();
                Editable text;
                if (field == null) {
                    text = (Editable)null;
                } else {
                    text = field.getText();
                }

                String username = String.valueOf(text);
                if (username == null) {
                    throw new TypeCastException(LookupTables.lookupString(82));
                } else {
                    //checks if the credentials is not empty
                    boolean filled = StringsKt.trim((CharSequence)username).toString().length() > 0;
                    // Both fields must keep at least one character after trimming; "  " fails and
                    // leads to the Snackbar below.
                    if (filled) {
                        field = MainActivity.this.getPasswordField();
                        if (field == null) {
                            text = (Editable)null;
                        } else {
                            text = field.getText();
                        }

                        String password = String.valueOf(text);
                        if (password == null) {
                            throw new TypeCastException(LookupTables.lookupString(83));
                        }

                        filled = StringsKt.trim((CharSequence)password).toString().length() > 0;
                        if (filled) {
                            // finish() only marks the activity for finishing. Saving, building the
                            // intent and starting ConnectActivity still run on this instance
                            // afterwards.
                            MainActivity.this.finish();
                            MainActivity.saveFromActivity(MainActivity.this);
                            Intent intent = new Intent((Context)MainActivity.this, ConnectActivity.class);
                            intent.setAction(LookupTables.lookupString(84));
                            intent.addCategory(LookupTables.lookupString(85));
                            String key = LookupTables.lookupString(86);
                            EditText usernameInput = MainActivity.this.getUsernameField();
                            if (usernameInput == null) {
                                text = (Editable)null;
                            } else {
                                text = usernameInput.getText();
                            }
                            // The Editable is passed as a CharSequence extra; the same is done for
                            // the password below.
                            intent.putExtra(key, (CharSequence)text);

                            key = LookupTables.lookupString(87);
                            EditText passwordInput = MainActivity.this.getPasswordField();
                            if (passwordInput == null) {
                                text = (Editable)null;
                            } else {
                                text = passwordInput.getText();
                            }

                            intent.putExtra(key, (CharSequence)text);
                            key = LookupTables.lookupString(88);

                            // hosts and the spinner are read through the static accessors because
                            // this code runs inside the anonymous listener.
                            String[] hosts = MainActivity.getServerHosts(MainActivity.this);
                            Spinner serverList = MainActivity.getServerSpinner(MainActivity.this);
                            if (serverList == null) {
                                Intrinsics.throwNpe();
                            }

                            //value for the selected server
                            intent.putExtra(key, hosts[serverList.getSelectedItemPosition()]);
                            MainActivity.this.startActivity(intent);
                            return;
                        }
                    }
                    //if not valid
                    View content = MainActivity.this.findViewById(android.R.id.content);
                    // Reached when either trimmed field is empty; the long Snackbar asks for the
                    // missing input without leaving the screen.
                    Snackbar.make(content, (CharSequence)LookupTables.lookupString(89), Snackbar.LENGTH_LONG).show();
                }
            }
        }));
        found = this.findViewById(R.id.drawer_layout);
        DrawerLayout layout = (DrawerLayout)found;
        // The toggle ties the toolbar's drawer button to the layout; syncState sets the button's
        // icon to match whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle((Activity)this, layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        layout.addDrawerListener((DrawerLayout.DrawerListener)toggle);
        toggle.syncState();
        found = this.findViewById(R.id.nav_view);
        ((NavigationView)found).setNavigationItemSelectedListener((NavigationView.OnNavigationItemSelectedListener)this);
    }

    /**
     * On a fresh start, onStart and onResume both run, so the credentials load twice. Each return
     * to the foreground replaces unsaved edits with the stored values.
     */
    public void onResume() {
        super.onResume();
        this.loadCredentials();
    }

    /**
     * Reloads the saved credentials each time the activity becomes visible.
     */
    public void onStart() {
        super.onStart();
        this.loadCredentials();
    }

}
