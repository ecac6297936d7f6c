<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The integrated applications added to the project (PluggableApplicatonController): edit or remove the chosen one. --%>
<form action="/sf/pluggable/do/removePluggableComponents/${projectPath}" method="post" id="removePluggableComponentForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table id="linkPlugComponents">
    <c:forEach var="app" items="${linkPlugComponents}">
      <tr><td><input type="checkbox" name="_listItem" value="${app.projIntegratedAppId}"></td>
        <td><a href="/sf/pluggable/do/viewPluggableComponent/${projectPath}?linkid=${app.projIntegratedAppId}">${app.name}</a></td>
        <td>${app.linkprefix}</td>
        <td><img src="/sf/pluggable/do/downloadPluggableApplicationIcon/${app.projIntegratedAppId}" alt="" height="16"></td></tr>
    </c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="Edit"><bean:message key="list_pluggable.edit"/></button>
    <button type="submit" name="sfsubmit" value="Delete"><bean:message bundle="common" key="button.delete"/></button></p>
</form>
