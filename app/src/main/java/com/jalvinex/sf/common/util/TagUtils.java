package com.jalvinex.sf.common.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.wiki.WikiContextImpl;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.common.wiki.WikiTranslator;
import com.jalvinex.sf.common.wiki.parser.SfTextParserLinkVerifier;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.categorization.CategorizationServiceConstants;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.services.categorization.CategoryRow;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.core.PathRow;
import com.jalvinex.sf.server.types.CategorizationApplication;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Utility for all big tags extra functions.
 */
public class TagUtils {

    private static final Logger smLogger = Logger.getLogger(TagUtils.class);
    public static final String WIKI_TRANSLATOR = "wikiTranslator";
    public static final String CTF_ENTITY_WIKI_TRANSLATOR = "ctfEntityWikiTranslator";

    private static final String TITLE_REGEX = "<[^>]*>";

    private static final List< String > PERM_TAG_LIST;

    static {
        PERM_TAG_LIST = new ArrayList< String >();
        PERM_TAG_LIST.add( "<html>" );
        PERM_TAG_LIST.add( "</html>" );
        PERM_TAG_LIST.add( "<b>" );
        PERM_TAG_LIST.add( "</b>" );
        PERM_TAG_LIST.add( "<big>" );
        PERM_TAG_LIST.add( "</big>" );
        PERM_TAG_LIST.add( "<em>" );
        PERM_TAG_LIST.add( "</em>" );
        PERM_TAG_LIST.add( "<i>" );
        PERM_TAG_LIST.add( "</i>" );
        PERM_TAG_LIST.add( "<small>" );
        PERM_TAG_LIST.add( "</small>" );
        PERM_TAG_LIST.add( "<strong>" );
        PERM_TAG_LIST.add( "</strong>" );
        PERM_TAG_LIST.add( "<sub>" );
        PERM_TAG_LIST.add( "</sub>" );
        PERM_TAG_LIST.add( "<sup>" );
        PERM_TAG_LIST.add( "</sup>" );
        PERM_TAG_LIST.add( "<ins>" );
        PERM_TAG_LIST.add( "</ins>" );
        PERM_TAG_LIST.add( "<del>" );
        PERM_TAG_LIST.add( "</del>" );
        PERM_TAG_LIST.add( "<code>" );
        PERM_TAG_LIST.add( "</code>" );
        PERM_TAG_LIST.add( "<kbd>" );
        PERM_TAG_LIST.add( "</kbd>" );
        PERM_TAG_LIST.add( "<samp>" );
        PERM_TAG_LIST.add( "</samp>" );
        PERM_TAG_LIST.add( "<tt>" );
        PERM_TAG_LIST.add( "</tt>" );
        PERM_TAG_LIST.add( "<var>" );
        PERM_TAG_LIST.add( "</var>" );
        PERM_TAG_LIST.add( "<pre>" );
        PERM_TAG_LIST.add( "</pre>" );
        PERM_TAG_LIST.add( "<abbr>" );
        PERM_TAG_LIST.add( "</abbr>" );
        PERM_TAG_LIST.add( "<acronym>" );
        PERM_TAG_LIST.add( "</acronym>" );
        PERM_TAG_LIST.add( "<address>" );
        PERM_TAG_LIST.add( "</address>" );
        PERM_TAG_LIST.add( "<bdo>" );
        PERM_TAG_LIST.add( "</bdo>" );
        PERM_TAG_LIST.add( "<blockquote>" );
        PERM_TAG_LIST.add( "</blockquote>" );
        PERM_TAG_LIST.add( "<q>" );
        PERM_TAG_LIST.add( "</q>" );
        PERM_TAG_LIST.add( "<cite>" );
        PERM_TAG_LIST.add( "</cite>" );
        PERM_TAG_LIST.add( "<dfn>" );
        PERM_TAG_LIST.add( "</dfn>" );
        PERM_TAG_LIST.add( "<u>" );
        PERM_TAG_LIST.add( "</u>" );
    }

    public static String tableOpen( String width, String cellpadding, String cellspacing ) {
        return "<table width=\"" + width + "\" cellpadding=\"" + cellpadding + "\" cellspacing=\"" + cellspacing + "\">";
    }

    public static String tableOpen( String style ) {
        return "<table " + style + ">";
    }

    public static String img( String image, String width, String height ) {
        return img( image, width, height, null);
    }

    public static String img( String image, String width, String height, String style ) {
        StringBuffer s = new StringBuffer();
        s.append( "<img src=\"/sf-images/" ).append( image ).append( "\" " );
        if( width != null )
            s.append( "width=\"" ).append( width ).append( "\" " );
        if( height != null )
            s.append( "height=\"" ).append( height ).append( "\" " );
        if( style != null)
            s.append( style );
        s.append( " />" );
        return s.toString();
    }

    /**
     * Returns a string that is suitable for embedding into a javascript string. Line feeds and carriage returns
     * are replaced with spaces and single quotes are escaped.
     */
    public static String makeJSSafe( String s ) {
        //replace linefeeds and carriage returns with space
        s = s.replace( '\n', ' ' );
        s = s.replace( '\r', ' ' );

        //escape backslashes
        s = s.replace( "\\", "\\\\" );

        //escape single quotes
        s = s.replaceAll( "'", "\\\\'" );

        return s;
    }

    /**
     * Translates wiki tags to their HTML equivalents.
     */
    private static String translate( ProjectPath projectPath, String src, HttpServletRequest request ) {
        if( src == null )
            return null;

        WikiTranslator translator, ctfEntityTranslator;
        if( request == null ) {
            translator = WikiHelper.createTranslator( null );
            ctfEntityTranslator = WikiHelper.createCTFEntityWikiTranslator( null, "" );
        }
        else {
            translator = (WikiTranslator) request.getAttribute( WIKI_TRANSLATOR );
            ctfEntityTranslator = (WikiTranslator) request.getAttribute( CTF_ENTITY_WIKI_TRANSLATOR );
            if( translator == null ) {
                translator = WikiHelper.createTranslator( projectPath );
                request.setAttribute( WIKI_TRANSLATOR, translator );
            }
            if( ctfEntityTranslator == null ) {
                ctfEntityTranslator = WikiHelper.createCTFEntityWikiTranslator( projectPath, "" );
                request.setAttribute( CTF_ENTITY_WIKI_TRANSLATOR, ctfEntityTranslator );
            }
        }

        ProjectKey projectKey = null;
        if( request != null ) {
            try {
                projectKey = RequestUtil.getProjectKey( request );
            }
            catch( InvalidPathException e ) {
                // ignore, assume no project context
            }
        }
        WikiContextImpl context = (WikiContextImpl) translator.getContext();
        WikiContextImpl ctfEntityContext = (WikiContextImpl) ctfEntityTranslator.getContext();

        SfTextParserLinkVerifier linkVerifier = getLinkVerifier( request, projectKey );
        context.setLinkVerifier( linkVerifier );
        context.setProjectPath( projectPath );
        ctfEntityContext.setLinkVerifier( linkVerifier );
        ctfEntityContext.setProjectPath( projectPath );

        if( request != null && request.getAttribute( "fromUrlKey" ) != null ) {
           String fromUrlKey = (String)request.getAttribute("fromUrlKey");
           context.addCustomParameter( "fromUrlKey", fromUrlKey );
           ctfEntityContext.addCustomParameter( "fromUrlKey", fromUrlKey );
        }

        try {
            return WikiHelper.translate( translator, ctfEntityTranslator, src );
        }
        catch( Throwable e ) {
            // if there is a problem parsing the text, we will just render the text as is.
            smLogger.error( "Unable to translate string [" + src + "]", e );
            return src;
        }
    }

    private static SfTextParserLinkVerifier getLinkVerifier( HttpServletRequest request, ProjectKey projectKey ) {
        String key;
        if( projectKey == null ) {
            key = "verifier-no-project";
        }
        else {
            key = "verifier-" + projectKey.getGuid();
        }
        if( request == null ) {
            return new SfTextParserLinkVerifier( null, null );
        }

        SfTextParserLinkVerifier verifier = (SfTextParserLinkVerifier) request.getAttribute( key );
        if( verifier == null ) {
            verifier = new SfTextParserLinkVerifier( projectKey, new UserSessionKey[] { RequestUtil.getUserSessionKey( request ) } );
            request.setAttribute( key, verifier );
        }
        return verifier;
    }

    /**
     * Translates wiki tags to their HTML equivalents.
     */
    public static String replaceLinks( String text, HttpServletRequest request ) {
        if( request == null )
            return translate( null, text, request );
        return translate( RequestUtil.getProjectPath( request ), text, request );
    }

    public static String replaceLinks( String text, ProjectPath projectPath, HttpServletRequest request ) {
        return translate( projectPath, text, request );
    }


    /**
     * This is an accessory structure to the nextToken method.
     *
     */
    private static class TokenObject {
        private int mCountedLength;
        private StringBuffer mContent;

        public int getCountedLength() {
            return mCountedLength;
        }

        public void setCountedLength( int countedLength ) {
            mCountedLength = countedLength;
        }

        public StringBuffer getContent() {
            return mContent;
        }

        public void setContent( StringBuffer content ) {
            mContent = content;
        }

        /*
        * This word has the real length of its content (this.content), this length must be used
        * in order to keep pointer in the original string.
        */
        public int getRealLength() {
            return mContent.length();
        }
    }


    /**
     * Helper function that returns the next token of the string, delimited by break characters.
     *
     * @param str is the string to split into tokens.
     * @param index is the start position inside the string.
     * @return the token with its content and its counted length.
     */
    private static TokenObject nextToken( String str, int index ) {
        int strlen = str.length();
        int tokenLength = 0;
        TokenObject result = new TokenObject();
        StringBuffer content = new StringBuffer();
        result.setContent( content );
        for( ; index < strlen; index++ ) {
            char currentChar = str.charAt( index );
            if( StringUtil.isBreakpointCharacter( currentChar ) ) {
                if( content.length() == 0 ) {
                    if( currentChar == '<' ) {

                        //advance to bottom of a html tag
                        int tagEnd = index;
                        while( tagEnd < str.length() && str.charAt( tagEnd ) != '>' ) tagEnd++;

                        //add tag to result
                        if( tagEnd < str.length() ) {
                            content.append( str.substring( index, tagEnd + 1 ) );

                            //return result
                            result.setCountedLength( tokenLength );
                            return result;
                        }
                    }
                    else if( currentChar == '&' ) {
                        //advance to bottom of a potential html entity
                        int escapeEnd = index;

                        while( escapeEnd < str.length() && str.charAt( escapeEnd ) != ';' )
                            escapeEnd++;

                        // if it's sound add it to result
                        if( escapeEnd < str.length() ) {

                            String htmlEntity = str.substring( index, escapeEnd + 1 ) ;
                            if( isValidHtmlEntity( htmlEntity ) ) {

                                content.append( htmlEntity );
                                tokenLength++;

                                // return the result
                                result.setCountedLength( tokenLength );
                                return result;
                            }
                        }
                    }

                    content.append( currentChar );
                    tokenLength++;

                    if( StringUtil.isMultibyteCharacter( currentChar ) ) {
                        tokenLength++;
                    }
                }
                result.setCountedLength( tokenLength );
                return result;
            }
            else {
                content.append( currentChar );
                tokenLength++;
            }
        }
        result.setCountedLength( tokenLength );
        return result;
    }

    private static boolean isValidHtmlEntity(String htmlEntityStr) {
        if ( htmlEntityStr == null || htmlEntityStr.length() == 0)
            return false;
        return (!htmlEntityStr.equals( StringEscapeUtils.unescapeHtml( htmlEntityStr ) ) );
    }



    /**
     * The word wrap function is based upon the word wrap function in PHP, at
     * <a href="http://www.php.net/manual/en/function.wordwrap.php">http://www.php.net/manual/en/function.wordwrap.php</a>.
     * <p/>
     * It will insert the break string at the given column positions, except when inside a HTML token; start-end
     * characters for HTML token are &lt; &gt;). Words longer than the width are split into pieces of at most width
     * characters. HTML entities are counted at a width of 1.
     *
     * @param str         input text.
     * @param width       maximum number of characters, after which insert a break string.
     * @param breakString string that is inserted when a line is bigger than parameter width
     * @return String with line-breaks.
     */
    public static String wordWrap( String str, int width, String breakString ) {
        int index = 0;

        // Get the first token in the string. Tokens are words terminated by break characters.
        TokenObject token = nextToken( str, 0 );

        // This contains the current row of the string
        StringBuffer currentLine = new StringBuffer();

        // This contains the length in characters of the currentLine variable
        int currentLineCountedLength = 0;

        // This contains the result of the execution of this helper function
        StringBuffer result = new StringBuffer();

        // Loop for all tokens
        while( token.getRealLength() > 0 ) {

            // If the current token is equal to the delimiter, create a new row.
            if( token.getContent().toString().equals( breakString ) ) {
                currentLine.append( token.getContent() );
                result.append( currentLine );
                currentLine = new StringBuffer();
                currentLineCountedLength = 0;
                index += token.getRealLength();
            }

            // The length of the target line with the current token has less than width characters length
            else if( (token.getCountedLength() + currentLineCountedLength) <= width ) {
                currentLine.append( token.getContent() );
                currentLineCountedLength += token.getCountedLength();
                index += token.getRealLength();

            }
            else {
                // Appending a new token string exceeds the number of characters in width
                result.append( currentLine );


                // Don't append breakString if currentLine is empty (for example, if width is 1, we don't want to add
                // breaks and empty lines just because there are too many chars for any given line. If a line only contains
                // 1 character then that character doesn't fit.)
                if( currentLine.length() != 0 )
                    result.append( breakString );

                // Current string is for a new line.
                currentLine = new StringBuffer();
                currentLineCountedLength = 0;

                // This word has less characters than width characters
                if( token.getCountedLength() <= width ) {
                    currentLine.append( token.getContent() );
                    currentLineCountedLength += token.getCountedLength();
                    index += token.getRealLength();

                }
                else // If the number of characters of a token is bigger than width
                {
                    // Break this token in spans with width characters
                    currentLine.append( token.getContent().substring( 0, width ) );
                    currentLineCountedLength += width;
                    index += width;
                }
            }

            token = nextToken( str, index );
        }

        // Append the currentLine into the result
        result.append( currentLine );
        return result.toString();
    }

    /**
     * Create the category path hierarchy.
     *
     * @param request      HTTP servlet request
     * @param categoryPathString the category path whose hierarchy path needed to be displayed
     * @return string contain the category path.
     */
    public static String getCategoryHtml( HttpServletRequest request, String categoryPathString ) {
        // Get the user session key.
        UserSessionKey sessionKey = RequestUtil.getUserSessionKey( request );

        PathList paths;
        try {
            Path checkPath = PathHelper.getPathFromString( categoryPathString );
            paths = getAncestorPathList( request, PathHelper.getFolderPath( checkPath ) );
            if( paths == null ) {
                paths = getCoreService().listFolderAncestors( PathHelper.getFolderPath( checkPath ),
                        new UserSessionKey[] { sessionKey } );
            }
        }
        catch( SfSystemException e ) {
            // the path we were sent was not found. Just return null.
            return null;
        }

        if( paths == null || paths.size() == 0 ) {
            return null;
        }
        else {

            final String projectPathSeparator = SfConfiguration.getConfiguration().getProjectPathSeparator();
            StringBuffer results = new StringBuffer();
            for( Iterator iterator = paths.iterator(); iterator.hasNext(); ) {
                PathRow curPath = (PathRow) iterator.next();
                FolderPath folderPath = (FolderPath) curPath.getPath();
                // list folder ancestor service gives root node also. Filter this.
                if( !folderPath.getFolderPathString().equals( "categorization.root" )
                        && !folderPath.getFolderPathString().equals( CategorizationApplication.getApplicationFolderName() ) ) {
                    results.append( "<a href=\"/sf/go/" );
                    results.append( curPath.getPath() );
                    results.append( "\">" );
                    results.append( StringEscapeUtils.escapeHtml( curPath.getTitle() ) );
                    results.append( "</a>" );
                    if( iterator.hasNext() ) {
                        results.append( "<span class=\"divider\">" + projectPathSeparator + "</span>" );
                    }
                }
            }
            return results.toString();
        }
    }

    private static PathList getAncestorPathList( HttpServletRequest request, FolderPath categoryPath ) {
        final CategoryList categoryList = (CategoryList) request.getAttribute( "categoryList" );
        if( categoryList == null ) {
            return null;
        }

        Map categoryPathTitleMap = (Map) request.getAttribute( "categoryPathTitleMap" );
        if( categoryPathTitleMap == null ) {
            categoryPathTitleMap = new HashMap();
            for( Iterator iterator = categoryList.iterator(); iterator.hasNext(); ) {
                final CategoryRow categoryRow = (CategoryRow) iterator.next();
                categoryPathTitleMap.put( categoryRow.getPath().getPathString(), categoryRow.getTitle() );
            }
            request.setAttribute( "categoryPathTitleMap", categoryPathTitleMap );
        }

        final PathList pathList = new PathList();
        FolderPath ancestorFolderPath = categoryPath;
        while( ancestorFolderPath != null ) {
            final PathRow pathRow = new PathRow();
            final String title = (String) categoryPathTitleMap.get( ancestorFolderPath.getPathString() );
            if( StringUtil.isEmpty( title ) ) {
                return null;
            }

            pathRow.setTitle( title );
            pathRow.setPath( ancestorFolderPath );
            pathRow.setType( FolderType.getType() );
            pathList.add( 0, pathRow );
            ancestorFolderPath = ancestorFolderPath.getParentFolderPath();
            // stop before the root category folder
            if( ancestorFolderPath.equals( CategorizationServiceConstants.ROOT_CATEGORY_FOLDER_PATH ) ) {
                break;
            }
        }
        return pathList;

    }

    /**
     * Returns the list of permissible tags for title
     *
     * @return list of permissible tags
     *
     */
    public static List<String> getListOfPermissibleTitleTags() {
        return PERM_TAG_LIST;
    }

    /**
     * returns the list of all HTML tags in the given string value
     *
     * @param value string containing the HTML
     *
     * @return list of all HTML tags in the given string value
     */
    public static List<String> getListOfTags( String value ){

        String tagregex = TITLE_REGEX;
        Pattern pattern = Pattern.compile( tagregex );
        Matcher matcher = pattern.matcher( value );
        List< String > listOfTags = new ArrayList< String >();

        // find next tag
        while( matcher.find() ) {
            listOfTags.add( matcher.group() );
        }

        return listOfTags;
    }

    /**
     * Validates the list of source tags if it is subset of permissible tags
     *
     * @param sourceTags
     * @param permissibleTags
     *
     * @return true if source tags are valid i.e. subset of permissible tags. false otherwise
     */
    public static boolean isValidTitle( List< String > sourceTags, List< String > permissibleTags ) {
        boolean isValidTag = true;
        for( String element : sourceTags ) {
            if( !permissibleTags.contains( element.toLowerCase() ) ) {
                 isValidTag = false;
                 break;
             }
        }
        return isValidTag;
    }

    /**
     * Convenience method.
     *
     * @return the core service implementation.
     */
    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}
