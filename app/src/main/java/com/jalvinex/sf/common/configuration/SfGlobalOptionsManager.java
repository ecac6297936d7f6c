package com.jalvinex.sf.common.configuration;

import com.galroto.ctf.base.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the site options once: the properties file "site-options.properties" of the runtime
 * configuration directory ({@link SfPaths#runtimeConfDir()}); a system property of the same
 * name as an option takes precedence over it. The address of the SOAP API server defaults to this machine
 * (http://localhost, port 8080).
 */
public final class SfGlobalOptionsManager {

    private static final Logger smLogger = Logger.getLogger(SfGlobalOptionsManager.class);

    /** Name of the options file in the runtime configuration directory. */
    private static final String OPTIONS_FILE = "site-options.properties";

    private static SfGlobalOptions smOptions;

    private SfGlobalOptionsManager() {
    }

    /**
     * @return the site options
     */
    public static synchronized SfGlobalOptions getOptions() {
        if (smOptions == null) {
            smOptions = new SfGlobalOptions(loadOptions());
        }
        return smOptions;
    }

    private static Properties loadOptions() {
        Properties options = new Properties();
        options.setProperty("sfmain.soap.api_server.url", "http://localhost");
        options.setProperty("sfmain.soap.api_server.port", "8080");

        File file = new File(SfPaths.runtimeConfPath(OPTIONS_FILE));
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                options.load(in);
            } catch (IOException e) {
                smLogger.error("Unable to read the site options " + file, e);
            }
        } else {
            smLogger.info("No site options file " + file + ", using the defaults");
        }
        return options;
    }
}
