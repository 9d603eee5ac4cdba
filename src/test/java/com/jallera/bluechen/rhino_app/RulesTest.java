/*
 * Robolectric tests that drive BleService's receive path directly. The service's private GATT
 * callback is taken by reflection and fed notification chunks of frames built here. The broadcasts
 * it sends are kept by action, with only the newest intent of each, for the test to take. The
 * tests check that split frames are joined, that bad checksums are dropped and that frames are
 * routed by display mode. They also check the arithmetic of the trip, error-log and battery
 * decoders, the error meanings on the diagnostics screen, BikeData's JSON payloads, and the
 * UserInfo round trip through preferences.
 */
package com.jallera.bluechen.rhino_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import com.jallera.bluechen.rhino_app.ServerComm.BikeData;
import com.jallera.bluechen.rhino_app.ServerComm.BikeErrorData;
import com.jallera.bluechen.rhino_app.ServerComm.BikeInfoData;
import com.jallera.bluechen.rhino_app.ServerComm.BikeUserData;
import com.jallera.bluechen.rhino_app.ServerComm.UserInfo;
import com.jallera.bluechen.rhino_app.logic.BleService;
import com.jallera.bluechen.rhino_app.util.Tools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The rules the jobs rest on: the receive path and its decoders, error meanings and payloads. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one intent per action, so a later broadcast of an action replaces the earlier one.
     * take removes it, so a following assertNull sees only broadcasts sent after that.
     */
    private final Map<String, Intent> heard = new HashMap<>();
    private BleService service;
    private BluetoothGattCallback radio;

    @Before
    public void service() throws Exception {
        service = Robolectric.buildService(BleService.class).create().get();
        // mGattCallback is private and read by name, so renaming that field makes getDeclaredField
        // throw here.
        Field callback = BleService.class.getDeclaredField("mGattCallback");
        callback.setAccessible(true);
        radio = (BluetoothGattCallback) callback.get(service);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"action.response.get.display.version", "action.response.get.display.sport",
                "action.response.get.error.code", "action.response.get.battery.cap", "action.show.display.information"}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.put(intent.getAction(), intent);
            }
        }, filter);
    }

    private void displayMode(int mode) {
        // The display mode travels as the display_mode extra on an action-less start command, with
        // flags 0 and start id 1.
        service.onStartCommand(new Intent().putExtra("display_mode", mode), 0, 1);
    }

    /**
     * Lays out 0xFF, 0xFF, control, opcode, payload length, payload and a final checksum byte. For
     * example, frame(0xA1, 0x60) is six bytes with length 0. The length is cast to a byte, so a
     * payload above 255 bytes would wrap.
     */
    private static byte[] frame(int ctl, int opc, int... payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = frame[1] = (byte) 0xFF;
        frame[2] = (byte) ctl;
        frame[3] = (byte) opc;
        frame[4] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[5 + i] = (byte) payload[i];
        }
        // The checksum is computed while the last byte is still the array's initial 0, so
        // Tools.checksum sees the frame with a zero in that slot.
        frame[frame.length - 1] = Tools.checksum(frame);
        return frame;
    }

    /** The bike's notifications: the frame in chunks of at most the given size. */
    private void receive(byte[] frame, int chunk) {
        // The 15-byte version frame sent in chunks of 5 arrives as three notifications. A chunk of
        // 20 sends any frame here up to 20 bytes as one.
        for (int i = 0; i < frame.length; i += chunk) {
            // Each chunk gets a fresh characteristic holding only its own bytes, and the gatt
            // argument is null.
            BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
            notified.setValue(java.util.Arrays.copyOfRange(frame, i, Math.min(frame.length, i + chunk)));
            radio.onCharacteristicChanged(null, notified);
        }
        // Running the main looper delivers the broadcasts queued by the callback before the test
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent take(String action) {
        return heard.remove(action);
    }

    @Test
    public void aSplitFrameIsJoinedAndAFrameWithAWrongChecksumIsDropped() {
        displayMode(0);
        byte[] version = frame(0xA1, 0x41, 0x09, 0x00, 4, 10, 0x2B, 1, 0x03);
        // The three 5-byte chunks must be joined into one frame before the version is decoded.
        receive(version, 5);
        Intent answer = take("action.response.get.display.version");
        // Payload bytes 10 and 0x2B give software "10.2b", and bytes 1 and 0x03 give hardware
        // "01.03".
        assertEquals("10.2b", answer.getStringExtra("disp_sw_ver"));
        assertEquals("01.03", answer.getStringExtra("disp_hw_ver"));

        byte[] broken = version.clone();
        // Raising the last byte breaks the checksum, so that frame yields no broadcast. The next
        // good frame must still decode normally.
        broken[broken.length - 1]++;
        receive(broken, 20);
        assertNull(take("action.response.get.display.version"));
        receive(version, 20);
        assertTrue(take("action.response.get.display.version") != null);
        receive(frame(0xA1, 0x60), 20);                    // its checksum is 0xFF
        receive(version, 20);
        // The frame with checksum 0xFF does not keep the following good frame from being decoded.
        assertTrue(take("action.response.get.display.version") != null);
    }

    @Test
    public void framesAreRoutedByDisplayMode() {
        // The payload has 28 bytes with byte 2 set to 8, which comes back as DISPINFO_AstMode 8.
        int[] info = new int[28];
        info[2] = 8;
        byte[] display = frame(0x02, 0x82, info);
        byte[] version = frame(0xA1, 0x41, 0x09, 0x00, 4, 1, 2, 3, 4);
        // In mode 1 the display frame is ignored and the version frame answered; in mode 2 it is
        // the reverse.
        displayMode(1);
        receive(display, 20);
        receive(version, 20);
        assertNull(take("action.show.display.information"));
        assertTrue(take("action.response.get.display.version") != null);
        displayMode(2);
        receive(display, 20);
        receive(version, 20);
        assertEquals(8, take("action.show.display.information").getIntExtra("DISPINFO_AstMode", -1));
        assertNull(take("action.response.get.display.version"));
    }

    @Test
    public void theDecodersArithmetic() {
        displayMode(0);
        // sport trip: 1,234,567 cm, 3,725 s, average 25.3 km/h
        receive(frame(0xA1, 0x41, 0xA8, 0x01, 20, 0x00, 0x12, 0xD6, 0x87, 0, 0, 0x0E, 0x8D,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 253), 20);
        // The count byte 20 covers the data after the first two bytes. Distance is 0x0012D687
        // big-endian, time is 0x00000E8D, and the average is the last byte, 253, shown with one
        // decimal.
        Intent trip = take("action.response.get.display.sport");
        assertEquals("12.3", trip.getStringExtra("disp_sport_dist_str"));
        assertEquals("1H 2M 5S", trip.getStringExtra("disp_sport_time_str"));
        assertEquals("25.3", trip.getStringExtra("disp_sport_avg_spd_str"));

        int[] log = new int[3 + 54];
        log[0] = 0x98;
        log[1] = 0x02;
        log[2] = 54;
        log[3] = 0x23;
        log[4] = 0x05;                                 // 98,765,432 cm is odometer 9876 (0.1 km)
        log[5] = 0xE3;
        log[6] = 0x0A;
        log[7] = 0x78;
        receive(frame(0xA1, 0x41, log), 20);
        Intent errors = take("action.response.get.error.code");
        // The code 0x23 in the first node reads back as the decimal string "35".
        assertEquals("35", errors.getStringExtra("ERROR_CODE_L1"));
        assertEquals(9876, errors.getIntExtra("ERROR_CODE_ODO_L1", -1));
        // ERROR_CODE is 28 characters long, the same seven groups of four hex digits that
        // errorCodesMapToTheirMeanings sends.
        assertEquals(28, errors.getStringExtra("ERROR_CODE").length());

        receive(frame(0xA4, 0xC1, 50, 0, 0, 0x28, 0x23, 0xE0, 0x2E), 20);   // 9000 of 12000 mAh
        // Both capacities are little-endian: 0x28 0x23 is 0x2328 = 9000 and 0xE0 0x2E is 0x2EE0 =
        // 12000. The loss of 3000 out of 12000 shows as "25".
        assertEquals("25", take("action.response.get.battery.cap").getStringExtra("bat_cap_fcc_old"));
    }

    @Test
    public void errorCodesMapToTheirMeanings() {
        // The diagnostics screen is fed the broadcast directly, with no service or bike involved.
        ErrorActivity diagnostics = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        // codes 0x10 and 0x15 (unknown) in the first node, 0x71 in the seventh
        Intent answer = new Intent("action.response.get.error.code")
                .putExtra("ERROR_CODE", "0021" + "0000" + "0000" + "0000" + "0000" + "0000" + "0002");
        // Each group reads as a bitmask. 0x0021 sets bits 0 and 5, giving 0x10 and 0x15 (16 and
        // 21). 0x0002 in the seventh group sets bit 1, giving 0x71 (113).
        app.sendBroadcast(answer);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = diagnostics.findViewById(R.id.e_error_lv);
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            shown.put((String) row.get("error"), (String) row.get("mean"));
        }
        assertEquals(app.getString(R.string.e16), shown.get("16"));
        // A code with no meaning still gets a row, with the nodata string as its text.
        assertEquals(app.getString(R.string.nodata), shown.get("21"));
        assertEquals(app.getString(R.string.e113) + "\n" + app.getString(R.string.warning), shown.get("113"));
        // Only set bits make rows: three set bits give exactly three rows.
        assertEquals(3, shown.size());
    }

    @Test
    public void bikeDataBuildsItsThreePayloads() throws Exception {
        BikeInfoData info = new BikeInfoData();
        info.odo[0] = 5;
        info.odo[1] = 11;
        info.tripAvgPedalTorque[9] = 99;
        info.battChargeCount = 356;
        JSONObject infoPayload = BikeData.updateInfoData(info);
        assertEquals(11, infoPayload.getInt("odoL1"));
        assertEquals(99, infoPayload.getInt("tripAvgPedalTorqueL9"));
        // Index 0 of each level array is left out of the payload; keys run from L1 to L9.
        assertFalse(infoPayload.has("odoL0"));
        assertEquals(356, infoPayload.getInt("battChargeCount"));
        // The expected key count is 18 arrays of 9 levels each plus 6 single fields, 168 in all.
        assertEquals(18 * 9 + 6, infoPayload.length());

        BikeErrorData errors = new BikeErrorData();
        errors.odo[1] = 123;
        errors.errorCode[1] = "35";
        errors.errorCode[8] = "113";
        JSONArray logs = BikeData.updateLogs(errors).getJSONArray("logs");
        // The logs list holds 8 entries, for indices 1 to 8: errorCode[1] is the first entry and
        // errorCode[8] the last.
        assertEquals(8, logs.length());
        assertEquals("35", logs.getJSONObject(0).getString("errorCode"));
        assertEquals(123, logs.getJSONObject(0).getInt("odo"));
        assertEquals("113", logs.getJSONObject(7).getString("errorCode"));

        BikeUserData sample = new BikeUserData();
        sample.speed = 31;
        JSONObject user = BikeData.updateUserData(sample);
        assertEquals(1, user.getJSONArray("userData").length());
        JSONObject entry = user.getJSONArray("userData").getJSONObject(0);
        assertEquals(31, entry.getInt("speed"));
        // The one sample carries the same localUpdatedAt as the payload around it.
        assertEquals(user.getLong("localUpdatedAt"), entry.getLong("localUpdatedAt"));
    }

    @Test
    public void userInfoIsSavedAndReadBack() {
        SharedPreferences store = app.getSharedPreferences("server_user_table", 0);
        UserInfo saved = new UserInfo();
        saved.userEmail = "ann@mail.example";
        saved.userId = "aBcDe";
        saved.userBikeId = "RHX26A0000012345";
        // It is saved to and read from the same preferences file. Fields never set, such as
        // password and name, must also read back equal to what was saved.
        saved.saveServerUserInfo(store);
        UserInfo read = new UserInfo();
        read.getServerUserInfo(store);
        assertEquals("ann@mail.example", read.userEmail);
        assertEquals("aBcDe", read.userId);
        assertEquals("RHX26A0000012345", read.userBikeId);
        assertEquals(saved.userPassword, read.userPassword);
        assertEquals(saved.userName, read.userName);
    }
}
