/*
 * Keeps one Properties set backed by an XML file, reading and writing it through the Properties
 * XML format. The path, comment and properties are static, so each construction replaces the state
 * seen by every instance. Load and save failures are printed to the error stream and not rethrown.
 */
package cft.isd.sksj.config;

import cft.isd.tools.logging.SystemIO;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class XMLConfigurator
{
    /**
     * Used only as the encoding when writing. Reading relies on the encoding declared inside the
     * XML file.
     */
    private static final String ENCODING_CONFIG_FILE = "cp1251";
    private static String fileConfig;
    private static String comment;
    private static Properties properties;

    public XMLConfigurator(String configFilePath, String xmlComment)
    {
        fileConfig = configFilePath;
        comment = xmlComment;
        properties = new Properties();
    }

    public void loadConfig()
    {
        SystemIO.STD.out("Load configuration from [" + fileConfig + ']');

        try
		{
			properties.loadFromXML(new FileInputStream(fileConfig));
		}
		catch (Throwable ex)
		{
			// After a failed load the properties stay empty, so getProperty returns null and
			// SKSJ_CONFIG falls back to its defaults.
			SystemIO.STD.err("Load configuration failed: " + ex);
		}
    }

    /**
     * Each call rewrites the whole file with every property. The in-memory value is kept even when
     * the write fails.
     */
    public void saveProperty(String key, String value)
    {
        try
        {
            properties.setProperty(key, value);
            saveConfig();
        }
        catch (Throwable ex)
        {
            SystemIO.STD.err("Failed to save new value [" + value + "] of key [" + key + "]: " + ex.getMessage());
        }
    }

    public String getProperty(String key)
    {
        try
        {
            return properties.getProperty(key);
        }
        catch (Throwable ex)
        {
            SystemIO.STD.err("Failed to load key [" + key + "] : " + ex.getMessage());
        }

        return null;
    }

    /**
     * The file is overwritten, not merged, and the comment given at construction is written into
     * it.
     */
    public void saveConfig() throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(fileConfig))
        {
            properties.storeToXML(out, comment, ENCODING_CONFIG_FILE);
        }
    }
}
