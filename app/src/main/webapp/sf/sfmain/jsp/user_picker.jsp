<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- Choose users (UserPickerAction, UserPickerForm: userList, multiple, selectedUserList, showNobody, nobodyUserId). The ticked boxes of a
     multiple choice are posted as the comma-separated userids; prepopulateForm asks for the ids of the opener's field (formId, elementName). --%>
<c:set var="u" value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}${requestScope['javax.servlet.forward.path_info']}?${pageContext.request.queryString}"/>
<h1><bean:message key="user_picker.pagetitle"/></h1>
<shtml:messages id="m"><p><c:out value="${m}"/></p></shtml:messages>
<form method="post" id="userPickerForm" action="<c:out value="${u}"/>" onsubmit="var s=[];for(var i=0;i<this.elements.length;i++){if(this.elements[i].name=='foundMultiple'&&this.elements[i].checked)s.push(this.elements[i].value);}this.userids.value=s.join(',');">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="userids" value="">
  <p><input type="text" name="name" value="<c:out value="${userPickerForm.name}"/>">
    <button type="submit" name="sfsubmit" value="find"><bean:message key="user_picker.find"/></button>
    <button type="submit" name="sfsubmit" value="showAll"><bean:message key="user_picker.show_all"/></button></p>
  <c:set var="picked" value=",${multiple ? param.userids : param.foundSingle},"/>
  <ul><c:forEach var="row" items="${selectedUserList}"><li><input type="${multiple ? 'checkbox' : 'radio'}" name="${multiple ? 'foundMultiple' : 'foundSingle'}" value="${row.id}" checked> <c:out value="${row.fullName}"/> (<c:out value="${row.username}"/>)</li></c:forEach>
  <c:if test="${showNobody == 'true' && nobodyIsSelected != 'true'}"><li><input type="${multiple ? 'checkbox' : 'radio'}" name="${multiple ? 'foundMultiple' : 'foundSingle'}" value="${nobodyUserId}"> <bean:message key="user_picker.nobody"/></li></c:if>
  <c:forEach var="row" items="${userList}"><c:if test="${!fn:contains(picked, ','.concat(row.id).concat(','))}"><li><input type="${multiple ? 'checkbox' : 'radio'}" name="${multiple ? 'foundMultiple' : 'foundSingle'}" value="${row.id}"> <c:out value="${row.fullName}"/> (<c:out value="${row.username}"/>)</li></c:if></c:forEach></ul>
  <p><button type="submit" name="sfsubmit" value="ok"><bean:message bundle="common" key="button.ok"/></button></p>
</form>
<c:if test="${prepopulateForm == 'true' && formId != 'dummy_form'}"><script type="text/javascript">
  (function(f) {
    var o = window.opener && window.opener.document.forms['<c:out value="${formId}"/>'];
    var v = o && o.elements['<c:out value="${elementName}"/>'] ? o.elements['<c:out value="${elementName}"/>'].value : '';
    <c:choose><c:when test="${multiple == 'true'}">f.userids.value = v; f.insertAdjacentHTML('beforeend', '<input type="hidden" name="sfsubmit" value="true">'); f.submit();</c:when>
    <c:otherwise>for (var i = 0; i < f.elements.length; i++) { if (f.elements[i].name == 'foundSingle' && f.elements[i].value == v) f.elements[i].checked = true; }</c:otherwise></c:choose>
  })(document.getElementById('userPickerForm'));
</script></c:if>
