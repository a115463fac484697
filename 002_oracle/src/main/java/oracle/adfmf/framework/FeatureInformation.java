package oracle.adfmf.framework;

import oracle.adfmf.util.XmlAnyDefinition;

/**
 * A feature of the application metadata: its id, its content url, the credential store key of
 * the connection it logs in with and whether that login is raw.
 */
public class FeatureInformation extends XmlAnyDefinition {
    public FeatureInformation(XmlAnyDefinition any) {
        super(any, new String[] { "id", "url", "credentialStoreKey", "rawLogin" }, null);
    }

    public String getId() {
        return getAttributeValue("id");
    }
}
