<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- an event handler aborted the change; its message is among the session messages the layout shows --%>
<tiles:insert page="/common/jsp/layout.jsp" flush="false">
  <tiles:put name="bundle" value="common"/>
  <tiles:put name="title" value="error.abort-event.title"/>
  <tiles:put name="body" type="string"><h1><bean:message bundle="common" key="error.abort-event.title"/></h1></tiles:put>
</tiles:insert>
