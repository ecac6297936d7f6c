package com.jalvinex.sf.common.wiki;

import com.jalvinex.sf.common.wiki.handler.LinkType;
import com.jalvinex.sf.common.wiki.renderer.HTMLRenderer;
import com.jalvinex.sf.common.wiki.renderer.Renderer;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class WikiTranslator
{
    private static Logger smLogger = Logger.getLogger(WikiTranslator.class);

    // MARKUP characters
    public final static int BOLD = 0;
    public final static int ITALIC = 1;
    public final static int TYPED = 2;

    /**
     * peekAheadLine pushes back a whole line. Each translation recreates the reader with a buffer
     * of at least this size and at least the source length, so any line fits.
     */
    private final static int PUSHBACK_BUFFER_SIZE = 10 * 1024;

    /**
     * This is the list of characters that will be treated like whitespace in camelCase
     * names.
     */
    private final static String WORD_SEPARATORS = ",.|;+=&()?^";

    /**
     * This is the list of characters that will be treated like whitespace in camelCase
     * names.
     */
    private final static String HTML_TAG_SEPARATOR = ">";

    /**
     * Group 2 is the key itself. Group 1 is the preceding non-alphanumeric character, or empty at
     * input start.
     */
    private static final int OBJECT_KEY_GROUP = 2;
    /**
     * A key is one of the listed prefixes followed by at least four digits, or "artf" with at
     * least four digits and an optional "#" plus number. Example: "artf1234#5" is a key, "task123"
     * is not.
     */
    private static final String OBJECT_KEY_PATTERN_START = "([^a-zA-Z0-9]|^)((cmmt|doc|frs|news|post|report|task|forum|pkg|rel|docr|docf|topc|tracker|user|proj|reps|taskgrp|wiki|page|srch|plan)\\d{4,}+|artf\\d{4,}+(?:#\\d+)?";
    /**
     * The key must be followed by end of text or a non-letter. Example: "task1234." matches,
     * "task1234x" does not. Because the digit run is possessive, no digit can follow either.
     */
    private static final String OBJECT_KEY_PATTERN_END = ")($|[^a-zA-Z].*)";
    /**
     * Static and reassigned by updateObjectKeyPattern, so added key patterns apply to every later
     * translation in every instance until replaced.
     */
    private static Pattern mObjectKeyPattern = Pattern.compile(OBJECT_KEY_PATTERN_START + OBJECT_KEY_PATTERN_END);
    private PushbackReader mIn;

    private StringBuffer mSb;
    private StringBufferReader mSbr;
    private StringReader mData;

    private int mSourceLength;
    /**
     * This is the actual wiki page, easiest to have this as a member even though it
     * really shouldn't be.
     */
    private WikiContext mContext;

    /**
     * The renderer of this wiki translator
     */
    private Renderer mRenderer;

    /**
     * And the main regexp matcher object.
     */
    private PatternMatcher mMatcher = new Perl5Matcher();

    /**
     * Pattern for getting camelcased links.
     */
    private org.apache.oro.text.regex.Pattern mCamelCasePattern = getCamelCasePattern();

    // We need a stateful translation context, ie. this one.
    private TranslationContext mState;

    // We only linkify object identifiers such as doc0125 or task0123
    private boolean mLinkifyObjectIdentifierOnly = false;

    /**
     * Mirrors the length of the output buffer in fillBuffer and gives the offsets for in-place
     * link replacement.
     */
    private int mIndexInBuf = 0;

    private static final String NON_SLASHED_PROTOCOLS = "mailto"; // URI schemes that do not need slashes after the
                                                                  // colon (like mailto)
    private static final String SLASHED_PROTOCOLS = "http|https|ftp|news|rtsp|imap|nfs|pop|dav|smb|telnet";
    /**
     * Group 1 is the text before the scheme. Group 2 runs from the scheme to the end.
     */
    private static final Pattern PROTOCOL_PATTERN = Pattern.compile("(^|.*[^a-zA-Z0-9]+)(((" + SLASHED_PROTOCOLS
            + ")://|(" + NON_SLASHED_PROTOCOLS + "):)[a-zA-Z0-9]+.*)");

    private static final Pattern SAFE_URL_PROTOCOL_PATTERN = Pattern.compile("(^|.*[^a-zA-Z0-9]+)((?:(" + SLASHED_PROTOCOLS
            + ")://)|(?:(file):((\\\\[\\\\]+)|(/[/]+))))[a-zA-Z0-9]+.*");

    /**
     * Create an ORO pattern for finding CamelCase links with back-references accessible.
     * 
     * @return The compiled pattern.
     */
    private org.apache.oro.text.regex.Pattern getCamelCasePattern()
    {
        PatternCompiler compiler = new Perl5Compiler();

        try
        {
            // a CamelCase link is preceded by space, is all alpha, starts with
            // upper case character, has one or more lower case, followed by one
            // upper case, followed by any number of alpha
            // match groups are:
            // $1 the character preceding the link (or a ~)
            // $2 the link
            // it may be followed by nonalpha but this is stripped in code

            return compiler.compile("^([[:^alnum:]]*|\\~)([[:upper:]]+[[:lower:]]+[[:upper:]]+[[:alnum:]]*)[[:^alnum:]]*$");

        }
        catch (MalformedPatternException e)
        {
            smLogger.fatal("Internal error: Someone put in a faulty pattern.", e);

            throw new InternalWikiException("Faulty camelcasepattern in WikiTranslator");
        }
    }

    /**
     * Creates a WikiTranslator using the context passed in.
     * 
     * @param inContext The wiki page to translate.
     */
    public WikiTranslator(WikiContext inContext)
    {
        this(inContext, new HTMLRenderer(inContext));
    }

    /**
     * Also re-registers the shared scheme patterns used by isExternalLink.
     */
    public WikiTranslator(WikiContext inContext, Renderer inRenderer)
    {
        mContext = inContext;
        mRenderer = inRenderer;
        mSb = new StringBuffer();
        mSbr = new StringBufferReader(mSb);
        if (mSbr != null)
        {
            mIn = new PushbackReader(mSbr, PUSHBACK_BUFFER_SIZE);
        }
        loadRegexInHashMap();
    }

    // FIXME: This method should not be here...but where???
    public WikiContext getContext()
    {
        return mContext;
    }

    private void initialize() throws IOException
    {

        // begin reading from an empty string to prevent NPE on missing data.
        mData = new StringReader("");
        // get the WikiEngine object.
        WikiEngine wikiEngine = mContext.getWikiEngine();
        mState = new TranslationContext();
        mState.mAllowHTML = wikiEngine.isHtmlAllowed();
        // The same buffer is reused across calls and is emptied before the new source is appended.
        mSbr.reset();
        mSb.delete(0, mSb.length());
        if (mIn != null)
        {
            mIn = new PushbackReader(mSbr, Math.max(PUSHBACK_BUFFER_SIZE, mSourceLength));
        }
    }

    /**
     * This method converts utility characters like "&" to their HTML counterparts.
     * 
     * @return A safe HTML.
     */
    public static String cleanLink(String link)
    {
        return WikiUtil.cleanLink(link);
    }

    /**
     * Any one scheme in regexMap passing both checks makes the link external. Scheme order does
     * not change the result.
     */
    private boolean isExternalLink(String link)
    {
        for (String key : regexMap.keySet())
        {
            if (link.contains(key) && preURLValidCheck(key, link) && postURLValidCheck(key, link))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks for safe URLs for processing. Links longer than 1000 characters are rejected.
     * For file URLs any number of leading slashes or backslashes is allowed.
     * @param link
     * @return
     */
    public static boolean isSafeExternalLink(String link)
    {
        if (link !=null && link.length() > 1000 )
        {
            return false;
        }
        Matcher matcher = SAFE_URL_PROTOCOL_PATTERN.matcher(link);
        return matcher.find(0);
    }

    private boolean isNumber(String s)
    {
        if (s == null)
        {
            return false;
        }
        if (s.trim().length() == 0)
        {
            return false;
        }
        // A lone "-" is not stripped and fails the digit test. "-12" passes. Character.isDigit
        // also accepts non-ASCII digits.
        if (s.length() > 1 && s.charAt(0) == '-')
        {
            s = s.substring(1);
        }
        for (int i = 0; i < s.length(); i++)
        {
            if (!Character.isDigit(s.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks, if a word is a CamelCase link.
     * 
     * @return If the word should be a WikiLink, returns the link.
     */
    private String checkForCamelCaseLink(String word)
    {
        // "~" exactly before the word suppresses the link. In wiki formatting, a '[' before it
        // does too, since bracket links are handled elsewhere. Example: "(WikiPage)," yields
        // "WikiPage". "ABc" fails because upper, lower, upper are all required.
        if (WikiUtil.isEmpty(word))
        {
            return null;
        }
        PatternMatcherInput input = new PatternMatcherInput(word);

        if (mMatcher.contains(input, mCamelCasePattern))
        {
            MatchResult res = mMatcher.getMatch();
            // Yank out beginning offsets
            res.beginOffset(2);
            res.endOffset(2);
            String link = res.group(2);

            if (res.group(1) != null)
            {
                // Check, that the pre-expession before the link is OK
                if (res.group(1).equals("~"))
                {
                    // removed the ~, return null as link
                    return null;
                }
                else if (mContext.isWikiFormatted() && res.group(1).indexOf('[') != -1)
                {
                    return null;
                }
            }
            return link;
        }
        return null;
    }

    private String makeDirectURILink(String url) throws UnsupportedEncodingException
    {
        String end;

        char last = url.charAt(url.length() - 1);
        switch (last)
        {
        case '.':
        case ',':
        case ';':
        case '\"':
        case '\'':
        case ']':
        case '>':
            url = url.substring(0, url.length() - 1);
            end = String.valueOf(last);
            break;
        default:
            end = "";
        }

        LinkType linkType;

        if (mContext.isImageLink(url))
        {
            linkType = LinkType.IMAGE;
        }
        else
        {
            linkType = mContext.getCustomExternalLinkType(url);
            if (linkType == null)
            {
                linkType = LinkType.EXTERNAL;
            }
        }

        return mContext.handleLink(linkType, url, url) + end;
    }

    private String handleHyperlinks(String link) throws UnsupportedEncodingException
    {
        LinkType linkType = getLinkType(link);
        if (linkType == LinkType.NON_LINK)
        {
            // not a link
            return link;
        }

        String realLink;
        int cutpoint;
        if ((cutpoint = link.indexOf('|')) != -1)
        {
            realLink = link.substring(cutpoint + 1).trim();
            link = link.substring(0, cutpoint);
        }
        else
        {
            realLink = link.trim();
        }

        // In identifier-only mode on non-wiki contexts, a bracket target the context does not know
        // is rendered as object links if it contains a key.
        if (mLinkifyObjectIdentifierOnly && !mContext.isWikiFormatted())
        {
            // if link already exists in wiki syntax, keep the parsed link
            if (!mContext.linkExists(realLink))
            {
                Matcher objectKeyMatcher = mObjectKeyPattern.matcher(realLink);
                if (objectKeyMatcher.find(0))
                {
                    return handleObjectLink(objectKeyMatcher, realLink);
                }
            }
        }
        return mContext.handleLink(linkType, realLink, link);
    }

    /**
     * Precedence runs: external URL (image variants first), custom external type, any ':', leading
     * '#', any '/', number, plain wiki link. Examples: "#a:b" is INTERWIKI because the colon wins.
     * "a/b" is ATTACHMENT. "12" is LOCALREF.
     */
    private LinkType getLinkType(String link)
    {
        String realLink;
        boolean hasLinkText;
        int cutpoint;

        // Now we have the complete link and start to figure out, what to do with it.

        cutpoint = link.indexOf('|');
        // Only the first '|' splits label from target. Everything after it, trimmed, is the
        // target.
        hasLinkText = cutpoint != -1;

        if (hasLinkText)
        {
            realLink = link.substring(cutpoint + 1).trim();
        }
        else
        {
            realLink = link.trim();
        }

        if (isExternalLink(realLink))
        {
            // It's an external link
            if (mContext.isImageLink(realLink))
            {
                if (hasLinkText)
                {
                    // It's an image link with link
                    String linkText = link.substring(0, cutpoint);

                    if (isExternalLink(linkText))
                    {
                        // The text field (label) of the link is an external link:
                        // treat the label as an image external link
                        return LinkType.IMAGELINK;
                    }
                    // else
                    // the text field (label) of the link is not an external link:
                    // use the label to generate link with URL the image
                    // e.g. file description page.
                    return LinkType.IMAGEWIKILINK;
                }
                // else

                // It's an image, where the URI is shown directly.
                return LinkType.IMAGE;
            }
            // else
            // It's an external link, where the URL is shown directly.
            return LinkType.EXTERNAL;
        }
        else
        {

            LinkType customLinkType;
            if ( (customLinkType = mContext.getCustomExternalLinkType(realLink)) != null)
            {
                // It's an external link with a custom URL.
                return customLinkType;
            }
            
            if (realLink.indexOf(":") != -1)
            {

                // It's an interwiki link

                // interwiki links (format <identifier>:<page name>) take precedence over
                // wiki formatting.
                if (realLink.matches("^(" + SLASHED_PROTOCOLS + "|" + NON_SLASHED_PROTOCOLS + ").*"))
                {
                    // No, it's not an interwiki link, but a link to a resource. We do nothing.
                    return LinkType.NON_LINK;
                }
                else
                {
                    // Yes, it's indeed an interwiki link.
                    return LinkType.INTERWIKI;
                }
            }
            else if (realLink.startsWith("#"))
            {
                // It's a link to a named section in this page
                return LinkType.LOCAL;
            }
            else if (realLink.indexOf("/") != -1)
            {
                // It's a link to an attachment
                return LinkType.ATTACHMENT;
            }
            else if (isNumber(realLink))
            {
                // It's a numeric local reference
                return LinkType.LOCALREF;
            }
            else
            {
                // It's a regular wiki link
                return LinkType.WIKILINK;
            }
        }
    }

    /**
     * Closes all open markup and returns the closing output.
     */
    private String closeAll()
    {
        // Closes innermost markup first: text effects, lists, pre, table, then paragraph.
        StringBuffer buf = new StringBuffer();
        if (mState.mIsBold)
        {
            buf.append(mRenderer.closeTextEffect(BOLD));
            mState.mIsBold = false;
        }

        if (mState.mIsItalic)
        {
            buf.append(mRenderer.closeTextEffect(ITALIC));
            mState.mIsItalic = false;
        }

        if (mState.mIsTypedText)
        {
            buf.append(mRenderer.closeTextEffect(TYPED));
            mState.mIsTypedText = false;
        }

        buf.append(unwindGeneralList());

        if (mState.mIsPre)
        {
            buf.append(mRenderer.closePreformatted());
            mState.mIsEscaping = false;
            mState.mIsPre = false;
        }

        if (mState.mIsTable)
        {
            buf.append(mRenderer.closeTable());
            mState.mIsTable = false;
        }

        if (mState.mIsOpenParagraph)
        {
            buf.append(mRenderer.closeParagraph());
            mState.mIsOpenParagraph = false;
        }

        return buf.toString();
    }

    /**
     * Read and return the next characer from the input stream.
     *
     * @return The next character, or -1, if there are no more characters left.
     */
    private int nextToken() throws IOException
    {
        // no reader, no characters
        if (mIn == null)
        {
            return -1;
        }
        return mIn.read();
    }

    /**
     * Push back one character to the input stream.
     */
    private void pushBack(int c) throws IOException
    {
        // don't push back if no more tokens
        if (c != -1 && mIn != null)
        {
            // Pushing back end of input (-1) is ignored, so callers may push back whatever they
            // read.
            mIn.unread(c);
        }
    }

    /**
     * Push back an entire string into the queue
     */
    private void pushBack(String s) throws IOException
    {
        // Pushed in reverse so the first character of s is read first.
        for (int i = s.length() - 1; i >= 0; i--)
        {
            pushBack((int) s.charAt(i));
        }
    }

    /**
     * Handles a backslash: a double backslash is a line break, a triple backslash a line break with the flag set.
     *
     * @return The line break markup, or a single backslash.
     */
    private String handleBackslash() throws IOException
    {
        int ch = nextToken();

        if (ch == '\\')
        {
            int ch2 = nextToken();
            if (ch2 == '\\')
            {
                return mRenderer.lineBreak(true);
            }
            else
            {
                pushBack(ch2);
                return mRenderer.lineBreak(false);
            }
        }
        else
        {
            pushBack(ch);
            return "\\";
        }
    }

    private String handleUnderscore() throws IOException
    {
        int ch = nextToken();
        String res = "_";

        if (ch == '_')
        {
            res = mState.mIsBold ? mRenderer.closeTextEffect(BOLD) : mRenderer.openTextEffect(BOLD);
            mState.mIsBold = !mState.mIsBold;
        }
        else
        {
            pushBack(ch);
        }

        return res;
    }

    private String handleApostrophe() throws IOException
    {
        int ch = nextToken();
        String res = "'";

        if (ch == '\'')
        {
            res = mState.mIsItalic ? mRenderer.closeTextEffect(ITALIC) : mRenderer.openTextEffect(ITALIC);
            mState.mIsItalic = !mState.mIsItalic;
        }
        else
        {
            pushBack(ch);
        }

        return res;
    }

    /**
     * The first '{' is already consumed. "{{{" opens escaped preformatted text, which fillBuffer
     * passes character by character to the renderer until "}}}". "{{" opens typed text. isBlock is
     * the caller's newLine flag.
     */
    private String handleOpenbrace(boolean isBlock) throws IOException
    {
        int ch = nextToken();
        String res = "{";

        if (ch == '{')
        {
            int ch2 = nextToken();
            if (ch2 == '{')
            {
                res = startBlockLevel() + mRenderer.openPreformatted(isBlock);
                mState.mIsPre = true;
                mState.mIsEscaping = true;
            }
            else
            {
                pushBack(ch2);
                res = mRenderer.openTextEffect(TYPED);
                mState.mIsTypedText = true;
            }
        }
        else
        {
            pushBack(ch);
        }

        return res;
    }

    /**
     * "}}}" closes pre only while in pre; otherwise it stays literal. Inside pre, "}}" pushes the
     * second '}' back, so each brace comes out as a plain "}".
     */
    private String handleClosebrace() throws IOException
    {
        String res = "}";

        int ch2 = nextToken();
        if (ch2 == '}')
        {
            int ch3 = nextToken();
            if (ch3 == '}')
            {
                if (mState.mIsPre)
                {
                    mState.mIsPre = false;
                    mState.mIsEscaping = false;
                    res = mRenderer.closePreformatted();
                }
                else
                {
                    res = "}}}";
                }
            }
            else
            {
                pushBack(ch3);
                if (!mState.mIsEscaping)
                {
                    res = mRenderer.closeTextEffect(TYPED);
                    mState.mIsTypedText = false;
                }
                else
                {
                    pushBack(ch2);
                }
            }
        }
        else
        {
            pushBack(ch2);
        }

        return res;
    }

    /**
     * Four or more dashes make one ruler and consume the whole run. Otherwise the characters are
     * pushed back in reverse read order, so the stream is unchanged apart from the first '-'.
     */
    private String handleDash() throws IOException
    {
        int ch = nextToken();
        if (ch == '-')
        {
            int ch2 = nextToken();
            if (ch2 == '-')
            {
                int ch3 = nextToken();
                if (ch3 == '-')
                {
                    // This is a ruler operator, which is head " ----"
                    while ((ch = nextToken()) == '-')
                    {
                        // noop
                    }

                    pushBack(ch);
                    return startBlockLevel() + mRenderer.makeRuler();
                }
                else
                {
                    // pushback ch3
                    pushBack(ch3);
                }
            }
            // pushback ch2
            pushBack(ch2);
        }

        // default
        pushBack(ch);
        return "-";
    }

    /**
     * The returned line includes its '\n' when one is present. Pushing it back leaves the input
     * position unchanged.
     */
    private String peekAheadLine() throws IOException
    {
        String s = readUntilEOL().toString();
        pushBack(s);
        return s;
    }

    /**
     * The first '!' is already consumed. "!!!" is level 3, "!!" level 2, "!" level 1. The title
     * line is pushed back, so its text is still translated after the heading markup returned here.
     */
    private String handleHeading() throws IOException
    {
        StringBuffer buf = new StringBuffer();
        int ch = nextToken();
        Heading hd = new Heading();
        String title;

        if (ch == '!')
        {
            int ch2 = nextToken();

            if (ch2 == '!')
            {
                title = peekAheadLine();
                buf.append(mRenderer.makeHeading(this, 3, title, hd));
            }
            else
            {
                pushBack(ch2);
                title = peekAheadLine();
                buf.append(mRenderer.makeHeading(this, 2, title, hd));
            }
        }
        else
        {
            pushBack(ch);
            title = peekAheadLine();
            buf.append(mRenderer.makeHeading(this, 1, title, hd));
        }

        return buf.toString();
    }

    private StringBuffer readUntilEOL() throws IOException
    {
        int ch;
        StringBuffer buf = new StringBuffer();

        while (true)
        {
            ch = nextToken();

            if (ch == -1)
            {
                return buf;
            }
            buf.append((char) ch);
            if (ch == '\n')
            {
                return buf;
            }
        }
    }

    /*
     * Block level elements: paragraph, pre, headings, lists, blockquote, hr, table, address Inline elements: line
     * breaks(br), image
     */
    private String startBlockLevel()
    {
        // Every block element calls this first so it is never nested in an open paragraph.
        if (mState.mIsOpenParagraph)
        {
            mState.mIsOpenParagraph = false;
            return mRenderer.closeParagraph();
        }
        return "";
    }

    /**
     * The caller has already pushed the first bullet back, so readWhile sees every bullet. After
     * this method, mGenListBulletBuffer holds the bullets of the open levels, and its length
     * equals mGenListLevel.
     */
    private String handleGeneralList() throws IOException
    {
        StringBuffer buf = new StringBuffer();
        buf.append(startBlockLevel());

        String strBullets = readWhile("*#");
        int numBullets = strBullets.length();
        // endBullets is the number of leading bullets that can be compared with the open levels.
        int endBullets = Math.min(numBullets, mState.mGenListLevel);
        String itemText = strBullets.substring(0, endBullets);

        if ((mState.mAllowPHPWikiStyleLists)
                && (!itemText.equals(mState.mGenListBulletBuffer.substring(0, endBullets))))
        {
            // When this happens, we know that we have a goon PHPWiki-style list
            // here. Basically it means that
            // they can have a list that looks like:
            // ##*# - item
            // ***# - item
            // which was processed by first line first (ie. ##*#), then the
            // second line (****).
            // We really can't go back to "edit" output stream anymore, so we'll
            // just simulate
            // going back by inserting list items immediately after existing list
            // item..
            // *** item
            // #*## item
            // **## item
            // ***# item
            if (numBullets <= mState.mGenListLevel)
            {
                // Keeps the open prefix and takes only the last new bullet. Example: open "#*" and
                // line "**" give "#*", so the item continues the same nested list instead of
                // closing the '#' list.
                strBullets = (numBullets > 1 ? mState.mGenListBulletBuffer.substring(0, numBullets - 1) : "")
                        + strBullets.substring(numBullets - 1, numBullets);
            }
            else
            {
                // When the new line goes deeper, the open bullets are kept and only the extra
                // bullets from the new line are appended.
                strBullets = mState.mGenListBulletBuffer + strBullets.substring(mState.mGenListLevel, numBullets);
            }
        }

        if (strBullets.equals(mState.mGenListBulletBuffer.substring(0, endBullets)))
        {
            if (numBullets > mState.mGenListLevel)
            {
                buf.append(mRenderer.openList(strBullets.charAt(mState.mGenListLevel++))); // first level
                while (mState.mGenListLevel < numBullets)
                {
                    buf.append(mRenderer.openListItem());
                    buf.append(mRenderer.openList(strBullets.charAt(mState.mGenListLevel)));
                    mState.mGenListLevel++;
                }
            }
            else if (numBullets < mState.mGenListLevel)
            {
                // Going shallower first closes the current item, then closes each deeper list
                // together with the item that contains it.
                buf.append(mRenderer.closeListItem());
                while (mState.mGenListLevel > numBullets)
                {
                    buf.append(mRenderer.closeList(mState.mGenListBulletBuffer.charAt(mState.mGenListLevel - 1)));
                    if (mState.mGenListLevel > 0)
                    {
                        buf.append(mRenderer.closeListItem());
                    }
                    mState.mGenListLevel--;
                }
            }
            else
            {
                if (mState.mGenListLevel > 0)
                {
                    buf.append(mRenderer.closeListItem());
                }
            }
        }
        else
        {
            // first, find out how many levels are equal
            int numEqualBullets = 0;
            // Keeps the common prefix of open and new bullets. Deeper open levels are closed, and
            // the new levels are opened from that point.
            int numCheckBullets = endBullets;
            while (numEqualBullets < numCheckBullets
                    && strBullets.charAt(numEqualBullets) == mState.mGenListBulletBuffer.charAt(numEqualBullets))
            {
                numEqualBullets++;
            }

            // then close the unequal bullets
            while (mState.mGenListLevel > numEqualBullets)
            {
                if (mState.mGenListLevel > 0)
                {
                    buf.append(mRenderer.closeListItem());
                }
                buf.append(mRenderer.closeList(mState.mGenListBulletBuffer.charAt(mState.mGenListLevel - 1)));

                mState.mGenListLevel--;
            }

            // and start the unequal bullets
            if (strBullets.length() > numEqualBullets)
            {
                buf.append(mRenderer.openList(strBullets.charAt(numEqualBullets++)));
            }

            for (int i = numEqualBullets; i < numBullets; i++)
            {
                buf.append(mRenderer.openListItem());
                buf.append(mRenderer.openList(strBullets.charAt(i)));
            }

            mState.mGenListLevel = numBullets;
        }

        buf.append(mRenderer.openListItem());

        mState.mGenListBulletBuffer.setLength(0);
        mState.mGenListBulletBuffer.append(strBullets);
        return buf.toString();
    }

    /**
     * Close off a previously opened list, to first level
     */
    private String unwindGeneralList()
    {
        StringBuffer buf = new StringBuffer();

        while (mState.mGenListLevel > 0)
        {
            buf.append(mRenderer.closeListItem());
            buf.append(mRenderer.closeList(mState.mGenListBulletBuffer.charAt(mState.mGenListLevel - 1)));
            mState.mGenListLevel--;
        }
        mState.mGenListBulletBuffer.setLength(0);

        return buf.toString();
    }

    /**
     * ';' at line start opens a definition list and title, and ':' then switches to the item. The
     * flag is cleared at each newline, so a later ';' on the same line is literal.
     */
    private String handleDefinitionList()
    {
        if (!mState.mIsDefinition)
        {
            mState.mIsDefinition = true;
            mState.mCloseTag = mRenderer.closeDefinitionItem() + mRenderer.closeDefinitionList();
            return startBlockLevel() + mRenderer.openDefinitionList() + mRenderer.openDefinitionTitle();
        }
        else
        {
            return ";";
        }
    }

    private String handleOpenbracket() throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int ch;
        boolean isPlugin = false;
        while ((ch = nextToken()) == '[')
        {
            sb.append((char) ch);
        }
        // if we have been parsing a string of three or more brackets and it
        // turns out to be a plugin,
        // we push it on back, otherwise we output everything. No need to drop
        // a bracket here.
        if (ch == '{')
        {
            isPlugin = true;
        }
        pushBack(ch);
        // "[[" and longer runs are not links. The extra brackets are returned as plain text, and
        // the caller has already consumed the first one.
        if (sb.length() > 0)
        {
            return sb.toString();
        }

        // For a plugin, only a ']' whose preceding character is '}' ends the text. The '{' pushed
        // back above is read first, so sb is never empty when charAt is reached.
        while ((ch = nextToken()) != -1 && (ch != ']' || isPlugin && sb.charAt(sb.length() - 1) != '}'))
        {
            sb.append((char) ch);
        }

        // With no closing ']', the collected text is returned without its opening bracket.
        if (ch == -1)
        {
            smLogger.debug("Warning: unterminated link detected!");
            return sb.toString();
        }
        
        // Wiki-formatted contexts drop the brackets. Others keep them around the rendered link.
        if (mContext.isWikiFormatted())
        {
            return handleHyperlinks(sb.toString());
        }
        return "[" + handleHyperlinks(sb.toString()) + "]";
    }

    /**
     * Read the content of a section started by an opening brace char (default '(') until the corresponsing matching
     * closing brace char (default ')').
     *
     * @param opening the opening character
     * @param closing the closing character
     * @return The parameters string.
     */
    private String readBraceContent(char opening, char closing) throws IOException
    {
        // The opening brace is already consumed. Nested pairs are kept and the final closing brace
        // is dropped. Example: "a(b)c)" gives "a(b)c". A backslash is dropped but does not escape
        // the next character. End of input returns what was read.
        StringBuilder sb = new StringBuilder();
        int ch;
        int braceLevel = 1; // count the level of nesting braces

        while ((ch = nextToken()) != -1)
        {
            if (ch == '\\')
            {
                continue;
            }
            else if (ch == opening)
            {
                braceLevel++;
            }
            else if (ch == closing)
            {
                braceLevel--;
                if (braceLevel == 0) break;
            }
            sb.append((char) ch);
        }

        return sb.toString();
    }

    /**
     * Read some characters until a terminating character, that needs to be escaped, is reached.
     *
     * @param endChars Characters indicating the end of reading
     * @return The read String.
     */
    private String readUntil(String endChars) throws IOException
    {
        // A backslash makes the next character literal, even if it is an end character. The end
        // character is pushed back, not consumed. A trailing lone backslash is dropped.
        StringBuilder sb = new StringBuilder();
        int ch;

        while ((ch = nextToken()) != -1)
        {
            if (ch == '\\')
            {
                ch = nextToken();
                if (ch == -1)
                {
                    break;
                }
            }
            else if (endChars.indexOf((char) ch) != -1)
            {
                pushBack(ch);
                break;
            }
            sb.append((char) ch);
        }
        return sb.toString();
    }

    /**
     * Read characters as long as they are among the given ones. The first other character is pushed back.
     *
     * @param endChars Characters to keep reading
     * @return The read String.
     */
    private String readWhile(String endChars) throws IOException
    {
        StringBuffer sb = new StringBuffer();

        int ch;
        while ((ch = nextToken()) != -1)
        {
            if (endChars.indexOf((char) ch) == -1)
            {
                pushBack(ch);
                break;
            }
            sb.append((char) ch);
        }
        return sb.toString();
    }

    /**
     * "%%(" reads a style, "%%" plus a letter reads a class name, and any other "%%" closes the
     * innermost block. A single '%' is literal.
     */
    private String handleDiv() throws IOException
    {
        int ch;

        if ((ch = nextToken()) == '%')
        {
            StringBuffer sb = new StringBuffer();
            String style = null;
            String clazz = null;
            if ((ch = nextToken()) == '(')
            {
                style = readBraceContent('(', ')');
            }
            else if (Character.isLetter((char) ch))
            {
                pushBack(ch);
                clazz = readUntil(" \t\n\r");
                // skip possible trailing whitespace;
                ch = nextToken();
                // A space or tab after the class name is dropped. A newline is pushed back so line
                // handling still sees it.
                if (ch == '\n' || ch == '\r')
                {
                    pushBack(ch);
                }
            }
            else
            {
                pushBack(ch);
                
                // This is the end of a %% block: close the innermost open span or div.

                try
                {
                    Boolean isSpan = (Boolean) mState.mStyleStack.pop();
                    if (isSpan != null)
                    {
                        if (isSpan.booleanValue())
                        {
                            sb.append(mRenderer.closeSpan());
                        }
                        else
                        {
                            sb.append(mRenderer.closeDiv());
                        }
                    }
                }
                catch (EmptyStackException e)
                {
                    // A close with nothing open outputs nothing.
                    smLogger.debug("Page '" + mContext.getPageName()
                            + "' closes a %%-block that has not been opened.");
                }

                return sb.toString();

            }

            // if the rest of the line has text we open a span, otherwise a div.
            String eol = peekAheadLine();

            // Text after the marker on the same line opens a span. A blank remainder opens a div,
            // closing any open paragraph first. The stack records which was opened so the matching
            // close is emitted.
            if (eol.trim().length() > 0)
            {
                sb.append(mRenderer.openSpan(style, clazz));
                mState.mStyleStack.push(Boolean.TRUE);
            }
            else
            {
                sb.append(startBlockLevel());
                sb.append(mRenderer.openDiv(style, clazz));
                mState.mStyleStack.push(Boolean.FALSE);
            }

            return sb.toString();
        }

        pushBack(ch);
        return "%";
    }

    /**
     * Outside a table, '|' opens a table only at line start. "||" opens a heading cell. A '|'
     * inside a row closes the previous cell first. The pending close tag is emitted at the next
     * newline or end of input.
     */
    private String handleBar(boolean newLine) throws IOException
    {

        // check if this is a table
        if (!mState.mIsTable && !newLine)
        {
            // Not a valid table!!
            return "|";
        }

        StringBuffer sb = new StringBuffer();

        // input is new line
        if (newLine)
        {
            if (!mState.mIsTable)
            {
                sb.append(startBlockLevel());
                sb.append(mRenderer.openTable());
                mState.mIsTable = true;
            }
            sb.append(mRenderer.openTableRow());
            mState.mCloseTag = mRenderer.closeTableItem() + mRenderer.closeTableRow();
        }

        int ch = nextToken();
        // input is bar
        if (ch == '|')
        {
            if (!newLine)
            {
                sb.append(mRenderer.closeTableHeading());
            }
            sb.append(mRenderer.openTableHeading());
            mState.mCloseTag = mRenderer.closeTableHeading() + mRenderer.closeTableRow();
        }
        else
        {
            if (!newLine)
            {
                sb.append(mRenderer.closeTableItem());
            }
            sb.append(mRenderer.openTableItem());
            pushBack(ch);
        }
        return sb.toString();
    }

    /**
     * "~" before a markup character outputs the whole run of that character literally. Example:
     * "~----" gives "----". Before an upper-case letter the tilde is dropped. In any other case it
     * is kept and the character is read again.
     */
    private String handleTilde() throws IOException
    {
        int ch = nextToken();
        String output;

        switch (ch)
        {
        case '|': // fall through
        case '~': // fall through
        case '\\': // fall through
        case '*': // fall through
        case '#': // fall through
        case '-': // fall through
        case '!': // fall through
        case '\'': // fall through
        case '_': // fall through
        case '[': // fall through
        case '{': // fall through
        case ']': // fall through
        case '}':
            StringBuffer sb = new StringBuffer();
            sb.append((char) ch);
            sb.append(readWhile("" + (char) ch));
            output = sb.toString();
            break;
        default:
            if (Character.isUpperCase((char) ch))
            {
                output = String.valueOf((char) ch);
            }
            else
            {
                pushBack(ch);
                output = "~";
            }
            break;

        } // switch

        return output;
    }

    /**
     * Translates the whole remaining input in one pass into buf and then exposes buf through
     * mData. All autolinking here (CamelCase words, bare URLs and object keys) runs only when the
     * engine reports CamelCase support. mIndexInBuf must stay equal to buf.length(), because the
     * link replacements below compute their offsets from it.
     */
    private void fillBuffer() throws IOException
    {
        StringBuilder buf = new StringBuilder();
        StringBuilder word = null;
        int ch;
        // -2 is not a real character; it only keeps the first boundary test false. The first word
        // of the input starts because newLine begins true.
        int previousCh = -2;
        boolean camelCaseSupported = mContext.getWikiEngine().isCamelCaseSupported();
        boolean quitReading = false;
        boolean newLine = true;
        // necessary for toc-fetch
        mIndexInBuf = 0;
        while (!quitReading)
        {
            ch = nextToken();
            if (mState.mIsEscaping)
            {
                // TODO: Fix this to handle something less
                // than stellar.
                if (ch == '}')
                {
                    String closeBraces = handleClosebrace();
                    buf.append(closeBraces);
                    // In escaping mode the counter is set from the output length.
                    // Camel/URL replacement is skipped in this mode, so these offsets are not used
                    // here.
                    mIndexInBuf = buf.length();
                    continue;
                }
                if (ch == -1)
                {
                    quitReading = true;
                    continue;
                }
                mRenderer.doChar(buf, (char) ch);
                mIndexInBuf = buf.length();
                continue;
            }
            // new line might start a camel case link, too
            if (camelCaseSupported)
            {
                // A word starts on a non-whitespace character that follows whitespace, a line
                // start, or a separator. The separators are WORD_SEPARATORS when HTML is off and
                // '>' when HTML is on.
                if (word == null
                        && (Character.isWhitespace((char) previousCh) || !mState.mAllowHTML
                                && WORD_SEPARATORS.indexOf((char) previousCh) != -1 || mState.mAllowHTML
                                && HTML_TAG_SEPARATOR.indexOf((char) previousCh) != -1 || newLine)
                        && !Character.isWhitespace((char) ch))
                {
                    word = new StringBuilder();
                }
                if (word != null)
                {
                    // A word ends at whitespace or end of input. With HTML off it also ends at any
                    // WORD_SEPARATORS character. With HTML on it also ends at '>', but only while
                    // inside a tag.
                    if (Character.isWhitespace((char) ch)
                            || ch == -1
                            || !mState.mAllowHTML
                            && WORD_SEPARATORS.indexOf((char) ch) != -1
                            || mState.mAllowHTML
                            && mState.mIsHTMLTagUnderProcess
                            && HTML_TAG_SEPARATOR.indexOf((char) ch) != -1)
                    {
                        String potentialLink = word.toString();
                        String camelCase = checkForCamelCaseLink(potentialLink);

                        // If there was a camelcase link, not surrounded by < and >
                        if (camelCase != null)
                        {
                            if (!mLinkifyObjectIdentifierOnly)
                            {
                                // convert the link only if not link only object
                                // identifiers
                                int start = buf.toString().lastIndexOf(camelCase);

                                String link = mContext.handleLink(LinkType.WIKILINK, camelCase, camelCase);
                                buf.replace(start, start + camelCase.length(), link);
                                mIndexInBuf += link.length() - camelCase.length();
                            }
                        }
                        else if (!potentialLink.startsWith("\"") && !potentialLink.startsWith("&quot;")
                                && (isExternalLink(potentialLink)
                                        || potentialLink.toLowerCase().startsWith("href=")
                                        || potentialLink.toLowerCase().startsWith("src=")))
                        {
                            // Assumes the word's characters were appended to buf unchanged, so the
                            // word occupies the last potentialLink.length() characters of buf.
                            if (mIndexInBuf >= 0 && !mLinkifyObjectIdentifierOnly) // If only link identifiers are
                                                                                   // linkified we can save our self the
                                                                                   // swim immediately. ;-)
                            {
                                String link;
                                // We'll add the previous char, as well, because it cannot be anything else
                                // than what we want.
                                if (ch >= 0 && !Character.isWhitespace((char) ch))
                                {
                                    // The separator that ended the word belongs to the URL. It is
                                    // glued back in here, and a fresh character is read below so
                                    // the separator is not also output on its own.
                                    link = (potentialLink + (char) ch + readUntil(" \t()[]{}!\"\'\n\r|^"));
                                }
                                else
                                {
                                    link = potentialLink;
                                }
                                Matcher matcher = PROTOCOL_PATTERN.matcher(link);
                                matcher.find(0);
                                String linkGroup = matcher.group(2);
                                String prefix = matcher.group(1);
                                // Group 1 is the text before the scheme inside the word. Skipping
                                // it keeps that text and replaces only the URL part.
                                int start = mIndexInBuf - potentialLink.length();
                                if (prefix != null)
                                {
                                    start += prefix.length();
                                }

                                String directURI = makeDirectURILink(linkGroup);

                                buf.replace(start, start + potentialLink.length(), directURI);
                                mIndexInBuf += (directURI.length() - potentialLink.length());
                                if (prefix != null)
                                {
                                    mIndexInBuf += prefix.length();
                                }
                                if (ch >= 0 && !Character.isWhitespace((char) ch))
                                {
                                    ch = nextToken();
                                }
                            }
                        }
                        else if (mLinkifyObjectIdentifierOnly)
                        {
                            // try to find link patterns
                            Matcher objectKeyMatch = mObjectKeyPattern.matcher(potentialLink);
                            if (objectKeyMatch.find(0))
                            {
                                // Object keys are linked only in identifier-only mode. In that
                                // mode CamelCase and bare-URL linking above are skipped.
                                int start = mIndexInBuf - potentialLink.length();
                                if (mIndexInBuf >= 0)
                                {
                                    String newLink = handleObjectLink(objectKeyMatch, potentialLink);

                                    buf.replace(start, start + potentialLink.length(), newLink);
                                    mIndexInBuf += (newLink.length() - potentialLink.length());
                                }
                            }

                        }
                        word = null;

                    }
                    else
                    {
                        word.append((char) ch);
                    }
                } // word!=null
                previousCh = ch;

            } // Check camelcase
            // if we're Wiki markup enabled then we check for special
            // characters and do the right thing.
            if (mContext.isWikiFormatted())
            {
                // if we're at an end of line and we're handling a plain
                // list then we need to close those up immediately
                if (newLine && ch != '*' && ch != '#' && ch != ' ' && mState.mGenListLevel > 0)
                {
                    String unwindGeneralList = unwindGeneralList();
                    buf.append(unwindGeneralList);
                    mIndexInBuf += unwindGeneralList.length();
                }

                // if we're in a table then special rules apply. each new line that does not start with '|'
                // ends the table.
                if (newLine && ch != '|' && mState.mIsTable)
                {
                    String closeTable = mRenderer.closeTable();
                    buf.append(closeTable);
                    mIndexInBuf += closeTable.length();
                    mState.mIsTable = false;
                    mState.mCloseTag = null;
                }

            } // if shouldParse

            newLine = processCharacter(ch, buf, newLine);
            switch (ch)
            {
            case -1:
                quitReading = true;
                break;
            }
        }
        mData = new StringReader(buf.toString());
    }

    /**
     * Rebuilds the text with every key turned into an SFOBJECT link. The text before, between and
     * after keys is copied unchanged. Example: "(task1234)" becomes "(" + link + ")".
     */
    private String handleObjectLink(Matcher objectKeyMatch, String potentialLink)
            throws UnsupportedEncodingException
    {
        StringBuffer newLink = new StringBuffer();
        newLink.append(potentialLink.substring(0, objectKeyMatch.start(OBJECT_KEY_GROUP)));
        int linkEnd = 0;
        String actualLink = objectKeyMatch.group(OBJECT_KEY_GROUP);

        while (actualLink != null)
        {
            String thisLink = mContext.handleLink(LinkType.SFOBJECT, actualLink, actualLink);
            newLink.append(thisLink);
            linkEnd = objectKeyMatch.end(OBJECT_KEY_GROUP);
            if (linkEnd < potentialLink.length())
            {
                // Searching again from the end of the previous key lets the character right after
                // it act as the separator for the next key.
                if (objectKeyMatch.find(linkEnd))
                {
                    actualLink = objectKeyMatch.group(OBJECT_KEY_GROUP);
                    newLink.append(potentialLink.substring(linkEnd, objectKeyMatch.start(OBJECT_KEY_GROUP)));
                }
                else
                {
                    actualLink = null;
                    newLink.append(potentialLink.substring(linkEnd));
                }
            }
            else
            {
                actualLink = null; // just in case ;-)
            }
        }
        return newLink.toString();
    }

    /**
     * Returns whether the next character starts a line. It stays true across an ignored '\r', and
     * a blank line keeps it true.
     */
    private boolean processCharacter(int ch, StringBuilder buf, boolean newLine) throws IOException
    {
        String s = null;
        boolean fallback = false;

        switch (ch)
        {
        // Handle cases that are WIKI format independent first
        case -1:
            // End of input flushes a pending row or definition close tag exactly once.
            if (mState.mCloseTag != null)
            {
                buf.append(mState.mCloseTag);
                mIndexInBuf += mState.mCloseTag.length();
                mState.mCloseTag = null;
            }
            break;
        default:
            fallback = true;
            break;
        }

        // Handle the rest
        if (fallback && mContext.isWikiFormatted())
        {
            fallback = false;
            switch (ch)
            {
            case '{':
                s = handleOpenbrace(newLine);
                break;
            case '}':
                s = handleClosebrace();
                break;
            case '\\':
                s = handleBackslash();
                break;
            case '-':
                s = handleDash();
                break;
            case '_':
                s = handleUnderscore();
                break;
            case '\'':
                s = handleApostrophe();
                break;
            case '<':
                if (mState.mAllowHTML)
                {
                    s = "<";
                }
                else
                {
                    s = "&lt;";
                }
                break;
            case '>':
                if (mState.mAllowHTML)
                {
                    s = ">";
                }
                else
                {
                    s = "&gt;";
                }
                break;
            case '[':
                s = handleOpenbracket();
                break;
            case '|':
                s = handleBar(newLine);
                break;
            case '!':
                if (newLine)
                {
                    s = handleHeading();
                }
                else
                {
                    s = "!";
                }
                break;
            case '~':
                s = handleTilde();
                break;
            case ';':
                if (newLine)
                {
                    s = handleDefinitionList();
                }
                else
                {
                    s = ";";
                }
                break;
            case ':':
                if (mState.mIsDefinition)
                {
                    s = mRenderer.closeDefinitionTitle() + mRenderer.openDefinitionItem();
                    mState.mIsDefinition = false;
                }
                else
                {
                    s = ":";
                }
                break;
            case '"':
                if (mState.mAllowHTML)
                {
                    s = "\"";
                }
                else
                {
                    s = "&quot;";
                }
                break;
            case '*':
                if (newLine)
                {
                    pushBack('*');
                    s = handleGeneralList();
                }
                else
                {
                    s = "*";
                }
                break;
            case '#':
                if (newLine)
                {
                    pushBack('#');
                    s = handleGeneralList();
                }
                else
                {
                    s = "#";
                }
                break;
            case '%':
                s = handleDiv();
                break;
            case '\n':
                // A newline flushes the pending row or definition close tag before any paragraph
                // handling.
                if (mState.mCloseTag != null)
                {
                    buf.append(mState.mCloseTag);
                    mIndexInBuf += mState.mCloseTag.length();
                    mState.mCloseTag = null;
                }
                mState.mIsDefinition = false;
                // A second newline in a row closes the paragraph. A new one opens unless the next
                // line starts block markup: "{{{", "----", "%%", '*', '#', '!' or ';'. At end of
                // input nextLine is "", so a paragraph is opened.
                if (newLine)
                {
                    // Two newLines in a row will mark a new
                    // paragraph.
                    String startBlockLevel = startBlockLevel();
                    buf.append(startBlockLevel);
                    mIndexInBuf += startBlockLevel.length();
                    String nextLine = peekAheadLine();
                    if (nextLine.length() != 0
                            && (nextLine.length() <= 0 || (nextLine.startsWith("{{{")
                                    || nextLine.startsWith("----") || nextLine.startsWith("%%") || "*#!;"
                                    .indexOf(nextLine.charAt(0)) != -1)))
                    {
                        break;
                    }
                    String openParagraph = mRenderer.openParagraph();
                    buf.append(openParagraph);
                    mIndexInBuf += openParagraph.length();
                    mState.mIsOpenParagraph = true;
                }
                else
                {
                    buf.append("\n");
                    mIndexInBuf += "\n".length();
                    newLine = true;
                }
                break;
            case '\r':
                s = null; // ignore CR:s
                break;
            default:
                fallback = true;
            } // switch
        } // if wiki

        // Handle HTML state
        if (mState.mAllowHTML)
        {
            switch (ch)
            {
            case '<':
                mState.mIsHTMLTagUnderProcess = true;
                break;
            case '>':
                mState.mIsHTMLTagUnderProcess = false;
            }
        }

        // Non-wiki contexts reach here for every character, so input is copied verbatim apart from
        // end of input.
        if (fallback)
        {
            buf.append((char) ch);
            mIndexInBuf++;
            newLine = false;
        }
        else if (s != null)
        {
            buf.append(s);
            mIndexInBuf += s.length();
            newLine = false;
        }
        return newLine;
    }

    // Necessary for parsing wiki/html markup
    public void setCloseTag(String closeTag)
    {
        // mState exists only once translate has started. Before that, this throws
        // NullPointerException.
        mState.mCloseTag = closeTag;
    }

    private class TranslationContext
    {
        /** True, if we currently should parse bold text. */
        private boolean mIsBold;

        /** True, if we currently are emphasizing italic text. */
        private boolean mIsItalic;

        /** True, if we currently are emphasizing typewriter text. */
        private boolean mIsTypedText;

        /** True, if we are currently processing a table. */
        private boolean mIsTable;

        /** True, if we currently have an opened PRE section. Affects almost all formattings. */
        private boolean mIsPre;

        /** True, if we escape everything */
        private boolean mIsEscaping;

        /** True, if we have an open definition-list. */
        private boolean mIsDefinition;

        /** True, if we have an open block level open. */
        private boolean mIsOpenParagraph;

        /** True, if we allow PHPWiki-markup. */
        private boolean mAllowPHPWikiStyleLists;

        /** True, if we are currently inside an HTML tag */
        private boolean mIsHTMLTagUnderProcess;

        /** Open %% blocks: TRUE for a span, FALSE for a div. */
        private Stack mStyleStack;

        /** Is HTML allowed? */
        private boolean mAllowHTML;

        /**
         * The current nesting level of general (bulleted or numbered) lists.
         */
        private int mGenListLevel;
        /**
         * Bullet characters ('*' or '#') of the open list levels, outermost first.
         */
        private StringBuffer mGenListBulletBuffer;

        /**
         * Tag used for specifying the closing sequence for a block of wiki markup, such as </li>\n</ul> for a list or
         * </td>\n</tr>\n</table> for a table
         */
        private String mCloseTag;

        /**
         * Construct me.
         */
        public TranslationContext()
        {
            mIsBold = false;
            mIsItalic = false;
            mIsTypedText = false;
            mIsTable = false;
            mIsPre = false;
            mIsEscaping = false;
            mIsDefinition = false;
            mIsOpenParagraph = false;
            mIsHTMLTagUnderProcess = false;
            mAllowPHPWikiStyleLists = true;
            mStyleStack = new Stack();
            mAllowHTML = false;

            mGenListLevel = 0;
            mGenListBulletBuffer = new StringBuffer();
            mCloseTag = null;
        }
    }

    /**
     * Reads a string of data from in, and returns processed HTML.
     * 
     * @param str The source data, as a String.
     * @return translated as HTML
     */
    public String translate(String str)
    {
        if (str == null)
        {
            mSourceLength = 0;
        }
        else
        {
            mSourceLength = str.length();
        }
        // Null and "" both translate to "" without touching the parser state.
        if (mSourceLength == 0)
        {
            return "";
        }
        // Make sure we start from an empty page.
        StringWriter out = new StringWriter();
        try
        {
            // Each call gets a fresh TranslationContext, so markup state never carries over
            // between translate calls on a reused translator.
            initialize();

            // next grab one char at a time and fill the buffer
            // set te reader up.
            mSb.append(str);
            int c;
            // fill the buffer
            while (true)
            {
                // mData starts empty, so the first read calls fillBuffer, which translates the
                // whole source. After that output runs out, fillBuffer reads nothing new but can
                // still close an open list or table. closeAll then supplies the final closing
                // markup. Once closeAll also returns "", the loop ends.
                c = mData.read();
                if (c == -1)
                {
                    fillBuffer();

                    c = mData.read();
                    if (c == -1)
                    {
                       // Closes text effects, lists, pre, table and paragraph left open at end of
                       // input.
                       mData = new StringReader(closeAll());
                        c = mData.read();
                    }
                }

                // Output also stops at the first U+FFFF character in the translated text; anything
                // after it is dropped.
                if (c == -1 || c == 65535)
                {
                    break;
                }

                out.write(c);
            }

        }
        catch (IOException e)
        {
            throw new InternalWikiException(e);
        }

        return out.toString();
    }

    /**
     * Overload Translate with local refs
     */
    public String translate(String str, Map<String, List<String>> additionalKeyPatterns)
    {
        updateObjectKeyPattern(additionalKeyPatterns);
        return translate(str);
    }
    
    /**
     * Rebuilds the pattern from the base each time, so earlier additions are replaced. An empty
     * map leaves the current pattern as it is. Keys and prefixes are used as regex text, not
     * escaped.
     */
    private void updateObjectKeyPattern(Map<String, List<String>> additionalKeyPatterns)
    {
        if (!additionalKeyPatterns.isEmpty())
        {
            StringBuffer patternString = new StringBuffer();
            StringBuffer resultpatternString = new StringBuffer();
            for (Map.Entry<String, List<String>> entry : additionalKeyPatterns.entrySet())
            {
                String pattern = entry.getKey();
                // prepare |(((?i)prefix|prefix...)_pattern)
                List<String> prefixes = entry.getValue();

                if (!prefixes.isEmpty())
                {
                    // Example: key "\\d+" with prefixes ["abc","de"] adds "|(((?i)abc|de)_\\d+)".
                    // Prefixes match case-insensitively, followed by "_" and the key pattern. The
                    // alternative is nested inside group 2, so OBJECT_KEY_GROUP stays valid.
                    patternString.append("|(");
                    patternString.append("((?i)");
                    Iterator<String> itPrefixes = prefixes.iterator();

                    while (itPrefixes.hasNext())
                    {
                        patternString.append(itPrefixes.next());
                        if (itPrefixes.hasNext()) patternString.append("|");
                    }
                    patternString.append(")_").append(pattern);
                    patternString.append(")");
                }
            }

            resultpatternString.append(OBJECT_KEY_PATTERN_START)
                    .append(patternString)
                    .append(OBJECT_KEY_PATTERN_END);
            mObjectKeyPattern = Pattern.compile(resultpatternString.toString());
        }
    }

    /**
     * Call this method if this WikiTranslator should only linkify object identifiers such as doc0124 and task0123 but
     * not standard wiki and double square bracket links.
     */
    public void setLinkifyObjectIdentifierOnly()
    {
        // One-way switch; nothing shown turns it off again.
        mLinkifyObjectIdentifierOnly = true;
    }

    /**
     * After release, nextToken returns -1, so the translator reads no further input.
     */
    public void release() throws InternalWikiException
    {
        try
        {
            if (mIn != null)
            {
                mIn.close();
                mIn = null;
            }
            if (mData != null)
            {
                mData.close();
                mData = null;
            }

        }
        catch (java.io.IOException ex)
        {
            throw new InternalWikiException(ex);
        }
    }

    /**
     * Shared by all instances. Every constructor re-puts the same keys, which replaces the
     * patterns but keeps the first insertion order.
     */
    private static Map<String, Pattern> regexMap = new LinkedHashMap<String, Pattern>();

    private void loadRegexInHashMap()
    {
        regexMap.put("mailto:", Pattern.compile("(^|.*[^a-zA-Z0-9]+)mailto:[a-zA-Z0-9]+.*"));
        regexMap.put("https://", Pattern.compile("(^|.*[^a-zA-Z0-9]+)https://[a-zA-Z0-9]+.*"));
        regexMap.put("http://", Pattern.compile("(^|.*[^a-zA-Z0-9]+)http://[a-zA-Z0-9]+.*"));
        regexMap.put("ftp://", Pattern.compile("(^|.*[^a-zA-Z0-9]+)ftp://[a-zA-Z0-9]+.*"));
        regexMap.put("news://", Pattern.compile("(^|.*[^a-zA-Z0-9]+)news://[a-zA-Z0-9]+.*"));
        regexMap.put("rtsp://", Pattern.compile("(^|.*[^a-zA-Z0-9]+)rtsp://[a-zA-Z0-9]+.*"));
        regexMap.put("imap://", Pattern.compile("(^|.*[^a-zA-Z0-9]+)imap://[a-zA-Z0-9]+.*"));
        regexMap.put("nfs://", Pattern.compile("(^|.*[^a-zA-Z0-9]+)nfs://[a-zA-Z0-9]+.*"));
        regexMap.put("pop://", Pattern.compile("(^|.*[^a-zA-Z0-9]+)pop://[a-zA-Z0-9]+.*"));
        regexMap.put("dav://", Pattern.compile("(^|.*[^a-zA-Z0-9]+)dav://[a-zA-Z0-9]+.*"));
        regexMap.put("smb://", Pattern.compile("(^|.*[^a-zA-Z0-9]+)smb://[a-zA-Z0-9]+.*"));
        regexMap.put("telnet://", Pattern.compile("(^|.*[^a-zA-Z0-9]+)telnet://[a-zA-Z0-9]+.*"));
    }

    private static final String EMPTY = "";

    private boolean preURLValidCheck(String externalLinkType, String enteredLink)
    {
        String preValidationURL = EMPTY;
        int externalLinkTypeLength = externalLinkType.length();
        String checkProtocolOnly = enteredLink.substring(enteredLink.indexOf(externalLinkType)
                + externalLinkType.length(), enteredLink.length());
        if (checkProtocolOnly != null && !checkProtocolOnly.equals(EMPTY))
        {
            if (enteredLink.indexOf(externalLinkType) == 0)
            {
                preValidationURL = enteredLink.substring(enteredLink.indexOf(externalLinkType),
                        enteredLink.indexOf(externalLinkType) + externalLinkTypeLength + 1);

            }
            else
            {
                // Includes the character before the scheme so the pattern can require a
                // non-alphanumeric in front of it.
                preValidationURL = enteredLink.substring(enteredLink.indexOf(externalLinkType) - 1,
                        enteredLink.indexOf(externalLinkType) + externalLinkTypeLength + 1);
            }
            Matcher matcher = regexMap.get(externalLinkType).matcher(preValidationURL);
            return matcher.find(0);
        }

        return false;
    }

    /**
     * The scheme must somewhere be preceded by start or a non-alphanumeric and be followed by an
     * alphanumeric character.
     */
    private boolean postURLValidCheck(String externalLinkType, String enteredLink)
    {
        Matcher matcher = regexMap.get(externalLinkType).matcher(enteredLink);
        return matcher.find(0);
    }

}
