package oracle.adfmf.framework.api;

/**
 * An object that gives its own JSON form (a oracle.adfmf.json value).
 */
public interface JSONSerializable {
    Object toJSON() throws Exception;
}
