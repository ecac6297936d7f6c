/* The functions that the HTML written by the code's Java calls (UiUtil, DynamicTree, StaticTree); the layout loads this file. */

// UiUtil.generateUserPickerLink: the user picker opens in a window of its own
function NewWindow(url, name, width, height, scroll) {
  var w = window.open(url, name, 'width=' + width + ',height=' + height + ',scrollbars=' + scroll + ',resizable=yes');
  if (w) w.focus();
  return false;
}

// DynamicTree: a node's plus and minus ask NavigateTreeAction for the node again, with or without its children (the
// action keeps the opened nodes in the tree's cookie unless persistOpening is false, and the last one closed drops the
// cookie here); "failed" means reload the page
function expandNode(nodeId, treeId, url, treeType, persist, cookieSuffix, event, expand) {
  event.stopPropagation();
  var x = new XMLHttpRequest();
  x.open('GET', '/sf/docman/do/navigateTree/' + url + '?divId=' + encodeURIComponent(nodeId) + '&treeId='
    + encodeURIComponent(treeId) + '&treeType=' + treeType + '&persistOpening=' + persist + '&expand=' + (expand === 0 ? 0 : 1));
  x.onload = function () {
    if (x.status !== 200 || x.responseText.trim() === 'failed') { location.reload(); return; }
    var node = document.getElementById('_tree_' + nodeId), children = document.getElementById('_tree_' + nodeId + '_');
    var answer = document.createElement('div');
    answer.innerHTML = x.responseText;
    if (children) children.remove();
    node.replaceWith.apply(node, answer.childNodes);
    if (expand === 0 && persist && !document.querySelector('[onclick^=hideChildren][onclick*="\'' + treeId + '\'"]')) {
      document.cookie = 'OpenedNodes_' + treeId + '=; path=/sf; max-age=0'; // the action keeps no empty set
    }
  };
  x.send();
}
function hideChildren(nodeId, treeId, url, treeType, persist, cookieSuffix, event) {
  expandNode(nodeId, treeId, url, treeType, persist, cookieSuffix, event, 0);
}

// The planning folders' summary (planning_folder_summary.jsp): a folder's plus asks ListChildrenPlanningFoldersAction (the
// link's address) for its children's rows, whose ids start with its row's, and puts them right under its row; a second
// click takes them away
function showChildRows(link, event) {
  event.preventDefault();
  var row = link.closest('tr'), shown = row.parentNode.querySelectorAll('tr[id^="' + row.id + '_"]'), x = new XMLHttpRequest();
  if (shown.length) { shown.forEach(function (r) { r.remove(); }); return; }
  x.open('GET', link.href);
  x.onload = function () {
    var answer = document.createElement('div');
    answer.innerHTML = x.responseText;
    row.after.apply(row, answer.querySelectorAll('tr'));
  };
  x.send();
}

// a JSON command of /sf/ctf-api as the pages post it; done gets its answer
function jsonCommand(command, body, done) {
  var x = new XMLHttpRequest();
  x.open('POST', '/sf/ctf-api/' + command);
  x.setRequestHeader('Content-Type', 'application/json');
  x.onload = function () { done(JSON.parse(x.responseText.replace(/^\)\]\}',\n/, ''))); };
  x.send(JSON.stringify(body));
}

// DynamicTree's team icons (team_nav.jsp): the JSON team commands, then the tree again, or the answer's type shown
function teamCommand(command, body, done) {
  jsonCommand('team/' + command, body, function (a) {
    if (/Ok$|^Success$/.test(a.responseType)) { done(a); return; }
    var text = document.getElementById(a.responseType);
    document.getElementById('teamAnswer').textContent = text ? text.textContent : a.responseType;
  });
}
function teamsShown() { location.reload(); }
function createSubTeam(event, teamId, title) {
  event.stopPropagation();
  var name = prompt(event.currentTarget.title + ' (' + title + ')', '');
  if (name !== null) {
    teamCommand('createTeam', {name: name, projectPath: document.getElementById('teamNav').dataset.project, parentTeamId: teamId},
      teamsShown);
  }
}
function editTeam(event, teamId, title) {
  event.stopPropagation();
  var name = prompt(event.currentTarget.title, title);
  if (name !== null) {
    teamCommand('getTeamData', {teamId: teamId}, function (team) {
      teamCommand('viewTeamMembers', {teamId: teamId}, function (m) {
        teamCommand('editTeam', {teamId: teamId, name: name, description: team.description, version: team.version,
          teamOwnerUserName: m.teamOwnerInfo.userName, memberUserNames: m.teamMembershipList.map(function (u) { return u.username; })},
          teamsShown);
      });
    });
  }
}
function deleteTeam(event, teamId, confirmText, parentTeamId) {
  event.stopPropagation();
  if (confirm(confirmText)) teamCommand('deleteTeam', teamId, teamsShown);
}
function viewTeamMembers(event, teamId, title) {
  event.stopPropagation();
  var heading = event.currentTarget.title + ' (' + title + '): ';
  teamCommand('viewTeamMembers', {teamId: teamId}, function (m) {
    document.getElementById('teamAnswer').textContent = heading + m.teamMembershipList.map(function (u) {
      return u.fullName + ' (' + u.username + ')'; }).join(', ');
  });
}

// StaticTree (the page structure): the ids of its elements, the nodes it opens to the current page, and the plus and
// minus of a node, which show and hide the node's children
var staticTree = {nodes: {}};
function setBlockSuffix(s) { staticTree.block = s; }
function setImageSuffix(s) { staticTree.image = s; }
function setIconSuffix(s) { staticTree.icon = s; }
function setLinkSuffix(s) { staticTree.link = s; }
function setPrefix(s) { staticTree.prefix = s; }
function setBaseNodeId(s) { staticTree.base = s; }
function setRootNodeId(s) { staticTree.root = s; }
function setCurrentNodeId(s) { staticTree.current = s; }
function initializeTree() {}
function NodeInfo(id, parentId, link, openIcon) { this.id = id; this.parentId = parentId; this.openIcon = openIcon; }
function addNode(node) { staticTree.nodes[node.id] = node; }
function openChildren(nodeId) { toggleVisibility(nodeId, staticTree.nodes[nodeId].parentId, staticTree.nodes[nodeId].openIcon, true); }
function toggleVisibility(nodeId, parentId, openIcon, open) {
  var t = staticTree, id = t.prefix + nodeId, block = document.getElementById(id + t.block);
  var image = document.getElementById(id + t.image), icon = document.getElementById(id + t.icon);
  open = open || block.style.display === 'none';
  block.style.display = open ? 'block' : 'none';
  if (image) image.src = image.src.replace(open ? 'plus.png' : 'minus.png', open ? 'minus.png' : 'plus.png');
  icon.closedIcon = icon.closedIcon || icon.getAttribute('src');
  icon.src = open ? openIcon : icon.closedIcon;
}

// A custom drop-down with a parent field (custom_field_select.jspf: data-parent, the parent's value ids in its datalist) offers the
// values under the parent's chosen value, which the page's module answers at getChildFieldValuesJSON (the page's project and folder)
document.addEventListener('DOMContentLoaded', function () {
  document.querySelectorAll('select[data-parent]').forEach(function (child) {
    var parent = child.form && child.form.elements['flexFields(' + child.getAttribute('data-parent') + ')'], id = child.name.slice(11, -1);
    if (!parent) return;
    function narrow() {
      var x = new XMLHttpRequest(), chosen = [].map.call(child.selectedOptions, function (o) { return o.value; });
      var fv = [].filter.call(document.getElementById('parentValues(' + id + ')').options, function (o) { return o.value == parent.value; })[0];
      x.open('GET', location.pathname.replace(/\/do\/[^\/]+/, '/do/getChildFieldValuesJSON') + '?childid=' + id + (fv ? '&parentfv=' + fv.label : ''));
      x.onload = function () {
        [].slice.call(child.options).forEach(function (o) { if (o.value) child.removeChild(o); });
        (JSON.parse(x.responseText).values || []).forEach(function (v) { child.add(new Option(v.name, v.name, false, chosen.indexOf(v.name) >= 0)); });
      };
      x.send();
    }
    parent.addEventListener('change', narrow);
    narrow();
  });
});

// The field layout pages (tracker's admin_tracker.jsp, docman's admin_document.jsp): Save layout posts the rows' layout ids
// (their position inputs' ids) in the order of the positions typed, a row given another's position taking its place
function setLayoutOrder(form) {
  form.folderLayoutIds.value = $.map($('input.layoutPosition', form).get().sort(function (a, b) {
    return a.value - b.value || b.defaultValue - a.defaultValue; }), function (p) { return p.id; }).join(',');
}
