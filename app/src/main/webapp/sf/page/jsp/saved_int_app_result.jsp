<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The results of an integrated-app component (SavedIntAppResultAction). --%>
<ul><c:forEach var="r" items="${intAppResults}"><li>${r}</li></c:forEach></ul>
<c:if test="${not empty moreLink}"><a href="${moreLink}">...</a></c:if>
