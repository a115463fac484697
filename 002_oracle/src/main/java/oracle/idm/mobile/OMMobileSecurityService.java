package oracle.idm.mobile;

import java.net.URL;

import oracle.idm.mobile.connection.OMConnectionHandler;

/**
 * The identity services of one server: their base URL and the connection handler that calls them.
 */
public class OMMobileSecurityService {
    private final URL serverUrl;
    private final OMConnectionHandler connectionHandler = new OMConnectionHandler();

    public OMMobileSecurityService(URL serverUrl) {
        this.serverUrl = serverUrl;
    }

    public URL getServerUrl() {
        return serverUrl;
    }

    public OMConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }
}
