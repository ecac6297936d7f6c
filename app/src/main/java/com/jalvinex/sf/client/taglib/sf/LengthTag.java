package com.jalvinex.sf.client.taglib.sf;

import java.util.Collection;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.ResponseUtils;

/**
 * Tag to determine collection size
 *
 */
public class LengthTag
        extends TagSupport {

    /**
     * Define constant SerialVersionUID
     */
    private static final long serialVersionUID = 4795120268307170328L;

    /**
     * Collection or map whose size is written
     */
    private Object mCollection;

    /**
     * Get Collection
     *
     * @return Returns the collection.
     */
    public Object getCollection() {
        return mCollection;
    }

    /**
     * Set Collection.
     *
     * @param collection The collection to set.
     */
    public void setCollection(Object collection) {
        mCollection = collection;
    }

    /**
     * Invokes size() on the underlying collection write its value to the HttpResponse output stream.
     * Nothing is written if the collection is null.
     *
     * @return SKIP_BODY.
     * @throws JspException If the attribute is neither a Collection nor a Map.
     */
    public int doStartTag()
            throws JspException {

        Object collection;
        // A null attribute writes nothing and raises no error.
        if ((collection = getCollection()) != null) {
            int collectionSize;
            // Collection is checked before Map. Any other type, arrays included, throws
            // JspException and writes nothing.
            if (collection instanceof Collection) {
                Collection col = (Collection) collection;
                collectionSize = col.size();
                ResponseUtils.write(pageContext, Integer.toString(collectionSize));
            }
            else if (collection instanceof Map) {
                Map map = (Map) collection;
                collectionSize = map.size();
                ResponseUtils.write(pageContext, Integer.toString(collectionSize));
            }
            else {
                // error condition, object is neither a collection nor a map.
                throw new JspException("Unexpected collection value for length tag: "
                        + collection);
            }

        }
        return SKIP_BODY;
    }

    /**
     * Set tag values to null
     */
    public void release() {
        // Cleared so a reused handler does not keep a reference to the previous collection.
        setCollection(null);
        super.release();
    }
}
