package com.galroto.ctf.base.profiler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A timed piece of work, such as a page request or a method call. Profile objects form a tree
 * per thread: a new one becomes a child of the thread's current profile object and is the
 * current one until it ends. The switches for the optional kinds of profiling (queries, API
 * calls, events) are kept here as well.
 */
public class ProfileObject {

    /** Source of the profile object ids. */
    private static final AtomicLong smLastId = new AtomicLong();

    /** The profile object currently running on each thread. */
    private static final ThreadLocal<ProfileObject> smCurrentProfileObject = new ThreadLocal<ProfileObject>();

    private static volatile boolean smQueryProfilingEnabled = false;
    private static volatile boolean smApiProfilingEnabled = false;
    private static volatile boolean smEventProfilingEnabled = false;

    private final long mId;
    private final long mStartTime;
    /** The end time, or -1 while running. */
    private volatile long mEndTime = -1;
    private final ProfileObject mParent;
    private final List<ProfileObject> mChildren = new ArrayList<ProfileObject>();
    private Throwable mException;

    /**
     * Starts the profile object as a child of the thread's current one and makes it the current
     * one.
     */
    protected ProfileObject() {
        mId = smLastId.incrementAndGet();
        mStartTime = System.currentTimeMillis();
        mParent = smCurrentProfileObject.get();
        if (mParent != null) {
            mParent.addChild(this);
        }
        smCurrentProfileObject.set(this);
    }

    /**
     * @return the profile object running on the current thread, or <code>null</code>
     */
    public static ProfileObject getCurrentProfileObject() {
        return smCurrentProfileObject.get();
    }

    public static boolean isQueryProfilingEnabled() {
        return smQueryProfilingEnabled;
    }

    public static void enableQueryProfiling() {
        smQueryProfilingEnabled = true;
    }

    public static void disableQueryProfiling() {
        smQueryProfilingEnabled = false;
    }

    public static boolean isApiProfilingEnabled() {
        return smApiProfilingEnabled;
    }

    public static void enableApiProfiling() {
        smApiProfilingEnabled = true;
    }

    public static void disableApiProfiling() {
        smApiProfilingEnabled = false;
    }

    public static boolean isEventProfilingEnabled() {
        return smEventProfilingEnabled;
    }

    public static void enableEventProfiling() {
        smEventProfilingEnabled = true;
    }

    public static void disableEventProfiling() {
        smEventProfilingEnabled = false;
    }

    /**
     * Ends the profile object; its parent becomes the thread's current profile object again
     * (also when a child was left running). Ending it a second time changes nothing.
     */
    public void end() {
        if (mEndTime < 0) {
            mEndTime = System.currentTimeMillis();
            for (ProfileObject current = smCurrentProfileObject.get(); current != null; current = current.mParent) {
                if (current == this) {
                    if (mParent != null) {
                        smCurrentProfileObject.set(mParent);
                    } else {
                        smCurrentProfileObject.remove();
                    }
                    break;
                }
            }
        }
    }

    private void addChild(ProfileObject child) {
        synchronized (mChildren) {
            mChildren.add(child);
        }
    }

    public long getId() {
        return mId;
    }

    public Date getStartTime() {
        return new Date(mStartTime);
    }

    /**
     * @return the end time, or <code>null</code> while running
     */
    public Date getEndTime() {
        long endTime = mEndTime;
        return endTime < 0 ? null : new Date(endTime);
    }

    /**
     * @return true once the profile object has ended
     */
    public boolean isEnded() {
        return mEndTime >= 0;
    }

    /**
     * @return the milliseconds from start to end, or to now while running
     */
    public long getDuration() {
        long endTime = mEndTime;
        return (endTime < 0 ? System.currentTimeMillis() : endTime) - mStartTime;
    }

    public ProfileObject getParent() {
        return mParent;
    }

    /**
     * @return a copy of the list of child profile objects, in the order they started
     */
    public List<ProfileObject> getChildren() {
        synchronized (mChildren) {
            return new ArrayList<ProfileObject>(mChildren);
        }
    }

    /**
     * Records the exception that ended the profiled work.
     */
    public void setException(Throwable exception) {
        mException = exception;
    }

    /**
     * @return the XML element of this profile object, with its children inside
     */
    public String getXmlRepresentation() {
        StringBuilder xml = new StringBuilder(getXmlRepresentationStartTag());
        List<ProfileObject> children = getChildren();
        for (int i = 0; i < children.size(); i++) {
            xml.append(children.get(i).getXmlRepresentation());
        }
        xml.append(getXmlRepresentationEndTag());
        return xml.toString();
    }

    /**
     * @return the start tag of the XML element, with id, start, duration and exception (if any)
     *         and the attributes of {@link #appendXmlAttributes(StringBuilder)}
     */
    public String getXmlRepresentationStartTag() {
        StringBuilder xml = new StringBuilder();
        xml.append('<').append(getXmlTagName());
        appendXmlAttribute(xml, "id", Long.valueOf(mId));
        appendXmlAttribute(xml, "start", Long.valueOf(mStartTime));
        appendXmlAttribute(xml, "duration", Long.valueOf(getDuration()));
        if (!isEnded()) {
            appendXmlAttribute(xml, "running", Boolean.TRUE);
        }
        appendXmlAttributes(xml);
        if (mException != null) {
            appendXmlAttribute(xml, "exception", mException.toString());
        }
        xml.append(">\n");
        return xml.toString();
    }

    /**
     * @return the end tag of the XML element
     */
    public String getXmlRepresentationEndTag() {
        return "</" + getXmlTagName() + ">\n";
    }

    /**
     * @return the tag name of the XML element: the class name starting in lower case
     */
    protected String getXmlTagName() {
        String name = getClass().getSimpleName();
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Appends the attributes of a subclass to the start tag; see
     * {@link #appendXmlAttribute(StringBuilder, String, Object)}.
     */
    protected void appendXmlAttributes(StringBuilder xml) {
    }

    /**
     * Appends <code> name="value"</code>, with the value escaped; a <code>null</code> value is
     * left out.
     */
    protected static void appendXmlAttribute(StringBuilder xml, String name, Object value) {
        if (value == null) {
            return;
        }
        xml.append(' ').append(name).append("=\"");
        String text = value.toString();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    xml.append("&amp;");
                    break;
                case '<':
                    xml.append("&lt;");
                    break;
                case '>':
                    xml.append("&gt;");
                    break;
                case '"':
                    xml.append("&quot;");
                    break;
                default:
                    xml.append(c < ' ' ? ' ' : c);
            }
        }
        xml.append('"');
    }
}
