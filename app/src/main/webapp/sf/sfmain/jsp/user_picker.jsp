<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Choose users (UserPickerAction, UserPickerForm: userList, multiple, selectedUserList, showNobody, nobodyUserId). --%>
<c:set var="u" value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}${requestScope['javax.servlet.forward.path_info']}?${pageContext.request.queryString}"/>
<h1><bean:message key="user_picker.pagetitle"/></h1>
<shtml:messages id="m"><p><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="<c:out value="${u}"/>">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><input type="text" name="name" value="<c:out value="${userPickerForm.name}"/>">
    <button type="submit" name="sfsubmit" value="find"><bean:message key="user_picker.find"/></button>
    <button type="submit" name="sfsubmit" value="showAll"><bean:message key="user_picker.show_all"/></button></p>
  <ul><c:if test="${showNobody == 'true'}"><li><input type="${multiple ? 'checkbox' : 'radio'}" name="${multiple ? 'foundMultiple' : 'foundSingle'}" value="${nobodyUserId}"> <bean:message key="user_picker.nobody"/></li></c:if>
  <c:forEach var="row" items="${userList}"><li><input type="${multiple ? 'checkbox' : 'radio'}" name="${multiple ? 'foundMultiple' : 'foundSingle'}" value="${row.id}"> <c:out value="${row.fullName}"/> (<c:out value="${row.username}"/>)</li></c:forEach></ul>
  <p><button type="submit" name="sfsubmit" value="ok"><bean:message bundle="common" key="button.ok"/></button></p>
</form>
