<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- About (AboutAction): version; for a logged-in user the instance and the add-on packages. --%>
<h1><bean:message key="admin.about.pagetitle" bundle="sfmain"/></h1>
<p id="version"><c:out value="${version}"/></p>
<c:if test="${isLoggedIn}">
  <p id="instance"><c:out value="${instance}"/></p>
  <c:choose><c:when test="${addonsinstalled}"><table border="1"><c:forEach var="a" items="${addonspkginfo}"><tr><td><c:out value="${a.name}"/></td>
    <td><c:out value="${a.version}"/>-<c:out value="${a.release}"/></td><td><c:out value="${a.description}"/></td></tr></c:forEach></table></c:when>
  <c:otherwise><p><c:out value="${addonspkginfo}"/></p></c:otherwise></c:choose>
</c:if>
<p><a href="${pageContext.request.contextPath}/global/do/aboutThirdParty"><bean:message key="admin.about_third_party.pagetitle" bundle="sfmain"/></a></p>
