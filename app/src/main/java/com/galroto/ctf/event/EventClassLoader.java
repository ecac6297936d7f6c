package com.galroto.ctf.event;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/**
 * Loads classes and resources from one plugin jar. Lookups go to the parent loader first, and
 * names under com.jalvinex or com.galroto must pass ALLOWED_PATTERN. Loaded classes, failed
 * names and properties files are cached for the loader's lifetime.
 */
public class EventClassLoader extends ClassLoader {

    private static final Logger smLogger = Logger.getLogger(EventClassLoader.class);

    private JarFile mJar;
    // map to cache loaded classes
    private Map mClassMap = new HashMap();

    // map to cache loaded properties files
    private Map mProperties = new HashMap();

    // set to cache unknown classes
    private Set mUnknownClasses = new HashSet();

    /**
     * Used with find, so a match anywhere in the name is enough. For example,
     * "com.galroto.ce.events.Foo" passes and "com.galroto.ce.core.Foo" does not.
     */
    private final static Pattern ALLOWED_PATTERN = Pattern.compile(
            "(com\\.jalvinex\\.sf\\." +
                "(events\\..*|" +
                "server\\.common\\.pluggable\\..*|" +
                "server\\.services\\..*Constants|" +
                "common\\.logger\\..*|" +
                "server\\.types\\..*|" +
                ".*Exception|" +
                "plugin\\..*))|" +
            "(com\\.galroto\\.ce\\." +
                "(events\\..*|" +
                "soap60\\..*|" +
                "server\\.services\\..*Constants|" +
                "server\\.types\\..*|" +
                ".*Exception|" +
                "plugin\\..*))|" +
            "(com\\.galroto\\.teamforge\\." +
                "(ia\\..*))|" +
            "(com\\.galroto\\.ctf\\." +
                "(events\\..*))");

    /**
     * Constructor. This constructor will load the class loader parent with the
     * classloader of this class so that the system internals will be
     * available.
     *
     * @param jarFile the jar file to specify
     * @throws IOException if the jar provided can't be opened
     */
    public EventClassLoader(File jarFile) throws IOException {

        // set parent to the classloader that loaded this class
        super(EventClassLoader.class.getClassLoader());
        // The jar stays open so that later class and resource lookups can read entries from it.
        mJar = new JarFile(jarFile);
    }

    /**
     * Loads the class for this jar file. If the class name is protected
     * then a system exception will be thrown.
     */
    @Override
    public Class loadClass(String name) throws ClassNotFoundException {

        // look in cached classes
        Class clazz = (Class) mClassMap.get(name);
        // A cache hit returns before the package check.
        if (clazz != null) {
            return clazz;
        }
        // check unknown classes
        else if (mUnknownClasses.contains(name)) {
            // A name that failed before fails fast, without searching the parent or the jar again.
            throw new ClassNotFoundException(name);
        }
        // check for protected packages
        else if (!isAllowedClass(name)) {
            // A disallowed name is refused before the parent is asked, even if the parent could
            // load it.
            throw new SfSystemException("Class lookup aborted [" + name + "] " +
                    "for protected packages.");
        }
        // next, look in parent
        else {
            try {
                // The inherited loadClass asks the parent and then calls this class's findClass.
                return super.loadClass(name);
            }
            // else, finally look in the plugins
            catch (ClassNotFoundException cnfe) {
                // This is reached only after the findClass call inside super.loadClass has failed
                // and recorded the name as unknown. So this call rethrows at once.
                return findClass(name);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * Finds the class with the given name from the specified plugin jar.
     *
     * @param name the name of the class
     * @return the resulting Class object
     * @throws ClassNotFoundException if the class could not be found
     */
    @Override
    protected Class findClass(String name) throws ClassNotFoundException {

        // make sure we aren't searching for unknown classes
        if (mUnknownClasses.contains(name)) {
            throw new ClassNotFoundException("Unknown class [" + name + "]");
        }

        // make sure we aren't looking for protected packages
        if (!isAllowedClass(name)) {
            // findClass reports protected names as ClassNotFoundException, unlike loadClass.
            throw new ClassNotFoundException("Unknown class [" + name + "]");
        }

        try {
            Class clazz = (Class) mClassMap.get(name);
            if (clazz == null) {

                smLogger.debug("Searching for class: " + name);

                // first recreate the path name
                String path = name.replaceAll("\\.", "/") + ".class";
                // Converts the class name to a jar entry path, for example "a.b.C" becomes
                // "a/b/C.class".
                ZipEntry entry = mJar.getEntry(path);
                if (entry != null) {
                    // read the entry into a byte array
                    ArrayList list = new ArrayList();
                    InputStream inputStream = null;
                    try {
                        // grab an input stream and copy the bytes
                        inputStream = mJar.getInputStream(entry);
                        while (inputStream.available() > 0) {
                            list.add((byte) (inputStream.read()));
                        }
                    }
                    catch (IOException ioe) {
                        throw new ClassNotFoundException("Error loading class: " + name, ioe);
                    }
                    finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            }
                            catch (IOException ignored) {
                            }
                        }
                    }
                    // The array holds exactly the bytes read from the entry.
                    byte[] classContents = new byte[list.size()];

                    // now, copy each byte to the byte array
                    int i = 0;
                    for (Iterator iter = list.iterator(); iter.hasNext();) {
                        Byte aByte = (Byte) iter.next();
                        classContents[i++] = aByte;
                    }

                    // now that we've built up the code, let's define it
                    clazz = this.defineClass(name, classContents, 0, classContents.length);

                    // put class into map
                    mClassMap.put(name, clazz);
                }
            }

            // A null class here means the jar has no entry for the name.
            if (clazz == null) {
                // now, if it is still null, throw a class not found exception
                throw new ClassNotFoundException(name);
            }
            else {
                return clazz;
            }
        }
        catch (ClassNotFoundException cnfe) {
            // finally, should be the LAST resort
            try {
                // The inherited findClass throws ClassNotFoundException, so this always ends in
                // the catch below.
                return super.findClass(name);
            }
            catch (ClassNotFoundException cnfe2) {
                // add the class name to the always miss list
                mUnknownClasses.add(name);
                // Failed names are never removed from the unknown set.
                throw cnfe2;
            }
        }
    }

    /**
     * Names outside the com.jalvinex and com.galroto prefixes are always allowed, for example
     * java.util.List.
     */
    private boolean isAllowedClass(String name) {

        // verify we are not loading a restricted class
        if (name.startsWith("com.jalvinex") ||
                name.startsWith("com.galroto")) {
            return ALLOWED_PATTERN.matcher(name).find(0);
        }
        else {
            return true;
        }
    }

    @Override
    public InputStream getResourceAsStream(String name) {

        // need to fix the name before we search it
        try {
            // Jar entry names carry no leading slash, so "/x.properties" is looked up as
            // "x.properties". Resources come only from the jar, never from the parent.
            if (name.startsWith("/")) {
                name = name.substring(1);
            }

            // if the resource doesn't exist, return null
            if (mJar.getEntry(name) == null) {
                // Returns null for a missing resource, as the ClassLoader contract expects.
                return null;
            }

            // now that we've verified that its there, lets return the input stream
            return mJar.getInputStream(mJar.getEntry(name));
        }
        catch (IOException ioe) {
            throw new SfSystemException("Unable to load resource [" + name +
                    "] from jar [" + mJar.getName() + "]");
        }
    }

    /**
     * Method to return the loaded properties for use, read from the jar
     * through {@link #getResourceAsStream} and cached.
     *
     * @param name the name of the relative location of the resource
     * @return the properties requested, or null if the resource doesn't exist
     */
    public Properties getProperties(String name) {

        // now, before we actually load the property file, we should first check
        // the cache instead of loading it directly
        Properties props = (Properties) mProperties.get(name);
        if (props == null) {

            props = new Properties();

            InputStream propStream = null;
            try {

                propStream = getResourceAsStream(name);
                if (propStream == null) {
                    // A missing resource is not cached, so each call repeats the lookup.
                    return null;
                }

                props.load(propStream);
            }
            catch (IOException ioe) {
                throw new SfSystemException("Unable to load properties [" + name +
                        "] from jar [" + mJar.getName() + "]");
            }
            finally {
                if (propStream != null) {
                    try {
                        propStream.close();
                    }
                    catch (IOException ignored) {
                    }
                }
            }
            // Only completely loaded properties are cached.
            mProperties.put(name, props);
        }

        // finally, return the properties loaded
        return props;
    }

    public String getJarName() {
        return mJar.getName();
    }
}
