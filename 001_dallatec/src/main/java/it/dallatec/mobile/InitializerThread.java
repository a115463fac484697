/*
 * Sets up the gateway connection on a background thread. On first use it creates one shared UDP
 * reply listener and one keep-alive thread. Each run starts a lookup of the cloud host's IP and
 * then broadcasts a discovery request that carries the listener's port. The static background flag
 * is set by whichever constructor ran last. ResponseThread reads that flag to decide whether a
 * reply may take over the active server outright. LoginmeIPThread fills Server.remoteIp while
 * holding Server.remoteIpLock and reports to the front end whether the internet is reachable.
 */
package it.dallatec.mobile;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;

public class InitializerThread extends Thread {
    /**
     * Static, so later initializations reuse the same listener socket and port instead of opening
     * new ones.
     */
    private static ResponseThread rThread = null;
    private static KeepAliveThread kThread = null;

    /**
     * Volatile because ResponseHandlerThread threads read it.
     */
    public static volatile boolean background;

    public InitializerThread() {
        background = false;
    }

    public InitializerThread(boolean background) {
        InitializerThread.background = background;
    }
    
    @Override
    public void run() {
        if(rThread == null) {
            rThread = new ResponseThread();
            rThread.start();
        }
        // The IP lookup runs on its own thread, so a slow lookup does not delay the discovery
        // broadcast.
        new LoginmeIPThread().start();
        // The payload is the listener's local port, a tab and a label. serverDiscovery blocks for
        // up to 5 s waiting for serverAddress to be set.
        Server.serverDiscovery(rThread.getLocalPort() + "\tCellulare" ,"200");
        if(kThread == null) {
            kThread = new KeepAliveThread();
            kThread.start();
        }
    }

    public static class LoginmeIPThread extends Thread {
        /**
         * Allows one retry. A failure while this is true clears it, waits 5 s and starts a new
         * thread. If that thread also fails, it sets the flag back to true and stops, so each
         * cycle makes at most two attempts.
         */
        private static boolean repeat = true;

        @Override
        public void run() {
            ErrorHandler.logMessage("Provo a ottenere IP di gateway-cloud");
            // Held for the whole attempt. While it is locked, httpRequest does not read remoteIp
            // and changeDestination refuses the cloud host.
            Server.remoteIpLock.lock();
            boolean found = false;
            try {
                URL url = new URL("https://www.gateway-cloud.example");
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(3000);
                // A connection to the cloud site checks that the internet is reachable before the
                // host name is resolved.
                conn.connect();
                ((HttpURLConnection) conn).disconnect();
                Server.remoteIp = InetAddress.getByName(Server.remoteAddress);
                // An address whose first byte is 1 is sent to the failure and retry path.
                if (Server.remoteIp.getAddress()[0] == 1) throw new UnknownHostException();
                ErrorHandler.logMessage("Trovato IP gateway-cloud");
                found = true;
            } catch (Exception e) {
                ErrorHandler.logMessage("Impossibile trovare IP gateway-cloud " + e.getClass().getName());
                if(repeat) {
                    repeat = false;
                    // This busy-wait runs while the lock is still held. The retry thread started
                    // next therefore blocks on the lock until the finally block below releases it.
                    long timeToWait = System.currentTimeMillis() + 5000;
                    int time = 0;
                    while (System.currentTimeMillis() < timeToWait) {
                        time++;
                    }
                    new LoginmeIPThread().start();
                    return;
                }
                repeat = true;
                return;
            } finally {
                // Runs on every path, including the early returns. It releases the lock and sends
                // found to the front end, which is false after any failure, including a retried
                // one.
                Server.remoteIpLock.unlock();
                Object[] arr = new Object[]{found};
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction("it.dallatec.mainFeature", "JavaConnection.setInternetAvailable", arr);
            }
        }
    }
}
