<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The task of the URL (EditTaskAction): the form is filled from the JSON command project/taskmgr/getTask, posts the changes of
     that task (its id and version) to project/taskmgr/updateTask and shows the message of the answer's type (a moved end date
     with successors leads to their adjustment); the assignee's name comes from project/taskmgr/getTaskAssignToUsers. --%>
<form id="editTaskForm" onsubmit="return updateTask(this)">
  <input type="hidden" name="version">
  <p><label><bean:message key="Task.title"/> <input type="text" name="taskName"></label></p>
  <p><label><bean:message key="Task.description"/> <textarea name="taskDescription"></textarea></label></p>
  <p><label><bean:message key="Task.status"/> <select name="status"><c:forEach var="s" items="Alert,Warning,OK,NotStarted,Complete"><option value="${s}"><bean:message key="Task.status.value.${s}"/></option></c:forEach></select></label></p>
  <p><label><bean:message key="Task.priority"/> <select name="priority"><c:forEach var="i" begin="0" end="5"><option value="${i}"><bean:message key="Task.priority.value.${i}"/></option></c:forEach></select></label></p>
  <p><label><bean:message key="Task.startDate"/> <input type="date" name="startDate"></label>
     <label><bean:message key="Task.endDate"/> <input type="date" name="endDate"></label></p>
  <p><label><input type="checkbox" name="taskCalendar"> <bean:message key="Task.includeWeekends"/></label></p>
  <p><label><bean:message key="Task.estimatedHours"/> <input type="text" name="estimatedHours"></label>
     <label><bean:message key="Task.actualHours"/> <input type="text" name="actualHours"></label></p>
  <p><label><bean:message key="Task.assignedUsers"/> <input type="text" name="_FullName_assignTo" readonly></label>
    <input type="hidden" name="assignTo"> <sf:userPicker formname="editTaskForm" elementname="assignTo" configuration="8"/></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
<p id="editTaskAnswer" class="error"></p>
<%@ include file="task_answers.jspf" %>
<script>
var task = {projectPath: '${projectPath.projectPathString}', folderPath: '${folderPath.folderPathString}', taskId: '${itemPath.itemName}'};
function command(name, body, done) { jsonCommand('project/taskmgr/' + name, body, done); }
command('getTask', {projectPath: task.projectPath, folderPath: '${folderPath.pathString}', taskId: task.taskId}, function (t) {
  var f = document.getElementById('editTaskForm');
  var day = function (ms) { return ms ? new Date(ms).toISOString().substring(0, 10) : ''; };
  f.version.value = t.version; f.taskName.value = t.taskName; f.taskDescription.value = t.taskDescription || '';
  f.status.value = t.status; f.priority.value = t.priority; f.startDate.value = day(t.startDate); f.endDate.value = day(t.endDate);
  f.estimatedHours.value = t.estimatedHours; f.actualHours.value = t.actualHours; f.assignTo.value = t.assignTo || ''; f.taskCalendar.checked = t.taskCalendar;
  command('getTaskAssignToUsers', '${folderPath.pathString}', function (a) {
    a.users.forEach(function (u) { if (u.value === f.assignTo.value) f._FullName_assignTo.value = u.label; });
  });
});
function updateTask(f) {
  var ms = function (v) { return v ? Date.parse(v) : 0; };
  command('updateTask', {projectPath: task.projectPath, folderPath: task.folderPath, taskId: task.taskId, version: f.version.value,
    taskName: f.taskName.value, taskDescription: f.taskDescription.value, status: f.status.value, priority: f.priority.value,
    estimatedHours: f.estimatedHours.value, actualHours: f.actualHours.value, assignTo: f.assignTo.value,
    startDate: ms(f.startDate.value), endDate: ms(f.endDate.value),
    taskCalendar: String(f.taskCalendar.checked)}, function (a) {
    if (a.type === 'CreateTaskOK') { location = '/sf/taskmgr/do/viewTask/${itemPath.pathString}'; return; }
    if (a.type === 'adjustDate') { location = '/sf/taskmgr/do/adjustEndDates/${itemPath.pathString}?dayDelta=' + a.deltaDays; return; }
    document.getElementById('editTaskAnswer').textContent = taskAnswer(a.type, f._FullName_assignTo.value);
  });
  return false;
}
</script>
