package com.jalvinex.sf.common.configuration;

import java.io.File;

/**
 * The directories of a site installation.
 * <p>
 * The home directory is the system property "sf.home", else the environment variable SF_HOME,
 * else "sf" in the application server's data directory (jboss.server.data.dir), else "sf" in the
 * user's home directory. The data directory is "sf.data.home" / SF_DATA_HOME, else "var" in the
 * home directory. The runtime configuration directory is "sf.runtime.conf" / SF_RUNTIME_CONF,
 * else "runtime/conf" in the home directory. The others are below the home directory: "etc",
 * "dist" (its "conf" sub directory holds the distribution's configuration) and "version".
 */
public final class SfPaths {

    private SfPaths() {
    }

    /**
     * @return the home directory of the installation
     */
    public static String sourceforgeHome() {
        String home = setting("sf.home", "SF_HOME");
        if (home != null) {
            return home;
        }
        String serverDataDir = System.getProperty("jboss.server.data.dir");
        String parent = (serverDataDir != null) ? serverDataDir : System.getProperty("user.home");
        return new File(parent, "sf").getPath();
    }

    /**
     * @return the directory of the data of the site (stored files, events, keys...)
     */
    public static String dataDir() {
        String dataDir = setting("sf.data.home", "SF_DATA_HOME");
        return (dataDir != null) ? dataDir : new File(sourceforgeHome(), "var").getPath();
    }

    /**
     * @return the path of a file or directory in the data directory
     */
    public static String dataPath(String name) {
        return new File(dataDir(), name).getPath();
    }

    /**
     * @return the path of a file or directory in the "etc" directory of the data directory
     */
    public static String dataEtcPath(String name) {
        return new File(new File(dataDir(), "etc"), name).getPath();
    }

    /**
     * @return the "etc" directory of the installation
     */
    public static String etcDir() {
        return new File(sourceforgeHome(), "etc").getPath();
    }

    /**
     * @return the directory of the distribution
     */
    public static String distDir() {
        return new File(sourceforgeHome(), "dist").getPath();
    }

    /**
     * @return the configuration directory of the distribution
     */
    public static String distConfDir() {
        return new File(distDir(), "conf").getPath();
    }

    /**
     * @return the directory holding the version files of the installation
     */
    public static String versionDir() {
        return new File(sourceforgeHome(), "version").getPath();
    }

    /**
     * @return the directory of the runtime configuration files
     */
    public static String runtimeConfDir() {
        String confDir = setting("sf.runtime.conf", "SF_RUNTIME_CONF");
        return (confDir != null) ? confDir : new File(new File(sourceforgeHome(), "runtime"), "conf").getPath();
    }

    /**
     * @return the path of a file in the runtime configuration directory
     */
    public static String runtimeConfPath(String name) {
        return new File(runtimeConfDir(), name).getPath();
    }

    /**
     * @return the system property, else the environment variable, else null
     */
    private static String setting(String property, String environmentVariable) {
        String value = System.getProperty(property);
        if (value == null || value.trim().length() == 0) {
            value = System.getenv(environmentVariable);
        }
        return (value == null || value.trim().length() == 0) ? null : value.trim();
    }
}
