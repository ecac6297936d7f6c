package com.jalvinex.sf.server.services.news;

// H13 WORK IN PROGRESS
public class NewsPostListFilter {
}
