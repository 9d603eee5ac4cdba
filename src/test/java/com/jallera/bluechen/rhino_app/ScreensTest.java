/*
 * Drives the app's activities under Robolectric and checks the results through shadows: launch
 * behaviour, each screen's left drawer menu, receiver and service cleanup on stop and destroy,
 * list contents, the language button, update dialogs, the map position, the exit dialog and the
 * device database. Every test builds its own activity with Robolectric.buildActivity(...).setup(),
 * which runs create, start and resume. It then reads what happened from the shadow application,
 * main looper, toasts and dialog records. The @Before hook marks Bluetooth LE as present so that
 * screens checking for it carry on, and the one test that needs it absent turns it off again
 * before building its activity.
 */
package com.jallera.bluechen.rhino_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jallera.bluechen.rhino_app.database.DataAccess;
import com.jallera.bluechen.rhino_app.object.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The app's screens: each opens, its menu works, and its buttons do their job. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application shared by all tests here; shadowOf(app) records the services
     * started and the receivers registered by any activity a test builds.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        // Runs before each test so WelcomeActivity finds Bluetooth LE support; without it the
        // welcome screen toasts and finishes, as the second test checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void welcomeStartsFromTheLauncherAndAsksToTurnBluetoothOn() {
        // The launcher intent is passed in, so the welcome screen starts with the same intent the
        // home screen would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // The first activity the welcome screen starts must be the system Bluetooth enable
        // request; getNextStartedActivity takes the earliest recorded start intent.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(welcome).getNextStartedActivity().getAction());
    }

    @Test
    public void welcomeWithoutBluetoothLeSaysSoAndFinishes() {
        // Overrides the @Before setting for this test only, before the activity is built, because
        // the support check runs during setup.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Both the toast and the finish happen inside setup, so they can be checked as soon as it
        // returns.
        assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(welcome.isFinishing());
    }

    /** Lets the drawer slide in: ViewDragHelper moves it as the window is drawn, frame by frame. */
    private static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws when a width or height is zero, so settle must only be called after
        // setup has laid the window out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Thirty frames of 20 ms each, 600 ms of looper time in all: each draw lets the drawer
        // step its slide, and each idle runs the callbacks that step posted.
        for (int frame = 0; frame < 30; frame++) {
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Shared check for one screen: the drawer starts closed, the named handler opens it, the menu
     * list holds five entries, and clicking the entry at position starts target. The handler is
     * looked up by name as a public method taking a View, because screens name it differently.
     */
    private void menuOpensAndNavigates(Class<? extends Activity> screen, int drawer, int menu, int list,
                                       String handler, int position, Class<?> target) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        DrawerLayout drawerLayout = activity.findViewById(drawer);
        View menuView = activity.findViewById(menu);
        assertFalse(drawerLayout.isDrawerOpen(menuView));
        // Invoked reflectively with a null View, so the handler must not use its argument.
        screen.getMethod(handler, View.class).invoke(activity, (View) null);
        settle(activity);
        // The simple name labels the assertion, so a failure within the six calls shows which
        // screen broke.
        assertTrue(screen.getSimpleName(), drawerLayout.isDrawerOpen(menuView));
        ListView items = activity.findViewById(list);
        assertEquals(5, items.getAdapter().getCount());
        // performItemClick with a null view still reaches the list's OnItemClickListener; position
        // is passed as both the position and the id.
        items.performItemClick(null, position, position);
        // Compares class names through the started intent's component, so the menu must start its
        // target by explicit class.
        assertEquals(target.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyScreenOpensWithItsLeftMenu() throws Exception {
        // Each call pins one menu entry to one target, e.g. About's entry 3 must open
        // SettingActivity while Error's entry 2 must open BikeActivity.
        menuOpensAndNavigates(AboutActivity.class, R.id.aboutDrawerLayout, R.id.aboutDrawerMenu,
                R.id.aboutDrawerMenuLv, "openLeftMenu", 3, SettingActivity.class);
        menuOpensAndNavigates(BikeActivity.class, R.id.bikeDrawerLayout, R.id.bikeDrawerMenu,
                R.id.bikeDrawerMenuLv, "openLeftMenu", 4, AboutActivity.class);
        menuOpensAndNavigates(ErrorActivity.class, R.id.errorDrawerLayout, R.id.errorDrawerMenu,
                R.id.errorDrawerMenuLv, "openLeftMenu", 2, BikeActivity.class);
        menuOpensAndNavigates(SettingActivity.class, R.id.settingDrawerLayout, R.id.settingDrawerMenu,
                R.id.settingDrawerMenuLv, "openLeftMenu", 0, DisplayActivity.class);
        // PairingActivity's open handler is named onLeft rather than openLeftMenu.
        menuOpensAndNavigates(PairingActivity.class, R.id.pairingDrawerLayout, R.id.pairingDrawerMenu,
                R.id.pairingDrawerMenuLv, "onLeft", 1, MapsActivity.class);
        menuOpensAndNavigates(DisplayActivity.class, R.id.displayDrawerLayout, R.id.displayDrawerMenu,
                R.id.displayDrawerMenuLv, "openLeftMenu", 1, MapsActivity.class);
    }

    /** A screen holds its receiver only while started, and leaves no loop or wake lock behind. */
    @Test
    public void screensLetGoOfWhatTheyHoldWhenTheyStopAndGo() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, DisplayActivity.class,
                ErrorActivity.class, SettingActivity.class, BikeActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            // Each listed screen must declare a field named mReceiver; getDeclaredField otherwise
            // throws NoSuchFieldException and the test fails.
            Field field = screen.getDeclaredField("mReceiver");
            field.setAccessible(true);
            Object receiver = field.get(controller.get());
            // Stop then restart runs onStop and then onStart again, so exactly one registration
            // must remain; a count of 2 would mean the receiver was registered twice.
            controller.stop().restart();
            assertEquals(screen.getSimpleName(), 1, registered(receiver));
            // After pause, stop and destroy, the same receiver object must be registered zero
            // times.
            controller.pause().stop().destroy();
            assertEquals(screen.getSimpleName(), 0, registered(receiver));
            // The first idle lets posted work run; the recorded starts are then cleared, so only
            // services started during the next two seconds of looper time count, and there must be
            // none.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shadowOf(app).clearStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(screen.getSimpleName(), null, shadowOf(app).getNextStartedService());
        }
        // Checked once, after all five screens: the latest wake lock created must no longer be
        // held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Counts registrations by identity (==), so the same object registered twice counts 2, and a
     * different but equal receiver counts 0.
     */
    private int registered(Object receiver) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            count += wrapper.getBroadcastReceiver() == receiver ? 1 : 0;
        }
        return count;
    }

    @Test
    public void screensShowTheirContent() {
        BikeActivity bike = Robolectric.buildActivity(BikeActivity.class).setup().get();
        // The bike screen shows three tabs, the settings list three rows, the server screen a
        // pre-filled email, and the main function list six rows.
        assertEquals(3, ((android.widget.TabHost) bike.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(3, ((ListView) setting.findViewById(R.id.sSettingLv)).getAdapter().getCount());
        ServerApiActivity server = Robolectric.buildActivity(ServerApiActivity.class).setup().get();
        assertEquals("tester@mail.example", ((TextView) server.findViewById(R.id.Text_Email)).getText().toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(6, ((ListView) main.findViewById(R.id.mFunctionLv)).getAdapter().getCount());
    }

    @Test
    public void languageButtonCyclesTheMenuLanguages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each click moves the button to the next code in ZH, FR, DE, EN order, so four clicks end
        // on EN; after each click the label and the first menu row must be in that language.
        String[] codes = {"ZH", "FR", "DE", "EN"};
        String[] dashboard = {"儀表板", "Tableau de bord", "Armaturenbrett", "Dashboard"};
        for (int i = 0; i < codes.length; i++) {
            ((Button) main.findViewById(R.id.mLangBtn)).performClick();
            assertEquals(codes[i], ((Button) main.findViewById(R.id.mLangBtn)).getText().toString());
            ListView menu = main.findViewById(R.id.mFunctionLv);
            // Menu rows are Maps, and their "function" key holds the label the row shows.
            assertEquals(dashboard[i], ((Map<?, ?>) menu.getAdapter().getItem(0)).get("function"));
        }
    }

    @Test
    public void updateButtonsEachShowTheLatestVersionDialog() {
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        for (String handler : new String[]{"u_remoteBtn_click", "u_driverBtn_click", "u_batteryBtn_click"}) {
            // Clears the recorded alert dialogs so getLatestAlertDialog returns the dialog this
            // handler opened, not one from the previous pass.
            ShadowAlertDialog.reset();
            try {
                UpdateActivity.class.getMethod(handler, View.class).invoke(update, (View) null);
            } catch (ReflectiveOperationException e) {
                // Reflection failures are rethrown as assertion errors, so the test method needs
                // no throws clause.
                throw new AssertionError(e);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.string.lastest_msg), shadowOf(dialog).getMessage().toString());
            assertEquals(app.getString(R.string.system_hint), shadowOf(dialog).getTitle().toString());
        }
    }

    @Test
    public void mapShowsTheLastKnownPosition() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.1371);
        here.setLongitude(11.5754);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Set before the activity is built, because the map reads the last known GPS location
        // during setup.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Latitude 48.1371 and longitude 11.5754 must appear unchanged, one per line, after "Lat.
        // = " and "Lng. = ".
        assertEquals("Lat. = 48.1371\nLng. = 11.5754",
                ((TextView) maps.findViewById(R.id.mapPositionTv)).getText().toString());
    }

    private TextView exitTitle() {
        // The alert title id belongs to the framework package, so it is looked up by its resource
        // name.
        int titleId = app.getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView title = null;
        // Scans every dialog shown in this test and keeps the last one still showing with the exit
        // title; the result is null when none matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(titleId) != null
                    && "Exit Hyena APP?".equals(((TextView) dialog.findViewById(titleId)).getText().toString())) {
                title = dialog.findViewById(titleId);
            }
        }
        return title;
    }

    @Test
    public void dashboardWithLocationOffGoesBackAndBackShowsTheColouredExitDialog() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, building the dashboard must not bring up the exit dialog.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(DisplayActivity.class).setup();
        assertEquals(null, exitTitle());
        // Both providers are enabled before the second dashboard is built, so its back press shows
        // the exit dialog, whose title must use the color_hyena colour.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Robolectric.buildActivity(DisplayActivity.class).setup().get().onBackPressed();
        assertEquals(app.getResources().getColor(R.color.color_hyena), exitTitle().getCurrentTextColor());
    }

    @Test
    public void storedDevicesAreAddedListedAndDeleted() {
        DataAccess data = DataAccess.getInstance();
        // getsqlhelper is given the application before any add, query or delete.
        data.getsqlhelper(app);
        data.addData("Bike A", "00:11:22:33:44:55");
        data.addData("Bike B", "66:77:88:99:AA:BB");
        List<Device> devices = data.queryData();
        // queryData returns both rows in the order they were added: Bike A at index 0 and Bike B
        // at index 1.
        assertEquals(2, devices.size());
        assertEquals("Bike A", devices.get(0).getName());
        assertEquals("66:77:88:99:AA:BB", devices.get(1).getAddr());
        // Deleting by the first device's id must leave only Bike B.
        data.deleteData(devices.get(0).getId());
        devices = data.queryData();
        assertEquals(1, devices.size());
        assertEquals("Bike B", devices.get(0).getName());
    }
}
