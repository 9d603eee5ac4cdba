/*
 * Robolectric tests of finding, pairing with and talking to the bike. The welcome screen should
 * open pairing, or, with one stored bike in range, connect and open the dashboard. Pairing has a
 * scan list, tap-to-connect and long-press forget. BleService handles connect, check and
 * disconnect requests, and a lost link takes the dashboard back to pairing. Further tests read the
 * username, the firmware versions and thirteen info fields from the bike, and write those fields
 * back from the info_table preferences. Each test drives screens or BleService through intents and
 * Phone time, then checks the Bike, the recorded broadcasts, the started activity or the database.
 */
package com.jallera.bluechen.rhino_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.jallera.bluechen.rhino_app.database.DataAccess;
import com.jallera.bluechen.rhino_app.logic.BleService;
import com.jallera.bluechen.rhino_app.object.Device;
import com.jallera.bluechen.rhino_app.util.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.Bike;
import stubs.Phone;

/** Finding the bike, pairing with it, and the Bluetooth link itself. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends BikeCase {

    @Test
    public void welcomeWithNoStoredBikeOpensPairingUnlessLeftWithBack() {
        // Pressing back right after setup must cancel the switch to pairing: three seconds later
        // no activity has been started.
        Robolectric.buildActivity(WelcomeActivity.class).setup().get().onBackPressed();
        Phone.run(3000);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // A second welcome screen left alone opens pairing within four seconds. With nothing
        // stored, it never connects.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        started(PairingActivity.class, 4000);
        assertFalse(bike.isConnected());
    }

    @Test
    public void welcomeConnectsToTheOneStoredBikeInRangeAndOpensTheDashboard() {
        // With the bike stored and in range, the welcome screen connects by itself. It passes the
        // bike's name to the dashboard as bt_connect_device_name.
        storeBike();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent dashboard = started(DisplayActivity.class, 8000);
        assertTrue(bike.isConnected());
        assertEquals(bike.name, dashboard.getStringExtra("bt_connect_device_name"));
    }

    @Test
    public void pairingScansListsTheBikeAndATapConnectsStoresItAndOpensTheDashboard() {
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class).setup().get();
        ListView fresh = pairing.findViewById(R.id.p_unconn_lv);
        View scanning = pairing.findViewById(R.id.pScanPb);
        // The scan starts with the screen and lists the one bike within two seconds.
        assertTrue(Phone.waitFor(() -> fresh.getAdapter().getCount() == 1, 2000));
        // The scan button toggles. The first press stops the scan and hides the spinner. The
        // second clears the list, shows the spinner again and rescans.
        pairing.m_scanBtn_click(null);
        assertEquals(View.INVISIBLE, scanning.getVisibility());
        pairing.m_scanBtn_click(null);
        assertEquals(View.VISIBLE, scanning.getVisibility());
        assertEquals(0, fresh.getAdapter().getCount());
        assertTrue(Phone.waitFor(() -> fresh.getAdapter().getCount() == 1, 2000));

        // Tapping the first row shows a connecting progress dialog, then opens the dashboard. The
        // bike becomes the only stored row, with the bike's address.
        fresh.performItemClick(null, 0, 0);
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        started(DisplayActivity.class, 5000);
        assertTrue(bike.isConnected());
        List<Device> stored = DataAccess.getInstance().queryData();
        assertEquals(1, stored.size());
        assertEquals(bike.address, stored.get(0).getAddr());
    }

    @Test
    public void aLongPressAndTheConfirmForgetAStoredBike() {
        storeBike();
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class).setup().get();
        ListView mine = pairing.findViewById(R.id.p_conn_lv);
        assertTrue(Phone.waitFor(() -> mine.getAdapter().getCount() == 1, 1500));
        // The long press opens a confirm dialog. Its positive button removes the bike from both
        // the list and the database.
        pairing.onItemLongClick(mine, null, 0, 0);
        AlertDialog forget = ShadowAlertDialog.getLatestAlertDialog();
        forget.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(100);
        assertEquals(0, mine.getAdapter().getCount());
        assertTrue(DataAccess.getInstance().queryData().isEmpty());
        connect();                                          // a link this screen did not start
        // The pairing screen still opens the dashboard within a second once that link comes up.
        started(DisplayActivity.class, 1000);
    }

    @Test
    public void pairingConnectsAStoredBikeAloneInRangeOnItsOwn() {
        storeBike();
        Robolectric.buildActivity(PairingActivity.class).setup();
        // With exactly one stored bike in range, pairing shows a connecting dialog within three
        // seconds without any tap, then opens the dashboard.
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null, 3000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        started(DisplayActivity.class, 5000);
        assertTrue(bike.isConnected());
    }

    @Test
    public void bleServiceConnectsTakesTheHandshakeAnswersTheCheckAndDisconnects() {
        listen("action.response.check.bt", "action.bt.connect.state.change", "action.bt.state.change.slave");
        app.startService(request("action.request.connect.bt").putExtra("mac_address", bike.address));
        // Lets the connect request get under way before the frame-number request below. Sending
        // that request early must not stop the link from coming up within five seconds.
        Phone.run(20);
        app.startService(request("action.request.get.framenumber"));   // linked, but no service found yet
        heard("action.bt.state.change.slave", 5000);
        assertTrue(bike.isConnected());
        app.startService(request("action.request.check.bt"));
        // 200 is the expected result_code; a missing extra would read as the default 0 and fail.
        assertEquals(200, heard("action.response.check.bt", 2000).getIntExtra("result_code", 0));
        app.startService(request("action.request.disconnect.bt"));
        // After the disconnect request, the bike must report no link within two seconds.
        // BleService must then broadcast STATE_DISCONNECTED as bt_connect_state; -1 is only the
        // default for an absent extra.
        assertTrue(Phone.waitFor(() -> !bike.isConnected(), 2000));
        Intent state = heard("action.bt.connect.state.change", 2000);
        assertEquals(BleService.STATE_DISCONNECTED, state.getIntExtra("bt_connect_state", -1));
    }

    @Test
    public void aLostLinkTakesTheDashboardBackToPairing() {
        connect();
        DisplayActivity dashboard = Robolectric.buildActivity(DisplayActivity.class).setup().get();
        // Waits for bike.isMaster to hold before loseLink. The test then expects pairing to start
        // and the dashboard to be finishing within three seconds.
        assertTrue(Phone.waitFor(bike::isMaster, 5000));
        bike.loseLink();
        started(PairingActivity.class, 3000);
        assertTrue(dashboard.isFinishing());
    }
    @Test
    public void theUsernameAndTheFirmwareVersionsAreReadFromTheBike() {
        bike.setUsername("Ann Rider");
        listen("action.response.get.username", "action.response.get.fw.display",
                "action.response.get.fw.drive", "action.response.get.fw.battery");
        connect();
        app.startService(request("action.request.get.username"));
        // The name is compared after trim, so padding around it in the reply does not fail the
        // check.
        assertEquals("Ann Rider", heard("action.response.get.username", 3000).getStringExtra("user_name").trim());
        app.startService(request("action.request.get.fw.display"));
        // Each firmware part has its own request, response action and extra. The expected strings
        // are the versions this Bike reports.
        assertEquals("2.15", heard("action.response.get.fw.display", 3000).getStringExtra("FW_Display_Version"));
        app.startService(request("action.request.get.fw.drive"));
        assertEquals("3.02", heard("action.response.get.fw.drive", 3000).getStringExtra("FW_Drive_Version"));
        app.startService(request("action.request.get.fw.battery"));
        assertEquals("1.07", heard("action.response.get.fw.battery", 3000).getStringExtra("FW_Battery_Version"));
    }

    /** The thirteen info fields: their preference keys, addresses in the display and sizes. */
    private static final Object[][] INFO = {{"unit", 0x02D4, 1}, {"km", 0x0040, 4}, {"time", 0x0044, 4},
            {"all_speed", 0x004A, 2}, {"all_rpm", 0x004D, 1}, {"speed", 0x01DA, 2}, {"avg_speed", 0x01E2, 2},
            {"rpm", 0x01DD, 1}, {"avg_rpm", 0x01DC, 1}, {"torsion", 0x01DE, 2}, {"sport", 0x0270, 4},
            {"tour", 0x0234, 4}, {"eco", 0x01E4, 4}};

    @Test
    public void getInfoReadsTheThirteenFieldsIntoThePreferences() {
        listen("action.response.get.info");
        connect();
        app.startService(request("action.request.get.info"));
        // The info read is allowed eight seconds to finish before the preferences are checked.
        heard("action.response.get.info", 8000);
        SharedPreferences info = app.getSharedPreferences("info_table", 0);
        // Each preference must hold, as Tools.bytesToHex text, the display memory at the field's
        // address and size. The key doubles as the assertion message, so a failure names the
        // field.
        for (Object[] field : INFO) {
            assertEquals((String) field[0], Tools.bytesToHex(bike.memory(Bike.DISPLAY, (Integer) field[1], (Integer) field[2])),
                    info.getString((String) field[0], null));
        }
    }

    @Test
    public void setInfoWritesTheFieldsBackOneByOne() {
        SharedPreferences.Editor info = app.getSharedPreferences("info_table", 0).edit();
        for (Object[] field : INFO) {
            // Each field gets the last 2*size hex digits of the fixed string. For example, 16 -
            // 2*1 = 14 gives "EF" for a one-byte field, "CDEF" for two bytes and "90ABCDEF" for
            // four.
            info.putString((String) field[0], "1234567890ABCDEF".substring(16 - 2 * (Integer) field[2]));
        }
        // commit writes synchronously, so the values are stored before set.info reads them.
        info.commit();
        listen("action.response.set.info");
        connect();
        app.startService(request("action.request.set.info"));
        heard("action.response.set.info", 8000);
        // Once the response arrives, the display memory at each field's address must hold exactly
        // the bytes written from that field's preference.
        for (Object[] field : INFO) {
            assertEquals((String) field[0], "1234567890ABCDEF".substring(16 - 2 * (Integer) field[2]),
                    Tools.bytesToHex(bike.memory(Bike.DISPLAY, (Integer) field[1], (Integer) field[2])));
        }
    }
}
