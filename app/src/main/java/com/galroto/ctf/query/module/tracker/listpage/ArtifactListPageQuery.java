/*
 * Builds and post-processes a JPA criteria query that lists the non-deleted items of one tracker
 * folder as ArtifactData, returning only the columns the caller names. The static create method
 * constructs the query and passes selections, filters, sort keys and result preference to the
 * inherited initialize. The overrides validate, prepareSelections and processResults check names,
 * build roots, joins and columns, and then map rows. Names are classified into item, artifact,
 * list-of-values, special and per-tracker flex groups, and each group decides both how its column
 * is selected and how its value is written into the data object. Values the criteria query does
 * not fetch (releases, planning-folder and team paths, monitoring, tags, multiselect and user flex
 * fields) are loaded afterwards by extra named or native queries keyed by artifact id and attached
 * in one pass.
 */
package com.galroto.ctf.query.module.tracker.listpage;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.dataobject.field.FieldType;
import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.query.AbstractQuery;
import com.galroto.ctf.query.QueryUtil;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.AbstractFilter;
import com.galroto.ctf.query.filter.Filterable;
import com.galroto.ctf.query.filter.combiner.Or;
import com.galroto.ctf.relationship.model.Relationship;
import com.galroto.ctf.relationship.model.RelationshipType;
import com.galroto.ctf.server.user.jpa.JPAUser;
import com.galroto.ctf.tracker.artifact.model.Artifact;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;

/**
 * Instances are single-use: the roots, the flex-name lists and the field groups are filled while
 * the query is initialized and are then read again when the raw rows are processed.
 */
public class ArtifactListPageQuery extends AbstractQuery<ArtifactData> {

    /**
     * Placeholder stored for a list-of-values column with no real choice. Category, group,
     * customer and dropdown flex values equal to it are written to the data object as an empty
     * string instead.
     */
    private static final String FIELD_NONE_VALUE = "---";

    /**
     * May be empty unless monitoring is selected. In that case prepareSelections throws, and
     * otherwise the value is bound as the user parameter of the monitoring subscription query.
     */
    private final String currentUserId;
    /**
     * Mandatory folder id. It restricts the main query to items of this folder, scopes the
     * flex-field lookup and selects which team hierarchy is loaded.
     */
    private final String trackerId;

    //list of all the fields which can be specified in the selections list
    public enum SupportedField {

        ID("id"),
        TITLE("title"),
        DESCRIPTION("description"),
        NAME("name"),
        VERSION("version"),
        PRIORITY("priority"),
        STATUS("status"),
        /**
         * Never a selection of its own in prepareSelections; it labels the extra column added
         * right after status, which holds the status value class.
         */
        STATUS_CLASS("statusClass"),
        CATEGORY("category"),
        CUSTOMER("customer"),
        GROUP("group"),
        TEAM("team"),
        PLANNING_FOLDER("planningFolder"),
        RESOLVED_IN_RELEASE("resolvedInRelease"),
        REPORTED_IN_RELEASE("reportedInRelease"),
        ASSIGNED_TO("assignedTo"),
        CREATED_BY("createdBy"),
        LAST_MODIFIED_BY("lastModifiedBy"),
        ACTUAL_EFFORT("actualEffort"),
        REMAINING_EFFORT("remainingEffort"),
        ESTIMATED_EFFORT("estimatedEffort"),
        POINTS("points"),
        AUTOSUMMING_POINTS("autoSummingPoints"),
        AUTOSUMMING("autosumming"),
        CLOSE_DATE("closeDate"),
        DATE_CREATED("dateCreated"),
        DATE_LAST_MODIFIED("dateLastModified"),
        MONITORING("monitoring"),
        TAGS("tags");

        /**
         * External field name used in selections, filters and sorts. For item and artifact columns
         * it is also the entity attribute passed to Root.get and the suffix of the ArtifactData
         * setter found by setPropertyValue.
         */
        private String name;

        SupportedField(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "SupportedField{" +
                    "name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * Per-query classification of field names. The four static lists are fixed and shared;
     * groupAll and groupFlexFieldsMap belong to the instance, so each query only learns the flex
     * fields of its own tracker.
     */
    private static class FieldGroup {

        private FieldGroup() {
            // Seeds the set with every enum name in declaration order, statusClass included, so
            // those names pass validation without a database call. Flex names are appended later
            // by populateFlexFields.
            Arrays.asList(SupportedField.values()).forEach(field -> groupAll.add(field.getName()));
        }

        /**
         * Includes the fields present in the Item table.
         */
        private static final List<String> GROUP_ITEM_FIELDS = Collections.unmodifiableList( Arrays.asList(
                SupportedField.ID.getName(),
                SupportedField.TITLE.getName(),
                SupportedField.NAME.getName(),
                SupportedField.DATE_CREATED.getName(),
                SupportedField.DATE_LAST_MODIFIED.getName(),
                SupportedField.VERSION.getName()
                                                                                                      ));

        /**
         * Includes the fields present in the Artifact table.
         */
        private static final List<String> GROUP_ARTIFACT_FIELDS = Collections.unmodifiableList( Arrays.asList(
                SupportedField.DESCRIPTION.getName(),
                SupportedField.PRIORITY.getName(),
                SupportedField.ACTUAL_EFFORT.getName(),
                SupportedField.REMAINING_EFFORT.getName(),
                SupportedField.ESTIMATED_EFFORT.getName(),
                SupportedField.POINTS.getName(),
                SupportedField.AUTOSUMMING_POINTS.getName(),
                SupportedField.AUTOSUMMING.getName(),
                SupportedField.CLOSE_DATE.getName()
                                                                                                                     ));

        /**
         * Includes all the system predefined fields which are LOVs and whose query result
         * must be looked only at the <em>FieldValue</em> object.
         */
        private static final List<String> GROUP_SYSTEM_LOV_FIELDS = Collections.unmodifiableList( Arrays.asList(
                SupportedField.STATUS.getName(),
                SupportedField.CATEGORY.getName(),
                SupportedField.CUSTOMER.getName(),
                SupportedField.GROUP.getName()
                                                                                                               ));

        /**
         * System fields having special logic for handling query execution. The processing involved for getting
         * the data for these fields from DB and ordering it in the required format to build the data object
         * differs from the rest of the system fields. Hence these are put into a different category. More information
         * can be found on the target code to handle the below fields.
         */
        private static final List<String> GROUP_SPECIAL_FIELDS = Collections.unmodifiableList( Arrays.asList(
                SupportedField.TEAM.getName(),
                SupportedField.PLANNING_FOLDER.getName(),
                SupportedField.RESOLVED_IN_RELEASE.getName(),
                SupportedField.REPORTED_IN_RELEASE.getName(),
                SupportedField.ASSIGNED_TO.getName(),
                SupportedField.CREATED_BY.getName(),
                SupportedField.LAST_MODIFIED_BY.getName(),
                SupportedField.MONITORING.getName(),
                SupportedField.TAGS.getName()
                                                                                                                  ));

        /**
         * Empty until populateFlexFields runs, so the flex branches of prepareSelections and
         * processResults match nothing when every requested name is built in. Each load replaces
         * the map as a whole rather than merging into it.
         */
        private Map<String, FieldData> groupFlexFieldsMap = Collections.EMPTY_MAP;

        /**
         * Lookup set used by validate for selections, filters and sort keys. Being a set,
         * re-adding a flex name on a second load leaves it unchanged.
         */
        private Set<String> groupAll = new LinkedHashSet<>();

        /**
         * Runs the named query for the tracker's flexible fields, adds each field name to groupAll
         * and indexes the FieldData by name. validate only calls it when it meets an unknown name,
         * and it can run more than once per query (once per unknown name), each time rebuilding
         * the map from fresh results.
         */
        private void populateFlexFields(final EntityManager entityManager,
                                        final String trackerId) {
            Query query = entityManager.createNamedQuery("Field.findFlexibleFieldsByFolderId");
            query.setParameter("folderId", trackerId);
            List<FieldData> flexFields = (List<FieldData>)query.getResultList();

            Map<String, FieldData> flexFieldMap = new HashMap<>();

            flexFields.forEach( field -> {
                groupAll.add(field.getName());
                flexFieldMap.put(field.getName(), field);
            });

            // Read-only wrapper; prepareSelections and processResults look up display type and
            // member name through it.
            groupFlexFieldsMap = Collections.unmodifiableMap(flexFieldMap);
        }
    }


    /**
     * Created in the constructor, so validate can consult and extend it before any selection is
     * built.
     */
    private final FieldGroup fieldGroup;

    //variable to hold the artifact root in the query. It is initialized
    //during the query init.
    private Root<Artifact> artifactRoot = null;

    //variable to hold the item root in the query. It is initialized
    //during the query init.
    private Root<Item> itemRoot = null;

    //holds the custom multiselect fields if any that are included in the
    //select query
    private List<String> selectedFlexMultiselectFieldNames = new ArrayList<>();

    //holds the custom users fields if any that are included in the
    //select query
    private List<String> selectedFlexUserFieldNames = new ArrayList<>();

    /**
     * Private, so create is the way in from outside the class. An empty tracker id is rejected
     * before the base query or the field groups exist; the current user id is only checked later,
     * and only if monitoring is selected.
     */
    private ArtifactListPageQuery(EntityManager entityManager, String trackerId, String currentUserId) {
        super(entityManager);

        if(StringUtil.isEmpty(trackerId)) {
            throw new IllegalArgumentException("Tracker id is mandatory : " + trackerId);
        }
        this.trackerId = trackerId;
        this.currentUserId = currentUserId;
        fieldGroup = new FieldGroup();
    }

    /**
     * Callers outside this class receive the query only after initialize has returned, so any
     * validation failure surfaces from this call as an IllegalArgumentException.
     */
    public static ArtifactListPageQuery create(final EntityManager entityManager,
                                               final String trackerId,
                                               final String currentUserId,
                                               final List<String> selectedFields,
                                               final List<Filterable> filterables,
                                               final List<SortBy> sortByFields,
                                               final ResultPreference resultPreference) {

        final ArtifactListPageQuery query = new ArtifactListPageQuery(entityManager, trackerId, currentUserId);
        query.initialize(selectedFields, filterables, sortByFields, resultPreference);

        return query;
    }

    @Override
    protected void validate(List<String> selectedFields, List<Filterable> filterables, List<SortBy> sortByFields) {
        // Selection needs at least two names, one of which is id. For example ["id"] fails on
        // size, ["title","status"] fails because id is absent, and ["id","title"] passes. A null
        // list also fails here rather than with a NullPointerException.
        if(selectedFields == null
                || selectedFields.isEmpty()
                || selectedFields.size() < 2
                || !selectedFields.contains(SupportedField.ID.getName())) {
            throw new IllegalArgumentException("You must select atleast two columns and one of them must be ID");
        }

        // Each name must be built in or a flex field of this tracker. The first unknown name
        // triggers a flex load and a second check. For example "severityX" is fetched as a tracker
        // field and passes if the tracker defines it, otherwise it throws with that name.
        selectedFields.forEach(field -> {
            if(!fieldGroup.groupAll.contains(field)) {
                //it could be a custom field at run time. Attempt creation of custom field groups and perform the
                //check again
                fieldGroup.populateFlexFields(entityManager, trackerId);

                //perform check again
                if(!fieldGroup.groupAll.contains(field)) {
                    throw new IllegalArgumentException("Unknown field specified for selection : " + field);
                }
            }
        });

        //filter validations
        if(filterables != null) {
            // Plain filters are checked by their field name, and an Or combiner has each of its
            // sub-filters checked. Any other Filterable kind is not examined here, and a null
            // filter list skips this step.
            filterables.forEach(filterable -> {
                if(filterable instanceof AbstractFilter) {
                    String fieldName = ((AbstractFilter)filterable).getFieldName();
                    validateFilterField(fieldName);
                } else if(filterable instanceof Or) {
                    Or combiner = (Or) filterable;
                    Arrays.asList(combiner.getSubFilters()).forEach( filter -> {
                        validateFilterField(filter.getFieldName());
                    });
                }
            });
        }

        //sort validations
        if(sortByFields != null) {
            // Reported-in and resolved-in release names are refused as sort keys because
            // prepareSelections gives them no release column, only the artifact id. Every other
            // sort name goes through the same lazy flex lookup used for selections.
            sortByFields.forEach( sortBy -> {
                if(sortBy.getFieldName().equals(SupportedField.REPORTED_IN_RELEASE.getName())
                        || sortBy.getFieldName().equals(SupportedField.RESOLVED_IN_RELEASE.getName())) {
                    throw new IllegalArgumentException("Sorting by " + sortBy.getFieldName() + " is not supported");
                }
                if(!fieldGroup.groupAll.contains(sortBy.getFieldName())) {
                    //it could be a custom field at run time. Attempt creation of custom field groups and perform the
                    //check again
                    fieldGroup.populateFlexFields(entityManager, trackerId);

                    //perform check again
                    if(!fieldGroup.groupAll.contains(sortBy.getFieldName())) {
                        throw new IllegalArgumentException("Unknown field specified for sorting : " + sortBy.getFieldName());
                    }
                }
            });
        }
    }

    /**
     * Same two-step check as selections. A null name is not in the set, so it also triggers a flex
     * load and then throws with "null" in the message.
     */
    private void validateFilterField(final String fieldName) {
        if(!fieldGroup.groupAll.contains(fieldName)) {
            //check for custom fields again
            fieldGroup.populateFlexFields(entityManager, trackerId);

            //perform check again
            if(!fieldGroup.groupAll.contains(fieldName)) {
                throw new IllegalArgumentException("Unknown field specified for filtering : " + fieldName);
            }
        }
    }

    /**
     * Based on the selected fields, prepares the required selections. During the selections preparation,
     * it will also populate the transient collection mapping the requested field names and the expression/paths
     * in the selections list used for generating the query.
     */
    @Override
    protected void prepareSelections(final List<String> selectedFields) {
        // Two roots make a cross product of Artifact and Item. The first where clause below
        // narrows it to pairs sharing an id, so each artifact pairs with its own item row.
        artifactRoot = criteriaQuery.from(Artifact.class);
        itemRoot = criteriaQuery.from(Item.class);

        // Joins artifact to item by id, drops deleted items and keeps only items whose folder is
        // this tracker. Every later root is joined through additional equality clauses in the same
        // list.
        queryWhereClauses.add(criteriaBuilder.equal(artifactRoot.get(SupportedField.ID.getName()), itemRoot.get(SupportedField.ID.getName())));
        queryWhereClauses.add(criteriaBuilder.equal(itemRoot.get("deleted"), false));
        queryWhereClauses.add(criteriaBuilder.equal(itemRoot.get("folder").get("id"), trackerId));

        // Branch order matters: id is tested before the generic item group, and special fields are
        // handled last. Columns are registered in the order of selectedFields, and processResults
        // reads rows using that same order.
        selectedFields.forEach(field -> {

            //item fields
            if(FieldGroup.GROUP_ITEM_FIELDS.contains(field) && !SupportedField.ID.getName().equals(field)) {
                Path tempPath = itemRoot.get(field);
                updatePath(field, tempPath, tempPath, tempPath);
            } else if(SupportedField.ID.getName().equals(field)) {
                Path tempPath = itemRoot.get(field);
                // Unlike other item columns, id passes an integer expression built by QueryUtil
                // from the id path as the last argument to updatePath, while the path itself fills
                // the other two slots.
                updatePath(field, tempPath, tempPath, QueryUtil.getIntegerExpression(criteriaBuilder, tempPath));
            }

            //artifact fields
            else if(FieldGroup.GROUP_ARTIFACT_FIELDS.contains(field)) {
                Path tempPath = artifactRoot.get(field);
                updatePath(field, tempPath, tempPath, tempPath);
            }

            //system fields of predefined types
            else if(FieldGroup.GROUP_SYSTEM_LOV_FIELDS.contains(field)) {
                // Each list-of-values field gets its own FieldValue root joined by id to the
                // artifact attribute of the same name. An artifact whose attribute matches no
                // FieldValue row is therefore absent from the result.
                Root<FieldValue> systemLovRoot = criteriaQuery.from(FieldValue.class);
                Path tempPath = systemLovRoot.get("value");
                updatePath(field, tempPath, tempPath, tempPath);
                queryWhereClauses.add(criteriaBuilder.equal(systemLovRoot.get(SupportedField.ID.getName()), artifactRoot.get(field)));

                // Status alone registers a second column, statusClass, immediately after its value
                // column. processResults depends on that adjacency when it reads the class by
                // advancing the column index.
                if(SupportedField.STATUS.getName().equals(field)) {
                    tempPath = systemLovRoot.get("valueClass");
                    updatePath(SupportedField.STATUS_CLASS.getName(), tempPath, tempPath, tempPath);
                }
            }

            //custom flex fields added at run time
            else if(fieldGroup.groupFlexFieldsMap.containsKey(field)) {
                FieldData flexFieldData = fieldGroup.groupFlexFieldsMap.get(field);
                Path tempPath = null;
                // The display type string is mapped through FieldType.valueOf. A string that
                // matches no constant throws IllegalArgumentException before the switch is
                // entered.
                switch(FieldType.valueOf(flexFieldData.getDisplayType())) {
                    case TEXT:
                    case DATE:
                        // Text and date flex values live directly on the artifact under the
                        // field's member name.
                        tempPath = artifactRoot.get(flexFieldData.getMemberName());
                        updatePath(field, tempPath, tempPath, tempPath);
                        break;
                    case DROPDOWN:
                        // A dropdown joins a separate FieldValue root whose id equals the
                        // artifact's member attribute. The displayed value path and the raw member
                        // path are passed separately to updatePath.
                        Root<FieldValue> lovFieldRoot = criteriaQuery.from(FieldValue.class);
                        tempPath = lovFieldRoot.get("value");
                        updatePath(field, tempPath, artifactRoot.get(flexFieldData.getMemberName()), tempPath);
                        queryWhereClauses.add(criteriaBuilder.equal(lovFieldRoot.get("id"), artifactRoot.get(flexFieldData.getMemberName())));
                        break;
                    case MULTISELECT:
                        // Multiselect values are not part of the row. Only the artifact id is
                        // registered as the filter path, and values are loaded by
                        // findFlexMultiselectFieldValues after the main query.
                        selectedFlexMultiselectFieldNames.add(field);
                        fieldNameToFilterPathMap.put(field, artifactRoot.get("id"));
                        break;
                    case USER:
                        // User flex values are also loaded after the main query by
                        // findFlexUserFieldValues, with the artifact id as the filter path.
                        selectedFlexUserFieldNames.add(field);
                        fieldNameToFilterPathMap.put(field, artifactRoot.get("id"));
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown flex field type");
                }
            }

            //custom cases
            else if(!FieldGroup.GROUP_SPECIAL_FIELDS.contains(field)) {
                // Names that pass validation but belong to no group, such as statusClass, are
                // rejected here.
                throw new IllegalArgumentException("Unsupported field : " + field);
            } else {
                Path tempPathVar = null;

                // Team and planning folder select the item's reference id. processResults collects
                // those ids per artifact, and their path labels are resolved later by getTeamsMap
                // and getPlanningFoldersMap.
                if(SupportedField.TEAM.getName().equals(field) || SupportedField.PLANNING_FOLDER.getName().equals(field)) {
                    Path tempPath = itemRoot.get(field);
                    updatePath(field, tempPath, tempPath, QueryUtil.getIntegerExpression(criteriaBuilder, tempPath));
                } else if(SupportedField.ASSIGNED_TO.getName().equals(field)) {
                    // Assignee is found through a relationship row that is not deleted, has type
                    // ArtifactAssignment, targets the item and originates from the user. Artifacts
                    // with no such row drop out of the result, and an artifact with several
                    // matching rows appears once per row.
                    Root<Relationship> assignedUserRelationshipRoot = criteriaQuery.from(Relationship.class);
                    Root<JPAUser> assignedToUserRoot = criteriaQuery.from(JPAUser.class);

                    updateUserPath(field, assignedToUserRoot);

                    queryWhereClauses.add(criteriaBuilder.equal(assignedUserRelationshipRoot.get("deleted"), false));
                    queryWhereClauses.add(criteriaBuilder.equal(assignedUserRelationshipRoot.get("relationshipTypeName"), "ArtifactAssignment"));
                    queryWhereClauses.add(criteriaBuilder.equal(assignedUserRelationshipRoot.get("targetId"), itemRoot.get("id")));
                    queryWhereClauses.add(criteriaBuilder.equal(assignedToUserRoot.get("id"), assignedUserRelationshipRoot.get("originId")));
                } else if(SupportedField.CREATED_BY.getName().equals(field)) {
                    // Creator is joined by matching the user id to the item's createdBy attribute,
                    // which yields a username column and a full-name column.
                    Root<JPAUser> submittedByRoot = criteriaQuery.from(JPAUser.class);
                    updateUserPath(field, submittedByRoot);

                    queryWhereClauses.add(criteriaBuilder.equal(submittedByRoot.get("id"), itemRoot.get(SupportedField.CREATED_BY.getName())));
                } else if(SupportedField.LAST_MODIFIED_BY.getName().equals(field)) {
                    Root<JPAUser> lastModifiedByRoot = criteriaQuery.from(JPAUser.class);
                    updateUserPath(field, lastModifiedByRoot);

                    queryWhereClauses.add(criteriaBuilder.equal(lastModifiedByRoot.get("id"), itemRoot.get(SupportedField.LAST_MODIFIED_BY.getName())));
                } else if(SupportedField.RESOLVED_IN_RELEASE.getName().equals(field)
                        || SupportedField.REPORTED_IN_RELEASE.getName().equals(field)) {
                    //Since these fields require the 'id' of artifact for aggregating the information using
                    //the special queries processing, we will map the artifact id field to these fields. The result
                    //processing is prepared to handle this data
                    fieldNameToFilterPathMap.put(field, artifactRoot.get("id"));
                } else if(SupportedField.MONITORING.getName().equals(field)) {
                    // Monitoring adds no column or join. It only insists on a current user id,
                    // because processResults queries that user's subscriptions.
                    if(StringUtil.isEmpty(currentUserId)) {
                        throw new IllegalArgumentException("Current user id is mandatory to query for monitoring data");
                    }
                } else if(SupportedField.TAGS.getName().equals(field)) {

                    /**
                     * Tags are kept in a mapping table and cannot be selected along with the rest of the selection
                     * using JPA criteria. So the selected field is mapped to the artifact id and the data is
                     * retrieved by a separate query in the result processing.
                     */
                    fieldNameToFilterPathMap.put(field, artifactRoot.get("id"));
                } else {
                    throw new IllegalArgumentException("Unsupported field : " + field);
                }
            }
        });
    }

    /**
     * Registers two consecutive columns under one field name: username, then full name. The
     * username path is the filter path and the full name is the sort expression. processResults
     * reads the pair by advancing its index, so the two columns must stay adjacent and in this
     * order.
     */
    private void updateUserPath(final String fieldName, Root<JPAUser> userRoot) {
        Path tempPathVar = userRoot.get("username");
        ((List)querySelections).add(tempPathVar);
        rawDataColumnNames.add(fieldName);
        fieldNameToFilterPathMap.put(fieldName, tempPathVar);
        tempPathVar = userRoot.get("fullName");
        ((List)querySelections).add(tempPathVar);
        rawDataColumnNames.add(fieldName);
        fieldNameToSortExpressionMap.put(fieldName, tempPathVar);
    }

    /**
     * Processes the raw data obtained from the execution of the query and applies post processing.
     * The raw data is first converted to a list of <code>ArtifactData</code>. Then the special fields for which
     * the processing involved was different, the respective logic is executed. The special fields include planning
     * folder, team, monitoring information, related releases information. After collecting the information,
     * they are mapped to respective artifact data by looking at the hold map of its IDs against the artifact ID.
     */
    @Override
    protected List<ArtifactData> processResults(final List<String> selectedFields,
                                                final List<Object[]> rawData) {
        // LinkedList keeps the database row order, so sorting applied by the main query survives
        // into the returned list.
        List<ArtifactData> artifactsData = new LinkedList<>();

        List<String> artifactIds = new ArrayList<>();
        Map<String, String> artifactIdToPfIdMap = new HashMap<>();
        Map<String, String> artifactIdToTeamIdMap = new HashMap<>();

        // Position of the id column among registered columns. validate guarantees id was selected,
        // so it is present in every row.
        int idIndex = rawDataColumnNames.indexOf(SupportedField.ID.getName());

        rawData.forEach(row -> {
            ArtifactData artifactData = new ArtifactData();
            String artifactId = (String) row[idIndex];
            artifactIds.add(artifactId); //ID will always be selected. So, no null check required

            // Walks registered columns left to right. Status and the three user fields consume two
            // columns by advancing i inside the loop. A null value skips just its own column.
            for(int i = 0; i < rawDataColumnNames.size(); i++) {
                Object value = row[i];
                String fieldName = rawDataColumnNames.get(i);
                if(null != value) {

                    // Plain item and artifact columns, plus list-of-values fields other than
                    // status, are written through a reflective setter. Status is excluded because
                    // it needs its paired class column.
                    if(FieldGroup.GROUP_ARTIFACT_FIELDS.contains(fieldName)
                            || FieldGroup.GROUP_ITEM_FIELDS.contains(fieldName)
                            || (FieldGroup.GROUP_SYSTEM_LOV_FIELDS.contains(fieldName)
                            && !SupportedField.STATUS.getName().equals(fieldName))) {
                        // The value's runtime type picks the setter parameter type: a Number uses
                        // int, a Boolean uses boolean, a Timestamp uses Date, and anything else
                        // uses its own class. For example a Timestamp for dateCreated resolves
                        // setDateCreated(Date), which accepts it because Timestamp extends Date.
                        Class argClass = null;
                        if(value instanceof Number) {
                            argClass = int.class;
                        } else if(value instanceof Boolean) {
                            argClass = boolean.class;
                        } else if(value instanceof Timestamp) {
                            argClass = Date.class;
                        } else {
                            argClass = value.getClass();
                        }
                        // Only category, group and customer convert the placeholder to an empty
                        // string. Status values are passed through unchanged.
                        if((SupportedField.CATEGORY.getName().equals(fieldName)
                                || SupportedField.GROUP.getName().equals(fieldName)
                                || SupportedField.CUSTOMER.getName().equals(fieldName))
                                && FIELD_NONE_VALUE.equals(value)) {
                            value = "";
                        }
                        setPropertyValue(artifactData, fieldName, value, argClass);
                    } else if(SupportedField.STATUS.getName().equals(fieldName)) {
                        // Builds the status from this column's value and the next column's class,
                        // then skips past that class column.
                        ArtifactData.FieldValue<String> statusValue = new ArtifactData.FieldValue<>();
                        statusValue.setValue((String)value);
                        i++;
                        value = row[i];
                        statusValue.setValueClass((String)value);
                        artifactData.setStatus(statusValue);
                    } else if(SupportedField.RESOLVED_IN_RELEASE.getName().equals(fieldName)
                            || SupportedField.REPORTED_IN_RELEASE.getName().equals(fieldName)
                            || SupportedField.MONITORING.getName().equals(fieldName)) {
                        //do nothing. Result will be available in separate lists
                    } else if(SupportedField.PLANNING_FOLDER.getName().equals(fieldName)) {
                        // Only the planning folder id is stored here; the label with its full path
                        // is attached after all rows are read.
                        artifactIdToPfIdMap.put(artifactId, (String)value);
                    } else if(SupportedField.TEAM.getName().equals(fieldName)) {
                        // Team ids are gathered the same way and resolved later through the
                        // tracker's team hierarchy.
                        artifactIdToTeamIdMap.put(artifactId, (String)value);
                    } else if(SupportedField.ASSIGNED_TO.getName().equals(fieldName)
                            || SupportedField.CREATED_BY.getName().equals(fieldName)
                            || SupportedField.LAST_MODIFIED_BY.getName().equals(fieldName)) {
                        // Unique id receives the username column and label receives the following
                        // full-name column. The object is passed to a setter such as
                        // setAssignedTo(CtfObject).
                        ArtifactData.CtfObject CtfObject = new ArtifactData.CtfObject();
                        CtfObject.setUniqueId((String)value);
                        i++;
                        value = row[i];
                        CtfObject.setLabel((String)value);
                        setPropertyValue(artifactData, fieldName, CtfObject, ArtifactData.CtfObject.class);
                    } else if(fieldGroup.groupFlexFieldsMap.containsKey(fieldName)) {
                        // Flex columns are wrapped with their member name and type. Text, date and
                        // unlisted types keep the raw value, and a dropdown turns the placeholder
                        // into an empty string.
                        FieldData fieldData = fieldGroup.groupFlexFieldsMap.get(fieldName);
                        FieldType type = FieldType.valueOf(fieldData.getDisplayType());
                        ArtifactData.FieldValue fieldValue = new ArtifactData.FieldValue();
                        fieldValue.setMemberName(fieldData.getMemberName());
                        fieldValue.setFieldType(type);
                        switch(type) {
                            case TEXT:
                            case DATE:
                            default:
                                fieldValue.setValue(value);
                                break;
                            case DROPDOWN:
                                fieldValue.setValue(FIELD_NONE_VALUE.equals(value) ? "" : value);
                                break;
                            case MULTISELECT:
                                //will be set subsequently when retrieved from DB
                                break;
                            case USER:
                                //will be set subsequently when retrieved from DB
                                break;
                        }
                        artifactData.addFlexField(fieldName, fieldValue);
                    } else if(SupportedField.TAGS.getName().equals(fieldName)) {
                        //do nothing. Result will be set later on.
                    } else {
                        //this case is not expected to be hit
                        throw new IllegalArgumentException("Value of " + fieldName + " in the results is not used");
                    }
                }
            }

            // Added even if every non-id column was null, so each raw row yields exactly one
            // ArtifactData.
            artifactsData.add(artifactData);
        });

        //assign the related releases data
        Map<String, ArtifactData.CtfObject> reportedInReleasesMap = Collections.EMPTY_MAP;
        // Each follow-up lookup runs only when its field was requested. Release lookups key off
        // selectedFields because they register no column of their own.
        if(selectedFields.contains(SupportedField.REPORTED_IN_RELEASE.getName())) {
            reportedInReleasesMap = getReleasesMap(artifactIds, RelationshipType.ARTIFACT_REPORTED_IN_RELEASE);
        }

        Map<String, ArtifactData.CtfObject> resolvedInReleasesMap = Collections.EMPTY_MAP;
        if(selectedFields.contains(SupportedField.RESOLVED_IN_RELEASE.getName())) {
            resolvedInReleasesMap = getReleasesMap(artifactIds, RelationshipType.ARTIFACT_RESOLVED_IN_RELEASE);
        }

        Map<String, ArtifactData.CtfObject> planningFoldersMap = Collections.EMPTY_MAP;
        // Skipped when no row carried a planning folder id, which also avoids the two folder
        // queries.
        if(!artifactIdToPfIdMap.isEmpty()) {
            planningFoldersMap = getPlanningFoldersMap(artifactIdToPfIdMap);
        }

        Map<String, ArtifactData.CtfObject> teamsMap = Collections.EMPTY_MAP;
        // Tested against the registered columns rather than the id map, so the team query still
        // runs when every team id was null. It then resolves nothing, because the id map is empty.
        if(rawDataColumnNames.contains(SupportedField.TEAM.getName())) {
            teamsMap = getTeamsMap(artifactIdToTeamIdMap);
        }

        List<String> monitoringObjectList = Collections.EMPTY_LIST;
        if(selectedFields.contains(SupportedField.MONITORING.getName())) {
            // Yields the subset of these artifact ids that the current user has a subscription
            // for.
            monitoringObjectList = findArtifactsMonitoring(currentUserId, artifactIds);
        }

        Map<String, List<ArtifactData.CtfObject>> tagDetails = Collections.EMPTY_MAP;
        if(selectedFields.contains(SupportedField.TAGS.getName())) {
            tagDetails = findTagDetails(artifactIds);
        }

        Map<String, Map<String, List<ArtifactData.FieldValue<String>>>> flexMultiselectFieldValues = Collections.EMPTY_MAP;
        if(!selectedFlexMultiselectFieldNames.isEmpty()) {
            flexMultiselectFieldValues = findFlexMultiselectFieldValues(artifactIds, selectedFlexMultiselectFieldNames);
        }

        Map<String, Map<String, List<ArtifactData.CtfObject>>> flexUserFieldValues = Collections.EMPTY_MAP;
        if(!selectedFlexUserFieldNames.isEmpty()) {
            flexUserFieldValues = findFlexUserFieldValues(artifactIds, selectedFlexUserFieldNames);
        }

        // When every lookup came back empty, this pass is skipped entirely. Releases, planning
        // folder, team and monitoring are then left at whatever ArtifactData holds by default
        // instead of being set explicitly.
        if(!reportedInReleasesMap.isEmpty() || !resolvedInReleasesMap.isEmpty() || !planningFoldersMap.isEmpty()
                || !teamsMap.isEmpty() || !monitoringObjectList.isEmpty() || !flexMultiselectFieldValues.isEmpty()
                || !flexUserFieldValues.isEmpty() || !tagDetails.isEmpty()) {
            for(ArtifactData artifactData : artifactsData) {
                // Lookups are by artifact id. An unselected lookup is the shared empty map, whose
                // get returns null.
                artifactData.setReportedInRelease(reportedInReleasesMap.get(artifactData.getId())); //defaults to null
                artifactData.setResolvedInRelease(resolvedInReleasesMap.get(artifactData.getId())); //defaults to null
                artifactData.setPlanningFolder(planningFoldersMap.get(artifactData.getId())); //defaults to null
                artifactData.setTeam(teamsMap.get(artifactData.getId())); //defaults to null
                // List membership is a linear scan, so cost grows with the number of artifacts
                // times the number of monitored ids.
                artifactData.setMonitoring((monitoringObjectList.contains(artifactData.getId()))); //defaults to false

                if(flexMultiselectFieldValues.containsKey(artifactData.getId())) {
                    flexMultiselectFieldValues.get(artifactData.getId()).forEach((fieldName, valuesList) -> {
                        artifactData.addFlexMultiselectField(fieldName, valuesList);
                    });
                }

                if(flexUserFieldValues.containsKey(artifactData.getId())) {
                    flexUserFieldValues.get(artifactData.getId()).forEach((fieldName, valuesList) -> {
                        artifactData.addFlexUserField(fieldName, valuesList);
                    });
                }

                if(tagDetails.containsKey(artifactData.getId())) {
                    artifactData.setTags(tagDetails.get(artifactData.getId()));
                }
            }
        }

        return artifactsData;
    }

    /**
     * Derives the setter name by upper-casing the first letter, so "closeDate" becomes
     * setCloseDate. getDeclaredMethod finds only methods declared on ArtifactData itself, with the
     * parameter type exactly argClass. Any reflective failure becomes
     * UnsupportedOperationException naming the field, and an empty field name fails earlier in
     * substring.
     */
    private void setPropertyValue(ArtifactData artifactData, String fieldName, Object value, Class argClass) {
        try {
            Method method = ArtifactData.class.getDeclaredMethod("set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1), argClass);
            method.invoke(artifactData, value);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            throw new UnsupportedOperationException("Unable to set value into data object for field : " + fieldName);
        }
    }

    /**
     * Labels each release as "package title > release title" and keys it by artifact id. If one
     * artifact has several releases of this type, each later row overwrites the earlier one, so
     * the last row in target-id order wins.
     */
    private Map<String, ArtifactData.CtfObject> getReleasesMap(List<String> artifactIds, RelationshipType relationshipType) {
        Map<String, ArtifactData.CtfObject> releasesMap = new HashMap<>();

        findReleases(artifactIds, relationshipType).forEach(row -> {
            releasesMap.put((String)row[0], new ArtifactData.CtfObject((String)row[1], row[2] + " > " + row[3]));
        });

        return releasesMap;
    }

    /**
     * Releases are related to artifacts through the relationship table and are not JPA mapped,
     * so a native query is used to find the related values.
     */
    private List<Object[]> findReleases(List<String> targetIds, RelationshipType relationshipType) {
        // An empty or null id list returns an empty list without touching the database.
        if(targetIds != null && targetIds.size() != 0) {
            // A relationship row links release folder (origin) to artifact (target). The release's
            // parent folder supplies the package title, and rows marked deleted are excluded. The
            // type name is written into the SQL text, while the id list replaces the placeholder.
            StringBuilder queryStringBuilder = new StringBuilder(" " +
                "select rltn.target_id   as artifactId, " +
                "        rltn.origin_id   as releaseId, " +
                "        pack.title       as packageTitle, " +
                "        rel.title        as releaseTitle " +
                " from   relationship     rltn inner join folder rel on rel.id = rltn.origin_id " +
                "                              inner join folder pack on pack.id = rel.parent_folder_id " +
                " where  rltn.is_deleted <> '1' " +
                "        and rltn.relationship_type_name = '" + relationshipType.getName() + "' " +
                "        and ( TARGET-IDS-QUERY-STRING ) " +
                " order by rltn.target_id ");

            // The delimiter closes one IN list and opens another, so ids can be spread over
            // several IN lists joined by OR. How ids are grouped and written into the text is left
            // to QueryUtil.processInClauseInSQLQuery.
            StringJoiner targetIdsStringJoiner =
                new StringJoiner(" ) or rltn.target_id in ( ",
                    " rltn.target_id in ( ", " ) ");

            QueryUtil.processInClauseInSQLQuery(queryStringBuilder,
                "TARGET-IDS-QUERY-STRING",
                targetIdsStringJoiner,
                targetIds);

            // Native rows come back as Object arrays in select order: artifact id, release id,
            // package title, release title.
            Query query = entityManager.createNativeQuery(queryStringBuilder.toString());

            return (List<Object[]>)query.getResultList();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Two steps: find the distinct projects owning the referenced planning folders, then load
     * every planning folder of those projects with its parent. That gives processRawData the
     * ancestors it needs to build full path labels.
     */
    private Map<String, ArtifactData.CtfObject> getPlanningFoldersMap(Map<String, String> artifactIdToPfIdMap) {
        List<String> projectIds = findProjectsForPlanningFolders(new ArrayList<>(artifactIdToPfIdMap.values()));
        List<Object[]> rawData = findPlanningFolders(projectIds);

        return processRawData(artifactIdToPfIdMap, rawData);
    }

    /**
     * Shared by planning folders and teams; each raw row is read as id, title, parent id. For each
     * distinct object id it follows parents while they exist in the rows, prepending " > title"
     * each time. For example C under B under A, with A's parent absent, gives "A > B > C". An id
     * not among the rows gets an empty label.
     */
    private Map<String, ArtifactData.CtfObject> processRawData(final Map<String, String> artifactIdToObjectIdMap,
                                                                final List<Object[]> rawData) {
        Map<String, ArtifactData.CtfObject> artifactIdToCtfObjectMap = new HashMap<>();
        Map<String, Object[]> rawIdMap = new HashMap<>();

        rawData.forEach(row -> {
            rawIdMap.put((String)row[0], row);
        });

        Map<String, ArtifactData.CtfObject> idToObjectMap = new HashMap<>();

        // Each distinct object id is resolved once, however many artifacts point at it.
        artifactIdToObjectIdMap.values().forEach(id -> {
            if(!idToObjectMap.containsKey(id)) {
                StringBuilder titleBuilder = new StringBuilder();
                String separator = " > ";
                String idToProcess = id;
                Object[] row = null;
                while(rawIdMap.containsKey(idToProcess)) {
                    row = rawIdMap.get(idToProcess);

                    titleBuilder.insert(0, separator + row[1]);
                    idToProcess = (String)row[2];
                }

                //remove the first separator
                titleBuilder.delete(0, separator.length());

                ArtifactData.CtfObject pfObject = new ArtifactData.CtfObject();
                pfObject.setUniqueId(id);
                pfObject.setLabel(titleBuilder.toString());

                idToObjectMap.put(id, pfObject);
            }
        });

        // Artifacts referring to the same object receive the same CtfObject instance.
        artifactIdToObjectIdMap.forEach((artifactId, objectId) -> {
            artifactIdToCtfObjectMap.put(artifactId, idToObjectMap.get(objectId));
        });

        return artifactIdToCtfObjectMap;
    }

    /**
     * Distinct project ids for the given planning folders. Repeated folder ids in the input are
     * harmless, and an empty input returns an empty list without a query.
     */
    private List<String> findProjectsForPlanningFolders(List<String> planningFolderIds) {
       if(planningFolderIds != null && planningFolderIds.size() != 0) {
            StringBuilder queryStringBuilder = new StringBuilder(
                " select distinct pf.project_id " +
                " from   folder pf " +
                " where  PLANNING-FOLDER-IDS-QUERY-STRING ");

            StringJoiner targetIdsStringJoiner =
                new StringJoiner(" ) or pf.id in ( ",
                    " pf.id in ( ", " ) ");

            QueryUtil.processInClauseInSQLQuery(queryStringBuilder,
                "PLANNING-FOLDER-IDS-QUERY-STRING",
                targetIdsStringJoiner,
                planningFolderIds);

            Query query = entityManager.createNativeQuery(queryStringBuilder.toString());

            return (List<String>)query.getResultList();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * The inner join with planning_folder keeps only planning folders. A parent id pointing at any
     * other folder is missing from the rows, and that is where the label walk stops.
     */
    private List<Object[]> findPlanningFolders(List<String> projectIds) {
        if(projectIds != null && projectIds.size() != 0) {
            StringBuilder queryStringBuilder = new StringBuilder(
                " select f_pf.id                 as planningFolderId, " +
                "        f_pf.title              as planningFolderTitle, " +
                "        f_pf.parent_folder_id   as parentPlanningFolderId " +
                " from   folder f_pf inner join planning_folder pf on pf.id = f_pf.id " +
                " where  PROJECT-IDS-QUERY-STRING ");

            StringJoiner targetIdsStringJoiner =
                new StringJoiner(" ) or f_pf.project_id in ( ",
                    " f_pf.project_id in ( ", " ) ");

            QueryUtil.processInClauseInSQLQuery(queryStringBuilder,
                "PROJECT-IDS-QUERY-STRING",
                targetIdsStringJoiner,
                projectIds);

            Query query = entityManager.createNativeQuery(queryStringBuilder.toString());

            return (List<Object[]>)query.getResultList();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Unlike planning folders, the whole team hierarchy of the tracker is loaded, whatever team
     * ids the artifacts carry. Those rows are then resolved into path labels the same way.
     */
    private Map<String, ArtifactData.CtfObject> getTeamsMap(Map<String, String> artifactIdToTeamIdMap) {
        List<Object[]> rawData = findTeams(trackerId);

        return processRawData(artifactIdToTeamIdMap, rawData);
    }

    /**
     * Rows of this named query are consumed by processRawData as id, title and parent id, in that
     * position order.
     */
    private List<Object[]> findTeams(String folderId) {
        Query query = entityManager.createNamedQuery("Team.findAllParentChildMappingsByFolderId");
        query.setParameter("folderId", folderId);

        return query.getResultList();
    }

    /**
     * Returns the object keys of the user's subscriptions that match the given artifact ids. The
     * user id is bound as positional parameter 1, and an empty id list returns an empty list
     * without a query.
     */
    private List<String> findArtifactsMonitoring(String userId, List<String> artifactIds) {
        if(artifactIds != null && artifactIds.size() != 0) {
            StringBuilder queryStringBuilder = new StringBuilder(
                " select mon_subscr.object_key " +
                " from   mntr_subscription mon_subscr " +
                " where  ARTIFACT-IDS-QUERY-STRING " +
                "        and mon_subscr.user_id = ?1");

            StringJoiner targetIdsStringJoiner =
                new StringJoiner(" ) or mon_subscr.object_key in ( ",
                    " mon_subscr.object_key in ( ", " ) ");

            QueryUtil.processInClauseInSQLQuery(queryStringBuilder,
                "ARTIFACT-IDS-QUERY-STRING",
                targetIdsStringJoiner,
                artifactIds);

            Query query = entityManager.createNativeQuery(queryStringBuilder.toString());
            query.setParameter(1, userId);

            return (List<String>)query.getResultList();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * @param artifactIds - list of artifact IDs
     * @param multiselectFieldNames - list of custom flex multiselect fields to be included in the search
     * @return - a map of artifact ID mapped to map containing custom flex multiselect field name mapped to
     * list of values
     */
    private Map<String, Map<String, List<ArtifactData.FieldValue<String>>>> findFlexMultiselectFieldValues(List<String> artifactIds, List<String> multiselectFieldNames) {
        // Only values stored as field_value rows are read. Rows are ordered by artifact, field
        // name and the value's display order, so each list comes out in display order. Artifacts
        // or fields with no stored values are simply absent from the maps.
        if(artifactIds != null &&
                artifactIds.size() != 0 &&
                multiselectFieldNames != null &&
                !multiselectFieldNames.isEmpty()) {
            StringBuilder queryStringBuilder = new StringBuilder(
                " select am.artifact_id     as artifactId, " +
                "        f.name             as fieldName, " +
                "        fv.value           as fieldValue " +
                " from artifact_multiselect am inner join field_value fv on fv.id = am.value_id " +
                "                                                          and am.value_type = 'field_value' " +
                " inner join field f on f.id = fv.field_id " +
                " where ARTIFACT-IDS-QUERY-STRING " +
                "       and  FIELD-NAMES-QUERY-STRING " +
                " order by am.artifact_id, f.name, fv.display_order");

            StringJoiner artifactIdsStringJoiner =
                new StringJoiner(" ) or am.artifact_id in ( ",
                    " am.artifact_id in ( ", " ) ");

            QueryUtil.processInClauseInSQLQuery(queryStringBuilder,
                "ARTIFACT-IDS-QUERY-STRING",
                artifactIdsStringJoiner,
                artifactIds);

            StringJoiner fieldNamesStringJoiner =
                new StringJoiner(" ) or f.name in ( ",
                    " f.name in ( ", " ) ");

            QueryUtil.processInClauseInSQLQuery(queryStringBuilder,
                "FIELD-NAMES-QUERY-STRING",
                fieldNamesStringJoiner,
                multiselectFieldNames);

            Query query = entityManager.createNativeQuery(queryStringBuilder.toString());
            List<Object[]> results = query.getResultList();


            // Stays the shared empty map when the query returns no rows.
            Map<String, Map<String, List<ArtifactData.FieldValue<String>>>> flexMultiselectFieldValues =
                Collections.EMPTY_MAP;

            if(!results.isEmpty()) {
                flexMultiselectFieldValues = new HashMap<>();
                for(Object[] row : results) {
                    String artifactId = (String)row[0];
                    String fieldName = (String)row[1];
                    String fieldValue = (String)row[2];

                    Map<String, List<ArtifactData.FieldValue<String>>> fieldNameToValuesMap =
                        flexMultiselectFieldValues.get(artifactId);
                    // The nested map and list are created on first use, so a map entry exists only
                    // where at least one value was found.
                    if(fieldNameToValuesMap == null) {
                        fieldNameToValuesMap = new HashMap<>();
                        flexMultiselectFieldValues.put(artifactId, fieldNameToValuesMap);
                    }

                    List<ArtifactData.FieldValue<String>> fieldValuesList = fieldNameToValuesMap.get(fieldName);
                    if(fieldValuesList == null) {
                        fieldValuesList = new ArrayList<>();
                        fieldNameToValuesMap.put(fieldName, fieldValuesList);
                    }

                    ArtifactData.FieldValue<String> valueObject = new ArtifactData.FieldValue<>();
                    valueObject.setValue(fieldValue);
                    fieldValuesList.add(valueObject);
                }
            }

            return flexMultiselectFieldValues;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * @param artifactIds - list of artifact IDs
     * @param userFieldNames - list of custom flex users fields to be included in the search
     * @return - a map of artifact ID mapped to map containing custom flex user field name mapped to
     * list of <code>CtfObject</code>
     */
    private Map<String, Map<String, List<ArtifactData.CtfObject>>> findFlexUserFieldValues(List<String> artifactIds, List<String> userFieldNames) {
        // Reads multiselect rows of value type sfuser, joined to the field by user_field_id and to
        // the user by value_id. Each list holds (user id, full name) objects ordered by full name,
        // and empty inputs return an empty map without a query.
        if(artifactIds != null &&
                artifactIds.size() != 0 &&
                userFieldNames != null &&
                !userFieldNames.isEmpty()) {
            StringBuilder queryStringBuilder = new StringBuilder(
                " select am.artifact_id  as artifact_id, " +
                "        f.name          as fieldName, " +
                "        u.id            as userId, " +
                "        u.full_name     as fullName " +
                " from   artifact_multiselect am inner join field f on f.id = am.user_field_id " +
                "                                                      and am.value_type = 'sfuser' " +
                "                                inner join sfuser u on u.id = am.value_id " +
                " where  ARTIFACT-IDS-QUERY-STRING " +
                "        and  FIELD-NAMES-QUERY-STRING " +
                " order by am.artifact_id, f.name, u.full_name");

            StringJoiner artifactIdsStringJoiner =
                new StringJoiner(" ) or am.artifact_id in ( ",
                    " am.artifact_id in ( ", " ) ");

            QueryUtil.processInClauseInSQLQuery(queryStringBuilder,
                "ARTIFACT-IDS-QUERY-STRING",
                artifactIdsStringJoiner,
                artifactIds);

            StringJoiner fieldNamesStringJoiner =
                new StringJoiner(" ) or f.name in ( ",
                    " f.name in ( ", " ) ");

            QueryUtil.processInClauseInSQLQuery(queryStringBuilder,
                "FIELD-NAMES-QUERY-STRING",
                fieldNamesStringJoiner,
                userFieldNames);

            Query query = entityManager.createNativeQuery(queryStringBuilder.toString());
            List<Object[]> results = query.getResultList();


            // Stays the shared empty map when no user values are found.
            Map<String, Map<String, List<ArtifactData.CtfObject>>> flexUserFieldValues =
                Collections.EMPTY_MAP;

            if(!results.isEmpty()) {
                flexUserFieldValues = new HashMap<>();
                for(Object[] row : results) {
                    String artifactId = (String)row[0];
                    String fieldName = (String)row[1];
                    String userId = (String)row[2];
                    String fullName = (String)row[3];

                    Map<String, List<ArtifactData.CtfObject>> fieldNameToValuesMap =
                        flexUserFieldValues.get(artifactId);
                    if(fieldNameToValuesMap == null) {
                        fieldNameToValuesMap = new HashMap<>();
                        flexUserFieldValues.put(artifactId, fieldNameToValuesMap);
                    }

                    List<ArtifactData.CtfObject> fieldValuesList = fieldNameToValuesMap.get(fieldName);
                    if(fieldValuesList == null) {
                        fieldValuesList = new ArrayList<>();
                        fieldNameToValuesMap.put(fieldName, fieldValuesList);
                    }

                    ArtifactData.CtfObject valueObject = new ArtifactData.CtfObject(userId, fullName);

                    fieldValuesList.add(valueObject);
                }
            }

            return flexUserFieldValues;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Loads tags whose tag row has no deletion date for the given artifacts, ordered by artifact
     * and then tag name. Each artifact maps to a list of (tag id, tag name) objects. An empty or
     * null id list returns an empty map without a query.
     */
    private Map<String, List<ArtifactData.CtfObject>> findTagDetails(List<String> artifactIds) {
        if(artifactIds != null &&
            !artifactIds.isEmpty()) {
            StringBuilder queryStringBuilder = new StringBuilder(
                " SELECT mapping.artifact_id, mapping.tag_id, tag.name " +
                " FROM tag_artifact_mapping mapping " +
                "       INNER JOIN tag ON mapping.tag_id = tag.id AND date_deleted is null " +
                " WHERE ARTIFACT-IDS-QUERY-STRING " +
                " ORDER BY mapping.artifact_id, tag.name");

            StringJoiner artifactIdsStringJoiner =
                new StringJoiner(" ) or mapping.artifact_id in ( ",
                    " mapping.artifact_id in ( ", " ) ");

            QueryUtil.processInClauseInSQLQuery(queryStringBuilder,
                "ARTIFACT-IDS-QUERY-STRING",
                artifactIdsStringJoiner,
                artifactIds);

            Query query = entityManager.createNativeQuery(queryStringBuilder.toString());
            List<Object[]> results = query.getResultList();


            // Stays the shared empty map when the query returns no rows.
            Map<String, List<ArtifactData.CtfObject>> tagValues =
                Collections.EMPTY_MAP;

            if(!results.isEmpty()) {
                tagValues = new HashMap<>();
                for(Object[] row : results) {
                    String artifactId = (String)row[0];
                    String tagId = (String)row[1];
                    String tagName = (String)row[2];

                    List<ArtifactData.CtfObject> artifactTags =  tagValues.get(artifactId);

                    ArtifactData.CtfObject valueObject = new ArtifactData.CtfObject(tagId, tagName);

                    // The list is created on an artifact's first row; on later rows the same list
                    // is found and reused.
                    if (artifactTags == null) {
                        artifactTags = new ArrayList<>();
                    }

                    artifactTags.add(valueObject);

                    // Stores the list under its artifact id. On later rows for that artifact this
                    // replaces the entry with the same list object.
                    tagValues.put(artifactId, artifactTags);
                }
            }

            return tagValues;
        } else {
            return Collections.emptyMap();
        }
    }

}
