/*
 * Listens on a UDP socket with a system-chosen port for gateway replies to the discovery
 * broadcast. Each datagram is handled on its own ResponseHandlerThread. A reply whose first
 * slash-separated field is 200 or 400 records the sender as the local server. In background mode
 * the sender's serial is passed to the front end, and the active server switches only when that
 * serial equals Server.currentMac. Every reply sets Server.registered.
 */
package it.dallatec.mobile;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;

public class ResponseThread extends Thread {
    /**
     * Its port goes into the discovery payload, so gateways know where to send their replies.
     */
    public DatagramSocket socket;

    public ResponseThread() {
        try {
            this.socket = new DatagramSocket();
        } catch (SocketException se) {
            // handleError with an Exception throws, so a socket creation failure leaves the
            // constructor by an AdfException.
            ErrorHandler.handleError(se);
            return;
        }
    }

    public DatagramSocket getSocket() {
        return this.socket;
    }

    public int getLocalPort() {
        return this.socket.getLocalPort();
    }

    static class ResponseHandlerThread extends Thread {
        private DatagramPacket dp;

        public ResponseHandlerThread(DatagramPacket dp) {
            this.dp = dp;
        }

        @Override
        public void run() {
            InetAddress gatewayAddress = this.dp.getAddress();
            // The reply is read as status and serial. For example, 200/ABC gives splitted[0] 200
            // and splitted[1] ABC.
            String returnData = new String(this.dp.getData(), StandardCharsets.UTF_8);
            String splitted[] = returnData.split("/");

            if(splitted[0].equals("200") || splitted[0].equals("400")) {                
                if(!InitializerThread.background) {                    
                    // In foreground mode any 200 or 400 reply takes over as the LAN target; with
                    // several gateways the last handled reply wins.
                    Server.serverAddress = gatewayAddress;
                    Server.localServer = gatewayAddress;
                    Server.tcpPort = Server.STANDARD_TCP_PORT;
                    Server.remote = false;
                } else {
                    // Background mode needs a second field. A reply without a slash ends this
                    // thread with ArrayIndexOutOfBoundsException.
                    Object[] params = new Object[] {
                        splitted[1]
                    };
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction("it.dallatec.mainFeature", "JavaConnection.setJsLocalSerial", params);
                    Server.localServer = gatewayAddress;
                    if(splitted[1].equals(Server.currentMac)) {
                        Server.serverAddress = gatewayAddress;
                        Server.localServer = gatewayAddress;
                        Server.tcpPort = Server.STANDARD_TCP_PORT;
                        Server.remote = false;
                    }
                }
            }
            // Set for every reply, so a 400 marks the user as not registered.
            Server.registered = splitted[0].equals("200");
        }
    }

    @Override
    public void run() {
        while(!Thread.interrupted()) {
            // A new buffer for each packet is needed because the handler thread still reads the
            // previous one after the loop moves on.
            byte[] recvBuf = new byte[16];
            DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
            try {
                this.socket.receive(receivePacket);
                new ResponseHandlerThread(receivePacket).start();            
            } catch (SocketException ex) {
                // A SocketException, such as the socket being closed, ends the loop and returns
                // without reaching close.
                return;
            } catch (IOException e) {
                // handleError throws here, so any other I/O error ends the listener thread.
                ErrorHandler.handleError(e);
            }
        }
        this.socket.close();
    }
}
