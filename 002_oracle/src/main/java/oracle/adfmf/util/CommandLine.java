package oracle.adfmf.util;

import java.util.Map;

/**
 *  Command line utility for the Phone Gap framework.
 */
public class CommandLine
{
    public static final String ARG_TEST_MODE = "testMode";
    public static final String ARG_FEATURE = "feature";
    public static final String ARG_PROFILE_MODE = "profile";
    public static final String ARG_JAVA_DEBUG_PORT = "maf.properties.java.debug.port";

    /**
     * Retrieves the CommandLine singleton.
     *
     * @return CommandLine singleton.
     */
    public static CommandLine getInstance()
    {
        // Created eagerly when the class loads, so it is never null.
        return s_instance;
    }

    /**
     * Stores the command line arguments.
     *
     * @param args Map of argument names to values.
     */
    public static final void parseArgs(
        Map args)
    {
        /* Globals can be set only once at startup.  Ignore subsequent calls */
        if (getInstance().arguments == null)
            getInstance().arguments = args;
    }

    /**
     * Whether the app is running under test mode.
     *
     * @return true if test mode, false otherwise.
     */
    public static final boolean isTestMode()
    {
        // Returns false when testMode is absent.
        return getPropertyAsBoolean(ARG_TEST_MODE, false);
    }

    /**
     * The Feature Id specified on the command line.
     *
     * @return The feature Id specified.
     */
    public static final String getFeatureId()
    {
        return getProperty(ARG_FEATURE);
    }

    /**
     * "Generically" get any property.
     *
     * @param key The key name to get the property value.
     * @return Property value.
     */
    public static final String getProperty(
        String key)
    {
        return getProperty(key, null);
    }

    /**
     * Generically gets any property.
     *
     * @param key The key name to get the property value.
     * @param defaultValue The value to return if the key is not specified.
     * @return The value of the specified key.
     */
    public static final String getProperty(
        String key,
        String defaultValue)
    {
        // With a null key, or before parseArgs has stored any arguments, the result is defaultValue.
        String value = defaultValue;

        if ((key != null) &&
            (getInstance().arguments != null))
        {
            Object argObj = getInstance().arguments.get(key);

            // Non-string values are converted with toString, so Integer 8000 becomes "8000".
            // defaultValue applies only when the key is absent or mapped to null.
            value = argObj instanceof String ? (String)argObj : (argObj != null ? argObj.toString() : defaultValue);                
        }

        return value;
    }

    /**
     * Generically retrieves the specified property as a boolean.  It returns "false" for the value
     * if not found.
     *
     * @param key The key name to get the property value.
     * @return True if its string value equals to "true", ignoring case; otherwise false.
     */
    public static final boolean getPropertyAsBoolean(
        String key)
    {
        return (getPropertyAsBoolean(key, false));
    }

    /**
     * Generically retrieves the specified property as a boolean.
     *
     * @param key The key name to get the property value.
     * @param defaultValue The boolean value to return if the key is not found.
     * @return True if its string value equals to "true", ignoring case; otherwise false.
     */
    public static final boolean getPropertyAsBoolean(
        String key,
        boolean defaultValue)
    {
        String propVal = getProperty(key);

        // Boolean.valueOf ignores case: "TRUE" gives true, while "yes" or "1" give false.
        // defaultValue is used only when the property is missing.
        return (propVal != null) ? Boolean.valueOf(propVal).booleanValue() : defaultValue;
    }
    
    public static final boolean isProfileMode(){
        return getPropertyAsBoolean(ARG_PROFILE_MODE);
    }

    // Private
    //
    
    private static CommandLine s_instance = new CommandLine();
    /**
     * Set once by the first parseArgs call; later calls are ignored. The caller's map is held by
     * reference, so later changes to that map are visible here.
     */
    private Map arguments;
    
    private CommandLine()
    {
    }
}
