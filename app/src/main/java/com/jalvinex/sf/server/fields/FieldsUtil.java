package com.jalvinex.sf.server.fields;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.types.ObjectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds fields classes by class name or by type string, keeps their schemas, and splits field paths
 * into their segments.
 */
public final class FieldsUtil {

    /** Opens the parameter of a link in a field path, e.g. "relationshipUser[ArtifactAssignment]". */
    public static final char PARAMETER_START = '[';

    /** Closes the parameter of a link in a field path. */
    public static final char PARAMETER_END = ']';

    /** Every fields class whose table can root a field path. */
    private static final String[] FIELDS_CLASSES = {
        "FolderPreferenceFields",
        "categorization.CategoryFields",
        "categorization.CategoryLinkFields",
        "discussion.ForumFields",
        "discussion.MimePartFields",
        "discussion.ModeratorFields",
        "discussion.PostFields",
        "discussion.TopicFields",
        "discussion.TrustedUserFields",
        "docman.DocumentFields",
        "docman.DocumentFolderFields",
        "docman.DocumentMultiSelectFields",
        "docman.DocumentReviewFields",
        "docman.DocumentVersionFields",
        "frs.FrsFileFields",
        "frs.PackageFields",
        "frs.ReleaseFields",
        "linkedapplication.LinkedApplicationFields",
        "news.NewsPostFields",
        "page.PageFields",
        "planning.PlanningFolderFields",
        "planning.PlanningFolderStatsSnapshotsFields",
        "pluggable.LinkPluggableComponentFields",
        "pluggable.PluggableComponentFields",
        "pluggable.PluggablePrefixAssociationComponentFields",
        "pluggable.PluggableRecentAccessObjectFields",
        "scm.AuthorizedKeysFields",
        "scm.CommitFields",
        "scm.RepositoryFields",
        "scm.ScmFileFields",
        "scm.ScmFileVersionFields",
        "search.SearchOrFilterFieldFields",
        "search.SearchOrFilterFields",
        "sfmain.AncestorProjectFields",
        "sfmain.AttachmentFields",
        "sfmain.AuditChangeFields",
        "sfmain.AuditEntryFields",
        "sfmain.ChangeFields",
        "sfmain.ChangePreferenceFields",
        "sfmain.ChangeTransactionFields",
        "sfmain.CommentFields",
        "sfmain.CustomEventHandlerFields",
        "sfmain.DigestEntryFields",
        "sfmain.ExternalSystemFields",
        "sfmain.FieldDefaultUserFields",
        "sfmain.FieldFields",
        "sfmain.FieldValueFields",
        "sfmain.FolderFields",
        "sfmain.GroupFields",
        "sfmain.GroupMembershipFields",
        "sfmain.GroupMonitoringSubscriptionFields",
        "sfmain.GuestMonitoringSubscriptionFields",
        "sfmain.ItemFields",
        "sfmain.ItemRankFields",
        "sfmain.MonitoringSubscriptionExceptionFields",
        "sfmain.MonitoringSubscriptionFields",
        "sfmain.ObjectTypeFields",
        "sfmain.OperationClusterFields",
        "sfmain.PreferenceFields",
        "sfmain.ProjectActivityFields",
        "sfmain.ProjectFields",
        "sfmain.ProjectMembershipFields",
        "sfmain.ProjectMembershipRequestFields",
        "sfmain.RecentAccessFields",
        "sfmain.RelationshipFields",
        "sfmain.RequestFields",
        "sfmain.RequestNamedValueFields",
        "sfmain.RoleDefaultUserClassFields",
        "sfmain.RoleFields",
        "sfmain.RoleGroupFields",
        "sfmain.RoleOperationFields",
        "sfmain.RolePathFields",
        "sfmain.RoleUserFields",
        "sfmain.StoredFileFields",
        "sfmain.UserFields",
        "sfmain.UserLicenseFields",
        "sfmain.UserLoginFields",
        "statistics.ArtifactStatisticFields",
        "statistics.DocumentStatisticFields",
        "statistics.FrsStatisticFields",
        "statistics.ProjectStatisticFields",
        "statistics.TaskStatisticFields",
        "tag.TagArtifactMappingFields",
        "tag.TagFields",
        "taskmgr.TaskAppFolderFields",
        "taskmgr.TaskFields",
        "taskmgr.TaskGroupFields",
        "tracker.ArtifactFields",
        "tracker.ArtifactMultiselectFields",
        "tracker.AutoAssignFields",
        "tracker.TrackerFields",
        "wiki.WikiPageFields",
        "wiki.WikiPageReferenceFields",
        "wiki.WikiPageVersionFields",
    };

    private static final Map<Class<?>, TableSchema> smSchemas = new HashMap<Class<?>, TableSchema>();

    /** Fields classes by lower-cased type string; filled on first use. */
    private static Map<String, Class<? extends AbstractFields>> smByTypeString;

    private FieldsUtil() {
    }

    /**
     * Creates the root fields of a fields class.
     *
     * @param className the fully qualified name of a fields class, as object types name it
     * @return a new instance of that class
     */
    public static AbstractFields getFields(String className) {
        try {
            return (AbstractFields) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SfSystemException("Cannot create fields class " + className, e);
        } catch (ClassCastException e) {
            throw new SfSystemException(className + " is not a fields class", e);
        }
    }

    /**
     * @param fieldsClass a fields class
     * @return the schema the class describes
     */
    public static TableSchema getSchema(Class<? extends AbstractFields> fieldsClass) {
        synchronized (smSchemas) {
            TableSchema schema = smSchemas.get(fieldsClass);
            if (schema == null) {
                schema = new TableSchema();
                newInstance(fieldsClass).describe(schema);
                smSchemas.put(fieldsClass, schema);
            }
            return schema;
        }
    }

    /**
     * Finds the fields class whose table roots field paths with the given type string. The known
     * fields classes are matched first, ignoring case; other type strings are looked up as object
     * types, which name their fields class.
     *
     * @param typeString a type string, e.g. "Tracker.Artifact"
     * @return the fields class
     */
    public static Class<? extends AbstractFields> getFieldsClass(String typeString) {
        Class<? extends AbstractFields> fieldsClass = getTypeStringMap().get(typeString.toLowerCase());
        if (fieldsClass != null) {
            return fieldsClass;
        }
        ObjectType objectType = ObjectType.findObjectType(typeString);
        if (objectType == null || objectType.getFieldsClassName() == null) {
            throw new SfSystemException("No fields class for type " + typeString);
        }
        return getFields(objectType.getFieldsClassName()).getClass();
    }

    /**
     * Splits a field path into its segments. The type string of the root table makes up the first
     * two segments; a link parameter may itself contain separators.
     *
     * @param path a field path, e.g. "Tracker.Artifact.relationshipUser[ArtifactAssignment].username"
     * @return the segments, e.g. "Tracker", "Artifact", "relationshipUser[ArtifactAssignment]", "username"
     */
    public static List<String> splitPath(String path) {
        List<String> segments = new ArrayList<String>();
        StringBuilder segment = new StringBuilder();
        boolean inParameter = false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == PARAMETER_START) {
                inParameter = true;
            } else if (c == PARAMETER_END) {
                inParameter = false;
            }
            if (c == AbstractFields.SEPARATOR && !inParameter) {
                segments.add(segment.toString());
                segment.setLength(0);
            } else {
                segment.append(c);
            }
        }
        segments.add(segment.toString());
        return segments;
    }

    private static synchronized Map<String, Class<? extends AbstractFields>> getTypeStringMap() {
        if (smByTypeString == null) {
            Map<String, Class<? extends AbstractFields>> map = new HashMap<String, Class<? extends AbstractFields>>();
            for (String name : FIELDS_CLASSES) {
                Class<? extends AbstractFields> fieldsClass = loadFieldsClass(
                    FieldsUtil.class.getPackage().getName() + "." + name);
                map.put(getSchema(fieldsClass).getTypeString().toLowerCase(), fieldsClass);
            }
            smByTypeString = map;
        }
        return smByTypeString;
    }

    private static Class<? extends AbstractFields> loadFieldsClass(String className) {
        try {
            return Class.forName(className).asSubclass(AbstractFields.class);
        } catch (ClassNotFoundException e) {
            throw new SfSystemException("Missing fields class " + className, e);
        }
    }

    private static AbstractFields newInstance(Class<? extends AbstractFields> fieldsClass) {
        try {
            return fieldsClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SfSystemException("Cannot create fields class " + fieldsClass.getName(), e);
        }
    }
}
