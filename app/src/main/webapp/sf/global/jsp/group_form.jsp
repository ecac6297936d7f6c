<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Creating or editing a user group (CreateGroupAction; EditGroupAction, ?objid=<group id>): the form posts to the JSON
     command users/createGroup, or loads the group through users/getGroup and posts it to users/setGroup, and shows the
     message of the answer's type. --%>
<h1><bean:message key="${empty param.objid ? 'create_group.pagetitle' : 'edit_group.pagetitle'}"/></h1>
<form id="groupForm" onsubmit="return saveGroup(this)">
  <p><label><bean:message key="group_form.name"/> <input type="text" name="fullName"></label></p>
  <p><label><bean:message key="view_request.description"/> <textarea name="description"></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
<p id="groupAnswer" class="error"></p>
<div hidden id="FullnameAlreadyExist"><bean:message key="group_form.error.nameExists"/></div>
<div hidden id="NameAlreadyExists"><bean:message key="group_form.error.nameExists"/></div>
<div hidden id="InvalidFullnameExist"><bean:message key="group_form.error.invalidName"/></div>
<div hidden id="InvalidGroupName"><bean:message key="group_form.error.invalidName"/></div>
<div hidden id="GroupNotModified"><bean:message key="group_form.error.notModified"/></div>
<div hidden id="GroupNotExists"><bean:message bundle="common" key="error.no-such-object.message"/></div>
<div hidden id="PermissionDenied"><bean:message bundle="common" key="error.permission-denied.message"/></div>
<div hidden id="VersionMismatch"><bean:message bundle="common" key="error.version.mismatch.message"/></div>
<script>
var groupId = '<c:out value="${param.objid}"/>', groupVersion = 0;
function callApi(command, body, done) {
  var x = new XMLHttpRequest();
  x.open('POST', '/sf/ctf-api/users/' + command);
  x.setRequestHeader('Content-Type', 'application/json');
  x.onload = function () { done(JSON.parse(x.responseText.replace(/^\)\]\}',\n/, ''))); };
  x.send(JSON.stringify(body));
}
function answer(type) {
  var text = document.getElementById(type);
  document.getElementById('groupAnswer').textContent = text ? text.textContent : type;
}
if (groupId) {
  callApi('getGroup', groupId, function (group) {
    if (!group) { answer('GroupNotExists'); return; }
    var f = document.getElementById('groupForm');
    f.fullName.value = group.fullName;
    f.description.value = group.description;
    groupVersion = group.version;
  });
}
function saveGroup(f) {
  var body = {fullName: f.fullName.value, description: f.description.value};
  if (groupId) { body.id = groupId; body.version = groupVersion; }
  callApi(groupId ? 'setGroup' : 'createGroup', body, function (a) {
    if (a.responseType === 'GroupCreatedOk' || a.responseType === 'GroupSetOk') {
      location = '/sf/global/do/viewGroup' + (groupId ? '?objid=' + groupId + '&' : '/' + encodeURIComponent(f.fullName.value) + '?')
        + '_message=' + a.messageId;
      return;
    }
    answer(a.responseType);
  });
  return false;
}
</script>
