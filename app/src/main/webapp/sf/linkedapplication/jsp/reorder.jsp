<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The order of the project's linked applications (ReorderObjectsAction's request attributes, ReorderObjectsForm). --%>
<c:if test="${completed}"><p id="reorderCompleted"><bean:message bundle="common" key="button.ok"/></p></c:if>
<c:choose>
  <c:when test="${insufficientObjects}"><p class="error"><bean:message key="${insufficientObjectsErrorKey}"/></p></c:when>
  <c:otherwise>
    <form action="/sf/${reorderModule}/do/${reorderFormName}/${projectPath}" method="post" id="reorderForm">
      <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
      <c:forEach var="o" items="${objectList}" varStatus="s">
        <p><input type="text" size="3" name="objectPosition(${o.id.guid})" value="${s.index}"> ${o.title}</p>
      </c:forEach>
      <input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>">
    </form>
  </c:otherwise>
</c:choose>
