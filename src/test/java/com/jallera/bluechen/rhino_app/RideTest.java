/*
 * Robolectric tests of the screens used with a connected bike: the profile tabs, and diagnostics
 * with its dealer and error list. They also cover the three drive presets, the live dashboard with
 * its gestures, light and alarm buttons, and the main menu, which shows the frame number and
 * refuses bike screens while riding. Each test sets values on the Bike, connects, builds the
 * activity, then waits in Phone time for the screen or the Bike to reach the expected state. arc
 * reads private ArcProgress fields, and touch sends a tap or a short swipe.
 */
package com.jallera.bluechen.rhino_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.jallera.bluechen.rhino_app.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.Bike;
import stubs.Phone;

/** The screens that read the connected bike: profile, diagnostics, presets, dashboard and menu. */
@RunWith(RobolectricTestRunner.class)
public class RideTest extends BikeCase {

    /**
     * Reads a private ArcProgress field by reflection. If the field name does not exist,
     * getDeclaredField throws NoSuchFieldException and the test errors.
     */
    private static Object arc(ArcProgress arc, String field) throws Exception {
        java.lang.reflect.Field f = ArcProgress.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(arc);
    }

    /**
     * Sends a down event at (x1, y1), then a move and an up event at (x2, y2) 50 and 100 ms later,
     * all with the same down time. Equal points make a tap, different points a swipe.
     */
    private static void touch(DisplayActivity dashboard, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        dashboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        dashboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
        dashboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void bikeProfileFillsItsTabsWithTheBikesValues() {
        connect();
        BikeActivity profile = Robolectric.buildActivity(BikeActivity.class).setup().get();
        Dialog syncing = ShadowDialog.getLatestDialog();
        // The sync dialog may take up to fifteen seconds to close. After it does, 2.1 more seconds
        // pass before the fields are read.
        assertTrue(Phone.waitFor(() -> !syncing.isShowing(), 15000));
        Phone.run(2100);
        // Each profile value ends in a space, so the expected strings include it.
        assertEquals("RHX26A0000012345 ", text(profile, R.id.fsys_fn_tv));
        assertEquals("02.15 ", text(profile, R.id.fsys_dispsw_tv));
        assertEquals("01.10 ", text(profile, R.id.fsys_drvhw_tv));
        assertEquals("01.07 ", text(profile, R.id.fsys_batsw_tv));

        long now = SystemClock.uptimeMillis();
        // A leftward drag from x 400 to 250 at the same height switches to the Energy tab.
        profile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 300, 0));
        profile.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 250, 300, 0));
        Phone.run(100);
        TabHost tabs = profile.findViewById(android.R.id.tabhost);
        assertEquals("Energy", tabs.getCurrentTabTag());
        assertEquals("356 ", text(profile, R.id.feng_chgc_tv));
        assertEquals("214 ", text(profile, R.id.feng_chgfc_tv));
        assertEquals("11600 mAh", text(profile, R.id.feng_batspec_tc));
        assertEquals("10 %", text(profile, R.id.feng_batold_tv));

        // Clicking the view of tab index 1 switches to the ride values.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        Phone.run(100);
        assertEquals("8.8 km", text(profile, R.id.fride_sprdist_tv));
        assertEquals("0H 25M 0S", text(profile, R.id.fride_sprtime_tv));
        assertEquals("21.1 km/h", text(profile, R.id.fride_spravgspd_tv));
        assertEquals("12.5 km", text(profile, R.id.fride_ecodist_tv));
    }

    @Test
    public void diagnosticsShowsTheDealerAndTheBikesErrors() {
        // The two raised codes 0x23 and 0x71 appear in the list as the decimal strings 35 and 113.
        bike.raiseError(0x23);
        bike.raiseError(0x71);
        connect();
        ErrorActivity diagnostics = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        assertTrue(Phone.waitFor(() -> text(diagnostics, R.id.e_result_tv).length() > 0, 6000));
        // The result reads WARNING. Code 113's meaning also carries the warning string, while 35's
        // does not.
        assertEquals("WARNING", text(diagnostics, R.id.e_result_tv));
        assertEquals("Dealer: City Bikes", text(diagnostics, R.id.eDealerBtn).trim());
        assertEquals("Phone: 0412345678", text(diagnostics, R.id.eTelBtn).trim());
        ListView errors = diagnostics.findViewById(R.id.e_error_lv);
        // Rows are maps with error and mean keys. Collecting them into a map makes the check
        // independent of row order.
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < errors.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) errors.getAdapter().getItem(i);
            shown.put((String) row.get("error"), (String) row.get("mean"));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("35", app.getString(R.string.e35));
        expected.put("113", app.getString(R.string.e113) + "\n" + app.getString(R.string.warning));
        assertEquals(expected, shown);

        ((Button) diagnostics.findViewById(R.id.eTelBtn)).performClick();
        // The phone button starts ACTION_DIAL with the dealer's number, which opens the dialer
        // rather than placing a call.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("0412345678", Uri.decode(dial.getData().getSchemeSpecificPart()).trim());
    }

    @Test
    public void diagnosticsSaysAllClearWhenTheBikeHasNoErrors() {
        connect();
        ErrorActivity diagnostics = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        assertTrue(Phone.waitFor(() -> text(diagnostics, R.id.e_result_tv).length() > 0, 6000));
        // With no raised errors, the result reads ALL CLEAR and the list is empty.
        assertEquals("ALL CLEAR", text(diagnostics, R.id.e_result_tv));
        assertEquals(0, ((ListView) diagnostics.findViewById(R.id.e_error_lv)).getAdapter().getCount());
    }

    @Test
    public void eachPresetSendsItsTwoDriverWrites() {
        connect();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView presets = settings.findViewById(R.id.sSettingLv);
        // Row r of the preset list maps to frames[r]. Bytes 8 to 11 of its first frame must land
        // at driver address 126, and those of its second at 102.
        byte[][][] frames = {{Constants.B_SET_DRV_CLI_L8, Constants.B_SET_DRV_CLI_L5},
                {Constants.B_SET_DRV_TRE_L8, Constants.B_SET_DRV_TRE_L5},
                {Constants.B_SET_DRV_DOT_L8, Constants.B_SET_DRV_DOT_L5}};
        for (int row = 0; row < 3; row++) {
            presets.performItemClick(null, row, row);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // The progress dialog must close within three seconds. The driver memory is read 300
            // ms after that.
            assertTrue(Phone.waitFor(() -> !progress.isShowing(), 3000));
            Phone.run(300);
            assertArrayEquals(Arrays.copyOfRange(frames[row][0], 8, 12), bike.memory(Bike.DRIVER, 126, 4));
            assertArrayEquals(Arrays.copyOfRange(frames[row][1], 8, 12), bike.memory(Bike.DRIVER, 102, 4));
        }
    }

    @Test
    public void theDashboardShowsTheLiveRideAndDrivesTheBike() throws Exception {
        bike.setSpeed(30);
        connect();
        DisplayActivity dashboard = Robolectric.buildActivity(DisplayActivity.class).setup().get();
        ArcProgress speedArc = dashboard.findViewById(R.id.dp_arc_progress);
        assertTrue(Phone.waitFor(() -> dashboard.speed == 30, 6000));
        Phone.run(1100);
        assertEquals("30", arc(speedArc, "textValue"));
        // At speed 30 the arc shows "30", progress 60 and the ECO label in rgb(112, 202, 0).
        assertEquals(60, arc(speedArc, "progress"));
        assertEquals("ECO", arc(speedArc, "bottomText"));
        assertEquals(Color.rgb(112, 202, 0), arc(speedArc, "finishedStrokeColor"));
        // The fifth battery bar shows 20 and the fourth shows 0.
        assertEquals(20, ((ProgressBar) dashboard.findViewById(R.id.dp_batpgbar_l5)).getProgress());
        assertEquals(0, ((ProgressBar) dashboard.findViewById(R.id.dp_batpgbar_l4)).getProgress());

        bike.setSpeed(0);
        Phone.run(2100);
        // tripOdometerAverage10 gives three values in tenths. The first and third show with one
        // decimal (ride[0] / 10.0). The second is divided as an integer, so 253 would show as
        // "25". Range is shown the same way as the second.
        long[] ride = bike.tripOdometerAverage10();
        assertEquals(String.valueOf(ride[0] / 10.0), text(dashboard, R.id.dp_value1_tv));
        assertEquals(String.valueOf(ride[1] / 10), text(dashboard, R.id.dp_value2_tv));
        assertEquals(String.valueOf(ride[2] / 10.0), text(dashboard, R.id.dp_value3_tv));
        assertEquals(String.valueOf(dashboard.range / 10), text(dashboard, R.id.dp_value4_tv));

        // A tap at (160, 180) switches the first info label to trip time. The fourth value then
        // shows torque as torque / 10.0f.
        touch(dashboard, 160, 180, 160, 180);
        assertEquals(app.getString(R.string.dashboard_trip_time), text(dashboard, R.id.dp_info1_tv));
        bike.setSpeed(10);
        // Riding at speed 10 must bring torque to at least 10 within three seconds.
        assertTrue(Phone.waitFor(() -> dashboard.torque >= 10, 3000));
        assertEquals(String.valueOf(dashboard.torque / 10.0f), text(dashboard, R.id.dp_value4_tv));
        bike.setSpeed(0);
        // An upward swipe from y 250 to 120 brings assist mode 3, and the arc label becomes ECO+.
        // The downward swipe after it brings mode 1.
        touch(dashboard, 160, 250, 160, 120);
        assertTrue(Phone.waitFor(() -> bike.getAssistMode() == 3, 3000));
        Phone.run(1100);
        assertEquals("ECO+", arc(speedArc, "bottomText"));
        touch(dashboard, 160, 120, 160, 250);
        assertTrue(Phone.waitFor(() -> bike.getAssistMode() == 1, 3000));

        ImageButton light = dashboard.findViewById(R.id.dp_light_ib);
        // A tap at (88, 307) turns the light on. The button image becomes light_on and the info
        // label stays on trip time.
        touch(dashboard, 88, 307, 88, 307);
        assertTrue(Phone.waitFor(bike::isLightOn, 3000));
        Phone.run(1100);
        assertEquals(R.drawable.light_on, shadowOf(light.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.dashboard_trip_time), text(dashboard, R.id.dp_info1_tv));
        // Calling the click handler directly turns the light off again.
        dashboard.d_light_click(light);
        assertTrue(Phone.waitFor(() -> !bike.isLightOn(), 3000));
        Phone.run(1100);
        assertEquals(R.drawable.light_off, shadowOf(light.getDrawable()).getCreatedFromResId());

        // The alarm button opens diagnostics within a second.
        dashboard.d_alarm_click(null);
        started(ErrorActivity.class, 1000);
    }

    @Test
    public void mainMenuShowsTheFrameNumberAndRefusesBikeScreensWhileMoving() {
        connect();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu shows the bike's frame number within five seconds.
        assertTrue(Phone.waitFor(() -> "RHX26A0000012345".equals(text(main, R.id.mFrameNumTv)), 5000));
        ListView menu = main.findViewById(R.id.mFunctionLv);
        // While the bike stands still, menu row 2 opens diagnostics.
        menu.performItemClick(null, 2, 2);
        started(ErrorActivity.class, 500);

        bike.setSpeed(20);
        assertTrue(Phone.waitFor(() -> main.speed == 20, 5000));
        // At speed 20, rows 2 to 4 each show only the riding hint toast and start nothing. The
        // peek leaves the started-activity queue as it is.
        for (int screen = 2; screen <= 4; screen++) {
            menu.performItemClick(null, screen, screen);
            assertEquals(app.getString(R.string.main_ride_hint), ShadowToast.getTextOfLatestToast());
            assertFalse(shadowOf(app).peekNextStartedActivity() != null);
        }
        // Row 1, the map, still opens while moving.
        menu.performItemClick(null, 1, 1);
        started(MapsActivity.class, 500);
    }
}
