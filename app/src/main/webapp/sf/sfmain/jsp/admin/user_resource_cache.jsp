<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The user resource cache (AdminUserResourceCacheAction, AdminUserResourceCacheForm). --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.user_resource_cache.pagetitle"/></h1>
<p id="cacheState"><bean:message key="admin.user_resource_cache.enabled"/>: ${isEnabled}, <bean:message key="admin.user_resource_cache.size"/>: ${currentSize} / ${maxSize}</p>
<table border="1"><c:forEach var="e" items="${cacheStats}"><tr><td><c:out value="${e.key}"/></td><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<form method="post" action="${s}/adminUserResourceCache">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><button type="submit" name="sfsubmit" value="${isEnabled ? 'Disable' : 'Enable'}"><bean:message key="admin.user_resource_cache.${isEnabled ? 'disable' : 'enable'}"/></button>
    <button type="submit" name="sfsubmit" value="ClearCache"><bean:message key="admin.user_resource_cache.clear"/></button></p>
  <p><label><bean:message key="admin.user_resource_cache.max_size"/> <input type="text" name="maxSize" value="${maxSize}"></label>
    <button type="submit" name="sfsubmit" value="ChangeSize"><bean:message bundle="common" key="button.update"/></button></p>
</form>
