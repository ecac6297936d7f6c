package com.galroto.ctf.base.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves the DTDs of the application's XML documents from the class path instead of their
 * system id. A DTD is looked up by its file name (the last part of the system id), first at the
 * root of the class path, then in its "dtd" folder.
 */
public class DtdResolver implements EntityResolver {

    /** The class path folders searched, in order. */
    private static final String[] DTD_FOLDERS = {"", "dtd/"};

    /**
     * @return the DTD from the class path, or <code>null</code> (the parser's own resolution) if
     *         the class path has no file of that name
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        if (systemId == null) {
            return null;
        }
        String fileName = systemId.substring(systemId.lastIndexOf('/') + 1);
        URL dtdUrl = findResource(fileName);
        if (dtdUrl == null) {
            return null;
        }
        InputStream in = dtdUrl.openStream();
        InputSource inputSource = new InputSource(in);
        inputSource.setPublicId(publicId);
        inputSource.setSystemId(dtdUrl.toExternalForm());
        return inputSource;
    }

    private static URL findResource(String fileName) {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        for (int i = 0; i < DTD_FOLDERS.length; i++) {
            String resourceName = DTD_FOLDERS[i] + fileName;
            URL url = contextLoader == null ? null : contextLoader.getResource(resourceName);
            if (url == null) {
                url = DtdResolver.class.getClassLoader().getResource(resourceName);
            }
            if (url != null) {
                return url;
            }
        }
        return null;
    }
}
