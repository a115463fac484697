package oracle.adfmf.performance;

/**
 * The story that groups a run's performance monitors, named by the run's settings.
 */
public class Story {
    public static final String STORY_NAME_PROPERTY = "monitor.story.name";

    /**
     * @return the story set for this run, or null
     */
    public static String getStoryName() {
        return System.getProperty(STORY_NAME_PROPERTY);
    }
}
