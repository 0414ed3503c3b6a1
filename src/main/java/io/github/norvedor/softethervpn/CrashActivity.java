/*
 * Shows the error text passed to it as the only row of a list and cancels notification 1. Back
 * closes the whole task through finishAffinity.
 */
package io.github.norvedor.softethervpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import kotlin.jvm.internal.Intrinsics;

import io.github.norvedor.softethervpn.safecore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that shows the error passed in the intent extras.
 */
public final class CrashActivity extends Activity {

    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Reuses the activity_connect layout, which must contain the listView id used below.
        this.setContentView(R.layout.activity_connect);
        Intent intent = this.getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        Bundle extras = intent.getExtras();
        ArrayList list = new ArrayList();

        View rootView = this.findViewById(R.id.listView);
        Intrinsics.checkExpressionValueIsNotNull(rootView, "findViewById(R.id.listView)");
        ListView listView = (ListView)rootView;
        // The launching intent must carry extras with an "error" value; without them this line
        // throws a NullPointerException in onCreate.
        list.add(extras.get("error").toString());

        // Each row uses the listview_log layout; the list only ever holds that one error string.
        ArrayAdapter adapter = new ArrayAdapter((Context)this, R.layout.listview_log, (List)list);
        listView.setAdapter((ListAdapter)adapter);
        NotificationManagerCompat.from(this.getApplicationContext()).cancel(1);
    }

    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also finishes the activities below this one in the task that share its
        // affinity, so back leaves the app rather than returning to the previous screen.
        this.finishAffinity();
    }
}
