/*
 * Finds the launcher activity by asking the package manager which activity in the app's own
 * package handles MAIN with the LAUNCHER category, and takes the first match. The class is loaded
 * by its name and built with Robolectric. print then walks the window's decor view depth-first,
 * writing one line per view and indenting each level by two more spaces. Each line gives the
 * view's class, its id name, its text and hint, its adapter items and its navigation menu titles.
 */
package io.github.norvedor.softethervpn;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the launcher activity that the manifest names, as a user's tap would, and prints what its
 * screen shows. Run by the README's start command; it is no part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws if no activity in the package handles the launcher intent.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<?> activity = Class.forName(found.activityInfo.name);
        System.out.println("Started " + activity.getName());
        View screen = Robolectric.buildActivity(activity.asSubclass(android.app.Activity.class)).setup().get()
                .getWindow().getDecorView();
        print(screen, "");
    }

    private static void print(View view, String indent) {
        // A view that is GONE is skipped together with all its children; an INVISIBLE view is
        // still printed, marked as hidden.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getVisibility() == View.INVISIBLE) {
            line.append(" (hidden)");
        }
        // Only positive ids are looked up; a view without an id has View.NO_ID, which is -1.
        if (view.getId() > 0) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line.append(" \"").append(text.getText()).append('"');
            if (text.getHint() != null) {
                line.append(" hint \"").append(text.getHint()).append('"');
            }
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // All items go on the view's own line, e.g. a spinner with two items prints " items:
            // a, b".
            for (int i = 0; i < list.getCount(); i++) {
                line.append(i == 0 ? " items: " : ", ").append(list.getItemAtPosition(i));
            }
        }
        if (view instanceof NavigationView) {
            Menu menu = ((NavigationView) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                line.append(i == 0 ? " menu: " : ", ").append(menu.getItem(i).getTitle());
            }
        }
        System.out.println(line);
        // The children of an AdapterView are not walked, because its items were already printed
        // from the adapter.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
