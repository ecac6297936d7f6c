<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A new repository on one of the SCM systems (CreateRepositoryAction, CreateRepositoryForm). With no system chosen
     (several visible) the page has no Save: picking a system brings its form, the page again with its systemId. --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/scm/do/createRepository/${folderPath.pathString}" method="post" id="createRepositoryForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="repository.system"/> <select name="systemId" onchange="location = this.form.action + '?systemId=' + this.value"><c:if test="${empty selectedSystemId}"><option value=""></option></c:if><c:forEach var="s" items="${adapterList}"><option value="${s.id.guid}" ${s.id.guid == selectedSystemId ? 'selected' : ''}><c:out value="${s.title}"/></option></c:forEach></select></label></p>
  <p><label><bean:message key="repository.name"/> <input type="text" name="repositoryName" value="<c:out value="${createRepositoryForm.repositoryName}"/>"></label></p>
  <p><label><bean:message key="repository.title"/> <input type="text" name="title" value="<c:out value="${createRepositoryForm.title}"/>"></label></p>
  <p><label><bean:message key="repository.descriptionLabel"/> <textarea name="description"><c:out value="${createRepositoryForm.description}"/></textarea></label></p>
  <p><label><input type="checkbox" name="idRequiredOnCommit" value="true"> <bean:message key="repository.idRequiredOnCommit"/></label>
    <label><input type="checkbox" name="searchEnabled" value="true" ${createRepositoryForm.searchEnabled ? 'checked' : ''}> <bean:message key="repository.searchEnabled"/></label></p>
  <c:if test="${requiredApproval == 'true'}"><p><label><bean:message key="repository.comment"/> <input type="text" name="comment"></label></p></c:if>
  <c:if test="${enableRepositoryCategoryParam}">
  <p><label><input type="checkbox" name="protectHistory" value="true" ${createRepositoryForm.protectHistory ? 'checked' : ''}> <bean:message key="repository.protectHistory"/></label>
    <label><bean:message key="repository.category"/> <select name="repositoryCategory"><c:forEach var="c" items="default,pull_request,mandatory_review,optional_review,custom,other"><option ${createRepositoryForm.repositoryCategory == c ? 'selected' : ''}>${c}</option></c:forEach></select></label>
    <input type="text" name="customRepositoryCategory" value="<c:out value="${createRepositoryForm.customRepositoryCategory}"/>"></p>
  <p><label><bean:message key="repository.gitLfsEnabled"/> <select name="gitLfsEnabled"><c:forEach var="v" items="Inherited,true,false"><option ${lfsStatus == v ? 'selected' : ''}>${v}</option></c:forEach></select></label>
    <label><bean:message key="repository.gitLfsType"/> <select name="gitLfsType"><c:forEach var="v" items="Inherited,Limited To"><option ${createRepositoryForm.gitLfsType == v ? 'selected' : ''}>${v}</option></c:forEach></select></label>
    <input type="text" name="gitLfsSize" value="${createRepositoryForm.gitLfsSize}" size="5"><select name="gitLfsSizeByte"><c:forEach var="v" items="k,m,g"><option ${createRepositoryForm.gitLfsSizeByte == v ? 'selected' : ''}>${v}</option></c:forEach></select></p>
  </c:if>
  <c:if test="${not empty selectedSystemId}"><p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.save"/></button></p></c:if>
</form>
