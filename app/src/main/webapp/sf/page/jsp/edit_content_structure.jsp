<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The structure of the project's pages under the current page (EditContentStructureAction). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<h3>${currentPageTitle}</h3>
<%-- The components of the current page, which the service hands out with the page. --%>
<% if (String.valueOf(request.getAttribute("currentPageId")).startsWith("page")) {
  request.setAttribute("pageComponents", com.jalvinex.sf.server.services.ServiceUtil.getPageService().getPageData(
      new com.jalvinex.sf.server.types.PageKey(((com.jalvinex.sf.server.types.ObjectKey) request.getAttribute("currentPageId")).getGuid()),
      com.jalvinex.sf.client.util.SessionManager.getUserSessionKey(session)).getComponents());
} %>
<table id="pageComponents">
  <c:forEach var="comp" items="${pageComponents}">
    <tr><td><c:choose><c:when test="${comp.componentType == 'html'}"><a href="/sf/page/do/editHtml/${currentPagePath.pathString}?comp_id=${comp.id}&amp;compId=${comp.id}">${comp.title}</a></c:when>
      <c:when test="${comp.componentType == 'tracker' || comp.componentType == 'chart' || comp.componentType == 'metrics' || comp.componentType == 'reports' || comp.componentType == 'IntegratedApplication'}"><a href="/sf/page/do/editComponent/${currentPagePath.pathString}/${comp.id}">${comp.title}</a></c:when>
      <c:otherwise>${comp.title}</c:otherwise></c:choose></td>
      <td>${comp.componentType}</td><td>${comp.readOnlyTextSource}</td>
      <td><a href="/sf/page/do/reorderComponent/${currentPagePath.pathString}/${comp.id}?dir=up">&uarr;</a></td>
      <td><form action="/sf/page/do/deletePageComponent/${currentPagePath.pathString}/${comp.id}" method="post">
        <input type="hidden" name="_xsrftoken" value="${_xsrftoken}"><button type="submit" name="sfsubmit" value="Delete"><bean:message bundle="common" key="button.delete"/></button></form></td></tr>
  </c:forEach>
</table>
<form action="/sf/page/do/editContentStructure/${currentPagePath.pathString}" method="post" id="editContentStructureForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table>
    <tr><th></th><th><bean:message key="page.component.title.fieldname"/></th></tr>
    <c:forEach var="row" items="${tableRowsList}">
      <tr><td><input type="checkbox" name="_listItem" value="${row.id.guid}"></td>
        <td><a href="/sf/page/do/editContentStructure/${row.path.pathString}">${row.title}</a>
          <c:if test="${cutPagesMap[row.id]}">(<bean:message key="edit_structure.cut"/>)</c:if></td>
        <td><c:if test="${hasPageDeletePermissions}"><button type="submit" formaction="/sf/page/do/deletePage/${row.path.pathString}" name="sfsubmit" value="Delete"><bean:message bundle="common" key="button.delete"/></button></c:if></td></tr>
    </c:forEach>
  </table>
  <p><label><bean:message key="edit_structure.page_order"/> <input type="text" name="pageOrder" value=""></label></p>
  <p><button type="submit" name="sfsubmit" value="ApplyChanges"><bean:message key="edit_structure.save_changes"/></button>
    <button type="submit" name="sfsubmit" value="Cut"><bean:message key="edit_structure.cut"/></button>
    <c:if test="${showPasteButton}"><button type="submit" name="sfsubmit" value="Paste"><bean:message key="edit_structure.paste"/></button></c:if>
    <c:if test="${hasPageDeletePermissions}"><button type="submit" name="sfsubmit" value="Delete"><bean:message bundle="common" key="button.delete"/></button></c:if></p>
</form>
<p><c:if test="${hasPageCreatePermissions}"><a href="/sf/page/do/createPage/${currentPagePath.pathString}"><bean:message key="create_page.title"/></a> |</c:if>
  <c:if test="${currentPagePath.pathString != rootFolderPath.pathString}"><a href="/sf/page/do/editPage/${currentPagePath.pathString}"><bean:message key="edit_page.title"/></a> |
  <a href="/sf/page/do/createComponent/${currentPagePath.pathString}"><bean:message key="create_component.title"/></a> |</c:if>
  <a href="/sf/page/do/addAttachment/${currentPagePath.pathString}"><bean:message key="add_attachment.title"/></a></p>
<c:if test="${currentPagePath.pathString != rootFolderPath.pathString}">
<form action="/sf/page/do/changeLogo/${currentPagePath.pathString}" method="post" enctype="multipart/form-data">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="change_logo.title"/> <input type="file" name="attachment"></label>
    <input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>">
    <button type="submit" name="sfsubmit" value="clear"><bean:message key="change_logo.clear"/></button></p>
</form>
</c:if>
<div id="pageTree">${pageTreeJS}</div>
