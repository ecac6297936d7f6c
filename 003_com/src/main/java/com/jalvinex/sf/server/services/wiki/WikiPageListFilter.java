package com.jalvinex.sf.server.services.wiki;

// H13 WORK IN PROGRESS
public class WikiPageListFilter {
}
