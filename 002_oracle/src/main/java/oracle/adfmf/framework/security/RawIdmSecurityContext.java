package oracle.adfmf.framework.security;

import java.util.Map;

/**
 * The security context of a raw login feature, which handles its login itself.
 */
public class RawIdmSecurityContext extends IdmSecurityContext {
    public RawIdmSecurityContext(String featureId, String credentialStoreKey, Map<String, Object> config) {
        super(featureId, credentialStoreKey, config);
    }
}
