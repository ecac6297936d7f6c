<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The planning board of a project (PlanningBoardAction): its planning folders, column settings and messages as the
     board's script reads them; the cards come from the JSON actions of this module. --%>
<div id="planningBoard" data-project="${projectPath}" data-swimlane-size="${swimLaneSize}" data-swimlane-limit="${swimLaneLimit}">
  <ul id="planningFolders"><c:forEach var="pf" items="${pf_hierarchy}"><li data-id="${pf.id}">${pf.title}</li></c:forEach></ul>
</div>
<script type="text/javascript">
  var planningBoardMessages = ${empty messages ? '{}' : messages};
  var planningBoardColumnSettings = ${empty pf_column_settings ? '{}' : pf_column_settings};
</script>
