<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- FollowLinkAction: the stored return link (returnUrl) and its fields (hiddenFields) posted on; without them the link
     has expired. --%>
<c:choose><c:when test="${empty returnUrl}"><p><bean:message key="follow_link.expired"/></p></c:when><c:otherwise>
<form id="followLink" method="post" action="<c:out value="${returnUrl}"/>">
  <c:forEach var="f" items="${hiddenFields}"><input type="hidden" name="<c:out value="${f.key}"/>" value="<c:out value="${f.value}"/>"></c:forEach>
  <p><input type="submit" value="<bean:message key="follow_link.continue"/>"></p>
</form>
<script>document.getElementById('followLink').submit();</script></c:otherwise></c:choose>
