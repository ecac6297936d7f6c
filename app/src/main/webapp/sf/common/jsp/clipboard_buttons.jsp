<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Cut, Copy and Paste of the list form formName, each where its operation is allowed and, for Paste, where the clipboard
     holds items (ClipboardButtonsController: show*Button, clipboardItemCount, customPasteActionUrl, confirmMessageKey). --%>
<span id="clipboardButtons"><c:if test="${showCutButton}"><button type="submit" form="${formName}" name="sfsubmit" value="Cut"><bean:message bundle="common" key="button.cut"/></button></c:if>
<c:if test="${showCopyButton}"><button type="submit" form="${formName}" name="sfsubmit" value="Copy"><bean:message bundle="common" key="button.copy"/></button></c:if>
<c:if test="${showPasteButton}"><button type="submit" form="${formName}" name="sfsubmit" value="Paste"<c:if test="${not empty confirmMessageKey}"> onclick="return confirm('<bean:message bundle="${confirmMessageBundle}" key="${confirmMessageKey}"/>')"</c:if>><bean:message bundle="common" key="button.paste"/> (${clipboardItemCount})</button></c:if>
<c:if test="${showCustomPasteButton}"><a id="customPaste" href="${customPasteActionUrl}"><bean:message bundle="common" key="button.paste"/></a></c:if></span>
