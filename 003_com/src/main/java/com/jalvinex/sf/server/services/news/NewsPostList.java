package com.jalvinex.sf.server.services.news;

// H13 WORK IN PROGRESS
public class NewsPostList extends com.jalvinex.sf.server.services.core.DataList<Object> {
}
