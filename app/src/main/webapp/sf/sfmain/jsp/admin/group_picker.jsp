<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- Choose groups to monitor a forum (GroupPickerAction, GroupPickerForm: groupList, selectedGroupIds); the ticked boxes are
     posted as the comma-separated groupids, which ok hands back to returnTo. --%>
<h1><bean:message key="group_picker.pagetitle"/></h1>
<shtml:messages id="m"><p><c:out value="${m}"/></p></shtml:messages>
<form method="post" id="groupPickerForm" action="${pageContext.request.contextPath}/sfmain/do<c:out value="${requestScope['javax.servlet.forward.path_info']}"/>" onsubmit="var s=[];for(var i=0;i<this.elements.length;i++){if(this.elements[i].name=='foundMultiple'&&this.elements[i].checked)s.push(this.elements[i].value);}this.groupids.value=s.join(',');">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="groupids" value="">
  <input type="hidden" name="returnTo" value="<c:out value="${returnTo}"/>">
  <input type="hidden" name="objectIdMonitored" value="<c:out value="${id}"/>">
  <input type="hidden" name="selectedTab" value="<c:out value="${selectedTab}"/>">
  <p><input type="text" name="name" value="<c:out value="${groupPickerForm.name}"/>">
    <button type="submit" name="sfsubmit" value="find"><bean:message key="user_picker.find"/></button>
    <button type="submit" name="sfsubmit" value="showAll"><bean:message key="user_picker.show_all"/></button></p>
  <c:set var="picked" value=",${fn:join(selectedGroupIds, ',')},"/>
  <table border="1" id="groupList"><c:forEach var="g" items="${groupList}"><tr>
    <td><input type="checkbox" name="foundMultiple" value="${g.id.guid}" ${fn:contains(picked, ','.concat(g.id.guid).concat(',')) ? 'checked' : ''}></td>
    <td><c:out value="${g.fullName}"/></td><td><c:out value="${g.description}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="ok"><bean:message bundle="common" key="button.ok"/></button></p>
</form>
