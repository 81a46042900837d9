/*
 * Reads a properties file at a given path into a new Properties object.
 */
package com.navercorp.pinpoint.common.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class PropertyUtils {

    private PropertyUtils() {
    }

    public static Properties loadProperty(String filePath) throws IOException {
        Properties properties = new Properties();
        // A missing file throws FileNotFoundException here; the stream is closed even when load
        // fails.
        InputStream in = new FileInputStream(filePath);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }
}
