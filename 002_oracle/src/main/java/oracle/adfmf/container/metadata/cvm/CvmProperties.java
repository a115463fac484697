/*
 * Loads maf.properties through PropertiesFile and copies every entry into the JVM's system
 * properties, replacing any property of the same name.
 */
package oracle.adfmf.container.metadata.cvm;

import java.util.Properties;

import oracle.adfmf.metadata.PropertiesFile;

/**
 * The embedded side's settings file.
 */
public class CvmProperties extends PropertiesFile {
    public static final String CVM_PROPERTIES_FILE = "maf.properties";

    protected String getPropertiesFilePath() {
        return CVM_PROPERTIES_FILE;
    }

    /**
     * Makes each setting a system property.
     */
    public void setSystemProperties() {
        Properties properties = getProperties();
        for (String name : properties.stringPropertyNames())
            System.setProperty(name, properties.getProperty(name));
    }
}
