package com.jalvinex.sf.server.services.applicationexport;

import java.util.Map;

/**
 * The data an export handle exported, which can be translated into a representation such as XML.
 */
public interface ExportResult {

    /**
     * @return true if nothing was exported
     */
    boolean isEmpty();

    /**
     * @param transformation the representation wanted, e.g. "xml"
     * @param options options of the translation; may be null
     * @return the exported data in that representation
     * @throws UnsupportedTransformationException if the data cannot be translated into it
     */
    ExportDO translate(String transformation, Map options) throws UnsupportedTransformationException;
}
