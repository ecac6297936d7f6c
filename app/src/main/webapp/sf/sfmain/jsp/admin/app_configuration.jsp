<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Application configuration (AppConfigurationAction): the site settings that SfConfiguration holds. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.app_configuration.pagetitle"/></h1>
<table border="1" id="appConfiguration">
<%
    com.jalvinex.sf.server.services.configuration.ConfigurationDO cfg = com.jalvinex.sf.common.configuration.SfConfiguration.getConfiguration();
    java.beans.PropertyDescriptor[] props = java.beans.Introspector.getBeanInfo(cfg.getClass(), Object.class).getPropertyDescriptors();
    for (java.beans.PropertyDescriptor p : props) {
        if (p.getReadMethod() == null || p.getName().toLowerCase().contains("password") || p.getName().toLowerCase().contains("secret")) continue;
        Object v = p.getReadMethod().getParameterCount() == 0 ? p.getReadMethod().invoke(cfg) : null;
%>  <tr><td><%= p.getName() %></td><td><c:out value="<%= String.valueOf(v) %>"/></td></tr>
<%  } %>
</table>
