package com.jalvinex.sf.client.taglib.sf;

import com.jalvinex.sf.common.util.TagUtils;
import com.jalvinex.sf.common.wiki.parser.TextParserUtil;
import com.jalvinex.sf.server.types.ProjectPath;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.taglibs.string.util.StringW;

/**
 * Text parser tag. Supports the "escapeXml", "lower", "upper" and "appendToEnd" attributes.
 * When appendToEnd is given it is only used if string is truncated. Its length is not counted
 * against upper. Also provides support for url autolinking.
 * <p>
 * If escapeXml is "min" only minimal escaping is done. Otherwise the realEscapeXml flag, which
 * escapeXml sets when it is given, turns full escaping on or off.
 */
public class TextParserTag extends BodyTagSupport {

    /**
     * Constructor.
     */
    public TextParserTag() {
        super();
        init();
    }

    /**
     * @return Returns the value.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * @param value
     *            The value to set.
     */
    public void setValue(String value) {
        this.mValue = value;
    }

    /**
     * @return Returns the default value, used when value is null.
     */
    public String getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * @param defaultValue
     *            The default value to set.
     */
    public void setDefaultValue(String defaultValue) {
        this.mDefaultValue = defaultValue;
    }

    /**
     * @return Returns the escapeXml.
     */
    public String getEscapeXml() {
        return mEscapeXml;
    }

    /**
     * @param escapeXml
     *            The escapeXml to set. If it is "min" minimal escaping is used, otherwise its
     *            boolean value turns escaping on or off (null leaves it as is).
     */
    public void setEscapeXml(String escapeXml) {
        mEscapeXml = escapeXml;
        if (escapeXml != null) {
            // Boolean.valueOf is true only for "true" in any letter case. So "min", "yes" or any
            // other value turns full escaping off. A null value leaves the current flag, which
            // starts out true.
            setRealEscapeXml(Boolean.valueOf(escapeXml).booleanValue());
        }
    }

    /**
     * @return Returns the realEscapeXml.
     */
    public boolean getRealEscapeXml() {
        return mRealEscapeXml;
    }

    /**
     * @param realEscapeXml
     *            The realEscapeXml to set.
     */
    public void setRealEscapeXml(boolean realEscapeXml) {
        this.mRealEscapeXml = realEscapeXml;
    }

    /**
     * @return Returns the lower.
     */
    public String getLower() {
        return mLower;
    }

    /**
     * @param lower
     *            The lower to set.
     */
    public void setLower(String lower) {
        mLower = lower;
    }

    /**
     * @return Returns the upper.
     */
    public String getUpper() {
        return mUpper;
    }

    /**
     * @param upper
     *            The upper to set.
     */
    public void setUpper(String upper) {
        mUpper = upper;
    }

    /**
     * @return Returns the appendToEnd.
     */
    public String getAppendToEnd() {
        return mAppendToEnd;
    }

    /**
     * @param appendToEnd
     *            The appendToEnd to set.
     */
    public void setAppendToEnd(String appendToEnd) {
        mAppendToEnd = appendToEnd;
    }

    /**
     * Set this to the base path of the project to which this tag's output is relative. This is
     * needed for auto linking to work. If one item in the project is referred to with the tag, then
     * all items must be from that project.
     * 
     * @return Returns the projectPath.
     */
    public String getProjectPath() {
        return mProjectPathString;
    }

    /**
     * @param projectPath
     *            The projectPath to set.
     */
    public void setProjectPath(String projectPath) {
        mProjectPathString = projectPath;
    }

    /**
     * Called at starting tag.
     * 
     * @return SKIP_BODY
     * @throws JspException
     *             If neither value nor defaultValue is given or writing fails.
     */
    public int doStartTag() throws JspException {
        // Any leftover body content is dropped. The tag only writes its value attribute and skips
        // its body.
        super.bodyContent = null;
        try {
            String value = getValue();

            // The default is used only when value is null; an empty value is kept as it is.
            if (value == null) {
                value = getDefaultValue();
            }
            if (value == null) {
                throw new JspException("Need at least one of 2 attributes, value, or defaultValue");
            }
            // "min" is checked first. Since setEscapeXml("min") also set realEscapeXml to false,
            // minimal escaping is the only escaping applied.
            if ("min".equals(getEscapeXml())) {
                value = TextParserUtil.escapeXmlMinimal(value);
            } else if (getRealEscapeXml()) {
                value = TextParserUtil.escapeXml(value);
            }

            // NumberUtils.stringToInt returns 0 for null or non-numeric text. A non-numeric upper
            // therefore becomes 0, which still turns truncation on.
            int l = NumberUtils.stringToInt(getLower());
            int u = NumberUtils.stringToInt(getUpper());
            // Only the default upper of -1, or any other negative upper, skips truncation.
            if (u >= 0) {
                // Truncation runs after escaping, so lower and upper count escaped characters. For
                // example, "&" counts as the five characters of "&amp;". An upper that falls inside
                // an entity moves back to the entity's start, so no entity is split.
                int amp = value.lastIndexOf('&', Math.max(l, u) - 1);
                int semi = amp < 0 ? -1 : value.indexOf(';', amp);
                if (semi >= Math.max(l, u) && value.substring(amp, semi + 1).matches("&#?\\w+;")) {
                    u = amp;
                    l = Math.min(l, amp);
                }
                value = StringW.truncateNicely(value, l, u, this.getAppendToEnd());
            }

            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            // With a projectPath attribute, links are resolved against that project; without one,
            // only the request is used.
            if (getProjectPath() != null) {
                ProjectPath projectPath = new ProjectPath(getProjectPath());
                value = TagUtils.replaceLinks(value, projectPath, request);
            } else {
                value = TagUtils.replaceLinks(value, request);
            }

            JspWriter w = pageContext.getOut();
            w.write(value);
            return SKIP_BODY;
        } catch (IOException ex) {
            throw new JspException(ex.getMessage(), ex);
        }
    }

    /**
     * Initialize member variables.
     */
    public void init() {
        // Defaults are lower 10, upper -1 (no truncation) and "..." appended on truncation.
        // setEscapeXml(null) leaves realEscapeXml unchanged.
        setValue(null);
        setDefaultValue(null);
        setEscapeXml(null);
        setLower("10");
        setUpper("-1");
        setAppendToEnd("...");
    }

    /**
     * Release all of the reference allocated by this tag.
     */
    @Override
    public void release() {
        super.release();
        init();
    }

    private String mValue;

    private String mDefaultValue;

    private String mEscapeXml;

    private boolean mRealEscapeXml = true;

    private String mLower;

    private String mUpper;

    private String mAppendToEnd;

    /** Serial version UID */
    private static final long serialVersionUID = 7985703307617060971L;

    private String mProjectPathString;
}
