package oracle.idm.mobile.ids;

import java.net.URL;

import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.OMToken;

import org.json.JSONObject;

/**
 * A user of the directory, with the attributes the user service returned.
 */
public class OMUser {
    private final JSONObject attributes;

    public OMUser(OMMobileSecurityService mss, URL url, OMToken token, JSONObject attributes) {
        this.attributes = attributes;
    }

    /**
     * @return the attribute's value (a JSONObject for a prefetched manager), or null
     */
    public Object getAttribute(String name) {
        return attributes.opt(name);
    }
}
