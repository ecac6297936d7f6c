<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ page import="com.ecyrd.jspwiki.*, com.jalvinex.sf.server.services.wiki.WikiPageDO" %><%
  WikiEngine engine = WikiEngine.getInstance(config);
  WikiPageDO wikiPage = (WikiPageDO) request.getAttribute("wikiPage");
  String name = wikiPage.getName();
%><%-- The page alone as HTML, at the version asked (Wiki2HtmlPluginAction). --%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(wikiPage.getTitle()) %></title></head>
<body><%= engine.textToHTML(new WikiContext(engine, new WikiPage(engine, name)),
    engine.getPureText(name, Integer.parseInt((String) request.getAttribute("version")))) %></body></html>
