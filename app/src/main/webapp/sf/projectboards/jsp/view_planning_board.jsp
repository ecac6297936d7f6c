<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The planning board of a project (PlanningBoardAction): its planning folders, column settings and messages as the
     board's script reads them; the cards come from the JSON actions of this module (getPlanningBoardArtifacts). --%>
<div id="planningBoard" data-project="${projectPath}" data-swimlane-size="${swimLaneSize}" data-swimlane-limit="${swimLaneLimit}">
  <ul id="planningFolders"><c:forEach var="pf" items="${pf_hierarchy}"><li data-id="${pf.id}">${pf.text}</li></c:forEach></ul>
</div>
<script type="text/javascript">
  var planningBoardMessages = ${empty messages ? '{}' : messages};
  var planningBoardColumnSettings = ${empty pf_column_settings ? '{}' : pf_column_settings};
</script>
<script type="text/javascript">
  // The cards of each planning folder, from getPlanningBoardArtifacts, under the folder's entry.
  (function () {
    var folders = document.querySelectorAll('#planningFolders > li'), columns = [];
    for (var i = 0; i < folders.length; i++) {
      columns.push({id: folders[i].getAttribute('data-id'), text: folders[i].textContent});
    }
    var request = new XMLHttpRequest();
    request.open('GET', '/sf/projectboards/do/getPlanningBoardArtifacts/${projectPath}?columnSettings='
      + encodeURIComponent(JSON.stringify({columnSettings: columns})));
    request.onload = function () {
      var cards = JSON.parse(request.responseText).artifacts[0];
      for (var i = 0; i < folders.length; i++) {
        var list = document.createElement('ul');
        for (var j = 0; j < cards[i].length; j++) {
          var card = document.createElement('li');
          card.textContent = cards[i][j].artifactId + ': ' + cards[i][j].title + ' (' + cards[i][j].status + ')';
          list.appendChild(card);
        }
        folders[i].appendChild(list);
      }
    };
    request.send();
  })();
</script>
