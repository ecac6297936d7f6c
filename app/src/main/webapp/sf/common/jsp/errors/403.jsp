<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- a submitted form whose _xsrftoken field does not match the _xsrftoken cookie (AbstractAction) --%>
<tiles:insert page="/common/jsp/layout.jsp" flush="false">
  <tiles:put name="bundle" value="common"/>
  <tiles:put name="title" value="error.403.title"/>
  <tiles:put name="body" type="string"><h1><bean:message bundle="common" key="error.403.title"/></h1>
    <p><bean:message bundle="common" key="error.403.message"/></p></tiles:put>
</tiles:insert>
