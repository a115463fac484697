/*
 * Drives Server through discovery, registration, login, API error handling, password change and
 * recovery, gateway listing, destination switching, keep-alive and error reporting, all from
 * inside the running app. Page.call runs each step on the app's side and returns its value or
 * rethrows its exception. Page.await waits for the JavaScript call the app makes to its page and
 * returns that call as text. A fresh activity wraps each test, but the static state of Server and
 * KeepAliveThread carries over from one test to the next. For example, the auth code set in a5 is
 * what a6 and a7 log in with.
 */
package it.dallatec.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import oracle.adfmf.Page;
import oracle.adfmf.framework.exception.AdfException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's jobs from the Container's start, against the gateway stand-in on the test LAN
 * (stubs/test-lan.sh). The page's part is played here; the steps share the stand-in's accounts, so
 * they run in order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {
    /**
     * GATEWAY and CLOUD are the addresses that discovery, the cloud lookup and the gateway list
     * are expected to report. SERIAL is the gateway serial the page and the list are expected to
     * show.
     */
    static final String GATEWAY = "10.214.42.2";
    static final String CLOUD = "10.214.42.3";
    static final String SERIAL = "A0B1C2D3E4F5";
    static final String MAIL = "anna@example.it";
    private ActivityController<?> controller;

    @Before
    public void start() {
        // A new activity each time, so a Container is running before any Server call is made.
        controller = Page.start();
    }

    @After
    public void stop() {
        // Going through pause, stop and destroy makes the Container queue its DEACTIVATE and STOP
        // lifecycle moves and shut down its executor.
        controller.pause().stop().destroy();
    }

    static String code(String loginBody) throws Exception {
        // Throws when the body has no "code" field, so calling it with no assert still checks that
        // a login succeeded.
        return new JSONObject(loginBody).getString("code");
    }

    @Test
    public void a1_discoveryFindsTheGatewayWithoutOwnerAndTheCloudIsReachable() throws Exception {
        // Before any registration, initialize returns false, the LAN gateway is chosen, no owner
        // is reported and the app is not remote.
        assertFalse(Page.call(Server::initialize));
        assertEquals(GATEWAY, Server.getIp());
        assertFalse(Server.isRegistered());
        assertFalse(Server.isRemote());
        // The cloud address is only checked once the page has been told that internet is
        // available, waiting up to 10 s for that.
        assertEquals("JavaConnection.setInternetAvailable(true)", Page.await("JavaConnection.setInternetAvailable", 10000));
        assertEquals(CLOUD, Server.remoteIp.getHostAddress());
    }

    @Test
    public void a2_registrationThenBackgroundDiscoverySwitchesOnlyForTheCurrentSerial() throws Exception {
        KeepAliveThread.stop = true; // no pings on the LAN until the login gives a code
        // A first registration answers 201 and the page completes it; the same mail again answers
        // 200 and the page is made to force a login.
        assertEquals(201, (int) Page.call(() -> Server.sendRegistration(MAIL, "pw1", "Colour?", "blue", "Pet?", "rex")));
        Page.await("Login.completedRegistration", 1000);
        assertEquals(200, (int) Page.call(() -> Server.sendRegistration(MAIL, "other", "Q", "a", "Q", "b")));
        Page.await("Login.setForceLogin", 1000);

        // Pointed at the cloud, background discovery tells the page the local serial but stays
        // remote with no server address, since currentMac does not match it yet.
        Page.call(() -> { Server.goToLoginme(); Server.startBackgroundInitialize(); return null; });
        assertEquals("JavaConnection.setJsLocalSerial(\"" + SERIAL + "\")", Page.await("JavaConnection.setJsLocalSerial", 10000));
        assertTrue(Server.isRemote());
        assertNull(Server.serverAddress);

        Server.currentMac = SERIAL;
        Page.call(() -> { Server.startBackgroundInitialize(); return null; });
        Page.await("JavaConnection.setJsLocalSerial", 10000);
        // Polls for at most 100 × 20 ms = 2 s for the switch back to the LAN.
        for (int i = 0; i < 100 && Server.isRemote(); i++)
            Thread.sleep(20);
        assertFalse(Server.isRemote());
        assertEquals(GATEWAY, Server.getIp());
        assertTrue(Server.isRegistered());
    }

    @Test
    public void a3_loginOnTheGatewayAndItsCodeIsAcceptedByPing() throws Exception {
        // A bad password gives the status "401" as the whole result; a good one gives the body
        // whose code then makes ping answer 200.
        assertEquals("401", Page.call(() -> Server.sendCredentials(MAIL, "wrong")));
        String body = Page.call(() -> Server.sendCredentials(MAIL, "pw1"));
        Page.call(() -> { Server.setAuthCode(code(body)); return null; });
        assertEquals("200", Page.call(() -> Server.httpRequest("POST", "/gateway/ping", ""))[0]);
    }

    @Test
    public void a4_apiCallsGive404And401WithTheLogoutPromptAndRetryALostNetwork() throws Exception {
        // An unknown API answers 404 with an empty JSON body and no prompt to the page.
        assertArrayEquals(new String[] { "404", "{}" }, Page.call(() -> Server.httpRequest("POST", "/no/such/api", "")));
        // A 401 from an API shows the authentication message and asks the page to confirm the
        // logout.
        String[] refused = Page.call(() -> Server.httpRequest("POST", "/gateway/listMyGateways.php", "email=" + MAIL + "&psswd=x"));
        assertEquals("401", refused[0]);
        assertEquals("PopUp.displayMessage(\"Errore di autenticazione con il gateway, verrai riportato al login\")",
                     Page.await("PopUp.displayMessage", 1000));
        Page.await("ButtonsFunctions.confirmLogout", 1000);

        // Requests to this destination get no answer in these tests: logout yields null, and other
        // calls yield status "0" with an empty body.
        Page.call(() -> { Server.changeDestination(GATEWAY, "14199", SERIAL); return null; });
        assertNull(Page.call(() -> Server.httpRequest("POST", "/users/logout.php", ""))); // lost too, after its retry
        long begin = System.currentTimeMillis();
        assertArrayEquals(new String[] { "0", "{}" }, Page.call(() -> Server.httpRequest("POST", "/lights/state", "")));
        // The failed call must take at least 2000 ms before it gives up and shows the interruption
        // message.
        assertTrue(System.currentTimeMillis() - begin >= 2000);
        assertEquals("PopUp.displayMessage(\"La connessione con il gateway \u00e8 stata interrotta, verrai riportato al login\")",
                     Page.await("PopUp.displayMessage", 1000));
        Page.await("ButtonsFunctions.confirmLogout", 1000);
        // Back on the LAN, so the next test starts from a known destination.
        Page.call(() -> { Server.goToLAN(); return null; });
    }

    @Test
    public void a5_passwordChangeAndRecoveryOnTheCloud() throws Exception {
        Page.call(() -> { Server.changeDestination(GATEWAY, "14199", SERIAL); return null; }); // no salt to be had
        // Both calls return null at this destination; they only succeed once the app is on the
        // cloud.
        assertNull(Page.call(() -> Server.updatePsw(MAIL, "pw2", "pw1")));
        assertNull(Page.call(() -> Server.pswRecovery(MAIL, "pw3", "rex", 2)));
        Page.call(() -> { Server.goToLoginme(); return null; });
        // Changing pw1 to pw2 works once; the same call with the stale old password gives 401 and
        // leaves currentPsw at pw2.
        assertEquals("200", Page.call(() -> Server.updatePsw(MAIL, "pw2", "pw1"))[0]);
        assertEquals("401", Page.call(() -> Server.updatePsw(MAIL, "pw9", "pw1"))[0]);
        assertEquals("pw2", Server.currentPsw);
        // The old password is now refused, and the new one must yield a login code.
        assertEquals("401", Page.call(() -> Server.sendCredentials(MAIL, "pw1")));
        code(Page.call(() -> Server.sendCredentials(MAIL, "pw2")));

        // Recovery with answer "rex" to question 2 sets pw3; its login code becomes the auth code
        // that later tests rely on.
        assertEquals("200", Page.call(() -> Server.pswRecovery(MAIL, "pw3", "rex", 2))[0]);
        String body = Page.call(() -> Server.sendCredentials(MAIL, "pw3"));
        Page.call(() -> { Server.setAuthCode(code(body)); return null; });
    }

    @Test
    public void a6_listOfGatewaysComesFromTheCloud() throws Exception {
        // The result is a status plus a JSON array body, and its first entry must describe the
        // gateway found on the LAN.
        String[] list = Page.call(() -> Server.listGateways(MAIL));
        assertEquals("200", list[0]);
        JSONObject gateway = new JSONArray(list[1]).getJSONObject(0);
        assertEquals(SERIAL, gateway.getString("serial"));
        assertEquals(GATEWAY, gateway.getString("ip"));
        assertEquals("14143", gateway.getString("port"));
    }

    @Test
    public void a7_switchingBetweenRemoteGatewayLanAndCloud() throws Exception {
        // The gateway address is kept but the app is marked remote; ping still answers 200 there,
        // and again after goToLoginme clears serverAddress.
        Page.call(() -> { Server.setRemoteInfo(GATEWAY, "14143"); Server.switchToRemote(); return null; });
        assertTrue(Server.isRemote());
        assertEquals(GATEWAY, Server.getIp());
        assertEquals("200", Page.call(() -> Server.httpRequest("POST", "/gateway/ping", ""))[0]);
        Page.call(() -> { Server.goToLoginme(); return null; });
        assertTrue(Server.isRemote());
        assertNull(Server.serverAddress);
        assertEquals("200", Page.call(() -> Server.httpRequest("POST", "/gateway/ping", ""))[0]);
        // goToLAN ends remote mode and brings back the LAN gateway address.
        Page.call(() -> { Server.goToLAN(); return null; });
        assertFalse(Server.isRemote());
        assertEquals(GATEWAY, Server.getIp());
    }

    @Test
    public void a8_keepAliveGivesUpAfterThreeRefusedPings() throws Exception {
        KeepAliveThread.failureCount = 2; // two pings lost earlier: the next good one starts the count again
        // Polls for up to 400 × 20 ms = 8 s for a good ping to reset the count to 0.
        for (int i = 0; i < 400 && KeepAliveThread.failureCount > 0; i++)
            Thread.sleep(20);
        assertEquals(0, KeepAliveThread.failureCount);
        // With a code the server refuses, pings fail; the keep-alive then calls initialize(null)
        // on the page, sets its stop flag and clears serverAddress.
        Page.call(() -> { Server.setAuthCode("not the login code"); return null; });
        assertEquals("initialize(null)", Page.await("initialize", 20000));
        assertTrue(KeepAliveThread.stop);
        assertNull(Server.serverAddress);
    }

    @Test
    public void a9_messagesReachThePageAndErrorsAreThrown() throws Exception {
        // Errors, log lines and info each go to a different page function: displayMessage,
        // console.log and handleJavaError.
        Page.call(() -> {
            ErrorHandler.handleError("Attenzione");
            ErrorHandler.logMessage("log");
            ErrorHandler.handleInfo("info");
            return null;
        });
        assertEquals("PopUp.displayMessage(\"Attenzione\")", Page.await("PopUp.displayMessage", 1000));
        assertEquals("console.log(\"log\")", Page.await("console.log", 1000));
        assertEquals("PopUp.handleJavaError(\"info\")", Page.await("PopUp.handleJavaError", 1000));
        // A Throwable passed to handleError comes back out as an AdfException with severity ERROR,
        // and its message starts with the exception's own text.
        AdfException e = assertThrows(AdfException.class, () -> Page.call(() -> {
            ErrorHandler.handleError(new java.io.IOException("disk"));
            return null;
        }));
        assertEquals("ERROR", e.getSeverity());
        assertTrue(e.getMessage().startsWith("java.io.IOException: disk"));

        // A cost of 4 keeps hashing fast. With a salt, hashPsw must match BCrypt.hashpw; without
        // one, it must give a hash that checkpw accepts.
        String salt = BCrypt.gensalt(4);
        assertEquals(BCrypt.hashpw("pw", salt), Server.hashPsw("pw", salt));
        assertTrue(BCrypt.checkpw("pw", Server.hashPsw("pw")));
    }
}
