package com.jalvinex.sf.common.wiki.handler;

/**
 * Interface used for handlers of custom external wiki links.
 */
public interface CustomExternalLinkHandler extends LinkHandler {

    abstract String getLinkPrefix();

}
