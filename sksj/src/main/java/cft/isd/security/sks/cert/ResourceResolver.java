package cft.isd.security.sks.cert;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <p>
 * Class provides methods for different types of certificates properties set
 * </p>
 *
 */
public class ResourceResolver {

	/** name of provider's properties file */
    private final static String RESOURCES_PROPERTIES = "resources.properties";
	
	/** mask of root certificates names */
    private final static String MASK_CRT_ROOT = "root_";
	/** mask of CA certificates names */
    private final static String MASK_CRT_CA = "ca_";
    /** mask of trustworthy certificates names */
    private final static String MASK_CRT_TRST = "trusted_crt_";

    /**
     * Gets certificate from root certificates storage of type and number
     *
     * @param type root certificate type
     * @param index root certificate number for selected type
     * @return return certificate input stream
     * @throws IOException if certificate isn't found or got error on selected file reading  
     */
    public static InputStream getCertByType(int type, int index) throws IOException {
        // Type 0 looks up root_<index> and type 1 looks up ca_<index>. For example, type 1 with
        // index 2 reads key ca_2. Any other type throws before the properties file is opened.
        switch (type) {
            case 0:
                // getResourceAsStream returns null when the file named by the property is absent.
                // Only a missing key or a missing properties file raises IOException.
                return ResourceResolver.class.getResourceAsStream("/cft/isd/tools/resources/" + getProperty(MASK_CRT_ROOT + index));
            case 1:
                return ResourceResolver.class.getResourceAsStream("/cft/isd/tools/resources/" + getProperty(MASK_CRT_CA + index));
            default:
                throw new IOException("Illegal certificate store type, " + type);
        }
    }

    /**
     * Gets certificate from trusted storage of number
     *
     * @param index certificate number
     * @return certificate input stream
     * @throws IOException if certificate isn't found or got error on selected file reading  
     */
    public static InputStream getTrustedCert(int index) throws IOException {
        return ResourceResolver.class.getResourceAsStream("/cft/isd/tools/resources/" + getProperty( MASK_CRT_TRST + index ) );
    }

    /**
     * Gets value from provider properties
     *
     * @param key properties key
     * @return value for defined key
     * @throws IOException if certificate isn't found or got error on selected file reading  
     */
    private static String getProperty(String key) throws IOException {
        // The properties file is reloaded on every lookup; nothing is cached between calls.
        final Properties props = new Properties();
        InputStream is = ResourceResolver.class.getResourceAsStream("/cft/isd/tools/resources/" + RESOURCES_PROPERTIES );

        if (is == null) {
            throw new IOException(String.format("No found property file '%s'", RESOURCES_PROPERTIES));
        }
        // try-with-resources on an existing variable closes the stream after loading, including
        // when load throws.
        try (is) {
            props.load(is);
        }
        final String property = props.getProperty(key);
        if (property == null) {
            throw new IOException(String.format("No found [%s] property in '%s'", key, RESOURCES_PROPERTIES));
        }
        return property;
    }
}
