/*
 * Holds the app's connection state in static fields and makes every call to a gateway. The target
 * is either a LAN gateway found by UDP broadcast or the cloud host over HTTPS on port 443.
 * initialize starts discovery and falls back to the cloud if nothing answers within 3 s.
 * httpRequest is the single synchronized HTTP path: it adds the hashed auth code and stored
 * cookies and maps network and HTTP errors to status strings. Login, password change and recovery
 * first fetch a bcrypt salt from the server and send hashed values. changeDestination, goToLAN and
 * goToLoginme switch the target.
 */
package it.dallatec.mobile;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;

import org.mindrot.jbcrypt.BCrypt;

public class Server {
    
    //FINAL PARAMETERS
    public static final int UDP_PORT = 14142;
    public static final int STANDARD_TCP_PORT = 14143;
    /**
     * Changed by changeDestination and reset to the standard port whenever the LAN gateway becomes
     * the target.
     */
    public static int tcpPort = Server.STANDARD_TCP_PORT;
    
    public static volatile String remoteAddress = "www.gateway-cloud.example";
    /**
     * LoginmeIPThread holds this while it resolves remoteIp. httpRequest and changeDestination
     * only test isLocked; they never acquire it.
     */
    public static volatile ReentrantLock remoteIpLock = new ReentrantLock();
    public static volatile InetAddress remoteIp = null;
    /**
     * Null means there is no direct target, so httpRequest sends to the cloud host name on 443.
     * The discovery waits poll this field.
     */
    public static volatile InetAddress serverAddress = null;
    /**
     * The last gateway that answered discovery; goToLAN and failed destination changes fall back
     * to it.
     */
    public static volatile InetAddress localServer = null;
    
    public static boolean registered = true;
    public static volatile boolean remote = false;
    /**
     * Filled from the first response's Set-Cookie header and not replaced later.
     */
    public static List<String> cookies;
    public static volatile String currentMail = "";
    public static volatile String currentPsw = "";
    public static volatile String currentMac = "";
    /**
     * A bcrypt hash made with lastSaltUsed and appended as code= to every request.
     */
    public static volatile String authCode = ""; //Hashed
    public static volatile String lastSaltUsed = "";
    /**
     * Limits each network failure to one delayed retry.
     */
    private static volatile boolean disconnectedOnce = false;
    
    public static volatile String remoteGatewayIp = "";
    public static volatile String remoteGatewayPort = "";

    public static volatile boolean ignoreDisconnections = false;

    public static boolean initialize() {
        ErrorHandler.logMessage("Inizio Initialize");
        Server.serverAddress = null;
        ErrorHandler.logMessage("serverAddress = null");
        new InitializerThread().start();
        ErrorHandler.logMessage("new InitializerThread().start()");
        // The busy-wait polls serverAddress, which ResponseHandlerThread sets. InitializerThread's
        // own discovery wait runs longer, up to 5 s, but this method stops waiting at 3 s.
        long timeToWait = System.currentTimeMillis() + 3000; //Wait up to 3 seconds for the discovery to find a server
        int time = 0;
        while (System.currentTimeMillis() < timeToWait) {
            time += 1;
            if(Server.serverAddress != null) break; //Server has been found
        }
        // If nothing answered in time, the cloud host becomes the target.
        ErrorHandler.logMessage("Terminato discovery");
        //Here we've finished initializing/the time for initialization has expired
        if(Server.serverAddress == null)
            Server.goToLoginme();
        // True only when a LAN gateway answered and its last reply was 200; after the cloud
        // fallback remote is true, so the result is false.
        return (!Server.remote && Server.registered);
    }

    /**
     * Synchronized: One call at time, please!
     * @param method
     * @param request
     * @return String[] {HTTPCode, Payload}
     */
    public static synchronized String[] httpRequest(String method, String request, String urlParameters) {
        // Builds the URL from the current target, sends the request, and returns {status, body}.
        // Network errors give {"0","{}"}, 404 gives {"404","{}"} and other HTTP errors give
        // {code,"{}"}. A failed logout returns null, and unexpected errors leave by an
        // AdfException.
        String responseMessage = null;

        InetAddress volatileRemoteIp = null;

        // Clearing the password before sending stops KeepAliveThread from pinging even when the
        // logout request fails.
        if (request.equals("/users/logout.php")) Server.currentPsw = "";

        // During the IP lookup volatileRemoteIp stays null, so the remote-IP comparison below
        // cannot match. A firmware check then answers 304 without touching the network.
        if(Server.remoteIpLock.isLocked()) {
            if (request.equals("/firmware/checkUpdate.php")) {
                return new String[] {"304", ""};
            }
        } else {
            volatileRemoteIp = Server.remoteIp;
        }

        HttpURLConnection connection = null;
        int responseCode = 0;
        boolean useRemote = false;
        try {
            // For example, "email=a" becomes "email=a&code=" followed by the URL-encoded hash; an
            // empty parameter string gets only the code.
            if (urlParameters.isEmpty()) {
                urlParameters = "code=" + URLEncoder.encode(Server.authCode, "UTF-8");
            } else {
                urlParameters += "&code=" + URLEncoder.encode(Server.authCode, "UTF-8");
            }
            // Account-level endpoints always go to the cloud. The cloud is also used when there is
            // no direct target or when the target is the cloud's resolved IP.
            if(request.equals("/gateway/listMyGateways.php") || request.equals("/gateway/removeGateway.php") || request.equals("/users/askPasswordRecovery.php") || request.equals("/users/passwordRecover.php") || Server.serverAddress == null || Server.serverAddress.equals(volatileRemoteIp)) {
                useRemote = true;
            }
            URL url = new URL("https://" + (useRemote ? Server.remoteAddress : Server.serverAddress.getHostAddress()) + ":" + (useRemote ? "443" : Server.tcpPort) + request);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(2000);

            if(cookies != null) {
                for(String cookie : cookies) {
                    // Only the name=value part before the first semicolon is sent back; attributes
                    // such as Path are dropped.
                    connection.addRequestProperty("Cookie", cookie.split(";", 2)[0]);
                }
            }

            if(method.equals("POST")) {
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.close();
            }
            
            // Cookies are captured from the first response that carries them and kept for all
            // later calls.
            if(cookies == null) cookies = connection.getHeaderFields().get("Set-Cookie");

            responseCode = connection.getResponseCode();

            // HttpURLConnection throws from getInputStream on error statuses, which sends 404 and
            // other failures to the catch blocks below.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer responseBuilder = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) responseBuilder.append(inputLine);
            in.close();
            responseMessage = responseBuilder.toString();
            String[] returnValue = new String[2];
            returnValue[0] = Integer.toString(responseCode);
            returnValue[1] = responseMessage;
            return returnValue;
        } catch(SocketTimeoutException | SocketException | UnknownHostException e) { //No network

            // The first failure waits 2 s and calls itself once; synchronized is reentrant, so the
            // nested call proceeds. The flag makes the nested call skip this branch, and finally
            // resets it for the next request.
            if (!disconnectedOnce) {
                disconnectedOnce = true;
                ErrorHandler.logMessage("disconnected?" + request);

                long timeToWait = System.currentTimeMillis() + 2000;
                int time = 0;
                while (System.currentTimeMillis() < timeToWait) {
                    time++;
                }
                try { return Server.httpRequest(method, request, urlParameters); } finally { disconnectedOnce = false; }
            }
            if (request.equals("/users/logout.php")) {
                return null;
            }

            ErrorHandler.logMessage("Yep, disconnected. " + request);
            // Login, salt and ping failures are left for their callers. Any other request tells
            // the user and triggers a logout in the front end.
            if(!request.equals("/users/getSalt.php") && !request.equals("/users/login.php") && !request.equals("/gateway/ping")) {
                ErrorHandler.handleError("La connessione con il gateway è stata interrotta, verrai riportato al login");

                AdfmfContainerUtilities.invokeContainerJavaScriptFunction("it.dallatec.mainFeature",
                        "ButtonsFunctions.confirmLogout", new Object[]{});
            }
            return new String[] {"0", "{}"};
        } catch(FileNotFoundException e) {
            // getInputStream reports a 404 as FileNotFoundException.
            ErrorHandler.logMessage("404 on " + request + " / " + e.getMessage());
            return new String[] {"404", "{}"};
        } catch(Exception e) {
            if(e.getMessage().contains("HTTP response code")) {
                ErrorHandler.logMessage(e.getMessage());
                // Takes characters 36 to 38 of the message as the status code. With a message like
                // "Server returned HTTP response code: 401 for URL: …" that gives 401.
                String errorCode = e.getMessage().substring(36, 39);
                // A 401 on an authenticated call means the session is invalid, so the front end is
                // sent back to login.
                if(!request.equals("/users/getSalt.php") && !request.equals("/users/login.php") && !request.equals("/gateway/ping") && !request.equals("/users/logout.php") && errorCode.equals("401")) {
                    ErrorHandler.logMessage("401 on " + request);
                    ErrorHandler.handleError("Errore di autenticazione con il gateway, verrai riportato al login");
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction("it.dallatec.mainFeature",
                            "ButtonsFunctions.confirmLogout", new Object[]{});
                }
                return new String[] {errorCode, "{}"};
            } else {
                ErrorHandler.logMessage(e.getClass().getName());
                // handleError throws an AdfException here, so unexpected errors leave the method
                // by exception rather than by the null below.
                ErrorHandler.handleError(e);
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    /**
     * Broadcasts the request to each IPv4 broadcast address on wlan interfaces, then waits up to 5
     * s for ResponseThread to set serverAddress. Replies go to the listener port inside the
     * request, not to this socket, which try-with-resources closes. A send failure throws through
     * handleError and skips the remaining addresses.
     */
    public static void serverDiscovery(String request, String response) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            byte[] sendData = request.getBytes();
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            List<InterfaceAddress> addresses = new LinkedList<InterfaceAddress>();
            List<NetworkInterface> interfacesList = Collections.list(interfaces);

            ErrorHandler.logMessage(interfacesList.toString());
            // Only interfaces whose name contains wlan are used; others get no broadcast.
            for(NetworkInterface ni : interfacesList) {
                if(ni.getName().contains("wlan"))
                    addresses.addAll(ni.getInterfaceAddresses());
            }
            ErrorHandler.logMessage(addresses.toString());
            for(InterfaceAddress interfaceAddress : addresses) {
                InetAddress broadcast = interfaceAddress.getBroadcast();
                if(broadcast == null) continue; //Maybe ipv6
                try {
                    DatagramPacket packet = new DatagramPacket(sendData, sendData.length, broadcast, UDP_PORT);
                    socket.send(packet);
                } catch (IOException e) {
                    ErrorHandler.handleError(e);
                }
            }
            long timeToWait = System.currentTimeMillis() + 5000;
            int time = 0;
            while (System.currentTimeMillis() < timeToWait) {
                time += 1;
                if(Server.serverAddress != null) break;
            }
        } catch (IOException e) {
            ErrorHandler.handleError(e);
        }

    }

    public static String getIp() {
        // Needs a target; with serverAddress null this throws NullPointerException.
        return Server.serverAddress.getHostAddress();
    }

    /**
     * Uses the remote gateway address and port last stored by setRemoteInfo, keeping the current
     * serial.
     */
    public static void switchToRemote() {
        Server.remote = true;
        ErrorHandler.logMessage("Switching to remote: " + Server.remoteGatewayIp + ":" + Server.remoteGatewayPort + "/" + Server.currentMac);
        changeDestination(Server.remoteGatewayIp, Server.remoteGatewayPort, Server.currentMac);
    }

    public static void setRemoteInfo(String ip, String port) {
        Server.remoteGatewayIp = ip;
        Server.remoteGatewayPort = port;
    }

    public static void startBackgroundInitialize() {
        ErrorHandler.logMessage("Inizio BgInitialize");
        new InitializerThread(true).start();
    }

    /**
     * A pair of -1 values restores the LAN gateway. The cloud host name is refused while its IP
     * lookup holds the lock. For the cloud host, serverAddress ends as null so httpRequest uses
     * the host name. For example, remoteAddress with port 443 gives serverAddress null and tcpPort
     * 443. Any failure, such as an unresolvable name or a bad port, falls back to the LAN gateway
     * and standard port and leaves currentMac unchanged.
     */
    public static void changeDestination(String ip, String port, String mac) {
        try {
            if(ip.equals("-1") && port.equals("-1")) {
                Server.serverAddress = Server.localServer;
                Server.tcpPort = Server.STANDARD_TCP_PORT;
            } else {
                if(ip.equals(Server.remoteAddress) && Server.remoteIpLock.isLocked()) throw new Exception();
                Server.serverAddress = InetAddress.getByName(ip);
                Server.tcpPort = Integer.parseInt(port);
                if(ip.equals(Server.remoteAddress)) Server.serverAddress = null;
            }
            Server.currentMac = mac;
        } catch (Exception e) { Server.serverAddress = Server.localServer; Server.tcpPort = Server.STANDARD_TCP_PORT; }
    }

    /**
     * Stores mail and password before the call. A 201 reports completed registration and a 200
     * asks the front end to force a login. Other codes, including 0 after a network failure, show
     * an INFO popup. The parsed code is returned.
     */
    public static int sendRegistration(String mail, String psw, String Q1, String A1, String Q2, String A2) {
        int statusCode = 0;
        try {
            Server.currentPsw = psw;
            Server.currentMail = mail;
            String[] res = Server.httpRequest("POST", "/users/register", "email=" + URLEncoder.encode(mail, "UTF-8") +
                    "&psswd=" + URLEncoder.encode(psw, "UTF-8") + "&question1=" + URLEncoder.encode(Q1, "UTF-8") +
                    "&answer1=" + URLEncoder.encode(A1, "UTF-8") + "&question2=" + URLEncoder.encode(Q2, "UTF-8") +
                    "&answer2=" + URLEncoder.encode(A2, "UTF-8"));
            statusCode = Integer.parseInt(res[0]);
            if (statusCode == 201) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction("it.dallatec.mainFeature",
                        "Login.completedRegistration", new Object[] {});
            } else if (statusCode == 200) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction("it.dallatec.mainFeature",
                        "Login.setForceLogin", new Object[] {});
            } else
                ErrorHandler.handleError("Errore di connessione, per favore riprovare");

        } catch (Exception e) {
            ErrorHandler.handleError(e);
        }
        return statusCode;
    }

    public static void setAuthCode(String code) {
        // Uses the salt saved by the last sendCredentials, so a login must come first.
        Server.authCode = BCrypt.hashpw(code, Server.lastSaltUsed);
    }

    public static void goToLoginme() {
        changeDestination(Server.remoteAddress, "443", "");
        Server.remote = true;
        // registered is forced true so the cloud path is not treated as unregistered.
        Server.registered = true;
    }

    public static void goToLAN() {
        changeDestination("-1", "-1", "");
        Server.remote = false;
    }

    /**
     * Fetches the user's salt, hashes the password with it and posts the login. On 200 it returns
     * the response body; otherwise it returns the status code as text. Exceptions go to
     * handleError, which rethrows them.
     */
    public static String sendCredentials(String mail, String psw) {
        try {
            ErrorHandler.logMessage("sendCredentials to: " + (Server.serverAddress == null ? "?" : Server.serverAddress.getHostAddress()));
            String[] saltRes = Server.httpRequest("POST", "/users/getSalt.php", "email=" + URLEncoder.encode(mail, "UTF-8"));
            String salt = saltRes[1];
            // A reply that is not a 29-character bcrypt salt, such as "{}" after a network error,
            // is replaced by a random salt so hashing still succeeds.
            if(salt.length() != 29) salt = BCrypt.gensalt();
            // setAuthCode later hashes with this same salt.
            Server.lastSaltUsed = salt;
            String hashedPsw = BCrypt.hashpw(psw, salt);
            Server.currentPsw = psw;
            Server.currentMail = mail;
            String[] res = Server.httpRequest("POST", "/users/login.php", "email=" + URLEncoder.encode(mail, "UTF-8") + "&psswd=" + URLEncoder.encode(hashedPsw, "UTF-8"));
            int statusCode = Integer.parseInt(res[0]);
            if(statusCode == 200) {
                // Restarts pinging after KeepAliveThread stopped itself on lost contact.
                KeepAliveThread.stop = false;
                return res[1];
            }
            else return Integer.toString(statusCode);
        } catch(Exception e) {
            ErrorHandler.handleError(e);
        }
        return "";
    }

    public static String hashPsw(String psw, String salt) {
        return BCrypt.hashpw(psw, salt);
    }

    public static String hashPsw(String psw) {
        // Generates a new salt with a bcrypt cost of 12.
        return hashPsw(psw, BCrypt.gensalt(12));
    }

    /**
     * Both passwords are hashed with the server's salt, with no length check. An invalid salt
     * raises IllegalArgumentException and returns null. On 200 the stored password becomes the new
     * plain password.
     */
    public static String[] updatePsw(String mail, String newPsw, String oldPsw) {
        try {
            String psw = newPsw;
            String[] saltRes = Server.httpRequest("POST", "/users/getSalt.php", "email=" + URLEncoder.encode(mail, "UTF-8"));
            String salt = saltRes[1];
            oldPsw = BCrypt.hashpw(oldPsw, salt);
            newPsw= BCrypt.hashpw(newPsw, salt);
            String[] res = Server.httpRequest("POST", "/users/updatePassword.php", "email=" + URLEncoder.encode(mail, "UTF-8") + "&old_psswd=" + URLEncoder.encode(oldPsw, "UTF-8") + "&new_psswd=" + URLEncoder.encode(newPsw, "UTF-8"));
            if (res != null && res[0].equals("200")) Server.currentPsw = psw;
            return res;
        } catch(UnsupportedEncodingException | IllegalArgumentException e) { //IllegalArgumentException: no salt was had
            return null;
        }
    }

    /**
     * Sets currentPsw before sending, whatever the outcome. The security answer is hashed with the
     * same salt as the password. The field name is q plus the number, so q=2 sends &q2=<hash>.
     */
    public static String[] pswRecovery(String user, String psswd, String answ, int q) {
        String res[] = null;
        try {
            Server.currentPsw = psswd;
            String[] saltRes = Server.httpRequest("POST", "/users/getSalt.php", "email=" + URLEncoder.encode(user, "UTF-8"));
            String salt = saltRes[1];
            String hashedPsw = BCrypt.hashpw(psswd, salt);
            String hashedAns = BCrypt.hashpw(answ, salt);
            // The log line leaves out both hashes.
            ErrorHandler.logMessage("/users/passwordRecover.php?" + "email=" + URLEncoder.encode(user, "UTF-8") + "&q" + q);
            res = Server.httpRequest("POST", "/users/passwordRecover.php", "email=" + URLEncoder.encode(user, "UTF-8") + "&psswd=" + URLEncoder.encode(hashedPsw, "UTF-8") + "&q" + q + "=" + URLEncoder.encode(hashedAns, "UTF-8"));
        } catch(UnsupportedEncodingException | IllegalArgumentException ue) {} //IllegalArgumentException: no salt was had
        return res;
    }

    public static boolean isRemote() {
        return Server.remote;
    }

    public static void setRemote(boolean r) {
        Server.remote = r;
    }

    /**
     * Marks the connection remote for the duration of the call and restores the previous value in
     * finally, even on failure. The password hash comes from currentPsw, so a login in this
     * session must come first.
     */
    public static String[] listGateways(String mail) {
        boolean wasRemote = Server.remote;
        try {
            Server.remote = true;
            String[] saltRes = Server.httpRequest("POST", "/users/getSalt.php", "email=" + URLEncoder.encode(mail, "UTF-8"));
            String salt = saltRes[1];
            if(salt.length() != 29) salt = BCrypt.gensalt();
            String hashedPsw = BCrypt.hashpw(Server.currentPsw, salt);
            return Server.httpRequest("POST", "/gateway/listMyGateways.php", "email=" + URLEncoder.encode(mail, "UTF-8") + "&psswd=" + URLEncoder.encode(hashedPsw, "UTF-8"));
        } catch(Exception e) {
            ErrorHandler.handleError(e);
        } finally {
            Server.remote = wasRemote;
        }
        return null;
    }

    public static boolean isRegistered() {
        return Server.registered;
    }
}
