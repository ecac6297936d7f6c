// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki;

import com.ecyrd.jspwiki.providers.WikiPageProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Information about one version of a wiki page: name, version, author, date, size and free-form
 * attributes that the providers attach to it. Pages sort and compare by name, then version.
 */
public class WikiPage implements Comparable<WikiPage> {

    private final String mName;
    private int mVersion = WikiPageProvider.LATEST_VERSION;
    private String mAuthor;
    private Date mLastModified;
    private long mSize = -1;
    private boolean mHasMetadata = false;
    private final Map<String, Object> mAttributes = new HashMap<String, Object>();

    /**
     * @param engine the engine the page belongs to
     * @param name the page name
     */
    public WikiPage(WikiEngine engine, String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public Date getLastModified() {
        return mLastModified;
    }

    public void setLastModified(Date date) {
        mLastModified = date;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public Object getAttribute(String key) {
        return mAttributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        mAttributes.put(key, value);
    }

    /**
     * @return true once the page's markup has been parsed for this page object
     */
    public boolean hasMetadata() {
        return mHasMetadata;
    }

    /**
     * Marks the page's markup as parsed.
     */
    public void setHasMetadata() {
        mHasMetadata = true;
    }

    public int compareTo(WikiPage other) {
        int result = mName.compareTo(other.mName);
        return result != 0 ? result : Integer.compare(mVersion, other.mVersion);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof WikiPage)) {
            return false;
        }
        WikiPage page = (WikiPage) other;
        return mName.equals(page.mName) && mVersion == page.mVersion;
    }

    @Override
    public int hashCode() {
        return mName.hashCode() * 31 + mVersion;
    }

    @Override
    public String toString() {
        return "WikiPage[" + mName + ", version " + mVersion + "]";
    }
}
