/*
 * Runs the app's server calls and screens against a stub Server started before each test and
 * stopped after it, then checks both the request lines the stub logs and the replies the app acts
 * on. Helpers create a user through the API and store it in the "server_user_table" preferences,
 * find a login or sign-up dialog by one of its fields, type into it and press its buttons. The
 * tests cover the dashboard's login and sign-up flow, ride and diagnostics uploads, every
 * ServerComm call, the ServerApiActivity buttons and the weather display. The dialog tests depend
 * on press idling the main looper before the next dialog is looked for.
 */
package com.jallera.bluechen.rhino_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jallera.bluechen.rhino_app.ServerComm.BikeErrorData;
import com.jallera.bluechen.rhino_app.ServerComm.BikeInfoData;
import com.jallera.bluechen.rhino_app.ServerComm.BikeUserData;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiAccountManagement;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiBikeManagement;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiDiagnostics;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiResult;
import com.jallera.bluechen.rhino_app.ServerComm.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Phone;
import stubs.Server;

/** The account and bike server, reached where the code points. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest extends BikeCase {

    /**
     * The bike id that signedUp registers and that bikeRegisteredBy expects in the path of the
     * app's PUT request.
     */
    private static final String FRAME = "RHX26A0000012345";
    private Server server;

    @Before
    public void startServer() throws Exception {
        // A fresh server for each test, so users and bikes from one test never reach another.
        server = Server.start();
    }

    @After
    public void stopServer() {
        // The null check is needed because withoutTheWeatherServiceTheCityStillShows stops the
        // server itself and clears the field.
        if (server != null) {
            server.stop();
        }
    }

    private SharedPreferences account() {
        // The preferences file the stored user is saved to and read from; mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("server_user_table", 0);
    }

    /** A user signed up on the server and remembered by the app, with the bike registered. */
    private UserInfo signedUp() throws Exception {
        UserInfo user = new UserInfo();
        user.userEmail = "rider@mail.example";
        user.userPassword = "secret";
        user.userName = "Rider";
        // The id comes from the "id" field of the sign-up reply body, so the stored user matches
        // the server's record.
        user.userId = new JSONObject(ServerApiAccountManagement.postSignUp(user.userEmail, user.userPassword,
                user.userName).Data).getString("id");
        user.userBikeId = FRAME;
        // The user is stored first and the bike is then created straight through the API, not
        // through any screen.
        user.saveServerUserInfo(account());
        ServerApiBikeManagement.putCreateBikeInfoData(user.userEmail, user.userPassword, user.userId, FRAME);
        return user;
    }

    /** The login or sign-up dialog now on screen, found by one of its fields. */
    private AlertDialog dialogWith(int field) {
        // Dialogs can appear only after background work finishes, so this polls until a showing
        // dialog holds the field and then asserts it was found.
        Phone.waitFor(() -> showing(field) != null, 5000);
        AlertDialog dialog = showing(field);
        assertNotNull(dialog);
        return dialog;
    }

    private static AlertDialog showing(int field) {
        AlertDialog found = null;
        // When several showing dialogs hold the field, the last one shown wins, so a re-shown
        // login dialog takes the place of an earlier one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(field) != null) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    private boolean logged(String request) {
        // Iterates while holding the list's own monitor, so appends that lock the same list cannot
        // interleave with the scan.
        synchronized (server.requests) {
            for (String logged : server.requests) {
                if (logged.startsWith(request)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Fills in the sign-up dialog on screen and waits until the new account has registered the bike. */
    private void signUpAs(String name, String email) throws Exception {
        AlertDialog signUp = dialogWith(R.id.dSignName);
        type(signUp, R.id.dSignName, name);
        type(signUp, R.id.dSignEmail, email);
        type(signUp, R.id.dSignPassword, "pw");
        press(signUp, DialogInterface.BUTTON_POSITIVE);
        // Sign-up counts as done once the PUT registering FRAME under the stored id is logged;
        // that stored id must then equal the id the server gave this email.
        assertTrue(Phone.waitFor(() -> bikeRegisteredBy(email), 5000));
        assertEquals(server.user(email).getString("id"), account().getString("server_user_id", ""));
    }

    private boolean bikeRegisteredBy(String email) {
        // Built from the id now in preferences; until sign-up stores one, the path has an empty id
        // and cannot match the real registration.
        return logged("PUT /user/" + account().getString("server_user_id", "") + "/bike/" + FRAME + " " + email);
    }

    private static void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so the click's handlers, including any dismissal or new dialog
        // they post, run before the caller looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDashboardAsksForTheLoginSignsUpAndRegistersTheBike() throws Exception {
        // An existing account, so a login with the wrong password gets a 401 rather than a
        // missing-user reply.
        ServerApiAccountManagement.postSignUp("old@mail.example", "right", "Old");
        connect();
        Robolectric.buildActivity(DisplayActivity.class).setup();
        AlertDialog login = dialogWith(R.id.dLoginEmail);
        type(login, R.id.dLoginEmail, "old@mail.example");
        type(login, R.id.dLoginPassword, "wrong");
        press(login, DialogInterface.BUTTON_POSITIVE);
        // Waits for a login dialog other than the one just submitted, so the error is read from
        // the re-shown dialog.
        Phone.waitFor(() -> showing(R.id.dLoginEmail) != login && showing(R.id.dLoginEmail) != null, 5000);
        AlertDialog again = dialogWith(R.id.dLoginEmail);
        // The error text begins with the HTTP code followed by the server's JSON body.
        assertTrue(((TextView) again.findViewById(R.id.dLoginErrorMsg)).getText().toString()
                .startsWith("Error: 401, {\"message\":\"wrong email or password\"}"));

        // The negative button on the login dialog must lead to the sign-up dialog that signUpAs
        // fills in.
        press(again, DialogInterface.BUTTON_NEGATIVE);
        signUpAs("Ann", "ann@mail.example");
        assertNotNull(server.bike(account().getString("server_user_id", ""), FRAME));

        // Clearing the log leaves only what a second dashboard sends: with a stored account it
        // queries the user and registers the bike again, and it shows no login dialog.
        server.requests.clear();
        Robolectric.buildActivity(DisplayActivity.class).setup();
        assertTrue(Phone.waitFor(() -> bikeRegisteredBy("ann@mail.example"), 5000));
        assertTrue(logged("GET /user ann@mail.example"));
        assertNull(showing(R.id.dLoginEmail));
    }

    @Test
    public void mainActivityStartedDirectlySignsUpAndRegistersTheBike() throws Exception {
        connect();
        Robolectric.buildActivity(MainActivity.class).setup();
        press(dialogWith(R.id.dLoginEmail), DialogInterface.BUTTON_NEGATIVE);
        signUpAs("Bo", "bo@mail.example");
    }

    @Test
    public void theDashboardPostsTheRideEveryTenSecondsWhileTheBikeIsFast() throws Exception {
        UserInfo user = signedUp();
        // The speed is set before connecting, and the dashboard's speed field must then reach 30.
        bike.setSpeed(30);
        connect();
        DisplayActivity dashboard = Robolectric.buildActivity(DisplayActivity.class).setup().get();
        assertTrue(Phone.waitFor(() -> dashboard.speed == 30, 6000));
        // Ten seconds of main looper time must trigger a ride post, whose first userData sample
        // carries speed 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(Phone.waitFor(() -> server.bike(user.userId, FRAME).has("userData"), 3000));
        JSONObject sample = server.bike(user.userId, FRAME).getJSONArray("userData").getJSONObject(0);
        assertEquals(30, sample.getInt("speed"));
        // The sample's latitude must be 24.1477, the same value the weather toast shows, within
        // 0.001.
        assertEquals(24.1477, sample.getDouble("latitude"), 0.001);
    }

    @Test
    public void diagnosticsAndTheBikeProfileUploadToTheBikesRecord() throws Exception {
        UserInfo user = signedUp();
        // Error 0x23 must come back in the first log entry's errorCode as the decimal string "35".
        bike.raiseError(0x23);
        connect();
        Robolectric.buildActivity(ErrorActivity.class).setup();
        assertTrue(Phone.waitFor(() -> server.bike(user.userId, FRAME).has("logs"), 8000));
        JSONArray logs = server.bike(user.userId, FRAME).getJSONArray("logs");
        // The error screen uploads eight log entries, and the first carries odo 12345.
        assertEquals(8, logs.length());
        assertEquals("35", logs.getJSONObject(0).getString("errorCode"));
        assertEquals(12345, logs.getJSONObject(0).getInt("odo"));

        Robolectric.buildActivity(BikeActivity.class).setup();
        // The bike profile upload gets a 15 s limit, longer than the 8 s given to the logs.
        assertTrue(Phone.waitFor(() -> server.bike(user.userId, FRAME).has("battChargeCount"), 15000));
        JSONObject record = server.bike(user.userId, FRAME);
        assertEquals(356, record.getInt("battChargeCount"));
        assertEquals(3520, record.getInt("odoL8"));
        assertEquals(88, record.getInt("tripOdoL8"));
    }

    @Test
    public void eachServerCommCallReachesItsEndpointAndReturnsTheAnswer() throws Exception {
        String mail = "cy@mail.example", pass = "pw";
        // Calls each API once, in an order where later steps need earlier ones: sign-up gives 201
        // and the id, a repeat sign-up 400, a wrong password 401, an unknown email 404.
        ServerApiResult result = ServerApiAccountManagement.postSignUp(mail, pass, "Cy");
        assertEquals(201, result.Code);
        String id = new JSONObject(result.Data).getString("id");
        assertEquals(400, ServerApiAccountManagement.postSignUp(mail, pass, "Cy").Code);
        assertEquals(mail, new JSONObject(ServerApiAccountManagement.getQueryUserProfile(mail, pass).Data).getString("email"));
        assertEquals(401, ServerApiAccountManagement.getQueryUserProfile(mail, "bad").Code);
        assertEquals(200, ServerApiAccountManagement.putUpdateUserAccountInfo(mail, pass, "Cyril").Code);
        assertEquals("Cyril", server.user(mail).getString("name"));
        assertEquals(200, ServerApiAccountManagement.postForgotPassword(mail).Code);
        assertEquals(404, ServerApiAccountManagement.postForgotPassword("nobody@mail.example").Code);

        assertEquals(200, ServerApiBikeManagement.putCreateBikeInfoData(mail, pass, id, "B1").Code);
        BikeInfoData info = new BikeInfoData();
        // odo[3] set to 77 must come back from the bike query as odoL3.
        info.odo[3] = 77;
        assertEquals(200, ServerApiBikeManagement.putUpdateBikeInfoData(mail, pass, id, "B1", info).Code);
        assertEquals(201, ServerApiBikeManagement.postUpdateBikeUserData(mail, pass, id, "B1", new BikeUserData()).Code);
        assertEquals(201, ServerApiBikeManagement.postUpdateBikeLog(mail, pass, id, "B1", new BikeErrorData()).Code);
        JSONArray bikes = new JSONArray(ServerApiBikeManagement.getQueryBike(mail, pass, id).Data);
        assertEquals(77, bikes.getJSONObject(0).getInt("odoL3"));
        // Querying bikes under an id that isn't this user's gets 403.
        assertEquals(403, ServerApiBikeManagement.getQueryBike(mail, pass, "other").Code);
        assertEquals(200, ServerApiBikeManagement.deleteRemoveBike(mail, pass, id, "B1").Code);
        // The second delete gets 404 because the first one already removed B1.
        assertEquals(404, ServerApiBikeManagement.deleteRemoveBike(mail, pass, id, "B1").Code);
        assertTrue(logged("DELETE /user/" + id + "/bike/B1 " + mail));

        assertEquals(200, ServerApiDiagnostics.getPingServerAlive().Code);
        assertEquals(200, ServerApiDiagnostics.getPingDatabaseAlive().Code);
        assertEquals(200, ServerApiDiagnostics.putUploadClientAnalyticalInfo(mail, pass).Code);
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        // launchTimestamps must hold today's date as yyyyMMdd followed by six more digits,
        // anywhere in the logged requests.
        assertTrue(server.requests.toString().matches("(?s).*\"launchTimestamps\":\"" + today + "\\d{6}\".*"));
        assertEquals(201, ServerApiDiagnostics.postClientLogging(mail, pass).Code);
        assertEquals(200, ServerApiDiagnostics.putUploadAPNToken(mail, pass).Code);
        assertEquals(200, ServerApiDiagnostics.putUploadGCMRegID(mail, pass).Code);
        // The GCM upload sends the fixed clientId and regId values shown.
        assertTrue(logged("PUT /gcm_reg_id " + mail + " {\"clientId\":\"123456789\",\"regId\":\"regId_xxx\"}"));
    }
    @Test
    public void theServerApiScreenActsForTheAccountItSignsUp() throws Exception {
        ServerApiActivity screen = Robolectric.buildActivity(ServerApiActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.Text_Name)).setText("  ");
        // A name of only spaces must stop sign-up and move focus to the name field without sending
        // anything; the one-request check below depends on this.
        screen.findViewById(R.id.Button_SignUp).performClick();
        assertTrue(screen.findViewById(R.id.Text_Name).isFocused());
        ((EditText) screen.findViewById(R.id.Text_Email)).setText("dee@mail.example");
        ((EditText) screen.findViewById(R.id.Text_Name)).setText("Dee");
        screen.findViewById(R.id.Button_SignUp).performClick();
        assertTrue(Phone.waitFor(() -> server.user("dee@mail.example") != null
                && server.user("dee@mail.example").optString("id").equals(screen.mUserInfo.userId), 5000));
        // Only the sign-up request has been logged at this point.
        assertEquals(1, server.requests.size());

        int[] buttons = {R.id.Button_QueryUser, R.id.Button_UpdateACCInfo, R.id.Button_UpdateBikeInfo,
                R.id.Button_QueryBike, R.id.Button_UpdateBikeUser, R.id.Button_RemoveBike, R.id.Button_ForgotPassword,
                R.id.Button_PingServer, R.id.Button_PingDatabase, R.id.Button_UploadClientAnalyticalInfo,
                R.id.Button_ClientLogs, R.id.Button_UploadAPNToken, R.id.Button_UploadGCMRegID};
        // Paths are built from the user id and bike id the screen stored after signing up.
        String id = screen.mUserInfo.userId, bike = "/user/" + id + "/bike/" + screen.mUserInfo.userBikeId;
        String[] requests = {"GET /user dee", "PUT /user dee", "PUT " + bike + " dee", "GET /user/" + id + "/bikes dee",
                "POST " + bike + "/user-data dee", "DELETE " + bike + " dee", "POST /user/reset-password - {\"email\":\"dee",
                "GET /ping ", "GET /ping/db ", "PUT /analytics dee", "POST /log dee", "PUT /apn_token dee", "PUT /gcm_reg_id dee"};
        for (int i = 0; i < buttons.length; i++) {
            // Requests logged so far are the sign-up plus one per button pressed, so button i
            // makes the count i + 2, e.g. the first button brings it to 2.
            int sent = i + 2;
            screen.findViewById(buttons[i]).performClick();
            assertTrue(requests[i], Phone.waitFor(() -> server.requests.size() == sent, 3000));
            assertTrue(server.requests.get(sent - 1), server.requests.get(sent - 1).startsWith(requests[i]));
            // QueryBike runs after UpdateBikeInfo and before RemoveBike, so the bike exists here
            // and must be gone once the loop ends.
            if (buttons[i] == R.id.Button_QueryBike) {
                assertTrue(server.bike(id, screen.mUserInfo.userBikeId) != null);
            }
        }
        assertNull(server.bike(id, screen.mUserInfo.userBikeId));
        Phone.run(200);
        List<String> codes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("_ServerApiActivity")) {
            if (item.msg.startsWith("result.Code = ")) {
                // The prefix "result.Code = " is 14 characters long, so characters 14 to 16 hold
                // the three-digit status.
                codes.add(item.msg.substring(14, 17));
            }
        }
        // Fourteen codes: the sign-up's 201, then one per button in order, where the user-data and
        // client log posts give 201.
        assertEquals(Arrays.asList("201", "200", "200", "200", "200", "201", "200", "200", "200", "200", "200", "201",
                "200", "200"), codes);
    }
    @Test
    public void theDashboardShowsTheWeatherOfTheRidersCity() {
        // Stubs the weather for Taichung City with the condition Showers.
        server.setWeather("Taichung City", "Showers", 12);
        DisplayActivity dashboard = Robolectric.buildActivity(DisplayActivity.class).setup().get();
        // Waits for the conditions request, then lets results post and four seconds of looper time
        // pass before the views are read.
        assertTrue(Phone.waitFor(() -> logged("GET /currentconditions/v1/"), 3000));
        Phone.run(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Taichung City", text(dashboard, R.id.dp_city_tv));
        ImageButton weather = dashboard.findViewById(R.id.dp_weather_ib);
        // The weather button's image must be created from weather_c for this stubbed weather.
        assertEquals(R.drawable.weather_c, shadowOf(weather.getDrawable()).getCreatedFromResId());
        dashboard.d_weather_click(weather);
        // Tapping the weather button toasts the city, the condition and the position, one per
        // line.
        assertEquals("Taichung City\nShowers\nLat. = 24.1477\nLng. = 120.6736", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheWeatherServiceTheCityStillShows() {
        // The test stops the server and clears the field so stopServer does not stop it again.
        server.stop();
        server = null;
        DisplayActivity dashboard = Robolectric.buildActivity(DisplayActivity.class).setup().get();
        Phone.run(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Taichung City", text(dashboard, R.id.dp_city_tv));
        assertFalse(dashboard.isFinishing());
    }

    @Test
    public void whereNoAddressIsKnownTheDashboardSaysSo() {
        // Places the phone at 20.0, 130.0, where no address is expected; the weather tap must then
        // ask for GPS and network.
        Phone.setUp(app, 20.0, 130.0);
        DisplayActivity dashboard = Robolectric.buildActivity(DisplayActivity.class).setup().get();
        Phone.run(500);
        dashboard.d_weather_click(null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Please Open GPS & Network !"));
    }
}
