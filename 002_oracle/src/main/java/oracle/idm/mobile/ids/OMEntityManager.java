package oracle.idm.mobile.ids;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.OMSecurityConstants;
import oracle.idm.mobile.OMToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the managers of the identity services' REST entities.
 */
public class OMEntityManager {
    protected OMMobileSecurityService mss;
    private final OMToken token;

    public OMEntityManager(OMMobileSecurityService mss, OMToken token) {
        this.mss = mss;
        this.token = token;
    }

    /**
     * @return the base URL of the REST services
     */
    public URL getUrl() {
        return mss.getServerUrl();
    }

    public OMToken getToken() {
        return token;
    }

    /**
     * The access token as the Authorization header, and JSON accepted.
     */
    protected HashMap<String, String> constructHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + token.getValue());
        headers.put("Accept", OMSecurityConstants.ConnectionConstants.JSON_CONTENT_TYPE.getValue());
        return headers;
    }

    protected JSONObject convertInputToJSON(Map<String, String> attrVals) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : attrVals.entrySet())
            json.put(entry.getKey(), entry.getValue());
        return json;
    }
}
