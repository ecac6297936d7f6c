<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The position of each child planning folder or task group (ReorderPlanningFoldersAction, ReorderTaskGroupsAction, ReorderObjectsAction's request attributes, ReorderObjectsForm). --%>
<p><bean:message bundle="${parentInfoBundle}" key="${parentInformation.parentInfoKey}"/> ${parentInformation.parentTitle}</p>
<c:if test="${completed}"><p id="reorderCompleted"><bean:message bundle="common" key="button.ok"/></p></c:if>
<c:choose>
  <c:when test="${insufficientObjects}"><p class="error"><bean:message bundle="${insufficientObjectsErrorBundle}" key="${insufficientObjectsErrorKey}"/></p></c:when>
  <c:otherwise>
    <form action="/sf/${reorderModule}/do/${reorderFormName}/${folderPath.pathString}" method="post" id="reorderForm">
      <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
      <p><bean:message bundle="${selectTitleBundle}" key="${selectTitleKey}"/></p>
      <c:forEach var="o" items="${objectList}" varStatus="s">
        <p><input type="text" size="3" name="objectPosition(${o.id.guid})" value="${s.index}"> ${o.title}</p>
      </c:forEach>
      <input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>">
    </form>
  </c:otherwise>
</c:choose>
