<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Live activity (LiveActivityAction): the page asks liveActivity?json=1 for the pages being served now. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.live_activity.pagetitle"/></h1>
<pre id="liveActivity"></pre>
<script>
function refresh() {
  var x = new XMLHttpRequest();
  x.onload = function () { document.getElementById('liveActivity').textContent = x.responseText; };
  x.open('GET', '${s}/liveActivity?json=1'); x.send();
}
refresh(); setInterval(refresh, 5000);
</script>
