<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Give users licence types at once (MassUpdateUserLicenseTypeAction, form userList and licenseType): first the ALM
     seats the change needs against the licence's (showLicenseError), then the update (showUpdateResult). --%>
<h1><bean:message key="list_users_admin.mass_update"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<c:choose>
  <c:when test="${showUpdateResult}">
    <c:if test="${not errorsPresent}"><p><bean:message key="mass_update_user_license_type.done"/> <a href="${parentURL}"><bean:message key="list_users_admin.pagetitle"/></a></p></c:if>
  </c:when>
  <c:otherwise>
    <p><bean:message key="mass_update_user_license_type.alm_seats" arg0="${newAlmUserCount}" arg1="${almLicensesAvailable}"/></p>
    <c:choose>
      <c:when test="${showLicenseError}"><p><bean:message key="mass_update_user_license_type.too_many"/></p></c:when>
      <c:otherwise>
        <form method="post" action="${pageContext.request.contextPath}/sfmain/do/massUpdateUserLicenseType">
          <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
          <c:forEach var="u" items="${userList}"><input type="hidden" name="userList" value="<c:out value="${u}"/>"><c:out value="${u}"/> </c:forEach>
          <c:forEach var="t" items="${licenseType}"><input type="hidden" name="licenseType" value="<c:out value="${t}"/>"><c:out value="${t}"/> </c:forEach>
          <p><input type="submit" name="sfsubmit" value="<bean:message key="edit_project.submit"/>"></p>
        </form>
      </c:otherwise>
    </c:choose>
  </c:otherwise>
</c:choose>
