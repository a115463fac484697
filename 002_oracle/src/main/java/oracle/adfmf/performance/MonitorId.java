package oracle.adfmf.performance;

import java.io.Serializable;
import java.util.logging.Level;

import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.util.Utility;

/**
 * {@oj.exclude}
 * <p>
 * Identification object for a Monitor object.
 * Contains a hierarchical ID (IDs separated by '.'), story, channel, feature, 
 * and logging level.
 * </p>
 * For use by container only.
 * <p>
 */
public class MonitorId implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Value to be used for container-related monitor ID components. */
    public static final String CONTAINER_ID = "Container";
    
    /** Value to be used for embedded side-related monitor ID components. */
    private static final String _EMBEDDED_ID = "Embedded";
    
    private String _story;
    private String _id;
    private String _instanceData;
    private String _featureId;
    private String _channelId;
    private Level _level;

    /**
     * Constructs an identification object for a MAF monitor.
     * Feature is retrieved from the FeatureContext; channel depends on whether
     * this runs on the embedded side or in the container.
     *
     * @param id - hierarchical ID (IDs separated by '.')
     * @param instanceData - information about the specific class that is being monitored
     * @param level - level of logging
     */
    public MonitorId(String id, String instanceData, Level level) {
        // Feature and channel are taken from the caller's context when the id is built, not when
        // it is used.
        this(id, instanceData, level, 
             FeatureContext.getCurrentFeatureId(),
             Utility.isRunningOnEmbeddedSide() ? _EMBEDDED_ID : CONTAINER_ID);
    }
    
    public MonitorId(String id, Level level) {
        this(id, null, level, 
              FeatureContext.getCurrentFeatureId(),
              Utility.isRunningOnEmbeddedSide() ? _EMBEDDED_ID : CONTAINER_ID);       
    }
    
    /**
     * Constructs an identification object for a MAF monitor.
     * @param id - hierarchical ID (IDs separated by '.')
     * @param instanceData - information about the specific class that is being monitored
     * @param level - level of logging
     * @param featureId - feature ID
     * @param channelId - channel ID
     */
    public MonitorId(String id, String instanceData, Level level, 
                     String featureId, String channelId) {
        _id = id;
        _instanceData = instanceData;
        _featureId = featureId;
        _channelId = channelId;
        _level = level;
    }

    /**
     * Returns the feature ID associated with this monitor ID.
     * @return feature ID associated with this monitor ID
     */
    public String getFeatureId() {
        return _featureId;
    }

    /**
     * Returns the channel ID associated with this monitor ID.
     * @return channel ID associated with this monitor ID
     */
    public String getChannelId() {
        return _channelId;
    }

    /**
     * Returns the story name associated with this monitor ID.
     * @return story name associated with this monitor ID or null
     */
    public String getStory() {
        return _story;
    }

    /**
     * The story is part of equals and hashCode, so it must not change while this id is a key in a
     * map.
     */
    public void setStory(String story) {
        this._story = story;
    }

    /**
     * Returns the hierarchical ID for this monitor ID.
     * @return hierarchical ID for this monitor ID
     */
    public String getId() {
        return _id;
    }
  
    /**
     * Returns the logging level associated with this monitor ID.
     * @return logging level associated with this monitor ID.
     */
    public Level getLevel(){
        return _level;
    }

        public String toString() {
      // Example: no story, feature f1, channel Container and id a.b give f1.Container.a.b.
      return (_story != null ? _story + MonitorFactory.DOT : "") + 
            _featureId + MonitorFactory.DOT +
            _channelId + MonitorFactory.DOT + 
            _id;
    }

    /** Returns string including instance data.
     */
    public String getInstanceData() {
        // Instance data is appended after a space, e.g. f1.Container.a.b MyClass.
        return _instanceData == null ? toString() : toString() + " " + _instanceData;
    }
    
    public boolean equals(Object o){
        boolean eq = false;
        
        if (o instanceof MonitorId) {
            MonitorId m = (MonitorId)o;

            // Instance data is left out, so ids that differ only in it share one monitor. The id,
            // feature, channel and level must be non-null.
            eq =  _id.equals(m._id) &&
                  _featureId.equals(m._featureId) &&
                  _channelId.equals(m._channelId) &&
                  _level.equals(m._level) &&
                  (_story != null ? _story.equals(m._story) : m._story == null);              
        }

        return eq;
    }
    
    public int hashCode() {
        // Summed from the same fields that equals compares, which keeps the two consistent.
        int i =  _id.hashCode() +
                 _featureId.hashCode() +
                 _channelId.hashCode();
        
        i += _level.hashCode();
        i += _story != null ? _story.hashCode() : 0;
        
        return i;
    }
    
}
