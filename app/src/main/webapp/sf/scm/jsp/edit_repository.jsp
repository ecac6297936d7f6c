<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A repository's title, description and settings, and its replicas (EditRepositoryAction, SelectRepositoryReplicaAction). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/scm/do/editRepository/${folderPath.pathString}" method="post" id="editRepositoryForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="version" value="${repository.version}">
  <p><bean:message key="repository.path"/> <c:out value="${repository.repositoryPath}"/></p>
  <p><label><bean:message key="repository.title"/> <input type="text" name="title" value="<c:out value="${createRepositoryForm.title}"/>"></label></p>
  <p><label><bean:message key="repository.descriptionLabel"/> <textarea name="description"><c:out value="${createRepositoryForm.description}"/></textarea></label></p>
  <p><label><input type="checkbox" name="idRequiredOnCommit" value="true" ${createRepositoryForm.idRequiredOnCommit ? 'checked' : ''}> <bean:message key="repository.idRequiredOnCommit"/></label>
    <label><input type="checkbox" name="searchEnabled" value="true" ${createRepositoryForm.searchEnabled ? 'checked' : ''}> <bean:message key="repository.searchEnabled"/></label></p>
  <c:if test="${enableRepositoryCategoryParam}">
  <p><label><input type="checkbox" name="protectHistory" value="true" ${createRepositoryForm.protectHistory ? 'checked' : ''}> <bean:message key="repository.protectHistory"/></label>
    <label><bean:message key="repository.category"/> <select name="repositoryCategory"><c:forEach var="c" items="default,pull_request,mandatory_review,optional_review,custom,other"><option ${createRepositoryForm.repositoryCategory == c ? 'selected' : ''}>${c}</option></c:forEach></select></label>
    <input type="text" name="customRepositoryCategory" value="<c:out value="${createRepositoryForm.customRepositoryCategory}"/>"></p>
  <p><label><bean:message key="repository.gitLfsEnabled"/> <select name="gitLfsEnabled"><c:forEach var="v" items="Inherited,true,false"><option ${lfsStatus == v ? 'selected' : ''}>${v}</option></c:forEach></select></label>
    <label><bean:message key="repository.gitLfsType"/> <select name="gitLfsType"><c:forEach var="v" items="Inherited,Limited To"><option ${createRepositoryForm.gitLfsType == v ? 'selected' : ''}>${v}</option></c:forEach></select></label>
    <input type="text" name="gitLfsSize" value="${createRepositoryForm.gitLfsSize}" size="5"><select name="gitLfsSizeByte"><c:forEach var="v" items="k,m,g"><option ${createRepositoryForm.gitLfsSizeByte == v ? 'selected' : ''}>${v}</option></c:forEach></select></p>
  </c:if>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.save"/></button></p>
</form>
<c:if test="${doesSupportReplication}">
<form action="/sf/scm/do/selectRepositoryReplica/${folderPath.pathString}" method="post" id="replicaList">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1">
    <tr><th></th><th><bean:message key="repository.replicas"/></th><th><bean:message key="repository.replicaStatus"/></th></tr>
    <c:forEach var="r" items="${replicaList}"><tr><td><input type="checkbox" name="_listItem" value="${r.id.guid}"></td><td><c:out value="${r.name}"/></td><td>${r.status}</td></tr></c:forEach>
    <c:forEach var="r" items="${freeReplicaList}"><tr><td><input type="checkbox" name="_listItem" value="${r.id.guid}"></td><td><c:out value="${r.name}"/></td><td></td></tr></c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="addReplica"><bean:message key="repository.addReplica"/></button>
    <button type="submit" name="sfsubmit" value="removeReplica"><bean:message key="repository.removeReplica"/></button></p>
</form>
</c:if>
