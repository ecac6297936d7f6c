package com.jalvinex.sf.common.wiki;

/**
 * Used to check if a link destination exists.
 * 
 * 
 */
public interface LinkVerifier
{
    /**
     * CTF checks to see if a link to another wiki page exists given the WikiPage DO represented by
     * the wiki context.
     * 
     * @param wikiContext the wiki context that contains the Wiki Page DO-generated text
     * @param linkName name of the link
     * @return <code>true</code> if the link exists, <code>false</code> if it does not
     */
    boolean linkExists(WikiContext wikiContext, String linkName);

    /**
     * CTF checks to see if an attachment exists.
     * 
     * @param attachmentLink identifier of the attachment link
     * @return <code>true</code> if the link exists, <code>false</code> if it does not.
     */
    boolean attachmentExists(String attachmentLink);

}
