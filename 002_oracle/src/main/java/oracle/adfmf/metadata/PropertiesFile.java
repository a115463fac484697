/*
 * Loads and caches a properties file whose path a subclass supplies, looking for it first as a
 * resource and then on disk. Whether the file exists is checked once, by opening and closing a
 * stream, and that answer is cached, so a file that appears later is not seen. getProperties
 * returns an empty Properties object when the file is missing. getValuesForKey reads the file
 * again line by line so it can return every value of a repeated key, where Properties keeps only
 * the last one.
 */
package oracle.adfmf.metadata;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import oracle.adfmf.container.metadata.cvm.CvmProperties;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

public abstract class PropertiesFile {

	/**
	 * Stays null until the first getProperties call and is never reset afterwards, even when
	 * loading failed and the object is empty or only partly filled.
	 */
	private Properties properties;

	private boolean fileExists = false;

	private boolean fileExistsWasChecked = false;

	protected synchronized Properties getProperties()
	{

		if (properties == null)
		{
			try
			{
				// Created before the existence check, so a missing file still caches an empty
				// object and later calls do not try again.
				properties = new Properties();

				if (!propertyFileExists())
				{
                    if (Utility.FrameworkLogger.isLoggable(Level.FINEST))
                    {
                        Trace.log(Utility.FrameworkLogger, Level.FINEST, CvmProperties.class,"propertyFileExists", "File is missing.  Return an empty properties object.");
                    }
                        
					return properties;
				}

				// try-with-resources closes the stream even when load throws. The IOException then
				// goes to the catch below and leaves properties non-null.
				try (InputStream inputStream = getPropertiesAsStream()) {
					properties.load(inputStream);
				}
                
                if (Utility.FrameworkLogger.isLoggable(Level.FINEST))
                {
                    Trace.log(Utility.FrameworkLogger, Level.FINEST, CvmProperties.class,"getProperties", "Properties file loaded: " + getPropertiesFilePath());
                }
                    

			} catch (IOException e)
			{
                if (Utility.FrameworkLogger.isLoggable(Level.SEVERE))
                {
                    Trace.log(Utility.FrameworkLogger, CvmProperties.class,
                              "getProperties", e);
                }
			}
		}

		return properties;
	}

	private InputStream getPropertiesAsStream() throws IOException
	{

		String filePath = getPropertiesFilePath();
		// If the resource lookup returns null, the disk is tried next; when both return null, an
		// IOException is thrown.
		InputStream is = Utility.getResourceAsStream(filePath);
		if (is == null) {
			is = Utility.getResourceAsStreamFromDisk(filePath);
		}
		if (is == null) {
			throw new IOException( "Unable to open file at " + filePath);
		}
		return is;
	}

	private BufferedReader getPropertiesAsBufferedReader()
	{

		BufferedReader br = null;
		try
		{
			// On failure the reader stays null, and getValuesForKey then returns an empty list.
			DataInputStream in = new DataInputStream(getPropertiesAsStream());
			br = new BufferedReader(new InputStreamReader(in));

		} catch (IOException e)
		{
			if (Utility.FrameworkLogger.isLoggable(Level.SEVERE))
			{
				Trace.log(Utility.FrameworkLogger, CvmProperties.class, "getProperties", e);
			}
		}

		return br;
	}

	protected synchronized boolean propertyFileExists()
	{

		if (fileExistsWasChecked)
		{
			return fileExists;
		} else
		{
			// The flag is set before the probe, so a failed probe is cached as well and is not
			// repeated.
			fileExistsWasChecked = true;
			// Assumed true; the catch below sets it to false when the stream cannot be opened.
			fileExists = true;

			try
			{
				// The stream is opened only as a test and is closed at once.
				Utility.closeSilently(getPropertiesAsStream());
				if (Utility.FrameworkLogger.isLoggable(Level.FINEST))
				{
					Trace.log(Utility.FrameworkLogger, Level.FINEST, CvmProperties.class, "propertyFileExists", "File exists: " + getPropertiesFilePath());
				}
			} catch (IOException e)
			{
				fileExists = false;
				if (Utility.FrameworkLogger.isLoggable(Level.FINEST))
				{
					Trace.log(Utility.FrameworkLogger, Level.FINEST, CvmProperties.class, "propertyFileExists", "File is missing: " + getPropertiesFilePath());
				}
			}
			return fileExists;
		}
	}

	/**
	 * Return a list of all the values for the given key.
	 *
	 * @param targetKey
	 * @return list of values.  An empty list if the key isn't found.
	 */
	protected List getValuesForKey(String targetKey)
	{
		List list = new ArrayList();

		if (!propertyFileExists())
		{
			if (Utility.FrameworkLogger.isLoggable(Level.FINEST))
			{
				Trace.log(Utility.FrameworkLogger, Level.FINEST, CvmProperties.class, "propertyFileExists", "File is missing.  Return an empty list for key '" + targetKey + "'");
			}
		} else
		{
			BufferedReader br = getPropertiesAsBufferedReader();

			if (br != null)
			{
				try
				{
					String strLine;
					while ((strLine = br.readLine()) != null)
					{
						if (strLine != null)
						{
							strLine = strLine.trim();
							// Only the first '=' splits the line, so "name = a=b" gives key "name"
							// and value "a=b". Lines with no '=', or with '=' first, are skipped,
							// and ':' or whitespace separators are not recognised.
							int i = strLine.indexOf('=');
							if (i > 0)
							{
								String key = strLine.substring(0, i);
								String val = strLine.substring(i + 1);
								if (val != null && key != null)
								{
									key = key.trim();
									val = val.trim();
									// The key must match exactly, with case counted, and empty
									// values are left out, so "name =" adds nothing.
									if (key.compareTo(targetKey) == 0 && val != null && "".compareTo(val) != 0)
									{
										list.add(val);
									}
								}
							}
						}
					}
				} catch (IOException e)
				{
					if (Utility.FrameworkLogger.isLoggable(Level.SEVERE))
					{
						Trace.log(Utility.FrameworkLogger, CvmProperties.class, "getValuesForKey", e);
					}
				} finally
				{
					// Runs on every path, including a read error.
					Utility.closeSilently(br);
				}
			}
		}
		return list;
	}

	/**
	 * Implement in the subclass to return the specific cvmfile path.
	 */
	protected abstract String getPropertiesFilePath();

}
