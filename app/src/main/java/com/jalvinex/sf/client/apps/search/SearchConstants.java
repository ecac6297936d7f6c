/*
 * Builds two lookup tables once, when the class is loaded. SEARCHABLE_APPLICATIONS is filled
 * first, mapping each name to an unmodifiable list of object types. licenseMap is then built from
 * it, each license getting an ordered subset of those same entries. The order in the static block
 * is required, because applications reads SEARCHABLE_APPLICATIONS while it builds each license's
 * map. A name read before it is put there would map to null.
 */
package com.jalvinex.sf.client.apps.search;

import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.CommitType;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.NewsApplication;
import com.jalvinex.sf.server.types.NewsPostType;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.ScmApplication;
import com.jalvinex.sf.server.types.TaskGroupType;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserType;
import com.jalvinex.sf.server.types.WikiApplication;
import com.jalvinex.sf.server.types.WikiPageType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The applications the search covers. Each is known by a name ("Project", "User", "Page" or an
 * application name such as "Tracker") and maps to the object types searched for it. An
 * application whose first type is an SCM type ("Scm....") is also searched with the code search.
 */
public final class SearchConstants {

    /** The searchable applications: name to the object types searched. */
    public static final Map<String, List<ObjectType>> SEARCHABLE_APPLICATIONS =
            new ConcurrentHashMap<String, List<ObjectType>>();

    /**
     * License type name ({@link LicenseType}) to the searchable applications a user holding that
     * license may search, in the form of {@link #SEARCHABLE_APPLICATIONS}. Every license type has
     * an entry. The applications follow the licenses the services of the application require.
     */
    public static final Map<String, Map<String, List<ObjectType>>> licenseMap;

    /**
     * Three keys that name object kinds rather than applications. They are used both in the first
     * puts and in the base array, so the two always match.
     */
    private static final String PROJECT = "Project";
    private static final String USER = "User";
    private static final String PAGE = "Page";

    static {
        // The type order in each list is the order of the arguments to types. For example, the
        // tracker entry lists artifacts before trackers.
        SEARCHABLE_APPLICATIONS.put(PROJECT, types(ProjectType.getType()));
        SEARCHABLE_APPLICATIONS.put(USER, types(UserType.getType()));
        SEARCHABLE_APPLICATIONS.put(PAGE, types(PageType.getType()));
        SEARCHABLE_APPLICATIONS.put(NewsApplication.getName(), types(NewsPostType.getType()));
        SEARCHABLE_APPLICATIONS.put(TrackerApplication.getName(), types(ArtifactType.getType(), TrackerType.getType()));
        SEARCHABLE_APPLICATIONS.put(TaskMgrApplication.getName(), types(TaskType.getType(), TaskGroupType.getType()));
        // The file release entry covers packages, releases and files, so one application name can
        // stand for three object types.
        SEARCHABLE_APPLICATIONS.put(FrsApplication.getName(),
                types(PackageType.getType(), ReleaseType.getType(), FrsFileType.getType()));
        SEARCHABLE_APPLICATIONS.put(ScmApplication.getName(), types(CommitType.getType()));
        SEARCHABLE_APPLICATIONS.put(DocManApplication.getName(),
                types(DocumentType.getType(), DocumentFolderType.getType()));
        SEARCHABLE_APPLICATIONS.put(WikiApplication.getName(), types(WikiPageType.getType()));
        SEARCHABLE_APPLICATIONS.put(DiscussionApplication.getName(),
                types(ForumType.getType(), TopicType.getType(), PostType.getType()));

        // the applications of every license (categories are searched on their own page, sfmain's searchCategories)
        String[] base = { PROJECT, USER, PAGE, NewsApplication.getName() };
        // A plain HashMap, so license lookups have no order. Only the maps inside it keep an
        // order.
        Map<String, Map<String, List<ObjectType>>> licenses = new HashMap<String, Map<String, List<ObjectType>>>();
        // ALM gets the four base names plus seven more, 11 in all, which is every entry put above.
        licenses.put(LicenseType.ALM.toString(), applications(base, TrackerApplication.getName(),
                TaskMgrApplication.getName(), FrsApplication.getName(), ScmApplication.getName(),
                DocManApplication.getName(), WikiApplication.getName(), DiscussionApplication.getName()));
        licenses.put(LicenseType.SCM.toString(), applications(base, FrsApplication.getName(),
                ScmApplication.getName(), WikiApplication.getName(), DiscussionApplication.getName()));
        licenses.put(LicenseType.VC.toString(), applications(base, FrsApplication.getName(),
                ScmApplication.getName()));
        // DEVOPS gets the base four plus file releases, five entries.
        licenses.put(LicenseType.DEVOPS.toString(), applications(base, FrsApplication.getName()));
        licenses.put(LicenseType.TRACKERS.toString(), applications(base, TrackerApplication.getName(),
                FrsApplication.getName()));
        licenses.put(LicenseType.COLLABORATION.toString(), applications(base, DocManApplication.getName(),
                WikiApplication.getName(), DiscussionApplication.getName()));
        // FORGEIQ and ANY get only the four base entries.
        licenses.put(LicenseType.FORGEIQ.toString(), applications(base));
        licenses.put(LicenseType.ANY.toString(), applications(base));
        // The outer map is wrapped here, and the inner maps and lists are already unmodifiable, so
        // nothing reached through licenseMap can be changed.
        licenseMap = Collections.unmodifiableMap(licenses);
    }

    /**
     * Only static tables live here, so the class cannot be instantiated.
     */
    private SearchConstants() {
    }

    /**
     * Varargs creates a new array for each call. The list is a fixed-size view of that array, made
     * read-only by the wrapper.
     */
    private static List<ObjectType> types(ObjectType... types) {
        return Collections.unmodifiableList(Arrays.asList(types));
    }

    /**
     * LinkedHashMap keeps insertion order: the base names first, then the extras. For example,
     * TRACKERS yields Project, User, Page, News, Tracker, Frs. A repeated name keeps its first
     * position and only has its value overwritten.
     */
    private static Map<String, List<ObjectType>> applications(String[] base, String... more) {
        Map<String, List<ObjectType>> applications = new LinkedHashMap<String, List<ObjectType>>();
        for (String name : base) {
            // The same list objects are copied by reference. A later put that replaces an entry in
            // SEARCHABLE_APPLICATIONS is not seen in licenseMap, since each license map holds the
            // old list.
            applications.put(name, SEARCHABLE_APPLICATIONS.get(name));
        }
        for (String name : more) {
            applications.put(name, SEARCHABLE_APPLICATIONS.get(name));
        }
        // Wrapped so that callers cannot add or remove applications for a license.
        return Collections.unmodifiableMap(applications);
    }
}
