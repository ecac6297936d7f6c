<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A task in the task group of the URL (CreateTaskAction), assigned to the user the picker chose, including weekends as the
     project does by default unless changed; the form posts to the JSON command project/taskmgr/createTask and shows the
     message of the answer's type. --%>
<form id="createTaskForm" onsubmit="return createTask(this)">
  <p><label><bean:message key="Task.title"/> <input type="text" name="taskName"></label></p>
  <p><label><bean:message key="Task.description"/> <textarea name="taskDescription"></textarea></label></p>
  <p><label><bean:message key="Task.status"/> <select name="status"><option value="NotStarted"><bean:message key="Task.status.value.NotStarted"/></option></select></label></p>
  <p><label><bean:message key="Task.priority"/> <select name="priority"><c:forEach var="i" begin="1" end="5"><option value="${i}" ${i == 3 ? 'selected' : ''}><bean:message key="Task.priority.value.${i}"/></option></c:forEach></select></label></p>
  <p><label><bean:message key="Task.startDate"/> <input type="date" name="startDate"></label>
     <label><bean:message key="Task.endDate"/> <input type="date" name="endDate"></label></p>
  <p><label><input type="checkbox" name="taskCalendar"> <bean:message key="Task.includeWeekends"/></label></p>
  <p><label><bean:message key="Task.estimatedHours"/> <input type="text" name="estimatedHours" value="0"></label></p>
  <p><label><bean:message key="Task.assignedUsers"/> <input type="text" name="_FullName_assignTo" readonly></label>
    <input type="hidden" name="assignTo"> <sf:userPicker formname="createTaskForm" elementname="assignTo" configuration="8"/></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
<p id="createTaskAnswer" class="error"></p>
<%@ include file="task_answers.jspf" %>
<script>
jsonCommand('project/taskmgr/getIncludeWeekendsByDefault', '${projectPath.projectPathString}', function (d) {
  document.getElementById('createTaskForm').taskCalendar.checked = String(d) === 'true';
});
function createTask(f) {
  var ms = function (v) { return v ? Date.parse(v) : 0; };
  var body = {projectPath: '${projectPath.projectPathString}', folderPath: '${folderPath.folderPathString}',
    taskName: f.taskName.value, taskDescription: f.taskDescription.value, status: f.status.value, priority: f.priority.value,
    estimatedHours: f.estimatedHours.value, assignTo: f.assignTo.value, startDate: ms(f.startDate.value), endDate: ms(f.endDate.value),
    taskCalendar: String(f.taskCalendar.checked)};
  var x = new XMLHttpRequest();
  x.open('POST', '/sf/ctf-api/project/taskmgr/createTask');
  x.setRequestHeader('Content-Type', 'application/json');
  x.onload = function () {
    var type = JSON.parse(x.responseText.replace(/^\)\]\}',\n/, '')).type;
    if (type === 'CreateTaskOK') { location = '/sf/taskmgr/do/listTasks/${folderPath.pathString}'; return; }
    document.getElementById('createTaskAnswer').textContent = taskAnswer(type, f._FullName_assignTo.value);
  };
  x.send(JSON.stringify(body));
  return false;
}
</script>
