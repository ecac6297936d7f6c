<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- The artifacts of a tracker (ListArtifactsAction: trackerData; ArtifactListController: artifactList, fields,
     artifactListKey) in the preferred columns (preferredColumns, labelled by allColumnsMap; the id column carries the
     title; its headers sort it and it is paged: DataListUtil's artifactListInfo; the saved column sets, folderPreferences,
     are applied, saved and deleted in popups), filtered by title and status (FilterManager: sfsubmit _filterApply, _filter!!<type>!!<field>; a saved one by filterId; requestId names the applied one
     for SaveFilterAction);
     the ticked ones are edited, deleted or updated together (SelectArtifactsAction: _listItem, _submitterURL); the
     in-line edit (showInLineEditButton) sends the changed title, status and priority cells (data-field) as JSON to
     MassUpdateArtifactsInLineEditAction under a progress key that MassUpdateArtifactsInLineEditProgressAction makes and
     reports on. --%>
<tiles:insert definition="tracker.trackerNav"/>
<h1><c:out value="${trackerData.title}"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<p><a id="createArtifact" href="${pageContext.request.contextPath}/tracker/do/createArtifact/${trackerData.path.pathString}"><bean:message key="create_artifact.pagetitle"/></a>
   <a id="searchTracker" href="${pageContext.request.contextPath}/tracker/do/searchTracker/${trackerData.path.pathString}"><bean:message key="search_tracker.pagetitle"/></a>
   <c:if test="${saveFilterEnabled == 'true'}"><a id="saveFilter" href="${pageContext.request.contextPath}/tracker/do/saveFilter/${trackerData.path.pathString}?requestId=${requestId}"><bean:message key="list_artifacts.saveFilter"/></a></c:if>
   <a id="selectColumns" href="${pageContext.request.contextPath}/tracker/do/selectTrackerColumns/${trackerData.path.pathString}"><bean:message key="select_columns.pagetitle"/></a>
   <a id="saveFolderPreference" href="${pageContext.request.contextPath}/tracker/do/saveFolderPreference/${trackerData.path.pathString}"><bean:message key="list.artifacts.selectColumns.save.message"/></a>
   <c:if test="${not empty folderPreferences}"><a id="deleteFolderPreferences" href="${pageContext.request.contextPath}/tracker/do/deleteFolderPreferences/${trackerData.path.pathString}"><bean:message key="list.artifacts.selectColumns.delete.message"/></a>
   <c:forEach var="preference" items="${folderPreferences}"><a class="folderPreference" href="${pageContext.request.contextPath}/tracker/do/listArtifacts/${trackerData.path.pathString}?folderPreferenceId=${preference.id.guid}"><c:out value="${preference.name}"/></a> </c:forEach></c:if>
   <a id="chartOpenVsClosed" href="${pageContext.request.contextPath}/tracker/do/chartOpenVsClosed/${trackerData.path.pathString}"><bean:message key="chart.title.open_vs_closed"/></a>
   <a id="chartOpenByPriority" href="${pageContext.request.contextPath}/tracker/do/chartOpenByPriority/${trackerData.path.pathString}"><bean:message key="chart.title.open_by_priority"/></a>
   <a id="exportArtifacts" href="${pageContext.request.contextPath}/sfmain/do/exportItems/${trackerData.path.pathString}?applicationName=tracker&amp;dataListKey=${artifactListKey}&amp;dataListFactoryKey=${artifactListFactoryKey}&amp;contextPath=${trackerData.path.pathString}"><bean:message key="list_artifacts.export"/></a>
   <tiles:insert definition="tracker.importArtifactsDropdown"/>
   <a id="deleteFilter" href="${pageContext.request.contextPath}/tracker/do/deleteFilter/${trackerData.path.pathString}"><bean:message key="list_artifacts.deleteFilter"/></a></p>
<form id="filter" method="post" action="${pageContext.request.contextPath}/tracker/do/listArtifacts/${trackerData.path.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <label><bean:message key="tracker.title"/> <input type="text" name="_filter!!text!!title" value="<c:out value="${param['_filter!!text!!title']}"/>"></label>
  <label><bean:message key="list_artifacts.status"/> <select name="_filter!!fv!!status"><option value=""></option>
    <c:forEach var="field" items="${fields}"><c:if test="${field.name == 'status'}"><c:forEach var="v" items="${field.fieldValues}"><c:if test="${not empty v.value}">
      <option value="<c:out value="${v.value}"/>"<c:if test="${v.value == param['_filter!!fv!!status']}"> selected</c:if>><c:out value="${v.value}"/></option></c:if></c:forEach></c:if></c:forEach>
  </select></label>
  <button type="submit" name="sfsubmit" value="_filterApply"><bean:message key="list_artifacts.filter"/></button>
  <button type="submit" name="sfsubmit" value="_filterRemove"><bean:message key="list_artifacts.filter.remove"/></button>
</form>
<form id="selectArtifacts" method="post" action="${pageContext.request.contextPath}/tracker/do/selectArtifacts/${trackerData.path.pathString}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="_submitterURL" value="/tracker/do/listArtifacts/${trackerData.path.pathString}">
  <input type="hidden" name="dataListKey" value="${artifactListKey}">
<table id="artifactList">
  <tr><th></th><c:forEach var="col" items="${preferredColumns}"><th><%@ include file="artifact_column_label.jspf" %><c:if test="${col != 'tags'}"><sf:sort listname="artifactList" name="${col}"/></c:if><c:if test="${col == 'id'}"> : <c:out value="${allColumnsMap['title']}"/><sf:sort listname="artifactList" name="title"/></c:if></th></c:forEach><th></th></tr>
  <c:forEach var="row" items="${artifactList}">
    <tr><td><input type="checkbox" name="_listItem" value="${row.id.guid}"></td>
      <c:forEach var="col" items="${preferredColumns}"><c:choose><c:when test="${col == 'id'}"><td><a href="${pageContext.request.contextPath}/tracker/do/viewArtifact/${trackerData.path.pathString}/${row.id.guid}">${row.id.guid}</a> : <span data-field="title"><c:out value="${row.title}"/></span></td></c:when><%--
      --%><c:when test="${col == 'title' || col == 'status' || col == 'priority'}"><td data-field="${col}"><c:out value="${row[col]}"/></td></c:when><%--
      --%><c:otherwise><td><%@ include file="artifact_column_value.jspf" %></td></c:otherwise></c:choose></c:forEach>
      <td><a href="${pageContext.request.contextPath}/tracker/do/cloneArtifact/${trackerData.path.pathString}?artifactId=${row.id.guid}"><bean:message key="clone_artifact.link"/></a></td></tr>
  </c:forEach>
</table>
<c:if test="${empty artifactList}"><p><bean:message key="list_artifacts.none"/></p></c:if>
  <sf:pageXofY listname="artifactList"/> <sf:pageNav listname="artifactList"/>
  <p><button type="submit" name="sfsubmit" value="edit"><bean:message key="admin_trackers.edit"/></button>
     <button type="submit" name="sfsubmit" value="massUpdate"><bean:message key="list_artifacts.massUpdate"/></button>
     <button type="submit" name="sfsubmit" value="massUpdateCrossTracker"><bean:message key="list_artifacts.massUpdateCrossTracker"/></button>
     <button type="submit" name="sfsubmit" value="delete"><bean:message bundle="common" key="button.delete"/></button>
     <button type="submit" name="sfsubmit" value="Cut"><bean:message key="list_artifacts.cut"/></button>
     <c:if test="${showInLineEditButton}"><button type="button" id="inLineEdit" onclick="editInLine(this)"><bean:message key="list_artifacts.inLineEdit"/></button></c:if>
     <a id="pasteArtifacts" href="${pageContext.request.contextPath}/tracker/do/pasteArtifacts/${trackerData.path.pathString}"><bean:message key="paste_artifacts.pagetitle"/></a></p>
</form>
<tiles:insert definition="sf.monitorDropdown"><tiles:put name="mainFormName" value="selectArtifacts"/></tiles:insert>
<script>
function editInLine(button) {
  var body = {}, i;
  var cells = document.querySelectorAll('#artifactList [data-field]');
  if (!button.value) {
    for (i = 0; i < cells.length; i++) {
      var input = document.createElement('input');
      input.value = input.defaultValue = cells[i].textContent;
      cells[i].textContent = '';
      cells[i].appendChild(input);
    }
    button.value = 'save';
    button.textContent = '<bean:message bundle="common" key="button.save"/>';
    return;
  }
  for (i = 0; i < cells.length; i++) {
    var field = cells[i].firstChild, id = cells[i].closest('tr').querySelector('input').value, change = {};
    if (field.value !== field.defaultValue) {
      change[cells[i].getAttribute('data-field') + '_head'] = field.value;
      (body[id] = body[id] || []).push(change);
    }
  }
  var guid = 'inline' + Date.now(), path = '${trackerData.path.pathString}?progressGuid=' + guid;
  var progress = '${pageContext.request.contextPath}/tracker/do/massUpdateArtifactsInLineEditProgress/' + path;
  var send = function (method, url, data, then) {
    var x = new XMLHttpRequest();
    x.open(method, url);
    x.onload = function () { then(x.responseText); };
    x.send(data);
  };
  var poll = function (answer) {
    answer = JSON.parse(answer);
    if (answer.progress < 100) { setTimeout(function () { send('GET', progress, null, poll); }, 500); return; }
    location = '${pageContext.request.contextPath}/tracker/do/listArtifacts/${trackerData.path.pathString}?_message=' + answer.updateMessage;
  };
  send('GET', progress, null, function () {
    send('POST', '${pageContext.request.contextPath}/tracker/do/massUpdateArtifactsInLineEdit/' + path, JSON.stringify(body),
      function () { send('GET', progress, null, poll); });
  });
}
</script>
