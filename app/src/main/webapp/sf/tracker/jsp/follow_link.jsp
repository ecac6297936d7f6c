<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- FollowLinkAction: the stored return link (returnUrl) with its parameters (hiddenFields: name to String[]) posted on;
     else the artifact list with _message. --%>
<form id="followLink" method="post" action="<c:out value="${returnUrl}"/>">
  <c:forEach var="f" items="${hiddenFields}"><c:forEach var="v" items="${f.value}"><input type="hidden" name="<c:out value="${f.key}"/>" value="<c:out value="${v}"/>"></c:forEach></c:forEach>
  <c:if test="${not empty _message}"><input type="hidden" name="_message" value="<c:out value="${_message}"/>"></c:if>
  <p><input type="submit" value="<bean:message key="follow_link.continue"/>"></p>
</form>
<script>document.getElementById('followLink').submit();</script>
