package oracle.adfmf.framework;

import oracle.adfmf.Container;

/**
 * The feature that the application is working in.
 */
public class FeatureContext {
    /**
     * @return the container's current feature id, or "" when there is none
     */
    public static String getCurrentFeatureId() {
        Container container = Container.getContainer();
        String featureId = container == null ? null : container.getCurrentFeatureId();
        return featureId == null ? "" : featureId;
    }
}
