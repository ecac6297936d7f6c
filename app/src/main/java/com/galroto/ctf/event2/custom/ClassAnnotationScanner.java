/*
 * Collects the classes in one jar that carry a given annotation. listClasses opens the jar with a
 * URLClassLoader and walks every entry ending in ".class". For each one it turns the path into a
 * binary class name, loads the class and keeps it if the annotation is present. Classes that
 * cannot be found are logged and skipped, while an I/O, runtime or Error failure closes the loader
 * and ends the scan.
 */
package com.galroto.ctf.event2.custom;

import com.galroto.ctf.base.logging.Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Utility to extract list of classes that have been marked with a specific Java annotation from a
 * given jar file.
 */
public class ClassAnnotationScanner {
    private File mJar;
    private Class<? extends Annotation> mAnnotation;

    private static Logger smLogger = Logger.getLogger(ClassAnnotationScanner.class);

    public ClassAnnotationScanner(File jar, Class<? extends Annotation> annotation) {
        mJar = jar;
        mAnnotation = annotation;
    }

    @SuppressFBWarnings("DP_CREATE_CLASSLOADER_INSIDE_DO_PRIVILEGED")
    public List<Class<?>> listClasses() throws IOException {
        // Parent-first delegation to this class's loader lets classes from the jar resolve the
        // annotation to the same Class as mAnnotation, which isAnnotationPresent needs in order to
        // match.
        URLClassLoader cl = new URLClassLoader(new URL[]{mJar.toURI().toURL()}, getClass().getClassLoader());

        // result
        List<Class<?>> result;

        try (JarFile jarFile = new JarFile(mJar)) {
            result = new ArrayList<>();

            // Get Jar Entries
            Enumeration<JarEntry> e = jarFile.entries();

            // process entries and check for classes
            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                if (je.getName().endsWith(".class")) {
                    try {
                        Class<?> clazz = cl.loadClass(getClassName(je.getName()));
                        // add to result if annotation is present
                        if (clazz.isAnnotationPresent(mAnnotation)) {
                            result.add(clazz);
                        }
                    } catch (ClassNotFoundException notfound) {
                        smLogger.debug(notfound.getMessage());
                    }
                }
            }
        } catch (IOException | RuntimeException | Error ex) {
            // A NoClassDefFoundError or similar linkage Error while loading one entry also lands
            // here, ending the whole scan rather than skipping that entry.
            cl.close();
            throw ex;
        }

        // the loader stays open only while returned classes may still need it
        if (result.isEmpty()) {
            cl.close();
        }

        return result;
    }

    /**
     * Cuts the name at the first ".class" and turns slashes into dots, so
     * "com/x/Outer$Inner.class" becomes "com.x.Outer$Inner", the binary name loadClass expects.
     */
    private String getClassName(final String cannonicalName) {
        String modifiedName = cannonicalName;
        int index = modifiedName.indexOf(".class");

        if (index != -1) {
            modifiedName = modifiedName.substring(0, index);
        }

        modifiedName = modifiedName.replace("/", ".");

        return modifiedName;
    }
}
