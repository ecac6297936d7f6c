package com.jalvinex.sf.common.wiki;

import java.util.StringTokenizer;

/**
 * WikiUtil is a helper class that provides some methods used in the plugin actions.
 * 
 */
public class WikiUtil {

    /** A string defining some punction chars that are allowed. */
    private static final String PUNCTUATION_CHARS_ALLOWED = "._";

    /**
     *  Composes valid, canonical WikiNames from strings.
     *
     *  @param link The link to get clean
     *  @return A valid WikiName
     */
    public static String cleanLink( String link ) {
        StringBuffer clean = new StringBuffer();

        if(link == null)
          return null;

        StringTokenizer st = new StringTokenizer( link, " -" );

        while( st.hasMoreTokens() ) {
          StringBuffer component = new StringBuffer( st.nextToken() );

          component.setCharAt( 0, Character.toUpperCase( component.charAt( 0 ) ) );
          clean.append( component.toString() );
        }

        for( int i = 0; i < clean.length(); i++ ) {
          char ch = clean.charAt( i );

          if( !Character.isLetterOrDigit( ch ) &&
              PUNCTUATION_CHARS_ALLOWED.indexOf( ch ) == -1 && !isMultibyteSymbol(ch)) {
            clean.deleteCharAt( i );
            i--;
          }
        }

        return clean.toString();
    }

    /**
     * Returns whether character is a Multibyte symbol or not.
     *
     * @param value
     * @return true if it is a Multibyte symbol
     */
    public static boolean isMultibyteSymbol(char value) {
	  if (!(Character.UnicodeBlock.of(value) == Character.UnicodeBlock.KATAKANA
	   		|| Character.UnicodeBlock.of(value) == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
	   		|| Character.UnicodeBlock.of(value) == Character.UnicodeBlock.GENERAL_PUNCTUATION
	   		|| Character.UnicodeBlock.of(value) == Character.UnicodeBlock.MATHEMATICAL_OPERATORS))
		  return false;
	  else
		  return true;  
	}
    
    /**
     * Returns whether a string is empty or not.
     * 
     * @param word
     * @return true if the string is null or has zero length
     */
    public static boolean isEmpty( String word )
    {
        return word == null || word.length() == 0;
    }
}
