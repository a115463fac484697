/*
 * Runs forever, pinging the gateway over HTTP while the connection is local, a password is set and
 * stop is false. After three consecutive non-200 replies it clears Server.serverAddress, tells the
 * user, sets stop and asks the front end to initialize again. sendCredentials clears stop after a
 * successful login. Every twelfth cycle, or whenever remoteGatewayIp is null, it asks the front
 * end to refresh the remote gateway info.
 */
package it.dallatec.mobile;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;

public class KeepAliveThread extends Thread {
    public static volatile boolean stop = false;
    public static volatile int failureCount = 0;

    @Override
    public void run() {
        String[] response = null;
        int i = 0;
        while(true) {
            // A non-empty currentPsw means a user is logged in; httpRequest clears it on logout,
            // which ends the pings.
            if(!Server.remote && !Server.currentPsw.equals("") && !stop) {                
                response = Server.httpRequest("POST", "/gateway/ping", "");                
                if (response != null) {                    
                    if (!response[0].equals("200")) {
                        failureCount += 1;
                        if (failureCount >= 3) {
                            failureCount = 0;
                            Server.serverAddress = null;
                            // handleError with a String uses INFO severity, so the loop continues
                            // after the popup.
                            ErrorHandler.handleError("Connessione con il Sistema Domotico Exampla persa, ricerco... (Ping: " + response[0] + ")");
                            Object[] arr = new Object[1];                            
                            stop = true;
                            ErrorHandler.logMessage("stop KeepAlive: " + stop);
                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction("it.dallatec.mainFeature", "initialize", arr);
                        }
                    } else failureCount = 0;
                } else {
                    // A null response also adds to the count and shortens the wait. The reset
                    // branch runs only on a later non-null, non-200 reply.
                    failureCount += 1;
                }
            }
            // Failing cycles wait 1 s and healthy ones wait 5 s. With a healthy link, 12 cycles at
            // 5 s give a remote-info refresh about every 60 s.
            int secondsToWait = failureCount > 0 ? 1 : 5;
            long timeToWait = System.currentTimeMillis() + secondsToWait * 1000;
            int time = 0;
            // Busy-waits instead of sleeping, so the thread keeps the CPU busy between pings.
            while (System.currentTimeMillis() < timeToWait) {
                time++;
            }
            i += 1;            
            if(i >= 12 || (Server.remoteGatewayIp == null)) {                
                i = 0;
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction("it.dallatec.mainFeature", "JavaConnection.setRemoteGatewayInfo", new Object[]{});
            }
        }
    }
}
