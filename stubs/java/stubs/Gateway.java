/*
 * STAND-IN for the home gateway (a device on the Wi-Fi LAN) and its cloud service, which can't be
 * had here. One small program: it answers the UDP discovery on port 14142 and serves the HTTPS API
 * that it.dallatec.mobile.Server calls, as the gateway on <gateway address>:14143 and as the cloud
 * on <cloud address>:443, with one account store for both, held in memory and checked with bcrypt.
 *
 * java -cp jbcrypt-0.4.jar stubs/java/stubs/Gateway.java GATEWAY_ADDRESS CLOUD_ADDRESS KEYSTORE PASSWORD [SERIAL]
 * (stubs/test-lan.sh runs it inside the test LAN.)
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.mindrot.jbcrypt.BCrypt;

public class Gateway {
    static final int UDP_PORT = 14142;
    static final int GATEWAY_PORT = 14143;
    static final int CLOUD_PORT = 443;

    static class Account {
        final String salt = BCrypt.gensalt();
        String hash;
        String answer1;
        String answer2;
    }

    static class Session {
        String email;
        String loginCode;
    }

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    final String gatewayAddress;
    final String serial;
    volatile String owner;

    Gateway(String gatewayAddress, String serial) {
        this.gatewayAddress = gatewayAddress;
        this.serial = serial;
    }

    public static void main(String[] args) throws Exception {
        String serial = args.length > 4 ? args[4] : "A0B1C2D3E4F5";
        Gateway gateway = new Gateway(args[0], serial);
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keys.load(in, args[3].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, args[3].toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);
        for (InetSocketAddress address : new InetSocketAddress[] { new InetSocketAddress(args[0], GATEWAY_PORT),
                                                                   new InetSocketAddress(args[1], CLOUD_PORT) }) {
            ServerSocket server = ssl.getServerSocketFactory().createServerSocket();
            server.bind(address);
            new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> gateway.handle(socket)).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        try (DatagramSocket socket = new DatagramSocket(UDP_PORT)) {
            System.out.println("ready, serial " + serial);
            while (true) {
                DatagramPacket request = new DatagramPacket(new byte[256], 256);
                socket.receive(request);
                gateway.discovery(socket, request);
            }
        }
    }

    /** A request "<port>\t<name>" is answered at the sender's <port>: 200 with an owner, else 400. */
    void discovery(DatagramSocket socket, DatagramPacket request) throws IOException {
        String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
        int port;
        try {
            port = Integer.parseInt(text.split("\t", 2)[0].trim());
        } catch (NumberFormatException e) {
            return;
        }
        byte[] reply = ((owner != null ? "200/" : "400/") + serial).getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(reply, reply.length, request.getAddress(), port));
    }

    /** One HTTP/1.1 request on the connection, answered with the connection closed. */
    void handle(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            String sessionId = null;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                String name = header.substring(0, header.indexOf(':')).trim().toLowerCase();
                String value = header.substring(header.indexOf(':') + 1).trim();
                if (name.equals("content-length"))
                    length = Integer.parseInt(value);
                if (name.equals("cookie") && value.startsWith("session=") && sessions.containsKey(value.substring(8)))
                    sessionId = value.substring(8);
            }
            byte[] body = new byte[length];
            in.readFully(body);
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] nv = pair.split("=", 2);
                if (nv.length == 2)
                    form.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
            }
            String cookie = "";
            if (sessionId == null) {
                sessionId = Long.toHexString(random.nextLong());
                sessions.put(sessionId, new Session());
                cookie = "Set-Cookie: session=" + sessionId + "; Path=/\r\n";
            }
            String[] reply = answer(URI.create(requestLine[1]).getPath(), form, sessions.get(sessionId));
            byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + reply[0] + " Status\r\n" + cookie + "Content-Type: text/plain; charset=utf-8\r\n" +
                       "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }

    /** @return {status, body} */
    String[] answer(String path, Map<String, String> form, Session session) {
        String email = form.getOrDefault("email", "");
        Account account = accounts.get(email);
        switch (path) {
        case "/users/getSalt.php":
            return account == null ? ok("unknown") : ok(account.salt);
        case "/users/register":
            Account created = new Account();
            created.hash = BCrypt.hashpw(form.getOrDefault("psswd", ""), created.salt);
            created.answer1 = form.getOrDefault("answer1", "");
            created.answer2 = form.getOrDefault("answer2", "");
            if (accounts.putIfAbsent(email, created) != null)
                return ok("{}");
            if (owner == null)
                owner = email;
            return new String[] { "201", "{}" };
        case "/users/login.php":
            if (!passwordMatches(account, form.get("psswd")))
                return unauthorized();
            session.email = email;
            session.loginCode = Long.toHexString(random.nextLong());
            return ok("{\"code\":\"" + session.loginCode + "\"}");
        case "/users/updatePassword.php":
            if (!passwordMatches(account, form.get("old_psswd")))
                return unauthorized();
            account.hash = form.get("new_psswd");
            return ok("{}");
        case "/users/passwordRecover.php":
            String answer = form.containsKey("q1") ? form.get("q1") : form.get("q2");
            String expected = account == null ? null : form.containsKey("q1") ? account.answer1 : account.answer2;
            if (expected == null || answer == null || !BCrypt.hashpw(expected, account.salt).equals(answer))
                return unauthorized();
            account.hash = form.get("psswd");
            return ok("{}");
        case "/gateway/listMyGateways.php":
            if (!passwordMatches(account, form.get("psswd")))
                return unauthorized();
            return ok(email.equals(owner) ? "[{\"serial\":\"" + serial + "\",\"ip\":\"" + gatewayAddress +
                                            "\",\"port\":\"" + GATEWAY_PORT + "\"}]" : "[]");
        case "/gateway/ping":
        case "/users/logout.php":
            Account user = session.email == null ? null : accounts.get(session.email);
            String code = form.get("code");
            if (user == null || code == null || !BCrypt.hashpw(session.loginCode, user.salt).equals(code))
                return unauthorized();
            if (path.equals("/users/logout.php"))
                session.email = null;
            return ok("{}");
        default:
            return new String[] { "404", "" };
        }
    }

    static boolean passwordMatches(Account account, String hashed) {
        return account != null && account.hash.equals(hashed);
    }

    static String[] ok(String body) {
        return new String[] { "200", body };
    }

    static String[] unauthorized() {
        return new String[] { "401", "" };
    }
}
