/*
 * Each constant copies one tracker field onto an artifact that is about to be saved. For an
 * existing artifact it takes the value from the previous artifact; for a new one it uses a fresh
 * default. A static map is built when the class loads, so callers can find a constant by its
 * column name and then call setValue with the field definition and both artifacts. Group, category
 * and customer take the default flagged in the field definition, and priority parses that default
 * into a number. Team, assignee, planning folder and release fields start as null, and the effort
 * and points counters start at zero. Only getters are called on the old artifact; every write goes
 * to the new one.
 */
package com.galroto.ctf.tracker.artifact.util;

import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TeamKey;

import java.util.HashMap;
import java.util.Map;

public enum ArtifactField {
    
    GROUP("group") {
        @Override
        public void setValue(final FieldDO field, final ArtifactDO oldArtifactDO, final ArtifactDO newArtifactDO,
                final boolean isNewArtifact) {
            final String value;
            // When isNewArtifact is true the old artifact is never read, so it may be null; when
            // false, the field definition is never read. The same split holds for CATEGORY and
            // CUSTOMER.
            if (isNewArtifact) {
                value = getDefaultFieldValue(field.getFieldValues());
            } else {
                // The old value is copied as is, including null, so an edit keeps whatever group
                // the artifact already had.
                value = oldArtifactDO.getGroup();
            }
            newArtifactDO.setGroup(value);
        }
    },
    CATEGORY("category") {
        @Override
        public void setValue(final FieldDO field, final ArtifactDO oldArtifactDO, final ArtifactDO newArtifactDO,
                final boolean isNewArtifact) {
            final String value;
            if (isNewArtifact) {
                value = getDefaultFieldValue(field.getFieldValues());
            } else {
                value = oldArtifactDO.getCategory();
            }
            newArtifactDO.setCategory(value);
        }
    },
    CUSTOMER("customer") {
        @Override
        public void setValue(final FieldDO field, final ArtifactDO oldArtifactDO, final ArtifactDO newArtifactDO,
                final boolean isNewArtifact) {
            final String value;
            if (isNewArtifact) {
                value = getDefaultFieldValue(field.getFieldValues());
            } else {
                value = oldArtifactDO.getCustomer();
            }
            newArtifactDO.setCustomer(value);
        }
    },
    PRIORITY("priority") {
        @Override
        public void setValue(final FieldDO field, final ArtifactDO oldArtifactDO, final ArtifactDO newArtifactDO,
                final boolean isNewArtifact) {
            // Existing artifacts keep their stored numeric priority unchanged, and the field
            // definition is ignored.
            if(!isNewArtifact) {
                newArtifactDO.setPriority(oldArtifactDO.getPriority());
            } else {
                // New artifact; need to use default field value (or null if it's not defined)
                final String value = getDefaultFieldValue(field.getFieldValues());
                // The "---" placeholder means no priority and is stored as 0. Any other default
                // must be a decimal integer string; for example "3" gives priority 3.
                if ("---".equals(value)) {
                    newArtifactDO.setPriority(0);
                } else {
                    newArtifactDO.setPriority(Integer.parseInt(value));
                }
            }
        }
    },
    TEAM("team") {
        @Override
        public void setValue(final FieldDO field, final ArtifactDO oldArtifactDO, final ArtifactDO newArtifactDO,
                final boolean isNewArtifact) {
            final TeamKey value;
            // New artifacts start with no team, and the field definition is not used in either
            // branch.
            if (isNewArtifact) {
                value = null;
            } else {
                value = oldArtifactDO.getTeamId();
            }
            newArtifactDO.setTeamId(value);
        }
    },
    ASSIGNED_TO("assignedTo") {
        @Override
        public void setValue(final FieldDO field, final ArtifactDO oldArtifactDO, final ArtifactDO newArtifactDO,
                final boolean isNewArtifact) {
            final String value;
            // New artifacts start unassigned, whatever the field definition holds.
            if (isNewArtifact) {
                value = null;
            } else {
                value = oldArtifactDO.getAssignedTo();
            }
            newArtifactDO.setAssignedTo(value);
        }
    },
    PLANNING_FOLDER("planningFolder") {
        @Override
        public void setValue(final FieldDO field, final ArtifactDO oldArtifactDO, final ArtifactDO newArtifactDO,
                final boolean isNewArtifact) {
            final PlanningFolderKey value;
            // New artifacts start outside any planning folder.
            if (isNewArtifact) {
                value = null;
            } else {
                value = oldArtifactDO.getPlanningFolderId();
            }
            newArtifactDO.setPlanningFolderId(value);
        }
    },
    REPORTED_IN_RELEASE("reportedInRelease") {
        @Override
        public void setValue(final FieldDO field, final ArtifactDO oldArtifactDO, final ArtifactDO newArtifactDO,
                final boolean isNewArtifact) {
            final ReleaseKey value;
            if (isNewArtifact) {
                value = null;
            } else {
                value = oldArtifactDO.getReleaseId();
            }
            // The release id and its folder path are set one after the other from the same old
            // artifact, so the pair always comes from one source. Both are null for a new
            // artifact.
            newArtifactDO.setReleaseId(value);
            final FolderPath releasePath;
            if (isNewArtifact) {
                releasePath = null;
            } else {
                releasePath = oldArtifactDO.getReleasePath();
            }
            newArtifactDO.setReleasePath(releasePath);
        }
    },
    RESOLVED_IN_RELEASE("resolvedInRelease") {
        @Override
        public void setValue(final FieldDO field, final ArtifactDO oldArtifactDO, final ArtifactDO newArtifactDO,
                final boolean isNewArtifact) {
            final ReleaseKey value;
            if (isNewArtifact) {
                value = null;
            } else {
                value = oldArtifactDO.getResolvedReleaseId();
            }
            newArtifactDO.setResolvedReleaseId(value);
            // This variable holds the value of getResolvedReleasePath and pairs it with the
            // resolved release id set just above.
            final FolderPath reportedInReleasePath;
            if (isNewArtifact) {
                reportedInReleasePath = null;
            } else {
                reportedInReleasePath = oldArtifactDO.getResolvedReleasePath();
            }
            newArtifactDO.setResolvedReleasePath(reportedInReleasePath);
        }
    },
    ESTIMATED_EFFORT("estimatedEffort") {
        @Override
        public void setValue(final FieldDO field, final ArtifactDO oldArtifactDO, final ArtifactDO newArtifactDO,
                final boolean isNewArtifact) {
            final int value;
            // Effort counters ignore any default in the field definition and start at 0 on new
            // artifacts. Edits copy the old number.
            if (isNewArtifact) {
                value = 0;
            } else {
                value = oldArtifactDO.getEstimatedEffort();
            }
            newArtifactDO.setEstimatedEffort(value);
        }
    },
    REMAINING_EFFORT("remainingEffort") {
        @Override
        public void setValue(final FieldDO field, final ArtifactDO oldArtifactDO, final ArtifactDO newArtifactDO,
                final boolean isNewArtifact) {
            final int value;
            // Same rule as estimated effort: 0 for new artifacts, otherwise the old value.
            if (isNewArtifact) {
                value = 0;
            } else {
                value = oldArtifactDO.getRemainingEffort();
            }
            newArtifactDO.setRemainingEffort(value);
        }
    },
    ACTUAL_EFFORT("actualEffort") {
        @Override
        public void setValue(final FieldDO field, final ArtifactDO oldArtifactDO, final ArtifactDO newArtifactDO,
                final boolean isNewArtifact) {
            final int value;
            // Same rule as the other effort fields.
            if (isNewArtifact) {
                value = 0;
            } else {
                value = oldArtifactDO.getActualEffort();
            }
            newArtifactDO.setActualEffort(value);
        }
    },
    POINTS("points") {
        @Override
        public void setValue(final FieldDO field, final ArtifactDO oldArtifactDO, final ArtifactDO newArtifactDO,
                final boolean isNewArtifact) {
            final int value;
            // Points follow the effort pattern: 0 for new artifacts, copied on edit.
            if (isNewArtifact) {
                value = 0;
            } else {
                value = oldArtifactDO.getPoints();
            }
            newArtifactDO.setPoints(value);
        }
    };
    
    /**
     * Maps each column name to its constant. It is filled once by the static block below and is
     * never cleared.
     */
    private static Map<String, ArtifactField> trackerTypeMap = new HashMap<String, ArtifactField>();

    static {
        // The static block runs after every constant has been constructed, so values() is complete
        // here. All thirteen column names differ, so no entry overwrites another.
        for (ArtifactField type : ArtifactField.values()) {
            trackerTypeMap.put(type.getColumnName(), type);
        }
    }

    /**
     * The column name given in each constant's declaration; it also serves as that constant's key
     * in the map.
     */
    private final String mColumn;

    private ArtifactField(String column) {
        mColumn = column;
    }

    public String getColumnName() {
        return mColumn;
    }

    /**
     * The lookup is exact and case-sensitive: "assignedTo" gives ASSIGNED_TO, but "assignedto" or
     * an unknown name gives null.
     */
    public static ArtifactField getInstance(final String value) {
        return trackerTypeMap.get(value);
    }

    /**
     * Callers receive the map object itself, so any change they make to it also changes what
     * getInstance returns.
     */
    public static Map<String, ArtifactField> getTrackerTypeMap() {
        return trackerTypeMap;
    }
    
    /**
     * Sets the specific field on the newArtifact, either to the default value (returned by {@link #getDefaultFieldValue}),
     * or to the field's value on the old artifact (or <tt>null</tt> if it is <tt>null</tt> on the oldArtifact)
     * @param field the field definition
     * @param oldArtifactDO the old artifact
     * @param newArtifactDO the new artifact to be saved
     * @param isNewArtifact if it is a new or existing artifact
     */
    public abstract void setValue(final FieldDO field, final ArtifactDO oldArtifactDO, 
            final ArtifactDO newArtifactDO, final boolean isNewArtifact);
    
    /**
     * Returns the default field value of the passed array of field values
     * @param fieldValues
     * @return the default Field Value or <tt>null</tt> if they're <tt>null</tt> or no default value was found
     */
    public String getDefaultFieldValue(final FieldValueDO[] fieldValues) {
        // The whole array is scanned without stopping early, so if several values are flagged the
        // last one wins. For example, with A (default), B and C (default), the result is C's
        // value.
        FieldValueDO defaultFieldValue = null;
        if (fieldValues != null) {
            for (final FieldValueDO fieldValue : fieldValues) {
                if (fieldValue.getIsDefault()) {
                    defaultFieldValue = fieldValue;
                }
            }
        }
        // Returns null when the array is null or empty, or when no entry is flagged as default.
        return defaultFieldValue == null ? null : defaultFieldValue.getValue();
    }

}
