/*
 * Base for Robolectric tests that need a bike. Before each test it sets the phone's position,
 * powers up a Bike with a fixed name and address, and prepares DataAccess with the application.
 * After each test it powers the bike off. Subclasses can store the bike, connect to it through
 * BleService request intents and record the app's broadcasts. They then wait, through
 * Phone.waitFor, for a given broadcast or activity start, and the test fails if it does not arrive
 * in time.
 */
package com.jallera.bluechen.rhino_app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.jallera.bluechen.rhino_app.database.DataAccess;
import com.jallera.bluechen.rhino_app.logic.BleService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.Bike;
import stubs.Phone;

/** A phone with the app installed and a bike switched on beside it. */
public abstract class BikeCase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected Bike bike;
    /**
     * Holds every matching broadcast since listen was called, in arrival order. It is never
     * cleared during a test.
     */
    protected final List<Intent> broadcasts = new ArrayList<>();

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Before
    public void phoneAndBike() {
        Phone.setUp(app, 24.1477, 120.6736);
        bike = new Bike("RHINO-E1", "C4:7F:51:00:12:34");
        DataAccess.getInstance().getsqlhelper(app);
    }

    @After
    public void switchOff() {
        bike.powerOff();
    }

    protected void storeBike() {
        DataAccess.getInstance().addData(bike.name, bike.address);
    }

    /** Records the app's broadcasts of these actions in {@link #broadcasts}. */
    protected void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Each call registers another receiver. Listening twice to the same action therefore
        // records each broadcast of it twice, which heard tolerates because it only looks for the
        // latest one.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    protected Intent heard(String action, long millis) {
        // Polls until a broadcast of the action has been recorded or millis pass. It then asserts
        // one exists, so a timeout fails with "no " followed by the action.
        Phone.waitFor(() -> last(action) != null, millis);
        Intent intent = last(action);
        assertTrue("no " + action, intent != null);
        return intent;
    }

    private Intent last(String action) {
        // Scans from the end, so when an action was broadcast more than once, the most recent
        // intent is returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** Has BleService connect to the bike, as the welcome and pairing screens do. */
    protected void connect() {
        listen("action.bt.state.change.slave");
        // The bike's address goes as the mac_address extra on a connect request sent to
        // BleService.
        app.startService(request("action.request.connect.bt").putExtra("mac_address", bike.address));
        // The slave state broadcast ends the wait; connect fails the test if it does not come
        // within five seconds.
        heard("action.bt.state.change.slave", 5000);
    }

    protected Intent request(String action) {
        return new Intent(app, BleService.class).putExtra("request_action", action);
    }

    /** Waits for the app to start an activity and returns its intent. */
    protected Intent started(Class<?> activity, long millis) {
        // peekNextStartedActivity leaves the intent queued while polling. getNextStartedActivity
        // then removes it, so a later call sees the next start rather than this one.
        Phone.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
                && activity.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()), millis);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue("not started: " + activity.getSimpleName() + ", but " + next,
                next != null && activity.getName().equals(next.getComponent().getClassName()));
        return next;
    }
}
