/*
 * Runs OMUserManager against a UserService that is created before each test with token t0k3n and
 * seeded with three users: bob and ann in division 7, carl in division 9, and ann managed by bob.
 * Each test checks the request line the service received (method, path and encoded query) and the
 * users parsed from the reply. The last test instead serves a bare {} from its own local
 * HttpServer. The service is stopped after each test.
 */
package oracle.idm.mobile.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.OMToken;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UserService;

@RunWith(RobolectricTestRunner.class)
public class OMUserManagerTest {
    private UserService service;
    private OMUserManager manager;

    /**
     * Builds a map from alternating names and values. The insertion order is kept, so the
     * searchparam order in the expected URLs follows the argument order. An odd number of
     * arguments makes nameValues[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    static Map<String, String> map(String... nameValues) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2)
            map.put(nameValues[i], nameValues[i + 1]);
        return map;
    }

    /**
     * Wraps the base URL in a security service and pairs it with the given token, so each test can
     * aim a manager at any server.
     */
    static OMUserManager managerOf(URL url, String token) {
        return new OMUserManager(new OMMobileSecurityService(url), new OMToken(token));
    }

    @Before
    public void createUsers() throws Exception {
        service = new UserService("t0k3n");
        manager = managerOf(service.getBaseUrl(), "t0k3n");
        assertTrue(manager.createUser(map("uid", "bob", "cn", "Bob Ross", "divisionId", "7")));
        assertEquals("POST /people/", service.lastRequest);
        assertTrue(manager.createUser(map("uid", "ann", "cn", "Ann Lee", "divisionId", "7", "manager", "bob", "mail", "ann@x")));
        assertTrue(manager.createUser(map("uid", "carl", "cn", "Carl Orr", "divisionId", "9")));
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void searchUsersCombinesTheFilterFetchesTheAttributesAndPages() throws Exception {
        // With false, the filter is sent as SimpleAND, and the two attributes are joined by a
        // comma, encoded as %2C. Of the two users in division 7, this page of size 1 at position 2
        // holds only Ann. Her mail is null because it was not fetched.
        List<OMUser> page = manager.searchUsers(map("divisionId", "7"), Arrays.asList("cn", "divisionId"), 2, 1, false);
        assertEquals("GET /people/?searchparam.divisionId=7&searchFilter=SimpleAND&attrsToFetch=cn%2CdivisionId&pagePos=2&pageSize=1",
                     service.lastRequest);
        assertEquals(1, page.size());
        assertEquals("Ann Lee", page.get(0).getAttribute("cn"));
        assertNull(page.get(0).getAttribute("mail"));

        // With true, the filter becomes SimpleOR, and the space in "Carl Orr" is encoded as +.
        // Null attributes and zero paging leave attrsToFetch, pagePos and pageSize out of the
        // query. Carl matches on his name alone, since no one is in division 8.
        List<OMUser> either = manager.searchUsers(map("cn", "Carl Orr", "divisionId", "8"), null, 0, 0, true);
        assertEquals("GET /people/?searchparam.cn=Carl+Orr&searchparam.divisionId=8&searchFilter=SimpleOR", service.lastRequest);
        assertEquals(1, either.size());
        assertEquals("carl", either.get(0).getAttribute("uid"));
    }

    @Test
    public void searchUserPrefetchesTheManagerAndGivesNullForNoResponse() throws Exception {
        // The list must be mutable because prefetching appends "manager" to the caller's own list.
        // A bare Arrays.asList is fixed-size and would reject the append.
        List<String> attributes = new ArrayList<String>(Arrays.asList("cn"));
        OMUser ann = manager.searchUser("ann", attributes, true);
        assertEquals("GET /people/ann?attrsToFetch=cn%2Cmanager&prefetch=manager", service.lastRequest);
        // With prefetch, the manager attribute comes back as a JSON object holding Bob's fetched
        // fields. Without prefetch (below), it is just the uid "bob".
        assertEquals("Bob Ross", ((JSONObject) ann.getAttribute("manager")).getString("cn"));
        assertEquals(Arrays.asList("cn", "manager"), attributes);
        assertEquals("bob", manager.searchUser("ann", null, false).getAttribute("manager"));
        assertNull(manager.searchUser("nobody", null, false));
    }

    @Test
    public void modifyUserThenDeleteUser() throws Exception {
        // The second argument sets telephone and the fourth sets mail; the null mobile comes back
        // as an empty string.
        OMUser ann = manager.modifyUser("ann", "555-1234", null, "ann@y", null);
        assertEquals("PUT /people/ann", service.lastRequest);
        assertEquals("555-1234", ann.getAttribute("telephone"));
        assertEquals("", ann.getAttribute("mobile"));
        assertEquals("ann@y", ann.getAttribute("mail"));
        assertNull(manager.modifyUser("nobody", "555-1234", null, null, null));
        assertTrue(manager.deleteUser("ann"));
        assertEquals("DELETE /people/ann", service.lastRequest);
    }

    @Test
    public void searchFailsOnAResponseWithoutElements() throws Exception {
        // Port 0 lets the system pick a free port. The declared length of 2 matches the two bytes
        // of "{}".
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        other.start();
        try {
            URL url = new URL("http://127.0.0.1:" + other.getAddress().getPort());
            // A reply of {} has no elements, so even a search with no filter, no attributes and no
            // paging must throw OMMobileSecurityException.
            assertThrows(OMMobileSecurityException.class, () -> managerOf(url, "t0k3n").searchUsers(null, null, 0, 0, false));
        } finally {
            other.stop(0);
        }
    }
}
