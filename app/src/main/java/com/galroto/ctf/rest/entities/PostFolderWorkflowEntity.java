/*
 * Request body for creating or updating one folder status transition: a status field id, a from
 * and a to value id, and arrays of role, required-field and hidden-field ids, all bound from JSON
 * through the annotated constructor. Callers run validate first. It checks that values are
 * present, that the ids have the "fild" and "fldv" shapes, and, in "post" mode, two extra value
 * rules, throwing InvalidInputException at the first stage that fails. updateChanges then compares
 * the entity with stored TransitionData rows and reports whether the row with the same from and to
 * values differs in its roles or field lists. The array getters feed both the JSON output and that
 * comparison.
 */
package com.galroto.ctf.rest.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.dataobject.field.NamedValue;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@ApiModel(value = "FolderWorkflow", description = "Model to create / update a folder workflow")
@EntityVersion(1)
public class PostFolderWorkflowEntity extends Entity {

    /**
     * Trimmed in the constructor, so leading or trailing spaces do not defeat the "fild" prefix
     * check in validate.
     */
    private String fieldId;
    private String fromValue;
    private String toValue;
    /**
     * The three arrays are stored as received, so a caller that later changes its array changes
     * this entity too; they are null when the JSON omits them.
     */
    private String[] rolesOrWildcard;
    private String[] requiredFieldIds;
    private String[] hiddenFieldIds;

    @JsonCreator
    @SuppressFBWarnings(value = {"EI_EXPOSE_REP2", "NP_LOAD_OF_KNOWN_NULL_VALUE"})
    public PostFolderWorkflowEntity(
            @JsonProperty("fieldId") String fieldId,
            @JsonProperty("fromValue") String fromValue,
            @JsonProperty("toValue") String toValue,
            @JsonProperty("rolesOrWildcard") String[] rolesOrWildcard,
            @JsonProperty("requiredFieldIds") String[] requiredFieldIds,
            @JsonProperty("hiddenFieldIds") String[] hiddenFieldIds) {
        super();

        // Only fieldId is trimmed; fromValue and toValue keep any padding, so a value such as "
        // fldv1234" fails the full-string pattern match in validate.
        this.fieldId = fieldId != null ? fieldId.trim() : fieldId;
        this.fromValue = fromValue;
        this.toValue = toValue;

        this.rolesOrWildcard = rolesOrWildcard;
        this.requiredFieldIds = requiredFieldIds;
        this.hiddenFieldIds = hiddenFieldIds;
    }

    @ApiModelProperty(value = "Folder status field id", required = true)
    @JsonProperty("fieldId")
    public String getFieldId() {
        return fieldId;
    }

    @ApiModelProperty(value = "Id of the 'from' status field value", required = true)
    @JsonProperty("fromValue")
    public String getFromValue() {
        return fromValue;
    }

    @ApiModelProperty(value = "Id of the 'to' status field value", required = true)
    @JsonProperty("toValue")
    public String getToValue() {
        return toValue;
    }

    @ApiModelProperty(value = "Role ids for the workflow")
    @JsonProperty("rolesOrWildcard")
    @SuppressFBWarnings(value = "EI_EXPOSE_REP")
    public String[] getRolesOrWildcard() {
        // When StringUtil.isFieldsEmpty reports the stored array empty, a new zero-length array is
        // returned; otherwise the stored array itself is returned, not a copy. updateChanges
        // relies on this result for length and Arrays.asList, and the other two getters behave the
        // same way.
        if (StringUtil.isFieldsEmpty(this.rolesOrWildcard)) {
            return new String[0];
        }
        return this.rolesOrWildcard;
    }

    @ApiModelProperty(value = "Ids of the required fields")
    @JsonProperty("requiredFieldIds")
    @SuppressFBWarnings(value = "EI_EXPOSE_REP")
    public String[] getRequiredFieldIds() {
        if (StringUtil.isFieldsEmpty(this.requiredFieldIds)) {
            return new String[0];
        }
        return this.requiredFieldIds;
    }

    @ApiModelProperty(value = "Ids of the hidden fields")
    @JsonProperty("hiddenFieldIds")
    @SuppressFBWarnings(value = "EI_EXPOSE_REP")
    public String[] getHiddenFieldIds() {
        if (StringUtil.isFieldsEmpty(this.hiddenFieldIds)) {
            return new String[0];
        }
        return this.hiddenFieldIds;
    }

    /**
     * Validates this entity object.
     * 
     * @param mode the request mode; "post" additionally rejects "fldv-any" as from value and "fldv-new" as to value
     * @throws InvalidInputException if this entity object is invalid
     */
    public void validate(String mode) {
        // Names of all failing required fields are gathered first, so one exception reports them
        // together, for example "fieldId, toValue" when both are bad.
        List<String> missingFields = new ArrayList<String>();

        // Check required, non-empty fields
        if (StringUtil.isEmpty(fieldId) || !fieldId.startsWith("fild")) {
            missingFields.add("fieldId");
        }

        if (StringUtil.isEmpty(fromValue)) {
            missingFields.add("fromValue");
        }

        if (StringUtil.isEmpty(toValue)) {
            missingFields.add("toValue");
        }

        if (!missingFields.isEmpty()) {
            String params[] = new String[missingFields.size()];
            params = missingFields.toArray(params);
            String concatedParams = String.join(", ", params);
            throw new InvalidInputException(concatedParams, "Fields cannot be empty or null");
        }

        // Runs only after the presence check, so both values are non-null here; a transition from
        // a value to itself is rejected in every mode.
        if (fromValue.equals(toValue)) {
            throw new InvalidInputException(fromValue + "-" + toValue,
                    "From StatusValue cannot be same as to status value");
        }

        // mode must be non-null because equals is called on it; any value other than "post" skips
        // these two rules.
        if (mode.equals("post")) {
            if (fromValue.equals("fldv-any")) {
                throw new InvalidInputException(fromValue, "From StatusValue cannot be any");
            }
            if (toValue.equals("fldv-new")) {
                throw new InvalidInputException(toValue, "Invalid to value");
            }
        }

        //Verify the status values format

        Pattern p = Pattern.compile("(fldv(?:\\d{4,}))|(fldv-(?:\\S{3,}))");

        //Either "fldv" followed by at least four digits or "fldv-" followed by at least three non-space characters

        Matcher mFrom = p.matcher(fromValue);
        boolean matchFrom = mFrom.matches();

        if (!matchFrom) {
            throw new InvalidInputException(fromValue, "Invalid From StatusValue");
        }

        Matcher mTo = p.matcher(toValue);
        boolean matchTo = mTo.matches();

        if (!matchTo) {
            throw new InvalidInputException(toValue, "Invalid to value");
        }
    }

    /**
     * Verifies if the current folderworkflow entity object has changed compared to the transitions
     * 
     * @param transitions the existing transitions
     * @return true if the matching transition differs in roles, required fields or hidden fields
     */
    public boolean updateChanges(List<TransitionData> transitions) {

        // Stays false when no row has the same from and to values, so an unmatched entity counts
        // as unchanged.
        boolean changeTransition = false;

        // The first difference found ends the loop; rows with other value pairs are skipped, and
        // if several rows share the pair, each one is checked until one differs.
        for (TransitionData transitionRow : transitions) {
            String sourceFromValue = transitionRow.getFromValue();
            String sourceToValue = transitionRow.getToValue();

//			Check if the fromvalue and tovalue between the transision and current object match
            if (sourceFromValue.equals(fromValue) && sourceToValue.equals(toValue)) {
                //Verify the difference of roles

                //Get the roles in the source transition and in this object
                NamedValue[] sourceRoles = transitionRow.getRoles();
                List<String> targetRoles = new ArrayList<String>(Arrays.asList(getRolesOrWildcard()));

                //Collect the role names of the source transition
                List<String> origRoles = new ArrayList<String>();

                // Role counts must match before names are compared; for example, two stored roles
                // against three requested entries count as a change with no further checks.
                if (sourceRoles.length == getRolesOrWildcard().length) {
                    for (int i = 0; i < sourceRoles.length; i++) {
                        // The stored role's getName() value is what gets compared with the
                        // requested strings.
                        String roleId = sourceRoles[i].getName();
                        origRoles.add(roleId);
                    }
                } else {
                    changeTransition = true;
                    break;
                }

                //Verify if the targetroles contain all the origroles
                if (!targetRoles.containsAll(origRoles)) {
                    changeTransition = true;
                    break;
                }

                String[] sourceRequiredFields = transitionRow.getRequiredFields();
                List<String> targetReqdFields = new ArrayList<String>(Arrays.asList(getRequiredFieldIds()));
                List<String> srcReqdFields = new ArrayList<String>(Arrays.asList(sourceRequiredFields));

                //Verify the required fields now
                if (targetReqdFields.size() == srcReqdFields.size()) {
                    if (!srcReqdFields.containsAll(targetReqdFields)) {
                        changeTransition = true;
                        break;
                    }
                } else {
                    changeTransition = true;
                    break;
                }

                //Verify the hidden fields now    
                String[] sourceHiddenFields = transitionRow.getHiddenFields();
                List<String> targetHiddenFields = new ArrayList<String>(Arrays.asList(getHiddenFieldIds()));
                List<String> srcHiddenFields = new ArrayList<String>(Arrays.asList(sourceHiddenFields));

                if (targetHiddenFields.size() == srcHiddenFields.size()) {
                    if (!srcHiddenFields.containsAll(targetHiddenFields)) {
                        changeTransition = true;
                        break;
                    }
                } else {
                    changeTransition = true;
                    break;
                }
            }
        }
        // true means the matching transition differs from the request; false means it is identical
        // or no row matched.
        return changeTransition;
    }
}
