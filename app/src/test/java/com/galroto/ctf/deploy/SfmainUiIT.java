/*
 * Drives the sfmain web pages over HTTP as a browser would: each JUnit test posts forms as
 * alternating name and value strings. It then checks the HTML answered, or the status and redirect
 * location left by the last call. Most tests share the one SfmainAccountsUiIT session in mWeb,
 * whose login changes as loginScmadmin and login switch between the super user and test users, so
 * each step runs as whoever logged in last. Some tests open their own DocmanTaskUiIT session, and
 * JsonApiIT and MailIT serve the JSON and mail checks. Ids are cut out of the answered pages with
 * regular expressions, names get a time-based suffix from unique, and tests that create users
 * remove them through editUsersStatus at their end.
 */
package com.galroto.ctf.deploy;

import static com.galroto.ctf.deploy.BrowserUiSession.href;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The sfmain pages of licence, workspace, projects, role requests and site-wide roles,
 * as a browser drives them, through the calls of SfmainAccountsUiIT.
 */
public class SfmainUiIT {

    /**
     * The one session most tests share; its cookies, mStatus and mLocation carry over from call to
     * call, so the login and the last response a step sees are those its earlier steps left.
     */
    private final SfmainAccountsUiIT mWeb = new SfmainAccountsUiIT();

    /**
     * Appends the low nine decimal digits of System.nanoTime; e.g. unique("menu") at a nanoTime of
     * 12345678901234 answers "menu678901234", which keeps titles, user and project names of
     * different runs apart.
     */
    private static String unique(String prefix) {
        return prefix + (System.nanoTime() % 1000000000L);
    }

    /** The page that the redirect of the last call leads to. */
    private String followed() throws Exception {
        assertEquals(302, mWeb.mStatus);
        return mWeb.call(mWeb.mLocation.replaceFirst("^http://[^/]+", ""));
    }

    /** Creates a project as the super user and answers its path. */
    private String createProject(String name, String... more) throws Exception {
        // Logs in as the super user first, so after this helper mWeb acts as scmadmin whatever
        // login came before.
        mWeb.loginScmadmin();
        // The form is the six fixed fields followed by the caller's extra name and value pairs;
        // with more = {"templateId", "proj7"} the array has 8 entries, the last two naming the
        // template.
        String[] form = new String[6 + more.length];
        System.arraycopy(new String[] {"title", "Title " + name, "projectName", name, "description", "About " + name},
            0, form, 0, 6);
        System.arraycopy(more, 0, form, 6, more.length);
        mWeb.call("/sf/sfmain/do/createProject", form);
        // A created project answers a redirect to its own page; its path is "projects." plus the
        // name, which is why callers recover the name with substring(9), the length of that
        // prefix.
        assertEquals(302, mWeb.mStatus);
        assertTrue(mWeb.mLocation, mWeb.mLocation.endsWith("/sf/sfmain/do/viewProject/projects." + name));
        return "projects." + name;
    }

    /**
     * Runs in its own DocmanTaskUiIT session on a new project: a review of a fresh document is
     * made with scmadmin's user id among its arguments, and its title must show in both the
     * outstanding reviews list and the list of reviews created; the page size of 1000 keeps it on
     * the first page.
     */
    @Test
    public void myListsShowAReviewIAnswerAndOneIStarted() throws Exception {
        DocmanTaskUiIT d = new DocmanTaskUiIT();
        d.logInToANewProject();
        String title = unique("Spec ");
        d.createReview(d.createDocument(title), "Read it", d.userId("scmadmin"), "");
        String page = d.call("/sf/sfmain/do/viewMyOutstandingReviews?_pagesize=1000");
        assertTrue(page, page.contains(title));
        page = d.call("/sf/sfmain/do/viewAllMyCreatedDocumentReview?_pagesize=1000");
        assertTrue(page, page.contains(title));
    }

    /**
     * My Page, the menu bar's link to my workspace, ends on the home page, whose lists of the artifacts assigned to
     * me and of those I submitted show the two artifacts of a new tracker; the lists' title headers
     * sort them, each click the other way round.
     */
    @Test
    public void myPageEndsOnTheHomePageWhoseListsShowTheArtifactsAssignedToMeAndThoseISubmitted() throws Exception {
        DocmanTaskUiIT d = new DocmanTaskUiIT();
        d.logInToANewProject();
        // A new tracker in the session's project; the create URL below addresses it as
        // tracker.bugs.
        d.call("/sf/tracker/do/createTracker/" + d.mProject + "/tracker", "trackerTitle", "Bugs", "trackerDescription", "d",
            "sfsubmit", "Save");
        String create = "/sf/tracker/do/createArtifact/" + d.mProject + "/tracker.bugs";
        // The effort unit is read back from the create form's estimatedEffortUnit field and posted
        // for both effort fields; the greedy (?s).* matches the last such field on the page, and
        // replaceFirst answers the page unchanged when the pattern finds none.
        String unit = d.call(create).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        // Two titles of the same prefix; each artifact is created assigned to scmadmin.
        String[] titles = {unique("Mine "), unique("Mine ")};
        for (String title : titles) {
            d.call(create, "estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", "Open", "priority", "2",
                "description", "d", "assignedUser", d.userId("scmadmin"), "sfsubmit", "Save", "title", title);
        }
        // The home page's myworkspace link answers a redirect to /ctf/workspace; following it
        // answers another 302 back to /sf/sfmain/do/home, and the second follow gives the home
        // page whose list links are used below.
        d.call(href(d.call("/sf/sfmain/do/home"), "myworkspace"));
        assertTrue(d.mLocation, d.mLocation.endsWith("/ctf/workspace"));
        d.follow();
        assertTrue(d.mStatus + " " + d.mLocation, d.mStatus == 302 && d.mLocation.endsWith("/sf/sfmain/do/home"));
        String home = d.follow();
        // The expected ascending order compares the titles ignoring case; both share "Mine ", so
        // the digits decide as text, e.g. "Mine 123" sorts before "Mine 99".
        String first = titles[0].compareToIgnoreCase(titles[1]) < 0 ? titles[0] : titles[1];
        String second = first.equals(titles[0]) ? titles[1] : titles[0];
        // Each pair is a list's link id on the home page and the table name its sort links carry,
        // as in _sort_myArts_title.
        for (String[] list : new String[][] {{"viewAllMyArtifacts", "myArts"}, {"viewAllMyCreatedArtifacts", "myCreatedArts"}}) {
            String page = d.call(href(home, list[0]) + "?_pagesize=1000");
            // A title is matched as the whole text of a link closing a cell, so a title that only
            // begins another does not count.
            assertTrue(page, page.contains(">" + titles[0] + "</a></td>") && page.contains(">" + titles[1] + "</a></td>"));
            assertTrue(page, page.contains("<th>" + BrowserUiSession.text("tracker", "Artifact.title") + " <a")
                && page.contains("<th>" + BrowserUiSession.text("tracker", "Artifact.status") + " <a"));
            // Holds the previous sort link; each click must be offered a different one, which
            // shows that the header flips its direction.
            String asked = "";
            for (int click = 0; click < 2; click++) {
                // Read from the page answered by the previous click, so the second pass uses the
                // link that sorted page offers.
                String link = href(page, "_sort_" + list[1] + "_title");
                assertFalse(link, link.equals(asked));
                page = d.call(asked = link);
                int before = page.indexOf(">" + first + "</a></td>"), after = page.indexOf(">" + second + "</a></td>");
                // %28asc%29 is the URL encoding of (asc): after an ascending link the first title
                // must come earlier in the page, after a descending one later.
                assertTrue(link + page, link.endsWith("%28asc%29") ? before < after : after < before);
            }
        }
    }

    /**
     * The project admin menu of the project's settings (its Project Admin button) leads to the admin
     * page of each tool, where a role and a tracker are created through their links; release
     * management, which has no admin page, reads as its title.
     */
    @Test
    public void theProjectAdminMenuLeadsToTheAdminPageOfEachTool() throws Exception {
        // Without cookies, the site mode form is fetched and then posted with ALM, before
        // createProject logs in as the super user, so the project below is made in ALM mode.
        mWeb.mCookies.clear();
        mWeb.call("/sf/sfmain/do/setSiteMode");
        mWeb.call("/sf/sfmain/do/setSiteMode", "siteMode", "ALM", "sfsubmit", "Save");
        String project = createProject(unique("menu"));
        // The project page's admin link answers a redirect that followed() turns into the settings
        // page holding the admin menu.
        mWeb.call(href(mWeb.call("/sf/sfmain/do/viewProject/" + project), "admin"));
        String settings = followed();
        // Each release management item must be the whole text of an li, the folder title, a colon
        // and the item's title, with no link inside.
        for (String page : new String[] {"ObjectTypeAlpha.Environment", "ObjectTypeAlpha.Application"}) {
            assertTrue(settings, settings.contains("<li>" + SfmainAccountsUiIT.text("ObjectTypeAlpha.ReleaseMgmtAppFolder") + ": "
                + SfmainAccountsUiIT.text(page) + "</li>"));
        }
        // Each pair is the id of a menu link and a text its admin page must contain; every link
        // must also answer 200.
        String[][] tools = {{"permissionAdmin", "createRole"}, {"trackerAdmin", "createTracker"}, {"planningAdmin", "adminPlanningFoldersForm"},
            {"wikiAdmin", "adminWikiForm"}, {"documentAdmin", "adminDocument"}, {"taskAdmin", "adminGeneralSettings"},
            {"discussionAdmin", "adminDiscussion"}, {"linkedApplicationAdmin", "createLinkedApplication"},
            {"pluggableAdmin", "removePluggableComponentForm"}, {"pageAdmin", "createPage"}};
        for (String[] tool : tools) {
            String page = mWeb.call(href(settings, tool[0]));
            assertTrue(tool[0] + page, mWeb.mStatus == 200 && page.contains(tool[1]));
        }
        // The roles page is opened again so its create link can be read; the greedy pattern takes
        // the last createRole link on the page and the new role is posted to it.
        String roles = mWeb.call(href(settings, "permissionAdmin"));
        mWeb.call(roles.replaceFirst("(?s).*href=\"(/sf/rbac/do/createRole/[^\"]+)\".*", "$1"), "title", "Menu role", "description", "d",
            "sfsubmit", "Save");
        // The new role appears as the text of an element on the permission admin page.
        assertTrue(mWeb.call(href(settings, "permissionAdmin")).contains(">Menu role<"));
        String trackers = mWeb.call(href(settings, "trackerAdmin"));
        // The tracker is created the same way from the tracker admin page's createTracker link;
        // that post answers a redirect whose target lists the new tracker.
        mWeb.call(trackers.replaceFirst("(?s).*href=\"(/sf/tracker/do/createTracker/[^\"]+)\".*", "$1"), "trackerTitle", "Menu bugs",
            "trackerDescription", "d", "sfsubmit", "Save");
        assertTrue(followed().contains(">Menu bugs<"));
    }

    /** The search of projects and categories pages its results, its links keeping the text searched. */
    @Test
    public void theProjectSearchPagesItsResultsAndKeepsTheTextSearched() throws Exception {
        mWeb.loginScmadmin();
        // The search word is pg plus nanoTime in base 36, lowercase letters and digits, so only
        // this run's projects match it.
        String word = "pg" + Long.toString(System.nanoTime(), 36);
        // Sixteen projects titled word 1 to word 16, so that the results span the two pages
        // checked below.
        for (int i = 1; i <= 16; i++) {
            mWeb.call("/sf/sfmain/do/createProject", "title", word + " " + i, "projectName", word + i, "description", "d");
        }
        // The search URL is the searchCategories link of the project list, reached from the home
        // page's listProjects link, with the word as query.
        String search = href(mWeb.call(href(mWeb.call("/sf/sfmain/do/home"), "listProjects")), "searchCategories") + "?query=" + word;
        // The bundle's item count text with its {0} set to 16; any other placeholder stays as the
        // bundle writes it.
        String all = ResourceBundle.getBundle("strings/common", Locale.ENGLISH).getString("common.page.xofy.items").replace("{0}", "16");
        String first = "";
        // Polls up to 20 times until the first page reports all 16 items; the sleep sits in the
        // update clause, so it also runs once after the successful call, 500 ms per try and at
        // most about ten seconds.
        for (int i = 0; i < 20 && !first.contains(all); i++, Thread.sleep(500)) {
            first = mWeb.call(search);
        }
        // The second page of results is the pageNav_right link of the first.
        String second = mWeb.call(href(first, "pageNav_right"));
        int found = 0;
        // Adds one for each page on which a title is a whole link text; the closing </a> keeps
        // word 1 from matching word 10. With the 16 titles split over both pages and none on both,
        // the sum is 16.
        for (int i = 1; i <= 16; i++) {
            found += (first.contains(">" + word + " " + i + "</a>") ? 1 : 0) + (second.contains(">" + word + " " + i + "</a>") ? 1 : 0);
        }
        assertTrue(first + second, first.contains(all) && second.contains(all) && found == 16);
    }

    @Test
    public void myListsOverAllProjectsAnswerAUserWhoMayViewNoTaskOrArtifact() throws Exception {
        // The user is made by the super user, since createProject logs in as scmadmin first; the
        // ALM licence type and English locale go with the form.
        String user = unique("lists");
        String project = createProject(unique("lists"));
        mWeb.call("/sf/sfmain/do/createUser", "username", user, "email", user + "@users.localhost", "fullName", "Test " + user,
            "password", "Secret123x", "confirmPassword", "Secret123x", "localeString", "en", "ngLicenseTypes", "ALM");
        // Adds the user to the project directly through addUser, with no role and no membership
        // request.
        mWeb.call("/sf/sfmain/do/addUser/" + project, "searchString", user, "userNames", user, "sfsubmit", "finish");
        mWeb.login(user, "Secret123x");
        // Each row is a list action over all projects and the resource key of the heading it must
        // show for this member.
        String[][] lists = {{"viewAllMyCreatedArtifacts", "my_lists.created_artifacts"}, {"viewAllMyTasks", "my_lists.tasks"},
            {"viewAllMyCreatedTasks", "my_lists.created_tasks"}};
        for (String[] list : lists) {
            String page = mWeb.call("/sf/sfmain/do/" + list[0]);
            assertTrue(page, page.contains("<h1>" + SfmainAccountsUiIT.text(list[1]) + "</h1>"));
        }
        // The same tasks list scoped to the project answers the permission denied text instead.
        String page = mWeb.call("/sf/sfmain/do/viewAllMyTasks/" + project);
        assertTrue(page, page.contains(SfmainAccountsUiIT.text("errors.permissionDenied")));
        // The user is removed from the site user list as the super user.
        mWeb.loginScmadmin();
        mWeb.call("/sf/sfmain/do/editUsersStatus", "_listItem", user, "sfsubmit", "Remove");
    }

    /**
     * Each of My Page's lists, opened from the home page, shows the personal bar (My Page, Dashboard, My
     * Projects, Monitoring, My Settings); its Monitoring's All projects lists a monitored folder of each of two projects
     * with its Project column.
     */
    @Test
    public void myPagesListsShowThePersonalBarWhoseMonitoringListsTheObjectsOfAllProjects() throws Exception {
        String[] names = {unique("alla"), unique("allb")};
        // Two projects, each with a document folder that the super user monitors; the path
        // docman.root.watched_<name> is the one the test expects the folder titled Watched <name>
        // to get.
        for (String name : names) {
            String project = createProject(name);
            mWeb.call("/sf/docman/do/createDocumentFolder/" + project + "/docman.root", "title", "Watched " + name, "sfsubmit", "Save");
            // monitorReturnTo names where the monitor action returns; its answer is not checked.
            mWeb.call("/sf/sfmain/do/monitorObject/" + project + "/docman.root.watched_" + name, "monitorReturnTo", "/sfmain/do/home");
        }
        String home = mWeb.call("/sf/sfmain/do/home");
        // Nine list actions opened through their links on the home page; each page must carry the
        // five buttons of the personal bar as anchors with those ids.
        for (String list : new String[] {"viewAllMyArtifacts", "viewAllMyTasks", "viewMyOutstandingReviews", "viewAllMyCreatedArtifacts",
            "viewAllMyCreatedTasks", "viewAllMyCreatedDocumentReview", "viewAllMyTaskApprovals", "viewAllMyProjectMembershipAddRequest",
            "viewAllMyProjectMembershipRemoveRequest"}) {
            String page = mWeb.call(href(home, list));
            for (String button : new String[] {"myPage", "dashboard", "myProjects", "monitoring", "mySettings"}) {
                assertTrue(list + " " + button, page.contains("id=\"" + button + "\" href="));
            }
        }
        // Monitoring is reached from the artifacts list's bar; on its page the all projects link
        // is found by its text, which may be wrapped in <b>.
        String monitoring = mWeb.call(href(mWeb.call(href(home, "viewAllMyArtifacts")), "monitoring"));
        Matcher all = Pattern.compile("href=\"([^\"]+)\">(<b>)?" + SfmainAccountsUiIT.text("admin.monitoring.all_projects")).matcher(monitoring);
        assertTrue(monitoring, all.find());
        // The found link already carries a query string, so the page size is joined with an
        // ampersand.
        String objects = mWeb.call(all.group(1) + "&_pagesize=1000");
        // The header of the monitored objects table over all projects ends with the Project
        // column.
        assertTrue(objects, objects.contains("<th>" + SfmainAccountsUiIT.text("Project.title") + "</th></tr>"));
        for (String name : names) {
            // A row for each folder: its title, two cells of any text, then the project title as
            // the last cell, showing the project the row belongs to.
            assertTrue(objects, Pattern.compile("<td>Watched " + name + "</td><td>[^<]+</td><td>[^<]+</td>\\s*<td>Title " + name
                + "</td></tr>").matcher(objects).find());
        }
    }

    /**
     * Artifacts and Tasks assigned to me, opened from the home page, are filtered by one of two statuses
     * to one row and, the filter removed, show both again; a title opens its item's page.
     */
    @Test
    public void myArtifactsAndTasksAreFilteredByStatusAndTheirTitlesOpenTheirPages() throws Exception {
        // Its own DocmanTaskUiIT session on a new project; me is scmadmin's user id, to whom each
        // artifact and task below is assigned.
        DocmanTaskUiIT d = new DocmanTaskUiIT();
        d.logInToANewProject();
        String me = d.userId("scmadmin");
        d.call("/sf/tracker/do/createTracker/" + d.mProject + "/tracker", "trackerTitle", "Bugs", "trackerDescription", "d",
            "sfsubmit", "Save");
        String create = "/sf/tracker/do/createArtifact/" + d.mProject + "/tracker.bugs";
        String unit = d.call(create).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        // The first word of each title is the status used: artifacts are created Pending or Open,
        // tasks are later filtered on Alert.
        String[] artifacts = {unique("Pending "), unique("Open ")}, tasks = {unique("Alert "), unique("Planned ")};
        for (String title : artifacts) {
            // title.split(" ")[0] turns a title such as "Pending 123" into the status Pending.
            d.call(create, "estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", title.split(" ")[0], "priority", "2",
                "description", "d", "assignedUser", me, "sfsubmit", "Save", "title", title);
        }
        // The task group Mine, addressed below as taskmgr.mine.
        d.call("/sf/taskmgr/do/createRootTaskGroup/" + d.mProject + "/taskmgr", "title", "Mine", "sfsubmit", "Save");
        for (String title : tasks) {
            d.createTask("mine", title, "2027-01-04", "2027-01-08", me);
        }
        // The first task's id is taken from its link in the group's list, found by its title.
        String task = d.call("/sf/taskmgr/do/listTasks/" + d.mProject + "/taskmgr.mine")
            .replaceFirst("(?s).*href=\"/sf/taskmgr/do/viewTask/([^\"]+)\">" + tasks[0] + "</a>.*", "$1");
        // The task is saved back with the version read from its page and status Alert, so of the
        // two tasks only the first has it.
        String version = d.call("/sf/taskmgr/do/viewTask/" + task).replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        d.call("/sf/taskmgr/do/viewTask/" + task, "version", version, "status", "Alert", "sfsubmit", "SaveAndView");
        String home = d.call("/sf/sfmain/do/home");
        // Each row: list action, status to filter on, title that must remain under the filter,
        // title the filter must hide.
        for (String[] list : new String[][] {{"viewAllMyArtifacts", "Pending", artifacts[0], artifacts[1]},
            {"viewAllMyTasks", "Alert", tasks[0], tasks[1]}}) {
            String page = d.call(href(home, list[0]) + "?_pagesize=1000");
            // The filter form's action serves both for applying and for removing the filter, each
            // time with the page size of 1000.
            String form = page.replaceFirst("(?s).*<form id=\"filter\" method=\"post\" action=\"([^\"]+)\">.*", "$1");
            page = d.call(form, "_filter!!string!!status", list[1], "sfsubmit", "_filterApply", "_pagesize", "1000");
            assertTrue(page, page.contains("\">" + list[2] + "</a></td>") && !page.contains(list[3]));
            page = d.call(form, "sfsubmit", "_filterRemove", "_pagesize", "1000");
            assertTrue(page, page.contains("\">" + list[2] + "</a></td>") && page.contains("\">" + list[3] + "</a></td>"));
            // The remaining title's link opens its item, whose h1 or h2 heading must hold the
            // title and whose page must not name the other item.
            String item = d.call(page.replaceFirst("(?s).*<a href=\"([^\"]+)\">" + list[2] + "</a></td>.*", "$1"));
            assertTrue(item, Pattern.compile("<h[12][^>]*>[^<]*" + list[2] + "</h[12]>").matcher(item).find() && !item.contains(list[3]));
        }
    }

    @Test
    public void theLicencePageShowsTheTrialAndAMadeUpKeyIsRefused() throws Exception {
        // As the super user: no licence is entered yet, a made-up key is refused with the invalid
        // key text and still no licence shows, and the check page lists admin in a cell.
        mWeb.loginScmadmin();
        assertTrue(mWeb.call("/sf/sfmain/do/displayLicense").contains(SfmainAccountsUiIT.text("display_license.license_entered.no")));
        // The entry form is fetched before the key is posted, as a browser reaches it.
        mWeb.call("/sf/sfmain/do/enterLicense");
        String page = mWeb.call("/sf/sfmain/do/enterLicense", "license", "MADE-UP-KEY-0001");
        assertTrue(page, page.contains(SfmainAccountsUiIT.text("display_license.error.invalid_key")));
        assertTrue(mWeb.call("/sf/sfmain/do/displayLicense").contains(SfmainAccountsUiIT.text("display_license.license_entered.no")));
        assertTrue(mWeb.call("/sf/sfmain/do/checkLicense").contains("<td>admin</td>"));
    }

    @Test
    public void aProjectIsCreatedEditedGivenToolsAndMadeASubproject() throws Exception {
        // Both projects are created by the super user through createProject.
        String parent = createProject(unique("par"));
        String child = createProject(unique("sub"));
        // An empty title and name are refused with the required error, whose argument is the
        // project name label.
        String page = mWeb.call("/sf/sfmain/do/createProject", "title", "", "projectName", "");
        assertTrue(page, page.contains(SfmainAccountsUiIT.text("errors.required", SfmainAccountsUiIT.text("create_project.project_name"))));
        page = mWeb.call("/sf/sfmain/do/editProject/" + child);
        assertTrue(page, page.contains("href=\"/sf/tracker/do/adminTrackers/" + child + "/tracker\">"));
        // The version field of the edit form is read once and sent back with both posts below.
        Matcher version = Pattern.compile("name=\"version\" value=\"(\\d+)\"").matcher(page);
        assertTrue(page, version.find());
        page = mWeb.call("/sf/sfmain/do/editProject/" + child, "title", "", "version", version.group(1));
        assertTrue(page, page.contains(SfmainAccountsUiIT.text("error.projectNameRequired")));
        // A valid edit answers a redirect back to the same edit page.
        mWeb.call("/sf/sfmain/do/editProject/" + child, "title", "Edited child", "description", "new", "version", version.group(1),
            "projectHomePage", "page");
        assertTrue(mWeb.mLocation, mWeb.mLocation.contains("/sf/sfmain/do/editProject/" + child));
        // Only wiki is posted as true; the tools tab must then show wiki checked and trackers
        // unchecked.
        mWeb.call("/sf/sfmain/do/configureProjectTools/" + child, "wiki", "true");
        page = mWeb.call("/sf/sfmain/do/configureProjectTools/" + child + "?selectedTab=tools");
        assertTrue(page, page.contains("name=\"wiki\" value=\"true\" checked") && !page.contains("name=\"trackers\" value=\"true\" checked"));
        page = mWeb.call("/sf/sfmain/do/listPotentialParentProjects/" + child + "?_pagesize=1000");
        // The parent's proj id is the value of the selection input in the row whose title cell
        // begins Title <name>; parent.substring(9) drops "projects.".
        Matcher parentId = Pattern.compile("value=\"(proj\\d+)\">\\s*</td>\\s*<td>Title " + parent.substring(9)).matcher(page);
        assertTrue(page, parentId.find());
        // Posting that id with edit makes the parent the child's parent, which the parent's
        // subproject list then shows under the edited title.
        mWeb.call("/sf/sfmain/do/listPotentialParentProjects/" + child, "_listItem", parentId.group(1), "sfsubmit", "edit");
        page = mWeb.call(href(mWeb.call("/sf/sfmain/do/projectInfo/" + parent), "subprojectList"));
        assertTrue(page, page.contains("Edited child"));
        page = mWeb.call(href(mWeb.call("/sf/sfmain/do/home"), "listProjects") + "?_pagesize=1000");
        assertTrue(page, page.contains("Title " + parent.substring(9)) && page.contains("Edited child"));
    }

    @Test
    public void aUserJoinsOnApprovalSeesTheProjectAndAsksToLeave() throws Exception {
        String user = unique("member");
        // The user logs in below with the password Secret123x.
        mWeb.createUser(user);
        String project = createProject(unique("join"));
        mWeb.login(user, "Secret123x");
        // Before a request the join page offers a comment field; after one it shows the existing
        // request text instead.
        assertTrue(mWeb.call("/sf/sfmain/do/joinProject/" + project).contains("name=\"comment\""));
        mWeb.call("/sf/sfmain/do/joinProject/" + project, "comment", "let me in");
        assertTrue(mWeb.call("/sf/sfmain/do/joinProject/" + project).contains(SfmainAccountsUiIT.text("membership.existing_request")));
        mWeb.loginScmadmin();
        assertTrue(mWeb.call("/sf/sfmain/do/listPendingProjectMembershipRequests/" + project).contains("let me in"));
        // the request, opened from the home page's list of requests to join my projects, is approved on its
        // page with a comment, which returns to the home page and says so
        String list = mWeb.call(href(mWeb.call("/sf/sfmain/do/home"), "viewAllMyProjectMembershipAddRequest") + "?_pagesize=1000");
        // The request's link is found by the user's full name; &amp; in the href is turned back
        // into & before the call.
        String request = mWeb.call(list.replaceFirst("(?s).*<a href=\"([^\"]+)\">Test " + user + "</a>.*", "$1").replace("&amp;", "&"));
        // The request page carries requestType add and returnTo myPage, which the post below
        // repeats along with the approve choice and a comment.
        assertTrue(request, request.contains("name=\"requestType\" value=\"add\"") && request.contains("name=\"returnTo\" value=\"myPage\""));
        mWeb.call(request.replaceFirst("(?s).*<form method=\"post\" action=\"([^\"]+)\">.*", "$1"), "requestType", "add", "returnTo",
            "myPage", "projectRequest", "approveRequest", "comment", "welcome", "sfsubmit", "Update");
        // returnTo myPage makes the update redirect to the home page, whose success message names
        // the user.
        assertTrue(mWeb.mLocation, mWeb.mLocation.contains("/sf/sfmain/do/home"));
        assertTrue(followed().contains(SfmainAccountsUiIT.text("user_membership.message.add.approve.success", user)));
        assertTrue(mWeb.call("/sf/sfmain/do/listProjectMembers/" + project + "?_pagesize=1000").contains(user));
        assertTrue(mWeb.call("/sf/sfmain/do/listUsersRoles/" + project + "?_pagesize=1000").contains(user));
        mWeb.login(user, "Secret123x");
        String page = mWeb.call("/sf/sfmain/do/viewProject/" + project);
        assertEquals(200, mWeb.mStatus);
        assertTrue(page, page.contains("About " + project.substring(9)));
        assertTrue(mWeb.call("/sf/sfmain/do/myProjects").contains("Title " + project.substring(9)));
        // After asking to leave, the user's myPage answers a redirect to /ctf/workspace.
        mWeb.call("/sf/sfmain/do/leaveProject/" + project, "comment", "bye");
        mWeb.call("/sf/sfmain/do/myPage");
        assertTrue(mWeb.mLocation, mWeb.mLocation.contains("/ctf/workspace"));
        mWeb.loginScmadmin();
        // The leave request appears in the super user's list of removal requests by project title.
        page = mWeb.call("/sf/sfmain/do/viewAllMyProjectMembershipRemoveRequest?_pagesize=1000");
        assertTrue(page, page.contains("Title " + project.substring(9)));
        mWeb.call("/sf/sfmain/do/editUsersStatus", "_listItem", user, "sfsubmit", "Remove");
    }

    /** A project the user asks for and the super user approves (as the super user); answers its name. */
    private String requestedProject(String user) throws Exception {
        String name = unique("asked");
        // Logs in as the user; an ordinary user's createProject answers the request sent text
        // rather than a project.
        mWeb.login(user, "Secret123x");
        String page = mWeb.call("/sf/sfmain/do/createProject", "title", "Title " + name, "projectName", name, "description", "d");
        assertTrue(page, page.contains(SfmainAccountsUiIT.text("create_project.request_sent")));
        mWeb.loginScmadmin();
        page = mWeb.call("/sf/sfmain/do/listProjectsAdmin?_pagesize=1000");
        // The request id, rqst plus digits, is the value of the selection input in the row whose
        // title begins Title <name>.
        Matcher request = Pattern.compile("value=\"(rqst\\d+)\">\\s*</td>\\s*<td>Title " + name).matcher(page);
        assertTrue(page, request.find());
        // Approval answers a redirect back to the project admin list and makes the requester a
        // member of projects.<name>.
        mWeb.call("/sf/sfmain/do/handleProjectRequests", "_listItem", request.group(1), "sfsubmit", "Approve");
        assertTrue(mWeb.mLocation, mWeb.mLocation.contains("/sf/sfmain/do/listProjectsAdmin"));
        assertTrue(mWeb.call("/sf/sfmain/do/listProjectMembers/projects." + name).contains(user));
        return name;
    }

    @Test
    public void aUsersProjectRequestIsApprovedIntoAProjectWhoseAdministratorGetsTheSiteMail() throws Exception {
        String user = unique("asker");
        mWeb.createUser(user);
        String name = requestedProject(user);
        // The mails already waiting for the user are taken and dropped, so the loop below counts
        // only those gathered after the send.
        MailIT.takeMails(user + "@users.localhost");
        // Sent as the super user, since requestedProject ends logged in as scmadmin; the subject
        // carries the project name so its mail can be told apart.
        mWeb.call("/sf/sfmain/do/sendMail", "subject", "Notice " + name, "mailContent", "To the project administrators", "sfsubmit", "Send");
        java.util.List<String> mails = new java.util.ArrayList<String>();
        // Polls up to 20 times, 500 ms apart, adding each batch of taken mails until one holds the
        // expected subject line.
        for (int i = 0; i < 20 && mails.stream().noneMatch(m -> m.contains("Subject: Notice " + name)); i++) {
            Thread.sleep(500);
            mails.addAll(MailIT.takeMails(user + "@users.localhost"));
        }
        assertTrue("the founder administrator gets the site mail: " + mails, mails.stream().anyMatch(m -> m.contains("Subject: Notice " + name)));
        mWeb.call("/sf/sfmain/do/editUsersStatus", "_listItem", user, "sfsubmit", "Remove");
    }

    /**
     * The founder of a project he asked for (an ordinary user) works in its tools and gives a member a role with
     * tracker_view, who then sees the trackers and is refused their administration and the changes of an artifact (on its
     * edit page and the Save of its page, which he is not offered); a non-member reads none of the project's data.
     */
    @Test
    public void theFounderOfARequestedProjectUsesItsToolsAndRolesAndATrackerViewerCannotAdministerTrackers() throws Exception {
        String founder = unique("founder");
        String viewer = unique("viewer");
        String outsider = unique("outsider");
        mWeb.loginScmadmin();
        // All three users are created by the super user with the same password and the ALM licence
        // type.
        for (String user : new String[] {founder, viewer, outsider}) {
            mWeb.call("/sf/sfmain/do/createUser", "username", user, "email", user + "@users.localhost", "fullName", "Test " + user,
                "password", "Secret123x", "confirmPassword", "Secret123x", "localeString", "en", "ngLicenseTypes", "ALM");
        }
        // requestedProject answers the bare name; p is the full project path.
        String p = "projects." + requestedProject(founder);
        mWeb.login(founder, "Secret123x");
        mWeb.call("/sf/tracker/do/createTracker/" + p + "/tracker", "trackerTitle", "Bugs", "trackerDescription", "d", "sfsubmit", "Save");
        assertTrue(mWeb.call("/sf/tracker/do/adminTrackers/" + p + "/tracker").contains(">Bugs<"));
        // The founder's reads of five tools must each answer 200 without the permission denied
        // text or RBACPermission.
        for (String page : new String[] {"docman/do/listDocuments/" + p + "/docman.root", "taskmgr/do/viewSummary/" + p + "/taskmgr",
            "discussion/do/listForums/" + p + "/discussion", "wiki/do/viewPage/" + p + "/wiki/HomePage", "frs/do/viewSummary/" + p + "/frs"}) {
            String answer = mWeb.call("/sf/" + page);
            assertTrue(page + answer, mWeb.mStatus == 200 && !answer.contains("Permission Denied") && !answer.contains("RBACPermission"));
        }
        mWeb.call("/sf/sfmain/do/addUser/" + p, "searchString", viewer, "userNames", viewer, "sfsubmit", "finish");
        mWeb.call("/sf/rbac/do/createRole/" + p, "title", "Viewers", "description", "d", "sfsubmit", "Save");
        // The new role's id is read from the redirect location; a location holding roleid=role1234
        // gives role1234.
        String role = mWeb.mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        // The role is edited to hold tracker_view__wildcard__wildcard as its one listed
        // permission.
        mWeb.call("/sf/rbac/do/editRole/" + p, "roleid", role, "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit",
            "_listItem", "tracker_view__wildcard__wildcard");
        // The matrix post ticks the viewer and the user_role_<user>_<role> box; the matrix tab
        // must then show that box checked.
        mWeb.call("/sf/rbac/do/userRoleMatrix/" + p, viewer, "true", "user_role_" + viewer + "_" + role, "true", "sfsubmit", "Save");
        String matrix = mWeb.call("/sf/rbac/do/permissionAdmin/" + p + "?selectedTab=userRoleMatrix");
        assertTrue(matrix, matrix.contains("name=\"user_role_" + viewer + "_" + role + "\" value=\"true\" checked"));
        mWeb.login(viewer, "Secret123x");
        assertTrue(mWeb.call("/sf/tracker/do/listTrackers/" + p).contains(">Bugs<"));
        String refused = mWeb.call("/sf/tracker/do/adminTrackers/" + p + "/tracker");
        assertTrue(refused, refused.contains(SfmainAccountsUiIT.text("errors.permissionDenied")));
        // the pages check the operations their mappings declare: the viewer is refused one write per tool, a non-member
        // of the private project sees neither its artifacts nor may create a tracker there, and nothing is stored
        ResourceBundle common = ResourceBundle.getBundle("strings/common", Locale.ENGLISH);
        // Page titles of the denied and not found pages, from the English common bundle, which the
        // write and read checks below match.
        String denied = common.getString("error.permission-denied.title");
        String notFound = common.getString("error.404.title");
        mWeb.login(founder, "Secret123x");
        String create = "/sf/tracker/do/createArtifact/" + p + "/tracker.bugs";
        // Back as founder, the artifact Slow page is created; artifact ends with the key title, so
        // concat adds the value that completes that pair.
        String unit = mWeb.call(create).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        String[] artifact = {"estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", "Open", "priority", "2",
            "description", "d", "sfsubmit", "Save", "title"};
        mWeb.call(create, concat(artifact, "Slow page"));
        // The artifact id is taken from the last viewArtifact link of the list, since the greedy
        // pattern matches the last one.
        String artf = mWeb.call("/sf/tracker/do/listArtifacts/" + p + "/tracker.bugs")
            .replaceFirst("(?s).*/viewArtifact/[^\"]*/(artf[0-9]+)\">.*", "$1");
        String artifactPath = p + "/tracker.bugs/" + artf;
        String edit = mWeb.call("/sf/tracker/do/editArtifact/" + artifactPath);
        // version and trackerType from the founder's edit page are reused in the viewer's edit
        // attempts below.
        String version = edit.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1");
        String trackerType = edit.replaceFirst("(?s).*name=\"trackerType\" value=\"([^\"]*)\".*", "$1");
        assertTrue(mWeb.call("/sf/tracker/do/viewArtifact/" + artifactPath).contains("id=\"artifactForm\""));
        mWeb.call("/sf/taskmgr/do/createRootTaskGroup/" + p + "/taskmgr", "title", "Plan", "sfsubmit", "Save");
        // A DocmanTaskUiIT given the founder's cookies and the project path, so its createTask
        // runs as the founder in p.
        DocmanTaskUiIT tasks = new DocmanTaskUiIT();
        tasks.mCookies.putAll(mWeb.mCookies);
        tasks.mProject = p;
        tasks.createTask("plan", "Secret task", "2027-01-04", "2027-01-08");
        String task = mWeb.call("/sf/taskmgr/do/listTasks/" + p + "/taskmgr.plan")
            .replaceFirst("(?s).*href=\"/sf/taskmgr/do/viewTask/([^\"]+)\">Secret task</a>.*", "$1");
        mWeb.call("/sf/wiki/do/createPage/" + p + "/wiki", "pageName", "Notes", "referrerPageName", "HomePage", "_editedtext",
            "Secret notes", "changenote", "c", "sfsubmit", "Save");
        // Five reads of tracker, task and wiki data that the founder must get and the outsider
        // must not.
        String[] reads = {"tracker/do/listArtifacts/" + p + "/tracker.bugs", "tracker/do/viewArtifact/" + artifactPath,
            "tracker/do/viewArtifactDescriptionJSON/" + artifactPath, "taskmgr/do/viewTask/" + task,
            "wiki/do/compare/" + p + "/wiki/Notes?version=1&wikiPageNewVersion=1"};
        for (String page : reads) {
            String answer = mWeb.call("/sf/" + page);
            assertTrue(page + answer, mWeb.mStatus == 200 && !answer.contains("<title>" + notFound + "</title>"));
        }
        // The forum General is created so that the viewer's createTopic below addresses
        // discussion.general.
        mWeb.call("/sf/discussion/do/createForum/" + p + "/discussion", "title", "General", "description", "d", "forumType", "public",
            "forumModerated", "false", "moderators", "", "trustedUsers", "", "captcha", "NO", "webPosting", "1", "emailPosting", "1",
            "emailMonitoring", "1", "listName", "", "prefix", "", "footer", "", "messageSize", "0", "replyTo", "1", "sfsubmit", "Save");
        mWeb.login(viewer, "Secret123x");
        // Each row: URL, title of the expected answer page, then form pairs; only createTopic
        // expects the not found title.
        String[][] writes = {{create, denied}, {"/sf/docman/do/createDocumentFolder/" + p + "/docman.root", denied, "title", "Stored"},
            {"/sf/taskmgr/do/createRootTaskGroup/" + p + "/taskmgr", denied, "title", "Stored"},
            {"/sf/discussion/do/createTopic/" + p + "/discussion.general", notFound, "title", "Stored", "content", "c", "captcha", ""},
            {"/sf/wiki/do/createPage/" + p + "/wiki", denied, "pageName", "Stored", "referrerPageName", "HomePage", "_editedtext", "x",
                "changenote", "c"},
            {"/sf/frs/do/createPackage/" + p + "/frs", denied, "title", "Stored", "description", "d", "isPublished", "true"},
            {"/sf/tracker/do/editArtifact/" + artifactPath, denied, "version", version, "trackerType", trackerType, "title", "Stored",
                "description", "d"},
            {"/sf/tracker/do/viewArtifact/" + artifactPath, denied, "version", version, "status", "Closed", "priority", "1",
                "comment", "c"}};
        // As viewer, the artifact page no longer offers artifactForm.
        assertFalse(mWeb.call("/sf/tracker/do/viewArtifact/" + artifactPath).contains("id=\"artifactForm\""));
        for (String[] write : writes) {
            // The create row posts the full artifact form titled Stored; each other row posts its
            // own pairs plus sfsubmit Save.
            String[] form = write[0].equals(create) ? concat(artifact, "Stored")
                : concat(java.util.Arrays.copyOfRange(write, 2, write.length), "sfsubmit", "Save");
            String answer = mWeb.call(write[0], form);
            assertTrue(write[0] + answer, answer.contains("<title>" + write[1] + "</title>"));
        }
        // As outsider every read answers not found and shows none of the created data; the tracker
        // post after the loop is checked only by its absence below.
        mWeb.login(outsider, "Secret123x");
        for (String page : reads) {
            String answer = mWeb.call("/sf/" + page);
            assertTrue(page + answer, answer.contains("<title>" + notFound + "</title>") && !answer.contains("Slow page")
                && !answer.contains("Secret task") && !answer.contains("descriptionPart") && !answer.contains("Secret notes"));
        }
        mWeb.call("/sf/tracker/do/createTracker/" + p + "/tracker", "trackerTitle", "Stored", "trackerDescription", "d", "sfsubmit", "Save");
        mWeb.login(founder, "Secret123x");
        // As founder, eight pages must show no Stored item, neither as element text nor as a
        // heading.
        for (String page : new String[] {"tracker/do/adminTrackers/" + p + "/tracker", "tracker/do/listArtifacts/" + p + "/tracker.bugs",
            "docman/do/listDocuments/" + p + "/docman.root", "taskmgr/do/viewSummary/" + p + "/taskmgr",
            "discussion/do/listTopics/" + p + "/discussion.general", "wiki/do/viewPage/" + p + "/wiki/Stored", "frs/do/viewSummary/" + p + "/frs",
            "tracker/do/viewArtifact/" + artifactPath}) {
            String answer = mWeb.call("/sf/" + page);
            assertFalse(page + answer, answer.contains(">Stored<") || answer.contains("Stored</h"));
        }
        // The artifact still has status Open and priority 2 after the viewer's post of Closed and
        // 1.
        String kept = mWeb.call("/sf/tracker/do/viewArtifact/" + artifactPath);
        assertTrue(kept, kept.contains("<option value=\"Open\" selected>") && kept.contains("<option value=\"2\" selected>"));
        mWeb.loginScmadmin();
        // The three users are removed in one post, one _listItem each.
        mWeb.call("/sf/sfmain/do/editUsersStatus", "_listItem", founder, "_listItem", viewer, "_listItem", outsider, "sfsubmit", "Remove");
    }

    @Test
    public void aTemplateOfAProjectStartsAnotherProject() throws Exception {
        // createProject logs in as the super user, who also makes the template.
        String source = createProject(unique("src"));
        String title = unique("Template ");
        // An empty title is refused with the required error naming the template title label.
        String page = mWeb.call("/sf/sfmain/do/createTemplate/" + source, "title", "", "contentChoices", "1");
        assertTrue(page, page.contains(SfmainAccountsUiIT.text("errors.required", SfmainAccountsUiIT.text("create_template.title"))));
        mWeb.call("/sf/sfmain/do/createTemplate/" + source, "title", title, "description", "d", "contentChoices", "1");
        page = mWeb.call("/sf/sfmain/do/listProjectsAdmin?_pagesize=1000");
        // The template's key is the proj id in its templateKey link on the admin list, found by
        // its title.
        Matcher template = Pattern.compile("templateKey=(proj\\d+)\">" + title).matcher(page);
        assertTrue(page, template.find());
        // The extra pair templateId makes the new project start from the template; the helper
        // asserts its redirect.
        createProject(unique("fromtpl"), "templateId", template.group(1));
    }

    /** A template with the trackers and the Kanban boards starts a project with the board, whose column maps no status yet. */
    @Test
    public void aTemplateWithAKanbanBoardOfAnUnmappedColumnStartsAProjectWithTheBoard() throws Exception {
        JsonApiIT.logIn();
        // Of the strings JsonApiIT.board answers, the first is used as the project path and the
        // third as the backlog tracker.
        String[] board = JsonApiIT.board("kbt");
        // The board has one column To do mapped to an empty status list; the answer must report it
        // created.
        String made = JsonApiIT.call("kanbanboard/createKanbanboardConfig", "{\"name\":\"Unmapped\",\"projectPath\":\"" + board[0]
            + "\",\"selectedBacklogTrackers\":[\"" + board[2] + "\"],\"kanbanboardStatuses\":[{\"index\":0,\"name\":\"To do\"}],"
            + "\"kanbanboardStatusMap\":{\"To do\":[]}}");
        assertTrue(made, made.contains("\"KanbanboardConfigCreatedOk\""));
        mWeb.loginScmadmin();
        String title = unique("Template ");
        // Two values of contentChoices, 1 and 13, are posted for the template of the board's
        // project.
        mWeb.call("/sf/sfmain/do/createTemplate/" + board[0], "title", title, "description", "d", "contentChoices", "1",
            "contentChoices", "13");
        String page = mWeb.call("/sf/sfmain/do/listProjectsAdmin?_pagesize=1000");
        Matcher template = Pattern.compile("templateKey=(proj\\d+)\">" + title).matcher(page);
        assertTrue(page, template.find());
        String project = createProject(unique("fromkbt"), "templateId", template.group(1));
        // The project path is posted as a JSON string; the answer must list the board by name.
        String boards = JsonApiIT.call("kanbanboard/getProjectKanbanboardConfigs", "\"" + project + "\"");
        assertTrue(boards, boards.contains("\"boardName\":\"Unmapped\""));
    }

    /**
     * From the project admin menu to the members page, whose link adds a user found by name with a project role
     * (the page then names him, a direct member in the bundle's words, and his role shows among the members' roles), and
     * whose form removes him when ticked.
     */
    @Test
    public void aManagerAddsAUserWithARoleOnTheMembershipPageAndRemovesHim() throws Exception {
        String user = unique("added");
        mWeb.createUser(user);
        String project = createProject(unique("members"));
        mWeb.call("/sf/rbac/do/createRole/" + project, "title", "Testers", "description", "d", "sfsubmit", "Save");
        // The role Testers; its id is cut from the redirect location.
        String role = mWeb.mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        String settings = mWeb.call("/sf/sfmain/do/editProject/" + project);
        // The members page link is read from the settings page's li entries; the greedy pattern
        // takes the last such link.
        String members = mWeb.call(settings.replaceFirst("(?s).*<li><a href=\"(/sf/sfmain/do/listProjectMembers/[^\"]+)\">.*", "$1"));
        String add = mWeb.call(href(members, "addUser"));
        // The add form's action serves both the search and the final add, each time searching all
        // site users by the name.
        String action = add.replaceFirst("(?s).*<form method=\"post\" action=\"(/sf/sfmain/do/addUser/[^\"]+)\">.*", "$1");
        assertTrue(mWeb.call(action, "searchString", user, "showMember", "All Site Users", "sfsubmit", "search")
            .contains("name=\"userNames\" value=\"" + user + "\""));
        // finish adds the user with the Testers role and answers a redirect to the members page.
        mWeb.call(action, "searchString", user, "showMember", "All Site Users", "userNames", user, "roles", role, "sfsubmit", "finish");
        String page = followed();
        // The added message takes the full name with the user name in brackets and a trailing
        // space, and the user's row shows the current member type.
        assertTrue(page, page.contains(SfmainAccountsUiIT.text("add.user.userAdded", "Test " + user + " (" + user + ") "))
            && page.contains(">Test " + user + "</td><td>" + SfmainAccountsUiIT.text("membership.type.CurrentMember") + "<"));
        // usersPermissions on the project info page redirects to the roles list, where the role
        // title cell ends with a space.
        mWeb.call(href(mWeb.call("/sf/sfmain/do/projectInfo/" + project), "usersPermissions"));
        String roles = followed();
        assertTrue(roles, roles.contains("<td>" + user + "</td>") && roles.contains("<td>Testers </td>"));
        // The remove form is read from the members page shown after the add.
        String remove = page.replaceFirst("(?s).*<form method=\"post\" action=\"(/sf/sfmain/do/removeProjectMembership/[^\"]+)\">.*", "$1");
        mWeb.call(remove, "_listItem", user, "sfsubmit", "Remove");
        page = followed();
        assertTrue(page, page.contains(SfmainAccountsUiIT.text("user_membership.message.removedMember.success", user))
            && !page.contains(">Test " + user + "</td>"));
        mWeb.call("/sf/sfmain/do/editUsersStatus", "_listItem", user, "sfsubmit", "Remove");
    }

    @Test
    public void aProjectGroupIsCreatedAndListed() throws Exception {
        mWeb.loginScmadmin();
        // An empty title is refused with the required error naming the title label.
        String page = mWeb.call("/sf/sfmain/do/createProjectGroup", "title", "");
        assertTrue(page, page.contains(SfmainAccountsUiIT.text("errors.required", SfmainAccountsUiIT.text("create_project.title"))));
        String title = unique("Group ");
        mWeb.call("/sf/sfmain/do/createProjectGroup", "title", title, "description", "g");
        // The group path pgroups.<id> is cut from the redirect location, stopping before any
        // query.
        String group = mWeb.mLocation.replaceAll(".*/(pgroups\\.[^?]+).*", "$1");
        assertTrue(mWeb.call("/sf/sfmain/do/listProjectGroupsAdmin?_pagesize=1000").contains(title));
        String project = createProject(unique("grp"));
        // The project's proj id is the value of the row whose cell begins Title <name> on the
        // group's add page.
        Matcher id = Pattern.compile("value=\"(proj\\d+)\"></td><td>Title " + project.substring(9) + "<")
            .matcher(mWeb.call("/sf/rbac/do/addProjectToProjectGroup/" + group + "?_pagesize=1000"));
        assertTrue(id.find());
        mWeb.call("/sf/rbac/do/addProjectToProjectGroup/" + group, "_listItem", id.group(1), "sfsubmit", "add");
        // Once added, the group's details must show the project's path.
        assertTrue(mWeb.call("/sf/rbac/do/viewProjectGroupDetails/" + group).contains(project));
    }

    @Test
    public void aProjectIsReachedByItsPermalinks() throws Exception {
        String project = createProject(unique("link"));
        // The api answer is text holding type:'Project' and an id:'proj' plus digits; that id, the
        // path and /sf/projects/<name> must each open the project page.
        String json = mWeb.call("/sf/api/go/" + project);
        assertTrue(json, json.contains("type:'Project'"));
        for (String link : new String[] {"/sf/go/" + json.replaceFirst("(?s).*id:'(proj\\d+)'.*", "$1"), "/sf/go/" + project,
            "/sf/projects/" + project.substring(9)}) {
            String page = mWeb.call(link);
            assertEquals(link, 200, mWeb.mStatus);
            assertTrue(page, page.contains("<h1>Title " + project.substring(9) + "</h1>"));
        }
    }

    @Test
    public void aRoleRequestWithoutARoleIsRefused() throws Exception {
        String project = createProject(unique("role"));
        // submit_request posted with no _listItem role is refused with the no role selected text.
        String page = mWeb.call("/sf/sfmain/do/requestRole/" + project, "sfsubmit", "submit_request");
        assertTrue(page, page.contains(SfmainAccountsUiIT.text("error.no_role_selected")));
    }

    @Test
    public void aRequestedRoleIsApprovedAndTheMemberThenHoldsIt() throws Exception {
        String user = unique("roler");
        mWeb.createUser(user);
        String project = createProject(unique("reqrole"));
        // Tester is created with requestable true; its id is cut from the redirect location.
        mWeb.call("/sf/rbac/do/createRole/" + project, "title", "Tester", "description", "asks", "requestable", "true", "sfsubmit", "Save");
        String role = mWeb.mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        mWeb.login(user, "Secret123x");
        // The user asks to join and the super user approves the add request, so the user is a
        // member before asking for the role.
        mWeb.call("/sf/sfmain/do/joinProject/" + project, "comment", "in");
        mWeb.loginScmadmin();
        mWeb.call("/sf/sfmain/do/processProjectMembershipRequest/" + project, "requestType", "add", "_listItem", user, "sfsubmit", "Approve");
        mWeb.login(user, "Secret123x");
        // The role request selects the role by its id; the form then shows it pending.
        mWeb.call("/sf/sfmain/do/requestRole/" + project, "_listItem", role, "sfsubmit", "submit_request");
        assertTrue(mWeb.call("/sf/sfmain/do/requestRole/" + project).contains(SfmainAccountsUiIT.text("request_role.pending")));
        mWeb.loginScmadmin();
        String page = mWeb.call("/sf/sfmain/do/listPendingProjectMembershipRequests/" + project);
        // The request row holds the user's full name, the user name in brackets and the role title
        // Tester.
        Matcher request = Pattern.compile("value=\"(rqst\\d+)\"></td>\\s*<td>Test " + user + " \\(" + user + "\\)</td>\\s*<td>Tester</td>")
            .matcher(page);
        assertTrue(page, request.find());
        mWeb.call("/sf/sfmain/do/processRoleRequest/" + project, "_listItem", request.group(1), "sfsubmit", "Approve");
        mWeb.login(user, "Secret123x");
        page = mWeb.call("/sf/sfmain/do/requestRole/" + project);
        assertTrue(page, page.contains(SfmainAccountsUiIT.text("request_role.my_roles") + ": Tester"));
        mWeb.loginScmadmin();
        mWeb.call("/sf/sfmain/do/editUsersStatus", "_listItem", user, "sfsubmit", "Remove");
    }

    @Test
    public void aSiteWideRoleIsCreatedListedAndItsTitleIsTakenOnce() throws Exception {
        mWeb.loginScmadmin();
        String title = unique("Role ");
        // Creating answers a redirect to listRolesAdmin, which lists the title; posting the same
        // title again is refused with errors.roleAlreadyExists from the rbac bundle.
        mWeb.call("/sf/sfmain/do/createSiteWideRole", "title", title, "description", "r");
        assertTrue(mWeb.mLocation, mWeb.mLocation.contains("/sf/sfmain/do/listRolesAdmin"));
        assertTrue(mWeb.call("/sf/sfmain/do/listRolesAdmin?_pagesize=1000").contains(title));
        String page = mWeb.call("/sf/sfmain/do/createSiteWideRole", "title", title, "description", "again");
        assertTrue(page, page.contains(ResourceBundle.getBundle("strings/rbac", Locale.ENGLISH).getString("errors.roleAlreadyExists")));
    }

    /**
     * Answers a new array of first followed by more, leaving first as it was; e.g.
     * concat({"a","b"}, "c") answers {"a","b","c"}, and an empty more answers a copy of first.
     */
    private static String[] concat(String[] first, String... more) {
        String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    /**
     * The founder of a project moderates its forum and approves a post that waits for approval; the super user, who
     * may view the post but is no moderator of the forum, is refused its approval and rejection, as on the topics list.
     */
    @Test
    public void aModeratorApprovesAPostThatTheSuperUserWhoIsNoModeratorMayNotApprove() throws Exception {
        String founder = unique("founder");
        mWeb.loginScmadmin();
        mWeb.call("/sf/sfmain/do/createUser", "username", founder, "email", founder + "@users.localhost", "fullName", "Test " + founder,
            "password", "Secret123x", "confirmPassword", "Secret123x", "localeString", "en", "ngLicenseTypes", "ALM");
        String p = "projects." + requestedProject(founder);
        // A separate DocmanTaskUiIT session, used only to look up the founder's user id for the
        // moderators field.
        DocmanTaskUiIT rest = new DocmanTaskUiIT();
        rest.logInToANewProject();
        // The forum form ends with the key moderators, so each concat below supplies its value
        // first: empty at creation, later the founder's id followed by the version pair.
        String[] forum = {"title", "Moderated", "description", "d", "forumType", "public", "forumModerated", "true", "trustedUsers", "",
            "captcha", "NO", "webPosting", "1", "emailPosting", "1", "emailMonitoring", "1", "listName", "", "prefix", "", "footer", "",
            "messageSize", "0", "replyTo", "1", "sfsubmit", "Save", "moderators"};
        mWeb.login(founder, "Secret123x");
        mWeb.call("/sf/discussion/do/createForum/" + p + "/discussion", concat(forum, ""));
        String topics = "/sf/discussion/do/listTopics/" + p + "/discussion.moderated";
        // The founder posts a topic while the forum is moderated.
        mWeb.call("/sf/discussion/do/createTopic/" + p + "/discussion.moderated", "title", "Waiting", "content", "w", "cc", "",
            "subjectprefix", "", "captcha", "", "sfsubmit", "Save");
        String version = mWeb.call("/sf/discussion/do/editForum/" + p + "/discussion.moderated")
            .replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // The edit names the founder as moderator, with the version read from the edit form.
        mWeb.call("/sf/discussion/do/editForum/" + p + "/discussion.moderated", concat(forum, rest.userId(founder), "version", version));
        String list = mWeb.call(topics);
        String awaiting = ResourceBundle.getBundle("strings/discussion", Locale.ENGLISH).getString("list_topics.awaiting_approval");
        // The topics list counts one post awaiting approval.
        assertTrue(list, list.contains(awaiting + " (1)"));
        // The post's path is taken from its viewDetailedPost link titled Waiting.
        String post = list.replaceFirst("(?s).*href=\"/sf/discussion/do/viewDetailedPost/([^\"]+)\">Waiting</a>.*", "$1");
        mWeb.loginScmadmin();
        String denied = ResourceBundle.getBundle("strings/common", Locale.ENGLISH).getString("error.permission-denied.title");
        // The super user's approve and reject both answer the permission denied page.
        for (String refused : new String[] {"approvePost", "rejectPost"}) {
            String answer = mWeb.call("/sf/discussion/do/" + refused + "/" + post);
            assertTrue(refused + answer, answer.contains("<title>" + denied + "</title>"));
        }
        mWeb.login(founder, "Secret123x");
        // The post still awaits approval after those refused calls.
        assertTrue(mWeb.call(topics).contains(awaiting + " (1)"));
        mWeb.call("/sf/discussion/do/approvePost/" + post);
        String approved = ResourceBundle.getBundle("strings/discussion", Locale.ENGLISH).getString("list_topics.message.approve.success");
        // The approval redirects; its location, host cut off, gives the list with the success
        // message for one post and an awaiting count of zero.
        list = mWeb.call(mWeb.mLocation.replaceFirst("^http://[^/]+", ""));
        assertTrue(list, list.contains(approved.replace("{0}", "1")) && list.contains(awaiting + " (0)"));
        mWeb.loginScmadmin();
        // Removes the founder as the super user.
        mWeb.call("/sf/sfmain/do/editUsersStatus", "_listItem", founder, "sfsubmit", "Remove");
    }
}
