<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Edits a user's profile (EditUserAction, EditUserForm); a user editor (hasUserEditPermission) ticks the licence types
     of validLicenseTypesMap, the stored ones (selectedLicenseType) ticked; for others they stay those stored. --%>
<h1><bean:message key="edit_user.pagetitle"/>: <c:out value="${editUserData.username}"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<html:form action="/editUser" method="post">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="username" value="<c:out value="${editUserData.username}"/>">
  <input type="hidden" name="version" value="${editUserForm.version}">
  <input type="hidden" name="status" value="<c:out value="${editUserForm.status}"/>">
  <c:if test="${not hasUserEditPermission}"><c:forTokens var="l" items="${selectedLicenseType}" delims=","><input type="hidden" name="ngLicenseTypes" value="<c:out value="${l}"/>"></c:forTokens></c:if>
  <c:if test="${editUserForm.superUser}"><input type="hidden" name="superUser" value="true"></c:if>
  <p><label><bean:message key="global.prompt.fullName"/> <input type="text" name="fullName" value="<c:out value="${editUserForm.fullName}"/>"></label></p>
  <p><label><bean:message key="global.prompt.email"/> <input type="text" name="email" value="<c:out value="${editUserForm.email}"/>"></label></p>
  <p><label><bean:message key="global.prompt.companyName"/> <input type="text" name="companyName" value="<c:out value="${editUserForm.companyName}"/>"></label></p>
  <p><label><bean:message key="global.prompt.locale"/> <input type="text" name="localeString" value="<c:out value="${editUserForm.localeString}"/>"></label>
     <label><bean:message key="global.prompt.timeZone"/> <input type="text" name="timeZone" value="<c:out value="${editUserForm.timeZone}"/>"></label>
     <input type="hidden" name="userDatePattern" value="<c:out value="${editUserForm.userDatePattern}"/>">
     <input type="hidden" name="userTimePattern" value="<c:out value="${editUserForm.userTimePattern}"/>"></p>
  <c:if test="${hasUserEditPermission}">
  <p><bean:message key="create_user.license_types" bundle="sfmain"/>
  <c:forEach var="l" items="${validLicenseTypesMap}">
    <label><input type="checkbox" name="ngLicenseTypes" value="<c:out value="${l.key}"/>" ${(','+=selectedLicenseType+=',').contains(','+=l.key+=',') ? 'checked' : ''}> <c:out value="${l.value}"/></label>
  </c:forEach></p>
  </c:if>
  <c:if test="${showPasswordFields}">
  <p><label><bean:message key="global.prompt.password"/> <input type="password" name="password"></label>
     <label><bean:message key="global.prompt.confirmPassword"/> <input type="password" name="confirmPassword"></label></p>
  </c:if>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</html:form>
