package com.jalvinex.sf.common.wiki.handler;

import com.jalvinex.sf.common.wiki.WikiContext;

import java.io.UnsupportedEncodingException;

/**
 * An interface describing classes that can handle Wiki links.
 */

public interface LinkHandler {

    LinkType getLinkType();

    String handleLink(WikiContext context, String realLink, String linkText) throws UnsupportedEncodingException;
}
