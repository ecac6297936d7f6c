package com.jalvinex.sf.server.services.wiki;

// H13 WORK IN PROGRESS
public class WikiPageRow extends com.jalvinex.sf.server.services.core.DataRow {
}
