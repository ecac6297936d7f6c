/*
 * Drives the discussion, planning folder and file release pages through the inherited cookie
 * session, posting each form the way its page does and reading the answers with regular
 * expressions. Each test starts in a new project made by logInToANewProject. Most steps post a
 * form, then read the next page with follow(), which asserts the 302, and compare its messages
 * with the English bundles through text(). Ids that the server makes (forums, topics, posts,
 * folders, roles, groups) are scraped from one answer and fed into the next request, so the steps
 * must run in their order. Tests that act as another user copy the super user's cookies first,
 * restore them in finally, and remove the user there through JsonApiIT.
 */
package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/**
 * The discussion, planning folder and file release pages under /sf as a browser drives them, as the super
 * user, in a project that each test makes through the REST API.
 */
public class DiscussionPlanningFrsUiIT extends BrowserUiSession {

    /** A forum through its create page, as the page posts it. */
    private void createForum(String title, String captcha, String moderated) throws Exception {
        // Every field of the create page is sent; only the title, captcha mode and moderation
        // vary. The answer is dropped, so callers read mStatus and mLocation, usually through
        // follow(), which fails unless the save redirected.
        call("/sf/discussion/do/createForum/" + mProject + "/discussion", "title", title, "description", "about " + title,
            "forumType", "public", "forumModerated", moderated, "moderators", "", "trustedUsers", "", "captcha", captcha,
            "webPosting", "1", "emailPosting", "1", "emailMonitoring", "1", "listName", "", "prefix", "", "footer", "",
            "messageSize", "0", "replyTo", "1", "sfsubmit", "Save");
    }

    /** A topic through its create page (multipart, as the page posts it). */
    private String createTopic(String forum, String title, String content, String captcha) throws Exception {
        // A null file means the multipart body holds only the _xsrftoken and the fields. The page
        // is returned so that a refused topic (a wrong captcha) can be read; a saved one answers
        // 302 for follow().
        return upload("/sf/discussion/do/createTopic/" + mProject + "/" + forum, null, null, "title", title, "content",
            content, "cc", "", "subjectprefix", "", "captcha", captcha, "sfsubmit", "Save");
    }

    @Test
    public void forumsTopicsAndPostsAreCreatedViewedSearchedAndDeleted() throws Exception {
        createForum("General", "NO", "false");
        // The create redirect leads to the forums list, which carries the success message.
        assertTrue(follow().contains(text("discussion", "create_forum.message.create.success")));
        createForum("Second", "NO", "false");
        String forums = follow();
        assertTrue(forums, forums.contains(">General</a>") && forums.contains(">Second</a>"));
        // A forum's path is "discussion." plus its title in lower case, so "Second" gives
        // discussion.second.
        String edit = call("/sf/discussion/do/editForum/" + mProject + "/discussion.second");
        // The edit must post back the version that its form holds. If the page has no such input,
        // replaceFirst leaves the whole page as the value.
        String version = edit.replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        call("/sf/discussion/do/editForum/" + mProject + "/discussion.second", "version", version, "title", "Second Forum",
            "description", "d", "forumType", "public", "moderators", "", "trustedUsers", "", "captcha", "NO", "webPosting", "1",
            "emailPosting", "1", "emailMonitoring", "1", "listName", "", "prefix", "", "footer", "", "messageSize", "0",
            "replyTo", "1", "sfsubmit", "Save");
        // The forum keeps its path discussion.second after the rename; only its heading shows the
        // new title.
        assertTrue(follow().contains("Second Forum</h2>"));

        String forum = "discussion.general";
        createTopic(forum, "Alpha topic", "about the zebra", "");
        assertTrue(follow().contains(text("discussion", "create_topic.message.create.success")));
        createTopic(forum, "Beta topic", "about lions", "");
        String topics = follow();
        assertTrue(topics, topics.contains(">Beta topic</a>"));
        // The greedy (?s).* before the link makes this the last listPosts link whose text is Alpha
        // topic; the capture is the topic's path after listPosts/.
        String topic = topics.replaceFirst("(?s).*href=\"/sf/discussion/do/listPosts/([^\"]+)\">Alpha topic</a>.*", "$1");
        // The reluctant .*? takes the first createPost link of the posts page, the reply link of
        // the topic's first post.
        String first = call("/sf/discussion/do/listPosts/" + topic)
            .replaceFirst("(?s).*?href=\"/sf/discussion/do/createPost/([^\"]+)\">.*", "$1");
        // The /quote form of the reply page prefills the title with "Re: " and quotes the content,
        // its ">" escaped as &gt;.
        String reply = call("/sf/discussion/do/createPost/" + first + "/quote");
        assertTrue(reply, reply.contains("value=\"Re: Alpha topic\"") && reply.contains("&gt; about the zebra"));
        upload("/sf/discussion/do/createPost/" + first, null, null, "title", "Re: Alpha topic", "content", "zebra reply",
            "replyToId", first.substring(first.lastIndexOf('/') + 1), "cc", "", "sfsubmit", "Save");
        String posts = follow();
        assertTrue(posts, posts.contains(text("discussion", "create_post.message.create.success")) && posts.contains("zebra reply"));
        // The greedy .* takes the last viewFullPost link of the page, which the next line expects
        // to be the new reply.
        String second = posts.replaceFirst("(?s).*href=\"/sf/discussion/do/viewFullPost/([^\"]+)\">.*", "$1");
        assertTrue(call("/sf/discussion/do/viewFullPost/" + second).contains("zebra reply</pre>"));
        // Two posts: the topic's first post and the reply.
        assertTrue(call("/sf/discussion/do/viewPostContent/" + second).contains(text("discussion", "forum.posts") + ": 2"));

        String found = "";
        // the search index server indexes the new posts a moment after they are made
        for (int i = 0; i < 20 && !found.contains("<p id=\"postSearchCount\">2</p>"); i++) {
            // The first try does not wait, so the 20 tries hold 19 sleeps of 500 ms, 9.5 seconds
            // at most.
            Thread.sleep(i == 0 ? 0 : 500);
            found = call("/sf/discussion/do/searchPosts/" + mProject + "/discussion", "searchText", "zebra", "inSubject",
                "true", "inBody", "true", "postedDateType", "anyDate", "sfsubmit", "Search");
        }
        // The two hits are Alpha topic's first post ("about the zebra") and the reply; Beta topic,
        // about lions, must not be among them.
        assertTrue(found, found.contains("<p id=\"postSearchCount\">2</p>") && !found.contains(">Beta topic</a>"));

        // The delete is a plain GET, and it redirects back to the topic's posts, where the deleted
        // post's text is replaced.
        call("/sf/discussion/do/deletePost/" + second);
        posts = follow();
        assertTrue(posts, posts.contains(text("discussion", "list_posts.message.delete.success"))
            && posts.contains(text("discussion", "post.deleted")) && !posts.contains("zebra reply"));
        // The discussion admin page answers its save with the page itself, not a redirect, so its
        // message and the now selected web posting value 2 are read from the answer.
        String saved = call("/sf/discussion/do/adminDiscussion/" + mProject + "/discussion", "webPosting", "2",
            "emailPosting", "1", "emailMonitoring", "1", "sfsubmit", "save");
        assertTrue(saved, saved.contains(text("discussion", "admin_discussion.success")) && saved.contains("value=\"2\" selected"));
    }

    /** A topic is deleted from its row of the forum's topics, another from its posts page; the list loses both. */
    @Test
    public void topicsAreDeletedFromTheirRowAndFromTheirPosts() throws Exception {
        createForum("Old", "NO", "false");
        for (String title : new String[] {"Stale", "Dusty", "Fresh"}) {
            // No follow() here: each create's 302 stays unread, and only the list below shows the
            // topics.
            createTopic("discussion.old", title, "text", "");
        }
        String topics = call("/sf/discussion/do/listTopics/" + mProject + "/discussion.old");
        // Dusty's path is read before any delete, while the list still shows it.
        String dusty = topics.replaceFirst("(?s).*href=\"/sf/discussion/do/listPosts/([^\"]+)\">Dusty</a>.*", "$1");
        // After the Stale title, the reluctant .*? takes the first deleteTopic link, the one in
        // Stale's row; that delete is a GET that redirects.
        call(topics.replaceFirst("(?s).*>Stale</a>.*?<a href=\"(/sf/discussion/do/deleteTopic/[^\"]+)\">.*", "$1"));
        assertEquals(302, mStatus);
        // On Dusty's posts page the link with the id or class deleteTopic deletes the whole topic.
        call(href(call("/sf/discussion/do/listPosts/" + dusty), "deleteTopic"));
        topics = call("/sf/discussion/do/listTopics/" + mProject + "/discussion.old");
        assertTrue(topics, topics.contains(">Fresh</a>") && !topics.contains(">Stale</a>") && !topics.contains(">Dusty</a>"));
    }

    /** The project's forums page, as its user reaches it from the home page: the project list, the project, its discussions. */
    private String forumsFromTheHomePage() throws Exception {
        // _pagesize=1000 keeps the new project on the first page of the list, however many
        // projects the server holds.
        String projects = call(href(call("/sf/sfmain/do/home"), "listProjects") + "?_pagesize=1000");
        String link = "/sf/sfmain/do/viewProject/" + mProject;
        assertTrue(projects, projects.contains("href=\"" + link + "\""));
        // On the project's page the link with the id or class discussion leads to its forums.
        return call(href(call(link), "discussion"));
    }

    /** The titles of the topics that a forum's topics page shows, in its order. */
    private static java.util.List<String> topicTitles(String page) {
        // The capture is the link's raw text, so a title with HTML escapes in it would come back
        // escaped; the titles used here have none.
        return java.util.regex.Pattern.compile("href=\"/sf/discussion/do/listPosts/[^\"]+\">([^<]+)</a>").matcher(page).results()
            .map(row -> row.group(1)).collect(java.util.stream.Collectors.toList());
    }

    /**
     * A forum's 17 topics, reached from the home page through the project and its discussions, show
     * "Page 1 of 2" and the first fifteen; the next page shows the other two; the title header sorts them by title (the
     * first fifteen on page 1) and, clicked again, turns the order round.
     */
    @Test
    public void aForumsSeventeenTopicsArePagedAndSortedByTheirTitleHeader() throws Exception {
        createForum("Busy", "NO", "false");
        java.util.List<String> made = new java.util.ArrayList<String>();
        // made from Q down to A, so that the order they were made in is not their titles' order
        for (char c = 'Q'; c >= 'A'; c--) {
            made.add("Topic " + c);
            createTopic("discussion.busy", "Topic " + c, "text", "");
        }
        String topics = call(linkTitled(forumsFromTheHomePage(), "Busy"));
        // common.page.xofy with 1 and 2 is the "Page 1 of 2" text; pageNav_right is the link to
        // the next page.
        assertTrue(topics, topics.contains(text("common", "common.page.xofy", 1, 2)) && topics.contains("id=\"pageNav_right\""));
        java.util.List<String> first = topicTitles(topics);
        assertEquals(topics, 15, first.size());
        String next = call(href(topics, "pageNav_right"));
        java.util.List<String> rest = topicTitles(next);
        assertTrue(next, next.contains(text("common", "common.page.xofy", 2, 2)) && rest.size() == 2);
        // Sets drop the order; with the sizes 15 and 2 checked above, a title shown twice would
        // leave fewer than 17 and fail the comparison.
        java.util.Set<String> all = new java.util.TreeSet<String>(first);
        all.addAll(rest);
        assertEquals(new java.util.TreeSet<String>(made), all);

        java.util.List<String> ascending = new java.util.ArrayList<String>(made);
        java.util.Collections.sort(ascending);
        java.util.List<String> descending = new java.util.ArrayList<String>(made);
        // Ascending is Topic A to Topic Q; descending is Topic Q to Topic A. A sorted first page
        // holds the first 15 of one of them, such as Topic A to Topic O.
        java.util.Collections.sort(descending, java.util.Collections.reverseOrder());
        String sorted = call(href(topics, "_sort_topicList_title"));
        java.util.List<String> once = topicTitles(sorted);
        // a sort the user chose before is kept, so the first click gives either order; the second the other one
        boolean up = once.equals(ascending.subList(0, 15));
        assertTrue(sorted, up || once.equals(descending.subList(0, 15)));
        String again = call(href(sorted, "_sort_topicList_title"));
        assertEquals(again, (up ? descending : ascending).subList(0, 15), topicTitles(again));
        // The second page after the second click holds the last two of that order, such as Topic B
        // and Topic A in descending order.
        assertEquals((up ? descending : ascending).subList(15, 17), topicTitles(call(href(again, "pageNav_right"))));
    }

    /**
     * The forums page's folder is the discussion application, whose monitoring users the code does not
     * list (MonitoringHelperBean reads a discussion folder as a forum), so the page offers no Monitor or Who monitors of
     * its folder (the drop-down's skipMonitorFolder); its Who monitors of a ticked forum answers with the forum's two
     * monitoring users, a member and the super user, who each monitored it from the page.
     */
    @Test
    public void theForumsPagesWhoMonitorsAnswersWithTheTickedForumsMonitors() throws Exception {
        createForum("Observed", "NO", "false");
        // The role grants only the discussion view cluster; logIn below uses "Passw0rd!" followed
        // by the user name as this user's password.
        String user = memberWithRole("fwho", "Readers", "discussion_view__wildcard__wildcard");
        // The super user's cookies are copied before logIn clears them, so that session can be put
        // back without a new login.
        java.util.Map<String, String> admin = new java.util.LinkedHashMap<String, String>(mCookies);
        try {
            String who = null;
            // The member monitors first in his own session; then the super user's cookies come
            // back and he monitors the same forum.
            for (String monitor : new String[] {user, "scmadmin"}) {
                if (monitor.equals(user)) {
                    logIn(user, "Passw0rd!" + user);
                } else {
                    mCookies.clear();
                    mCookies.putAll(admin);
                }
                String forums = forumsFromTheHomePage();
                // The monitor drop-down is present, but neither the folder's Who monitors nor its
                // Monitor form is.
                assertTrue(forums, forums.contains("id=\"monitorDropdown\"") && !forums.contains("id=\"whoMonitors\"")
                    && !forums.contains("id=\"monitorForm\""));
                // The greedy match takes the last forum checkbox of the list; the project has only
                // the one forum here.
                String id = forums.replaceFirst("(?s).*name=\"_listItem\" value=\"(forum\\d+)\">.*", "$1");
                String form = forums.replaceFirst("(?s).*<form action=\"([^\"]+)\" method=\"post\" id=\"forumList\">.*", "$1");
                // The list form's _submitterURL is posted back, so the Monitor answer redirects to
                // the list, whose message follow() reads.
                String submitter = forums.replaceFirst("(?s).*id=\"forumList\">.*?name=\"_submitterURL\" value=\"([^\"]+)\".*", "$1");
                call(form, "_submitterURL", submitter, "_listItem", id, "sfsubmit", "Monitor");
                assertTrue(follow().contains(text("common", "monitor.items.message.success", 1)));
                // The page's script goes to that prefix plus the ticked box's value; appending the
                // forum id builds the same URL. Both passes build the same one.
                who = forums.replaceFirst("(?s).*location = '([^']+)' \\+ i\\.value;.*", "$1") + id;
            }
            String monitors = call(who);
            assertEquals(monitors, 200, mStatus);
            // The monitoring users page lists each monitoring user by name in a cell of its table.
            assertTrue(monitors, monitors.contains("<td>" + user + "</td>") && monitors.contains("<td>scmadmin</td>"));
        } finally {
            // The super user's session comes back before the member is removed, also after a
            // failed assertion.
            mCookies.clear();
            mCookies.putAll(admin);
            JsonApiIT.remove(user);
        }
    }

    @Test
    public void aWrongCaptchaAndAForumWithoutATitleAreRefused() throws Exception {
        // A post with an empty title is refused on the same page, with the required message that
        // names the forum title field.
        String page = call("/sf/discussion/do/createForum/" + mProject + "/discussion", "title", "", "forumType", "public",
            "captcha", "AL", "sfsubmit", "Save");
        assertTrue(page, page.contains(text("discussion", "errors.required", text("discussion", "forum.title"))));
        createForum("Guarded", "AL", "false");
        // A forum with captcha AL shows the captcha image on its topic create page.
        assertTrue(call("/sf/discussion/do/createTopic/" + mProject + "/discussion.guarded").contains("src=\"/sf/simpleCaptcha.png\""));
        // The image request comes before the post, so the refusal below answers a wrong reply to a
        // shown captcha.
        assertTrue(download("/sf/simpleCaptcha.png").length > 0);
        page = createTopic("discussion.guarded", "Spam", "buy now", "wrong");
        assertTrue(page, page.contains(text("discussion", "error.invalid.captcha")));
        // The refused topic was not made.
        assertFalse(call("/sf/discussion/do/listTopics/" + mProject + "/discussion.guarded").contains(">Spam</a>"));
    }

    /** A topic posted before any captcha was shown gets the captcha message. */
    @Test
    public void aTopicPostedBeforeAnyCaptchaWasShownIsRefusedWithTheCaptchaMessage() throws Exception {
        createForum("Guarded", "AL", "false");
        // Neither the create page nor the image was fetched in this session before the post.
        String page = createTopic("discussion.guarded", "Spam", "buy now", "x");
        assertTrue(page, page.contains(text("discussion", "error.invalid.captcha")));
    }

    @Test
    public void moderatorsApproveAndRejectPendingPosts() throws Exception {
        createForum("Moderated", "NO", "true");
        String forum = mProject + "/discussion.moderated";
        createTopic("discussion.moderated", "Keep me", "good", "");
        createTopic("discussion.moderated", "Drop me", "bad", "");
        // Before the forum has a moderator, its topics list shows no awaiting approval count.
        assertFalse(call("/sf/discussion/do/listTopics/" + forum).contains(text("discussion", "list_topics.awaiting_approval")));

        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/ctfrest/foundation/v1/users/myself").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + mToken);
        // answer() also records the status and any cookies; the reluctant .*? takes the first "id"
        // field of the JSON, the super user's own id.
        String me = answer(c).replaceFirst("(?s).*?\"id\":\"([^\"]+)\".*", "$1");
        String version = call("/sf/discussion/do/editForum/" + forum).replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // The moderator field takes that user id, not the user name.
        call("/sf/discussion/do/editForum/" + forum, "version", version, "title", "Moderated", "description", "d",
            "forumType", "public", "forumModerated", "true", "moderators", me, "trustedUsers", "", "captcha", "NO",
            "webPosting", "1", "emailPosting", "1", "emailMonitoring", "1", "listName", "", "prefix", "", "footer", "",
            "messageSize", "0", "replyTo", "1", "sfsubmit", "Save");
        String topics = follow();
        // The two topics made before count as pending once the forum has a moderator.
        assertTrue(topics, topics.contains(text("discussion", "list_topics.awaiting_approval") + " (2)"));
        // The approvals list has one row per project with its count of pending posts.
        assertTrue(call("/sf/sfmain/do/listAllMyPostApprovals").contains("<td>" + mProject + "</td><td>2</td>"));
        // These are the paths of the pending posts; approvePost and rejectPost take the same path.
        String keep = topics.replaceFirst("(?s).*href=\"/sf/discussion/do/viewDetailedPost/([^\"]+)\">Keep me</a>.*", "$1");
        String drop = topics.replaceFirst("(?s).*href=\"/sf/discussion/do/viewDetailedPost/([^\"]+)\">Drop me</a>.*", "$1");
        assertTrue(call("/sf/discussion/do/viewDetailedPost/" + keep).contains("id=\"approvePost\""));
        call("/sf/discussion/do/approvePost/" + keep);
        // The argument is the string "1", which MessageFormat puts in as it stands.
        assertTrue(follow().contains(text("discussion", "list_topics.message.approve.success", "1")));
        call("/sf/discussion/do/rejectPost/" + drop);
        topics = follow();
        assertTrue(topics, topics.contains(text("discussion", "list_topics.message.reject.success", "1"))
            && topics.contains(text("discussion", "list_topics.awaiting_approval") + " (0)"));
        // The post's path without its last part is its topic's path; the approved post's content
        // is shown there.
        assertTrue(call("/sf/discussion/do/listPosts/" + keep.substring(0, keep.lastIndexOf('/'))).contains("<pre>good</pre>"));
    }

    /** A planning folder through its create page, as the page posts it; the answer of the post. */
    private String createPlanningFolder(String parent, String name, String start, String end) throws Exception {
        // Dates are MM/dd/yyyy, as the refusal test shows; the capacity 40 comes back in the
        // capacity chart. The answer is returned so a refused form can be read.
        return call("/sf/planning/do/createPlanningFolder/" + mProject + "/" + parent, "name", name, "description", "d",
            "type", "Standard", "status", "Not Started", "startDate", start, "endDate", end, "capacity", "40",
            "pointsCapacity", "", "trackerUnitId", "", "burndownViewMode", "EFFORT", "releasePath", "", "sfsubmit", "Save");
    }

    @Test
    public void planningFoldersAreCreatedNestedEditedAndCharted() throws Exception {
        createPlanningFolder("planning", "Sprint A", "01/04/2027", "01/29/2027");
        // A top-level folder's create redirects to the root planning folder's view, with a query
        // after its path.
        assertTrue(mLocation, mLocation.contains("/viewPlanningFolder/" + mProject + "/planning?"));
        createPlanningFolder("planning", "Sprint B", "", "");
        // A folder's path is its parent's path, a dot and its name in lower case with a space
        // turned into "_", so Week 1 under Sprint A is planning.sprint_a.week_1.
        createPlanningFolder("planning.sprint_a", "Week 1", "01/04/2027", "01/08/2027");
        assertTrue(follow().contains(text("planning", "message.planning.folder.created.success")));
        assertTrue(call("/sf/planning/do/viewPlanningFolder/" + mProject + "/planning.sprint_a.week_1").contains("Week 1</h2>"));

        String version = call("/sf/planning/do/editPlanningFolder/" + mProject + "/planning.sprint_b")
            .replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        call("/sf/planning/do/editPlanningFolder/" + mProject + "/planning.sprint_b", "version", version, "name", "Sprint B2",
            "description", "d", "type", "Standard", "status", "In Progress", "startDate", "", "endDate", "", "capacity", "",
            "pointsCapacity", "", "trackerUnitId", "", "burndownViewMode", "EFFORT", "releasePath", "", "sfsubmit", "Save");
        assertTrue(follow().contains(text("planning", "message.planning.folder.edited.success")));

        String capacity = call("/sf/planning/do/chartCapacityData/" + mProject + "/planning.sprint_a");
        // The capacity 40 set at creation shows, and the open total is 0, as no artifact is
        // planned in the folder.
        assertTrue(capacity, capacity.contains("<td>40</td>") && capacity.contains("<td id=\"totalOpen\">0</td>"));
        // The two chart data pages answer JSON objects.
        assertTrue(call("/sf/planning/do/chartOpenVsClosedData/" + mProject + "/planning.sprint_a").startsWith("{"));
        assertTrue(call("/sf/planning/do/chartPlanningFolderBurndown/" + mProject + "/planning.sprint_a").startsWith("{"));
    }

    @Test
    public void planningFoldersAreReorderedAndMovedByCutAndPaste() throws Exception {
        createPlanningFolder("planning", "Sprint A", "", "");
        createPlanningFolder("planning", "Sprint B", "", "");
        String form = call("/sf/planning/do/reorderFolders/" + mProject + "/planning");
        // Each row's input is named objectPosition(<folder id>) and is followed by the folder's
        // name; the capture is that id.
        String a = form.replaceFirst("(?s).*name=\"objectPosition\\((\\w+)\\)\" value=\"\\d+\"> Sprint A.*", "$1");
        String b = form.replaceFirst("(?s).*name=\"objectPosition\\((\\w+)\\)\" value=\"\\d+\"> Sprint B.*", "$1");
        // Sprint A gets position 1 and Sprint B position 0, so B comes first; the save answers
        // with a page that holds reorderCompleted, not a redirect.
        assertTrue(call("/sf/planning/do/reorderFolders/" + mProject + "/planning", "objectPosition(" + a + ")", "1",
            "objectPosition(" + b + ")", "0", "sfsubmit", "Save").contains("reorderCompleted"));
        form = call("/sf/planning/do/reorderFolders/" + mProject + "/planning");
        assertTrue(form, form.indexOf("> Sprint B") < form.indexOf("> Sprint A"));

        // Cut and Paste are GETs that say which action in their query; each redirects to a page
        // with the count of folders moved, here 1.
        call("/sf/planning/do/movePlanningFolder/" + mProject + "/planning.sprint_b?moveAction=Cut");
        assertTrue(follow().contains(text("planning", "message.folder.cut.success", 1)));
        call("/sf/planning/do/movePlanningFolder/" + mProject + "/planning.sprint_a?moveAction=Paste");
        assertTrue(follow().contains(text("planning", "message.folder.paste.success", 1)));
        // After the paste Sprint B lives under Sprint A, its path now planning.sprint_a.sprint_b.
        assertTrue(call("/sf/planning/do/viewPlanningFolder/" + mProject + "/planning.sprint_a.sprint_b").contains("Sprint B</h2>"));
    }

    @Test
    public void aPlanningFolderWithoutANameOrThatEndsBeforeItStartsIsRefused() throws Exception {
        String page = createPlanningFolder("planning", "", "", "");
        // A refused create comes back as the create form, its action still the create URL of the
        // parent folder.
        assertTrue(page, page.contains(text("planning", "errors.required", text("planning", "planning.name")))
            && page.contains("action=\"/sf/planning/do/createPlanningFolder/" + mProject + "/planning\""));
        // The start falls after the end, so the create is refused.
        page = createPlanningFolder("planning", "Late", "01/29/2027", "01/04/2027");
        assertTrue(page, page.contains(text("planning", "errors.startdate_greater")));
        // A year-first date is refused with the message that names the pattern MM/dd/yyyy.
        page = createPlanningFolder("planning", "Odd", "2027-01-04", "");
        assertTrue(page, page.contains(text("planning", "errors.dateformat", "MM/dd/yyyy")));
    }

    /** Monitor on two planning folders' pages, reached from the trackers page; both among the monitored objects,
     *  where Stop monitoring one leaves the other; a folder's permalink by its id there opens its artifacts page. */
    @Test
    public void twoPlanningFoldersAreMonitoredFromTheirPagesListedAndOneIsStopped() throws Exception {
        createPlanningFolder("planning", "Release 1", "", "");
        createPlanningFolder("planning", "Sprint 1", "", "");
        // The create's redirect answers with another 302, so two follow() calls reach the trackers
        // page that lists the folders; follow() fails unless the first answer was a redirect too.
        follow();
        String root = follow();
        for (String title : new String[] {"Release 1", "Sprint 1"}) {
            // linkTitled takes the last link with the folder's title; on that page the link with
            // the id or class planningFolder leads to the folder's own page.
            String folder = call(href(call(linkTitled(root, title)), "planningFolder"));
            java.util.regex.Matcher form = java.util.regex.Pattern.compile("(?s)id=\"monitorForm\" action=\"([^\"]+)\".*?"
                + "name=\"monitorReturnTo\" value=\"([^\"]+)\"").matcher(folder);
            assertTrue(folder, form.find());
            // The monitor form posts only its return address; the answer redirects to the folder
            // page, which now offers Stop monitoring.
            call(form.group(1), "monitorReturnTo", form.group(2));
            String page = follow();
            assertTrue(page, page.contains(text("common", "monitor.planning.folder.monitor.success", text("common", "ObjectType.PlanningFolder")))
                && page.contains(">" + text("common", "monitor.button.stop") + "</button>"));
        }
        String mine = call("/sf/sfmain/do/myMonitoringSettings/" + mProject);
        // Each monitored object's row has a checkbox of the object's id (plan followed by digits)
        // before its title cell.
        java.util.regex.Matcher sprint = java.util.regex.Pattern.compile("value=\"(plan\\d+)\"></td>\\s*<td>Sprint 1</td>").matcher(mine);
        assertTrue(mine, mine.contains("<td>Release 1</td>") && sprint.find());
        // The permalink by id answers the artifacts page itself with a 200; call() would show a
        // redirect as a 3xx.
        String permalink = call("/sf/go/" + sprint.group(1));
        assertTrue(permalink, mStatus == 200 && permalink.contains(text("tracker", "planning_folder_views.list")) && permalink.contains("Sprint 1"));
        // UnMonitor with that one id stops only Sprint 1.
        call("/sf/sfmain/do/editMonitoredObjects", "_listItem", sprint.group(1), "sfsubmit", "UnMonitor");
        String done = follow();
        assertTrue(done, done.contains(text("sfmain", "edit_monitoring_subscriptions.message.unmonitor.success", 1)));
        // the list goes back to the user's first project: the project's own list is read again
        String left = call("/sf/sfmain/do/myMonitoringSettings/" + mProject);
        assertTrue(left, left.contains("<td>Release 1</td>") && !left.contains("<td>Sprint 1</td>"));
    }

    /** A POST of JSON to the REST API under /ctfrest with the super user's token; the answer. */
    private String rest(String path, String json) throws Exception {
        // open() adds the session's cookies and Referer beside the bearer token; writing a body
        // with setDoOutput makes HttpURLConnection send a POST.
        HttpURLConnection c = open("/ctfrest" + path);
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + mToken);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return answer(c);
    }

    /** The root planning folder is the planning folders tab of the trackers page; a folder's artifacts in rank and sort mode
     *  (the JSON lists), ranked and their ranks reset; the status filter hides the folders of a hidden status in the tree. */
    @Test
    public void theRootFolderIsTheTrackersPageAndAFoldersArtifactsAreRankedAndSorted() throws Exception {
        createPlanningFolder("planning", "Sprint A", "", "");
        follow();
        // The first redirect of the create leads to the trackers page of the project with
        // rootPf=true, the root planning folder's tab.
        assertTrue(mLocation, mLocation.contains("/tracker/do/listTrackers/" + mProject + "/tracker?") && mLocation.contains("rootPf=true"));
        String root = follow();
        assertTrue(root, root.contains(text("planning", "message.planning.folder.created.success")) && root.contains("Sprint A"));

        // The tracker's answer carries both the project's id and the tracker's id, read by
        // JsonApiIT.field.
        String made = rest("/tracker/v1/projects/" + mProject + "/trackers",
            "{\"name\":\"bugs\",\"title\":\"Bugs\",\"description\":\"b\",\"icon\":\"icon_01.png\"}");
        String projectId = JsonApiIT.field(made, "projectId");
        // Sprint B is Closed, so the active status filter below hides it.
        String plan = JsonApiIT.field(rest("/planning/v1/projects/" + projectId + "/planningfolders",
            "{\"title\":\"Sprint B\",\"status\":\"Closed\"}"), "planningFolderId");
        String[] ids = new String[2];
        // Two artifacts, T0 then T1, planned in Sprint B; their ids are read from each answer.
        for (int i = 0; i < ids.length; i++) {
            ids[i] = JsonApiIT.field(rest("/tracker/v1/planningfolders/" + plan + "/artifacts", "{\"title\":\"T" + i
                + "\",\"description\":\"d\",\"trackerId\":\"" + JsonApiIT.field(made, "trackerId") + "\",\"status\":\"Open\"}"), "id");
        }
        // The folder made through REST with the title Sprint B gets the same path as one made from
        // the page.
        String b = mProject + "/planning.sprint_b";
        assertTrue(call("/sf/planning/do/viewPlanningFolderRank/" + b).contains("<span id=\"mode\">rank</span>"));
        // ids[1] is ranked right before ids[0], with no previous artifact, so T1 goes ahead of T0.
        call("/sf/planning/do/rankArtifactJSON/" + b, "actual", ids[1], "next", ids[0], "previous", "");
        String ranked = call("/sf/planning/do/viewPlanningFolderRankJSON/" + b);
        assertTrue(ranked, ranked.indexOf(ids[1]) < ranked.indexOf(ids[0]));
        // The reset page's message names the project id; after it T0 is ahead of T1 again.
        assertTrue(call("/sf/planning/do/resetRanks", "projectId", projectId, "sfsubmit", "Reset")
            .contains(text("planning", "reset_ranks.success", projectId)));
        ranked = call("/sf/planning/do/viewPlanningFolderRankJSON/" + b);
        assertTrue(ranked, ranked.indexOf(ids[0]) < ranked.indexOf(ids[1]));
        assertTrue(call("/sf/planning/do/viewPlanningFolderSort/" + b).contains("<span id=\"mode\">sort</span>"));
        String sorted = call("/sf/planning/do/viewPlanningFolderSortedJSON/" + b);
        // The sorted JSON's first page holds both artifacts.
        assertTrue(sorted, sorted.contains("\"pageNumber\":1") && sorted.contains(ids[0]) && sorted.contains(ids[1]));

        String a = "/sf/planning/do/filterOnStatusPlanningFolder/" + mProject + "/planning.sprint_a";
        // Each filter post redirects to the folder's page; with FILTER_ACTIVE the closed Sprint B
        // leaves the tree, with SHOW_ALL it is back.
        call(a, "statusFilter", "FILTER_ACTIVE", "fromUrlKey", "");
        assertFalse(follow().contains("Sprint B"));
        call(a, "statusFilter", "SHOW_ALL", "fromUrlKey", "");
        assertTrue(follow().contains("Sprint B"));
    }

    /** The planning folders' admin page of a project once the site mode is chosen (anyone's first choice; the admin's first
     *  login makes it ALM): status values renamed and added, a default that is none of them refused, the kanban settings. */
    @Test
    public void planningAdminSavesTheStatusValuesAndShowsTheKanbanSettings() throws Exception {
        java.util.Map<String, String> session = new java.util.LinkedHashMap<String, String>(mCookies);
        mCookies.clear();
        // The session has no cookies here, so the GET gives it the _xsrftoken cookie that call()
        // posts back with the choice.
        call("/sf/sfmain/do/setSiteMode");
        call("/sf/sfmain/do/setSiteMode", "siteMode", "ALM", "sfsubmit", "Save");
        mCookies.clear();
        // The super user's session comes back after the mode is set.
        mCookies.putAll(session);

        String admin = "/sf/planning/do/adminPlanningFolders/" + mProject;
        // Each existing status value is an input named value(fldv followed by digits), holding its
        // current text.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"value\\((fldv\\d+)\\)\" value=\"([^\"]*)\"").matcher(call(admin));
        // dmmy1 is the new row: Parked, hidden, at display order 3.
        java.util.List<String> form = new java.util.ArrayList<String>(Arrays.asList("displayOrder(dmmy1)", "3", "value(dmmy1)",
            "Parked", "valueClass(dmmy1)", "Hidden", "sfsubmit", "Save"));
        // Each existing value keeps its id and gets its order i; In Progress is renamed Doing and
        // the third value (i == 2) is hidden.
        for (int i = 0; m.find(); i++) {
            form.addAll(Arrays.asList("displayOrder(" + m.group(1) + ")", "" + i, "value(" + m.group(1) + ")",
                m.group(2).equals("In Progress") ? "Doing" : m.group(2), "valueClass(" + m.group(1) + ")", i == 2 ? "Hidden" : "Visible"));
        }
        form.addAll(Arrays.asList("defaultValueId", "none"));
        // The default none is none of the rows, so the save is refused with the invalid default
        // message.
        assertTrue(call(admin, form.toArray(new String[0])).contains(text("planning", "errors.invalid-default-field-value")));
        // The last element is the default's value, so the second save makes the new Parked row the
        // default.
        form.set(form.size() - 1, "dmmy1");
        String saved = call(admin, form.toArray(new String[0]));
        assertTrue(saved, saved.contains(text("planning", "project_admin_planning_folder.save_successfully"))
            && saved.contains("value=\"Doing\"") && saved.contains("value=\"Parked\"") && !saved.contains("In Progress"));
        // The kanban tab of the same page shows the kanban settings.
        assertTrue(call(admin + "?selectedTab=kanban").contains("id=\"kanbanSettings\""));
    }

    @Test
    public void packagesReleasesAndFilesAreCreatedEditedAndDownloaded() throws Exception {
        String frs = mProject + "/frs";
        // A package's path is "frs." plus its title in lower case, so Core gives frs.core, and its
        // release One gives frs.core.one.
        call("/sf/frs/do/createPackage/" + frs, "title", "Core", "description", "d", "isPublished", "true", "sfsubmit", "Save");
        assertTrue(follow().contains(text("frs", "list_package.message.create.success")));
        String pkg = frs + ".core";
        // The first release's redirect is not read; the list after the second shows both.
        call("/sf/frs/do/createRelease/" + pkg, "title", "One", "description", "d", "status", "active", "maturity", "Beta",
            "sfsubmit", "Save");
        call("/sf/frs/do/createRelease/" + pkg, "title", "Two", "description", "d", "status", "pending", "maturity", "",
            "sfsubmit", "Save");
        String releases = follow();
        assertTrue(releases, releases.contains(text("frs", "list_release.message.create.success")) && releases.contains(">One</a>")
            && releases.contains(">Two</a>"));

        String release = pkg + ".one";
        byte[] text = "release notes\n".getBytes(StandardCharsets.UTF_8);
        byte[] binary = new byte[3000];
        // The seed 5 gives the same 3000 bytes on each run, bytes that are not text, so a download
        // that changed them would fail the comparison.
        new java.util.Random(5).nextBytes(binary);
        // The file goes as the multipart part "file" under its name; the answer redirects to the
        // release view.
        upload("/sf/frs/do/createFrsFile/" + release, "notes.txt", text, "sfsubmit", "Save");
        assertTrue(follow().contains(text("frs", "view_release.message.create.success")));
        upload("/sf/frs/do/createFrsFile/" + release, "app.bin", binary, "sfsubmit", "Save");
        String view = follow();
        String notes = view.replaceFirst("(?s).*href=\"/sf/frs/do/downloadFile/([^\"]+)\">notes.txt</a>.*", "$1");
        // The file's path is the part of its download link after downloadFile/, found by the
        // link's text.
        String app = view.replaceFirst("(?s).*href=\"/sf/frs/do/downloadFile/([^\"]+)\">app.bin</a>.*", "$1");
        assertTrue(Arrays.equals(binary, download("/sf/frs/do/downloadFile/" + app)));

        byte[] changed = "new notes\n".getBytes(StandardCharsets.UTF_8);
        String version = call("/sf/frs/do/editFrsFile/" + notes).replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // The edit sends a new name and new content with the version; the release view then lists
        // notes2.txt.
        upload("/sf/frs/do/editFrsFile/" + notes, "notes2.txt", changed, "version", version, "sfsubmit", "Save");
        assertTrue(follow().contains(">notes2.txt</a>"));
        version = call("/sf/frs/do/editRelease/" + release).replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // The release edit posts the maturity Stable and the new title One GA.
        call("/sf/frs/do/editRelease/" + release, "version", version, "title", "One GA", "description", "d", "status", "active",
            "maturity", "Stable", "sfsubmit", "Save");
        view = follow();
        assertTrue(view, view.contains(text("frs", "edit_release.message.edit.success")) && view.contains("One GA</h2>"));
        version = call("/sf/frs/do/editPackage/" + pkg).replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        call("/sf/frs/do/editPackage/" + pkg, "version", version, "title", "Core Package", "description", "d2", "sfsubmit", "Save");
        assertTrue(follow().contains("Core Package</h2>"));

        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(download("/sf/frs/do/downloadRelease/" + release)))) {
            ZipEntry entry;
            int files = 0;
            while ((entry = zip.getNextEntry()) != null) {
                byte[] content = zip.readAllBytes();
                // Any entry other than app.bin is compared with the edited notes, so the zip must
                // hold the new content of the edited file, not the old one.
                assertTrue(entry.getName(), Arrays.equals("app.bin".equals(entry.getName()) ? binary : changed, content));
                files++;
            }
            // Only the two files of the release are in the zip.
            assertEquals(2, files);
        }
    }

    @Test
    public void aReleaseWithoutANameAndAnEmptyReleaseDownloadAreRefused() throws Exception {
        // The package P gets the path frs.p.
        call("/sf/frs/do/createPackage/" + mProject + "/frs", "title", "P", "description", "", "sfsubmit", "Save");
        String pkg = mProject + "/frs.p";
        // An empty release title is refused on the same page with the required message for the
        // release name.
        String page = call("/sf/frs/do/createRelease/" + pkg, "title", "", "status", "active", "sfsubmit", "Save");
        assertTrue(page, page.contains(text("frs", "errors.required", text("frs", "frs.name"))));
        call("/sf/frs/do/createRelease/" + pkg, "title", "Empty", "status", "active", "sfsubmit", "Save");
        // A release without files is not zipped; its download redirects to the package's release
        // list.
        call("/sf/frs/do/downloadRelease/" + pkg + ".empty");
        assertTrue(mLocation, mLocation.contains("/listReleases/" + pkg));
    }

    /** Download with no release chosen leads back to the package. */
    @Test
    public void downloadWithNoReleaseChosenLeadsBackToThePackage() throws Exception {
        call("/sf/frs/do/createPackage/" + mProject + "/frs", "title", "P", "description", "", "sfsubmit", "Save");
        // Download with no _listItem chosen redirects to the package's /go/ address; the status
        // and location make up the failure message.
        call("/sf/frs/do/selectReleases/" + mProject + "/frs.p", "sfsubmit", "Download");
        assertTrue(mStatus + " " + mLocation, mLocation != null && mLocation.contains("/go/" + mProject + "/frs.p"));
    }

    @Test
    public void aPlanningFolderRefusedForItsNameComesBackWithItsStatusAndReleaseLists() throws Exception {
        call("/sf/frs/do/createPackage/" + mProject + "/frs", "title", "P", "description", "", "sfsubmit", "Save");
        // The package's release One gives the create folder form an option of its path for
        // releasePath.
        call("/sf/frs/do/createRelease/" + mProject + "/frs.p", "title", "One", "status", "active", "sfsubmit", "Save");
        String page = createPlanningFolder("planning", "", "", "");
        // The refused form comes back with its status list (Not Started selected) and its release
        // list.
        assertTrue(page, page.contains(text("planning", "errors.required", text("planning", "planning.name")))
            && page.contains("<option value=\"Not Started\" selected>") && page.contains("<option value=\"" + mProject + "/frs.p.one\">"));
        call("/sf/planning/do/createPlanningFolder/" + mProject + "/planning", "name", "Sprint R", "description", "d", "type",
            "Release", "status", "In Progress", "startDate", "", "endDate", "", "capacity", "", "pointsCapacity", "",
            "trackerUnitId", "", "burndownViewMode", "EFFORT", "releasePath", mProject + "/frs.p.one", "sfsubmit", "Save");
        // As above, the create answers two redirects before the folder list.
        follow();
        String folders = follow();
        assertTrue(folders, folders.contains(text("planning", "message.planning.folder.created.success"))
            && folders.contains("Sprint R"));
    }

    /**
     * A private forum's moderator is chosen with the user picker (several) beside the field; the page posts the
     * private forum's fields that the action reads, so the forum keeps its moderator, also when its edit page is saved.
     */
    @Test
    public void aPrivateForumKeepsTheModeratorChosenWithThePicker() throws Exception {
        // The user page shows the user's id in the userId span; the pattern spans the whole page,
        // so the id is all that is left.
        String me = call("/sf/global/do/viewUser/scmadmin").replaceAll("(?s).*<span id=\"userId\">([^<]+)</span>.*", "$1");
        String form = call("/sf/discussion/do/createForum/" + mProject + "/discussion");
        assertTrue(form, form.contains("name=\"moderatorsPrivate\"") && form.contains("name=\"trustedUsersPrivate\""));
        // pickerUrl reads the URL of the picker link beside the moderators field.
        String picker = pickerUrl(form, "moderators");
        String admin = call("/sf/global/do/viewUser/admin").replaceAll("(?s).*<span id=\"userId\">([^<]+)</span>.*", "$1");
        String done = call(picker, "userids", admin, "sfsubmit", "ok");
        // The picker's ok page hands back the form id forumForm, the field moderators and the id
        // chosen, joined by spaces.
        assertEquals(done, "forumForm moderators " + admin, handedBack(done));
        // The private forum's fields carry the super user's id too, so the forum keeps its
        // moderator whichever field the action reads.
        String[] fields = {"title", "Closed", "description", "d", "forumType", "private", "forumModerated", "true",
            "moderators", me, "trustedUsers", "", "moderatorsPrivate", me, "trustedUsersPrivate", "", "captcha", "NO", "webPosting", "1",
            "emailPosting", "1", "emailMonitoring", "1", "listName", "", "prefix", "", "footer", "", "messageSize", "0", "replyTo", "1",
            "sfsubmit", "Save"};
        call("/sf/discussion/do/createForum/" + mProject + "/discussion", fields);
        assertEquals(302, mStatus);
        String forum = mProject + "/discussion.closed";
        String edit = call("/sf/discussion/do/editForum/" + forum);
        assertTrue(edit, edit.contains("name=\"moderators\" value=\"" + me + "\""));
        String[] save = new String[fields.length + 2];
        save[0] = "version";
        save[1] = edit.replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // The edit posts the version followed by the same fields, so save is ["version", version,
        // "title", "Closed", ...].
        System.arraycopy(fields, 0, save, 2, fields.length);
        call("/sf/discussion/do/editForum/" + forum, save);
        assertEquals(302, mStatus);
        edit = call("/sf/discussion/do/editForum/" + forum);
        // After the edit's save the moderator field still shows the super user's id.
        assertTrue(edit, edit.contains("name=\"moderators\" value=\"" + me + "\""));
    }

    @Test
    public void aPackageEditRefusedForItsNameComesBackWithTheDescriptionAndPublicationTyped() throws Exception {
        call("/sf/frs/do/createPackage/" + mProject + "/frs", "title", "Core", "description", "stored", "isPublished", "true", "sfsubmit", "Save");
        String pkg = mProject + "/frs.core";
        String edit = call("/sf/frs/do/editPackage/" + pkg);
        // The stored description and the ticked publication show on the edit page.
        assertTrue(edit, edit.contains(">stored</textarea>") && edit.contains("name=\"isPublished\" value=\"true\" checked>"));
        String version = edit.replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // An empty title without isPublished: the refused page keeps the description typed and
        // shows the box unticked, as the post had no isPublished.
        String page = call("/sf/frs/do/editPackage/" + pkg, "version", version, "title", "", "description", "typed", "sfsubmit", "Save");
        assertTrue(page, page.contains(text("frs", "errors.required", text("frs", "frs.name"))) && page.contains(">typed</textarea>")
            && page.contains("name=\"isPublished\" value=\"true\">"));
    }

    /**
     * Two groups that may view a forum are added as its monitors through the group picker of the forum's
     * monitoring page, listed there, one is removed; a new topic is mailed to the remaining group's member alone.
     */
    @Test
    public void groupsMonitorAForumThroughTheGroupPickerAndTheRemainingGroupIsMailed() throws Exception {
        createForum("Watched", "NO", "false");
        JsonApiIT.logIn();
        String[] users = {JsonApiIT.createUser("gmone"), JsonApiIT.createUser("gmtwo")};
        String r = "/sf/rbac/do/";
        call(r + "createRole/" + mProject, "title", "Readers", "description", "d", "sfsubmit", "Save");
        // The role's id is read from the create's redirect query, roleid followed by role and
        // digits.
        String role = mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        // The role gets the discussion view cluster as a _listItem; fgpSettingMaxIndex -1 posts no
        // field permission rows.
        call(r + "editRole/" + mProject, "roleid", role, "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit",
            "_listItem", "discussion_view__wildcard__wildcard");
        String[] groups = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each group is named after its one member with "g" added; the group is made a project
            // member with the role that may view the forum.
            String group = users[i] + "g";
            JsonApiIT.call("users/createGroup", "{\"fullName\":\"" + group + "\",\"description\":\"d\"}");
            groups[i] = call("/sf/global/do/viewGroup/" + group).replaceAll("(?s).*name=\"groupId\" value=\"([^\"]+)\".*", "$1");
            String user = call("/sf/global/do/viewUser/" + users[i]).replaceAll("(?s).*<span id=\"userId\">([^<]+)</span>.*", "$1");
            call("/sf/global/do/addUsersToGroup/" + group, "groupId", groups[i], "groupMembers", user, "sfsubmit", "Add");
            call(r + "addGroup/" + mProject, "_listItem", groups[i], "sfsubmit", "roles");
            call(r + "addGroupRoles/" + mProject, "groupId", groups[i], "_listItem", role, "sfsubmit", "finish");
        }
        try {
            String monitors = "/sf/sfmain/do/listMonitoringUsers/" + mProject + "/discussion.watched";
            // Add Group on the monitoring page's groups tab redirects to the group picker, which
            // must offer both groups.
            call(monitors, "selectedTab", "groups", "sfsubmit", "addGroup");
            String picker = follow();
            assertTrue(picker, picker.contains("value=\"" + groups[0] + "\"") && picker.contains("value=\"" + groups[1] + "\""));
            String pickerPath = picker.replaceFirst("(?s).*<form method=\"post\" id=\"groupPickerForm\" action=\"([^\"]+)\".*", "$1");
            // Both group ids go comma-joined; returnTo is a path without /sf, and
            // objectIdMonitored is the forum's id from the picker's hidden field.
            call(pickerPath, "groupids", groups[0] + "," + groups[1], "returnTo", "/sfmain/do/listMonitoringUsers/" + mProject + "/discussion.watched",
                "objectIdMonitored", picker.replaceFirst("(?s).*name=\"objectIdMonitored\" value=\"([^\"]+)\".*", "$1"),
                "selectedTab", "groups", "sfsubmit", "ok");
            String listed = follow();
            assertTrue(listed, listed.contains("name=\"userGroups\" value=\"" + groups[0] + "\"")
                && listed.contains("name=\"userGroups\" value=\"" + groups[1] + "\""));
            // Remove Group answers with the page itself, not a redirect.
            listed = call(monitors, "selectedTab", "groups", "userGroups", groups[1], "sfsubmit", "removeGroup");
            assertTrue(listed, listed.contains("value=\"" + groups[0] + "\"") && !listed.contains("value=\"" + groups[1] + "\""));
            // What these calls return is not kept; the boxes are read again after the topic.
            MailIT.takeMails(users[0] + "@localhost.localdomain");
            MailIT.takeMails(users[1] + "@localhost.localdomain");
            createTopic("discussion.watched", "Group news", "for the watching group", "");
            java.util.List<String> mails = new java.util.ArrayList<String>();
            // At most 20 reads, each after 500 ms, until the first group's member has mail.
            for (int i = 0; i < 20 && mails.isEmpty(); i++) {
                Thread.sleep(500);
                mails.addAll(MailIT.takeMails(users[0] + "@localhost.localdomain"));
            }
            assertTrue(mails.toString(), mails.stream().anyMatch(m -> m.contains("Group news")));
            // The removed group's member is read once, with no wait.
            assertTrue(MailIT.takeMails(users[1] + "@localhost.localdomain").isEmpty());
        } finally {
            JsonApiIT.remove(users);
        }
    }

    /** The planning folder page's status filter shows the choice made, each in turn, as chosen. */
    @Test
    public void thePlanningFolderPageShowsEachStatusFilterChoiceAsChosen() throws Exception {
        createPlanningFolder("planning", "Sprint A", "", "");
        // Each pair is the choice posted and the other option, which must show unselected.
        for (String[] choice : new String[][] {{"SHOW_ALL", "FILTER_ACTIVE"}, {"FILTER_ACTIVE", "SHOW_ALL"}}) {
            call("/sf/planning/do/filterOnStatusPlanningFolder/" + mProject + "/planning.sprint_a", "statusFilter", choice[0], "fromUrlKey", "");
            String page = follow();
            assertTrue(page, page.contains("<option value=\"" + choice[0] + "\" selected>") && page.contains("<option value=\"" + choice[1] + "\">"));
        }
    }

    /** Saves the edit page of the moderated forum "Strict" with the moderators (user ids); the answer. */
    private String moderate(String forum, String moderators) throws Exception {
        // The moderated forum is saved under the title Strict with only its moderators changed;
        // the answer is the save's redirect.
        String version = call("/sf/discussion/do/editForum/" + forum).replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        return call("/sf/discussion/do/editForum/" + forum, "version", version, "title", "Strict", "description", "d",
            "forumType", "public", "forumModerated", "true", "moderators", moderators, "trustedUsers", "", "captcha", "NO",
            "webPosting", "1", "emailPosting", "1", "emailMonitoring", "1", "listName", "", "prefix", "", "footer", "",
            "messageSize", "0", "replyTo", "1", "sfsubmit", "Save");
    }

    /**
     * The reject page's button posts the submit value that RejectCommentAction reads, so a moderator rejects two
     * pending posts with one comment and they leave the approval list; one who is no moderator of the forum is refused.
     */
    @Test
    public void aModeratorRejectsTwoPendingPostsWithACommentAndOthersAreRefused() throws Exception {
        createForum("Strict", "NO", "true");
        String forum = mProject + "/discussion.strict";
        for (String title : new String[] {"Spam one", "Spam two", "Fine"}) {
            createTopic("discussion.strict", title, "text", "");
        }
        String me = call("/sf/global/do/viewUser/scmadmin").replaceAll("(?s).*<span id=\"userId\">([^<]+)</span>.*", "$1");
        moderate(forum, me);
        // The save redirects to the topics list, where the three topics are now pending.
        String topics = follow();
        String[] posts = new String[3];
        for (int i = 0; i < 3; i++) {
            // Each pending post's id is the last part of its viewDetailedPost link, post followed
            // by digits.
            posts[i] = topics.replaceFirst("(?s).*href=\"/sf/discussion/do/viewDetailedPost/[^\"]+/(post\\d+)\">"
                + new String[] {"Spam one", "Spam two", "Fine"}[i] + "</a>.*", "$1");
        }
        String reject = "/sf/discussion/do/rejectComment/" + forum;
        // The reject page takes the posts' ids joined by ":".
        String form = call(reject + "?reject=" + posts[0] + ":" + posts[1]);
        // The Reject button's own value is posted as sfsubmit.
        String submit = form.replaceFirst("(?s).*id=\"rejectCommentForm\".*<button type=\"submit\" name=\"sfsubmit\" value=\"([^\"]+)\">Reject<.*", "$1");
        // The reject answers with the page itself, with the count 2 in its message.
        String done = call(reject, "topicIds", posts[0] + ":" + posts[1], "comment", "Off topic", "sfsubmit", submit);
        assertTrue(done, done.contains(text("discussion", "list_topics.message.reject.success", "2")));
        topics = call("/sf/discussion/do/listTopics/" + forum);
        assertTrue(topics, topics.contains(text("discussion", "list_topics.awaiting_approval") + " (1)")
            && topics.contains(">Fine</a>") && !topics.contains(">Spam one</a>"));
        // With no moderator, the super user may no longer reject: the third post is refused with
        // the permission denied page.
        moderate(forum, "");
        done = call(reject, "topicIds", posts[2], "comment", "Off topic", "sfsubmit", submit);
        assertTrue(done, done.contains(text("common", "error.permission-denied.title")));
    }

    /** A new user (JSON API), made a member of the project with a new role of the permission clusters given. */
    private String memberWithRole(String prefix, String title, String... clusters) throws Exception {
        JsonApiIT.logIn();
        // The user is made through the JSON API after JsonApiIT's own login.
        String user = JsonApiIT.createUser(prefix);
        String r = "/sf/rbac/do/";
        call(r + "createRole/" + mProject, "title", title, "description", "d", "sfsubmit", "Save");
        // The role's id is read from the create's redirect query.
        String role = mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        java.util.List<String> form = new java.util.ArrayList<String>(
            java.util.Arrays.asList("roleid", role, "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit"));
        for (String cluster : clusters) {
            form.add("_listItem");
            form.add(cluster);
        }
        call(r + "editRole/" + mProject, form.toArray(new String[0]));
        call("/sf/sfmain/do/addUser/" + mProject, "searchString", user, "userNames", user, "sfsubmit", "finish");
        // In the user role matrix the user's own field and the field user_role_<user>_<role> are
        // set to true.
        call(r + "userRoleMatrix/" + mProject, user, "true", "user_role_" + user + "_" + role, "true", "sfsubmit", "Save");
        return user;
    }

    /**
     * A forum's folder holds topics, so a user monitors a forum from the forums list, its topics list shows the
     * monitor buttons, the list's Who monitors lists him, a new topic is mailed to him, and none after Stop monitoring.
     */
    @Test
    public void aUserMonitorsAForumFromTheForumsListAndIsMailedItsNewTopicsUntilHeStops() throws Exception {
        createForum("News", "NO", "false");
        String forum = mProject + "/discussion.news";
        String user = memberWithRole("fmon", "Readers", "discussion_view__wildcard__wildcard");
        java.util.Map<String, String> admin = new java.util.LinkedHashMap<String, String>(mCookies);
        logIn(user, "Passw0rd!" + user);
        java.util.Map<String, String> monitor = new java.util.LinkedHashMap<String, String>(mCookies);
        String mail = user + "@localhost.localdomain";
        try {
            // The forums path without /sf is the _submitterURL that the list's form posts.
            String forums = "/discussion/do/listForums/" + mProject + "/discussion";
            String list = call("/sf" + forums);
            String id = list.replaceFirst("(?s).*name=\"_listItem\" value=\"(forum\\d+)\">.*", "$1");
            String select = "/sf/discussion/do/selectForums/" + mProject + "/discussion";
            call(select, "_submitterURL", forums, "_listItem", id, "sfsubmit", "Monitor");
            assertTrue(follow().contains(text("common", "monitor.items.message.success", 1)));
            String topics = call("/sf/discussion/do/listTopics/" + forum);
            // The topics list offers the monitor drop-down and shows no exception text.
            assertTrue(topics, topics.contains("id=\"monitorDropdown\"") && !topics.contains("Exception"));
            // The Who monitors URL is built as the list's script does, its prefix plus the forum's
            // id.
            String who = list.replaceFirst("(?s).*location = '([^']+)' \\+ i\\.value;.*", "$1") + id;
            assertTrue(who, call(who).contains("<td>" + user + "</td>"));
            MailIT.takeMails(mail);
            mCookies.clear();
            mCookies.putAll(admin);
            // The topic comes from the super user's session, not from the monitoring user.
            createTopic("discussion.news", "Release dates", "soon", "");
            java.util.List<String> mails = new java.util.ArrayList<String>();
            for (int i = 0; i < 20 && mails.isEmpty(); i++) {
                Thread.sleep(500);
                mails.addAll(MailIT.takeMails(mail));
            }
            assertTrue(mails.toString(), mails.stream().anyMatch(m -> m.contains("Release dates")));
            mCookies.clear();
            mCookies.putAll(monitor);
            // Stop monitoring is posted in the monitoring user's own session, whose cookies were
            // copied after his login.
            call(select, "_submitterURL", forums, "_listItem", id, "sfsubmit", "UnMonitor");
            assertTrue(follow().contains(text("common", "unmonitor.items.message.success", 1)));
            mCookies.clear();
            mCookies.putAll(admin);
            createTopic("discussion.news", "Quiet news", "none", "");
            // A fixed 5 second wait gives a mail time to arrive before the box must be empty.
            Thread.sleep(5000);
            assertTrue(MailIT.takeMails(mail).isEmpty());
        } finally {
            mCookies.clear();
            mCookies.putAll(admin);
            JsonApiIT.remove(user);
        }
    }

    /** The planning folder page's status filter chosen is read back at the next login, under the key it was saved with. */
    @Test
    public void theStatusFilterChosenIsKeptAtTheNextLogin() throws Exception {
        createPlanningFolder("planning", "Sprint A", "", "");
        String folder = mProject + "/planning.sprint_a";
        for (String[] choice : new String[][] {{"SHOW_ALL", "FILTER_ACTIVE"}, {"FILTER_ACTIVE", "SHOW_ALL"}}) {
            call("/sf/planning/do/filterOnStatusPlanningFolder/" + folder, "statusFilter", choice[0], "fromUrlKey", "");
            // Each pass logs in anew, so the choice is read back from what was saved, not from the
            // session.
            logIn("scmadmin", scmadminPassword());
            String page = call("/sf/planning/do/viewPlanningFolder/" + folder);
            assertTrue(page, page.contains("<option value=\"" + choice[0] + "\" selected>") && page.contains("<option value=\"" + choice[1] + "\">"));
        }
    }

    /**
     * The status filter is kept per project: All chosen in one project and Active in another, each project
     * shows its own choice in that login and at the next ones, whichever is opened first.
     */
    @Test
    public void eachProjectKeepsItsOwnStatusFilterChoice() throws Exception {
        String[] folders = new String[2];
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                // The second project replaces mProject, and logInToANewProject logs in anew, so
                // each choice is made in its own project.
                logInToANewProject();
            }
            createPlanningFolder("planning", "Sprint A", "", "");
            folders[i] = mProject + "/planning.sprint_a";
            call("/sf/planning/do/filterOnStatusPlanningFolder/" + folders[i], "statusFilter", i == 0 ? "SHOW_ALL" : "FILTER_ACTIVE", "fromUrlKey", "");
        }
        for (int login = 0; login < 3; login++) {
            if (login > 0) {
                // Login 0 is the session in which the choices were made; logins 1 and 2 are new
                // ones.
                logIn("scmadmin", scmadminPassword());
            }
            // the login of the choices and the next open the second project first, the last the first project first
            for (int i : login == 2 ? new int[] {0, 1} : new int[] {1, 0}) {
                String page = call("/sf/planning/do/viewPlanningFolder/" + folders[i]);
                assertTrue(login + " " + page, page.contains("<option value=\"" + (i == 0 ? "SHOW_ALL" : "FILTER_ACTIVE") + "\" selected>"));
            }
        }
    }

    /**
     * Beside Reject, the pending list and a pending post's view lead to the page that rejects the post with a
     * comment; each post leaves the approval list and its poster is mailed the comment; a post approved meanwhile is not.
     */
    @Test
    public void aModeratorRejectsWithACommentFromThePendingListAndFromAPendingPostsView() throws Exception {
        createForum("Strict", "NO", "true");
        String forum = mProject + "/discussion.strict";
        // The role may view and post, so the member can make the topics that wait for approval.
        String user = memberWithRole("rjc", "Posters", "discussion_view__wildcard__wildcard",
            "discussion_participate__wildcard__wildcard");
        java.util.Map<String, String> admin = new java.util.LinkedHashMap<String, String>(mCookies);
        String mail = user + "@localhost.localdomain";
        try {
            logIn(user, "Passw0rd!" + user);
            createTopic("discussion.strict", "Spam one", "text", "");
            createTopic("discussion.strict", "Spam two", "text", "");
            createTopic("discussion.strict", "Fine", "text", "");
            mCookies.clear();
            mCookies.putAll(admin);
            moderate(forum, call("/sf/global/do/viewUser/scmadmin").replaceAll("(?s).*<span id=\"userId\">([^<]+)</span>.*", "$1"));
            String topics = follow();
            // The three topics are pending once the super user moderates.
            assertTrue(topics, topics.contains(text("discussion", "list_topics.awaiting_approval") + " (3)"));
            MailIT.takeMails(mail);
            // linkTitled takes the last link titled Spam two on the pending list, which opens that
            // post's view.
            String view = call(linkTitled(topics, "Spam two"));
            // a row of the pending list, the title of a post's view
            String[][] pending = {{topics, "viewDetailedPost/[^\"]+\">Spam one<"}, {view, "postTitle\">Spam two<"},
                {topics, "viewDetailedPost/[^\"]+\">Fine<"}};
            for (int i = 0; i < 3; i++) {
                // After each row's title, the reluctant .*? takes the first rejectComment link
                // that follows it.
                String link = pending[i][0].replaceFirst("(?s).*?" + pending[i][1] + ".*?href=\"(/sf/discussion/do/rejectComment/[^\"]+)\".*", "$1");
                assertTrue(pending[i][0], link.startsWith("/sf/discussion/do/rejectComment/"));
                // The link's "&" is written &amp; in the page and is read as a browser reads it.
                String form = call(link.replace("&amp;", "&"));
                if (i == 2) {
                    // Fine is approved after its reject form was opened, so posting that form is
                    // refused with the approve or reject failure message.
                    call(topics.replaceFirst("(?s).*?" + pending[i][1] + ".*?href=\"(/sf/discussion/do/approvePost/[^\"]+)\".*", "$1"));
                }
                // The form's action, its hidden topicIds and its button's value are read from the
                // reject page and posted back with the comment.
                String done = call(form.replaceFirst("(?s).*<form action=\"([^\"]+)\" method=\"post\" id=\"rejectCommentForm\">.*", "$1"),
                    "topicIds", form.replaceFirst("(?s).*name=\"topicIds\" value=\"([^\"]*)\".*", "$1"), "comment", "Off topic " + i,
                    "sfsubmit", form.replaceFirst("(?s).*<button type=\"submit\" name=\"sfsubmit\" value=\"([^\"]+)\">.*", "$1"));
                assertTrue(done, done.contains(i == 2 ? text("discussion", "list_topics.message.approvereject.fail")
                    : text("discussion", "list_topics.message.reject.success", "1")));
            }
            topics = call("/sf/discussion/do/listTopics/" + forum);
            assertTrue(topics, topics.contains(text("discussion", "list_topics.awaiting_approval") + " (0)")
                && !topics.contains(">Spam") && topics.contains(">Fine</a>"));
            java.util.List<String> mails = new java.util.ArrayList<String>();
            // At most 20 reads, the first at once and the rest 500 ms apart, until both rejection
            // mails have come.
            for (int i = 0; i < 20 && mails.size() < 2; i++) {
                Thread.sleep(i == 0 ? 0 : 500);
                mails.addAll(MailIT.takeMails(mail));
            }
            String all = String.join("\n", mails);
            assertTrue(all, all.contains("Off topic 0") && all.contains("Off topic 1"));
        } finally {
            mCookies.clear();
            mCookies.putAll(admin);
            JsonApiIT.remove(user);
        }
    }
}
