package oracle.adfmf.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A metadata element: its name, its attributes and its child elements.
 */
public class XmlAnyDefinition {
    private final String name;
    private final Map<String, String> attributes;
    protected List<XmlAnyDefinition> children = new ArrayList<XmlAnyDefinition>();

    public XmlAnyDefinition(String name, Map<String, String> attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    /**
     * A definition of the same element, keeping the given attribute names and the children with
     * the given element names; null keeps all.
     */
    public XmlAnyDefinition(XmlAnyDefinition any, String[] attributes, String[] children) {
        this.name = any.name;
        this.attributes = new HashMap<String, String>(any.attributes);
        if (attributes != null)
            this.attributes.keySet().retainAll(Arrays.asList(attributes));
        for (XmlAnyDefinition child : any.children) {
            if (children == null || Arrays.asList(children).contains(child.name))
                this.children.add(child);
        }
    }

    public String getName() {
        return name;
    }

    public String getAttributeValue(String attribute) {
        return attributes.get(attribute);
    }

    public List<XmlAnyDefinition> getChildren() {
        return children;
    }

    public void addChild(XmlAnyDefinition child) {
        children.add(child);
    }
}
