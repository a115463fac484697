package oracle.adfmf.framework.security;

import java.util.HashMap;
import java.util.Map;

import oracle.adfmf.metadata.ApplicationDefinition;
import oracle.adfmf.util.XmlAnyDefinition;

/**
 * Reads the persisted authentication configurations: the application metadata's login
 * connections, each under its credential store key.
 */
public class CredentialStoreUtil {
    static final String APPLICATION_LOGIN = "applicationLogin";

    /**
     * @return the settings of the login connection with this key, or null when there is none
     */
    public static Map<String, Object> getPersistedAuthConfigMap(String credentialStoreKey) {
        ApplicationDefinition application = ApplicationDefinition.getInstance();
        XmlAnyDefinition connection = application == null ? null : application.getLoginConnection(credentialStoreKey);
        if (connection == null)
            return null;
        Map<String, Object> config = new HashMap<String, Object>();
        for (XmlAnyDefinition setting : connection.getChildren())
            config.put(setting.getAttributeValue("name"), setting.getAttributeValue("value"));
        if (!config.isEmpty())
            config.put(APPLICATION_LOGIN, connection.getAttributeValue(APPLICATION_LOGIN));
        return config;
    }
}
