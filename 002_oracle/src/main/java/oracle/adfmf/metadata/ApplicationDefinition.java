/*
 * Parses the application metadata XML into a tree of XmlAnyDefinition nodes, wrapping each feature
 * element as FeatureInformation. The last tree loaded becomes the shared instance. Lookups walk
 * the root's children: features by id, login connections by credential store key, and the feature
 * that logs in with a given key, which first asks the attribute cache.
 */
package oracle.adfmf.metadata;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adfmf.framework.FeatureInformation;
import oracle.adfmf.util.CachingXmlAnyDefinition;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.XmlAnyDefinition;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The application metadata: the application's id, its lifecycle listener class, its features and
 * its login connections.
 */
public class ApplicationDefinition extends CachingXmlAnyDefinition {
    /** The application metadata on the class path. */
    public static final String APPLICATION_METADATA = "META-INF/maf-application.xml";
    private static final String FEATURE = "feature";
    private static final String LOGIN_CONNECTION = "loginConnection";
    private static final String CREDENTIAL_STORE_KEY = "credentialStoreKey";

    /**
     * Set only by load, and null until a load succeeds; each new load replaces it.
     */
    private static volatile ApplicationDefinition s_instance;

    private ApplicationDefinition(XmlAnyDefinition any) {
        super(any, new String[] { "id", "listener-class" }, new String[] { FEATURE, LOGIN_CONNECTION });
    }

    public static ApplicationDefinition getInstance() {
        return s_instance;
    }

    /**
     * Reads the metadata file at path (class path first, then disk) and makes it the application's.
     */
    public static ApplicationDefinition load(String path) throws Exception {
        // Looks on the class path first, then on disk; with neither, it throws
        // IllegalArgumentException.
        InputStream in = Utility.getResourceAsStream(path);
        if (in == null)
            in = Utility.getResourceAsStreamFromDisk(path);
        if (in == null)
            throw new IllegalArgumentException("No application metadata at " + path);
        try {
            // A parse error propagates and leaves s_instance as it was; the finally block closes
            // the stream in every case.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            s_instance = new ApplicationDefinition(read(root));
        } finally {
            Utility.closeSilently(in);
        }
        return s_instance;
    }

    /**
     * Copies every attribute and recurses into element children only, so text and comments are
     * dropped. For example, <feature id="a" url="b"/> becomes a node named feature with two
     * attributes and no children.
     */
    private static XmlAnyDefinition read(Element element) {
        Map<String, String> attributes = new HashMap<String, String>();
        NamedNodeMap nodes = element.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++)
            attributes.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
        XmlAnyDefinition definition = new XmlAnyDefinition(element.getTagName(), attributes);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element)
                definition.addChild(read((Element) child));
        }
        return definition;
    }

    protected XmlAnyDefinition createTargetChild(XmlAnyDefinition child) {
        // getFeatures depends on this wrapping to tell features apart from login connections.
        return FEATURE.equals(child.getName()) ? new FeatureInformation(child) : child;
    }

    public String getId() {
        return getAttributeValue("id");
    }

    public String getListenerClass() {
        return getAttributeValue("listener-class");
    }

    public List<FeatureInformation> getFeatures() {
        // Builds a new list on each call, in document order.
        List<FeatureInformation> features = new ArrayList<FeatureInformation>();
        for (XmlAnyDefinition child : children) {
            if (child instanceof FeatureInformation)
                features.add((FeatureInformation) child);
        }
        return features;
    }

    /**
     * Returns null for an unknown id, which Container turns into a null url.
     */
    public FeatureInformation getFeature(String featureId) {
        for (FeatureInformation feature : getFeatures()) {
            if (feature.getId().equals(featureId))
                return feature;
        }
        return null;
    }

    /**
     * @return the feature that logs in with the connection of this key, or null
     */
    public FeatureInformation getLoginFeature(String credentialStoreKey) {
        // Features with this key come from the attribute cache. When it has none, the features
        // whose key matches ignoring case are put into that same map, and the first in the map's
        // order is returned.
        Map features = getCachedChildren(CREDENTIAL_STORE_KEY, credentialStoreKey);
        if (features.isEmpty()) {
            for (FeatureInformation feature : getFeatures()) {
                if (credentialStoreKey.equalsIgnoreCase(feature.getAttributeValue(CREDENTIAL_STORE_KEY)))
                    features.put(feature.getId(), feature);
            }
        }
        return features.isEmpty() ? null : (FeatureInformation) features.values().iterator().next();
    }

    public XmlAnyDefinition getLoginConnection(String credentialStoreKey) {
        // Matches the key exactly, unlike getLoginFeature, and returns the first such connection
        // in document order.
        for (XmlAnyDefinition child : children) {
            if (LOGIN_CONNECTION.equals(child.getName()) &&
                credentialStoreKey.equals(child.getAttributeValue(CREDENTIAL_STORE_KEY)))
                return child;
        }
        return null;
    }
}
