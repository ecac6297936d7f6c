<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The associations of the item of the page (AssociationsController: sourceKey, hasEditPermission); the rows come from the
     JSON command main/getAssociations; with edit permission, add (AddAssociationAction) and remove the ticked ones
     (RemoveAssociationsAction: _listItem, _submitterURL). --%>
<form id="associationList" method="post" action="/sf/sfmain/do/removeAssociations/${empty itemPath ? folderPath.pathString : itemPath.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}"><input type="hidden" name="_submitterURL" value="/go/${sourceKey.guid}">
  <h3><bean:message bundle="common" key="associations.title"/></h3>
  <table border="1" id="associations"></table>
  <c:if test="${hasEditPermission}"><p><a id="addAssociation" href="/sf/sfmain/do/addAssociation?objid=${sourceKey.guid}"><bean:message bundle="common" key="associations.add"/></a>
    <button type="submit" name="sfsubmit" value="Remove"><bean:message bundle="common" key="associations.remove"/></button></p></c:if>
</form>
<script>
jsonCommand('main/getAssociations', {ids: ['${sourceKey.guid}']}, function (a) {
  (a.results['${sourceKey.guid}'].genericAssociations || []).forEach(function (r) {
    var row = document.getElementById('associations').insertRow(-1), link = document.createElement('a');
    <c:if test="${hasEditPermission}">row.insertCell(-1).innerHTML = '<input type="checkbox" name="_listItem">';
    row.cells[0].firstChild.value = r.objectId;</c:if>
    link.href = '/sf/go/' + r.objectId;
    link.textContent = r.objectId + ' ' + r.title;
    row.insertCell(-1).appendChild(link);
    [r.typeName, r.description, r.creatorFullName, new Date(r.dateCreated).toLocaleString()].forEach(function (v) { row.insertCell(-1).textContent = v || ''; });
  });
});
</script>
