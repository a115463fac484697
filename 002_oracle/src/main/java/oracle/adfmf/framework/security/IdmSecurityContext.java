package oracle.adfmf.framework.security;

import java.util.Map;

/**
 * The security context of a feature that logs in through the identity service.
 */
public class IdmSecurityContext extends SecurityContext {
    public IdmSecurityContext(String featureId, String credentialStoreKey, Map<String, Object> config) {
        super(featureId, credentialStoreKey, config);
    }
}
