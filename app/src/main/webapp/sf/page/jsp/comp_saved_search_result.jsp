<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The artifacts of a tracker component's saved search (CompSavedSearchResultAction). --%>
<p>${artifactListDisplayCount} / ${artifactListTotalCount}</p>
<ul><c:forEach var="a" items="${artifactList}"><li>${a.title}</li></c:forEach></ul>
