<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Project pages found by a search (PageListController). --%>
<ul><c:forEach var="p" items="${pageList}"><li><a href="/sf/page/do/editContentStructure/${p.path.pathString}">${p.title}</a></li></c:forEach></ul>
