package oracle.adfmf.framework.security;

import java.util.Map;

/**
 * The login state of one login connection, made from its persisted configuration.
 */
public abstract class SecurityContext {
    protected final Map<String, Object> config;

    protected SecurityContext(String featureId, String credentialStoreKey, Map<String, Object> config) {
        this.config = config;
    }

    /**
     * @return true when the connection is the application's login
     */
    public boolean isApplicationLogin() {
        return Boolean.parseBoolean(String.valueOf(config.get(CredentialStoreUtil.APPLICATION_LOGIN)));
    }
}
