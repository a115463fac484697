package oracle.adfmf.framework.internal;

import oracle.adfmf.framework.FeatureInformation;
import oracle.adfmf.metadata.ApplicationDefinition;

public class InternalUtility {
    /**
     * @return the feature that logs in with the connection of this key, or null
     */
    public static FeatureInformation getLoginFeatureByCredentialStoreKey(String credentialStoreKey) {
        ApplicationDefinition application = ApplicationDefinition.getInstance();
        return application == null ? null : application.getLoginFeature(credentialStoreKey);
    }
}
