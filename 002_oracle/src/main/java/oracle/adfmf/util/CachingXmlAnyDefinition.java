package oracle.adfmf.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CachingXmlAnyDefinition
  extends XmlAnyDefinition {

  /**
   * Creates a new instance of CachingXmlAnyDefinition.
   * @param any The source definition. If it is itself a CachingXmlAnyDefinition,
   * its child cache is shared; otherwise its children are converted.
   * @param attributes The attribute names passed to the base definition.
   * @param children The child names passed to the base definition.
   */
  protected CachingXmlAnyDefinition(XmlAnyDefinition any, String[] attributes,
                                    String[] children) {
    super(any, attributes, children);
    if (any instanceof CachingXmlAnyDefinition) {
      // The field initializer has already created a fresh map; this replaces it so that both
      // definitions share one cache. The children were already converted by the source, so they
      // are not converted again.
      cachedChildren = ( (CachingXmlAnyDefinition)any ).cachedChildren;
    }
    else {
      // Only convert the children once per tree
      List<XmlAnyDefinition> oldChildren = this.children;
      // createTargetChild is abstract and called from this constructor, so subclass fields are not
      // yet initialized when it runs.
      this.children = new ArrayList<XmlAnyDefinition>();
      for (XmlAnyDefinition child: oldChildren)
        addChild(child);
    }

  }

  /**
   * Return the cache map for the given member name and value, creating an
   * empty one if none exists yet. Both are matched case-insensitively.
   * @param memberName the name of the member to be matched.
   * @param memberValue the value of the member to be matched.
   * @return The cache map.
   */
  protected Map getCachedChildren(String memberName, String memberValue) {
    memberName = Utility.toLowerCase(memberName);
    memberValue = Utility.toLowerCase(memberValue);
    // Both parts are lowercased before joining, so ("Name", "Foo") and ("name", "FOO") both map to
    // the key "name.foo".
    String key = memberName + "." + memberValue;

    Map children = (Map)cachedChildren.get(key);

    // On a miss, an empty map is stored and returned. Later calls with the same key get that same
    // instance, so entries the caller adds are kept.
    if (children == null) {
      children = new HashMap();
      cachedChildren.put(key, children);
    }

    return children;
  }

  public void addChild(XmlAnyDefinition child) {
    super.addChild(createTargetChild(child));
  }

  protected abstract XmlAnyDefinition createTargetChild(XmlAnyDefinition child);
  
  private Map cachedChildren = new HashMap();
}
