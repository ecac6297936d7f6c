package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.xml.XmlException;
import com.galroto.ctf.base.xml.XmlHelper;

import java.io.Serializable;
import java.net.URL;

import org.w3c.dom.Document;

/**
 * Definition of a database table an application uses, read from one of the table descriptors its
 * application descriptor lists. A table descriptor names the table in a "table-name" element:
 *
 * <pre>
 * &lt;table-schema&gt;
 *   &lt;table-name&gt;artifact&lt;/table-name&gt;
 * &lt;/table-schema&gt;
 * </pre>
 */
public class TableSchemaDef implements Serializable {

    private static final long serialVersionUID = 8109262410917000383L;

    /** Element naming the table. */
    public static final String TAG_TABLE_NAME = "table-name";

    private String mName;

    /**
     * Reads the definition.
     *
     * @param xmlUrl the table descriptor
     * @throws SfApplicationException if the descriptor cannot be read or names no table
     */
    public void readFromDescriptor(URL xmlUrl) throws SfApplicationException {
        Document document;
        try {
            document = XmlHelper.parseXml(xmlUrl);
        } catch (XmlException e) {
            throw new SfApplicationException("Unable to read table descriptor " + xmlUrl, e);
        }
        mName = XmlHelper.getChildElementText(document.getDocumentElement(), TAG_TABLE_NAME);
        if (mName == null || mName.trim().length() == 0) {
            throw new SfApplicationException("No " + TAG_TABLE_NAME + " in table descriptor " + xmlUrl);
        }
        mName = mName.trim();
    }

    /**
     * @return the name of the table
     */
    public String getName() {
        return mName;
    }
}
