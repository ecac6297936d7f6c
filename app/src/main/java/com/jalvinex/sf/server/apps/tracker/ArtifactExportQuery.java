/*
 * Builds and runs an export query for a single artifact, chosen through the bind variable "id".
 * generateQuery selects fixed artifact, folder and user columns, then 30 flexible field-value ids
 * and 30 text fields, and registers the field-value aliases as flex value columns. Any
 * QueryException raised while building is wrapped. execute installs a new
 * ArtifactExportListPostProcessor, runs the inherited query, and adds a "multiselect" column name
 * to match the value that processor appends to each row. The select order matters, because the
 * post-processor reads column 0 as the artifact key and column 1 as the folder key.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.relationships.ArtifactAssignmentRelationship;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.services.core.DataList;

import java.util.HashSet;
import java.util.Map;

public class ArtifactExportQuery extends AbstractSearchExportQuery {

    /**
     * Build the artifact query
     */
    @SuppressWarnings("squid:S1192")
    protected void generateQuery() {
        try {
            ArtifactFields artifact = new ArtifactFields();
            Relationship assignedRel = ArtifactAssignmentRelationship.getRelationship();

            // addMember registers each field with the query, and only the later addSelect calls
            // turn it into a result column; the order of those calls fixes the column indexes.
            FieldElement id = addMember(artifact.id());
            FieldElement projectId = addMember(artifact.extensionItem().folder().id());
            FieldElement title = addMember(artifact.extensionItem().title());
            FieldElement group = addMember(artifact.group().value());
            FieldElement category = addMember(artifact.category().value());
            FieldElement customer = addMember(artifact.customer().value());
            FieldElement status = addMember(artifact.status().value());
            FieldElement statusClass = addMember(artifact.description());


            // These eight selects take indexes 0 to 7. ArtifactExportListPostProcessor reads id at
            // 0 and projectId at 1 by position, so reordering them breaks its casts.
            addSelect(id);
            addSelect(projectId);
            addSelect(title);
            addSelect(group);
            addSelect(category);
            addSelect(customer);
            addSelect(status);
            addSelect(statusClass);


            // The trailing numbers give each column's zero-based index, continuing on from the
            // eight selects above.
            addSelect(addMember(artifact.extensionItem().createdBy().fullName())); // 8
            addSelect(addMember(artifact.extensionItem().createdBy().username())); // 9
            addSelect(addMember(artifact.extensionItem().folder().title()));       // 10
            addSelect(addMember(artifact.extensionItem().lastModifiedBy().fullName())); // 11
            addSelect(addMember(artifact.extensionItem().lastModifiedBy().username())); // 12
            addSelect(addMember(artifact.relationshipUser(assignedRel.getName()).fullName())); // 13
            addSelect(addMember(artifact.relationshipUser(assignedRel.getName()).username())); // 14
            // Folder path and project path follow the numbered columns, at indexes 15 and 16.
            addSelect(addMember(artifact.extensionItem().folder().path()));
            addSelect(addMember(artifact.extensionItem().folder().project().path()));


            addDeleted(artifact.extensionItem().deleted());

            // Flex field ids are selected before the text fields, so both groups come after the
            // fixed columns in this order; swapping these calls shifts every later index.
            addFlexFields(artifact);
            addTextFields(artifact);

            // Restricts the result to the artifact whose id equals the value bound to "id" when
            // the query runs.
            addWhere(new EqualityClause(id, EqualityClause.EQUALS, new BindVariable("id")));

            // Each alias here must be spelled exactly like the alias given to addMember in
            // addFlexFields, because setFlexValueColumns receives names, not elements; both places
            // hold the same 30 strings.
            HashSet<String> flexAliases = new HashSet<>();
            flexAliases.add("fieldValue0");
            flexAliases.add("fieldValue1");
            flexAliases.add("fieldValue2");
            flexAliases.add("fieldValue3");
            flexAliases.add("fieldValue4");
            flexAliases.add("fieldValue5");
            flexAliases.add("fieldValue6");
            flexAliases.add("fieldValue7");
            flexAliases.add("fieldValue8");
            flexAliases.add("fieldValue9");
            flexAliases.add("fieldValu10");
            flexAliases.add("fieldValue11");
            flexAliases.add("fieldValue12");
            flexAliases.add("fieldValue13");
            flexAliases.add("fieldValue14");
            flexAliases.add("fieldValue15");
            flexAliases.add("fieldValue16");
            flexAliases.add("fieldValue17");
            flexAliases.add("fieldValue18");
            flexAliases.add("fieldValue19");
            flexAliases.add("fieldValue20");
            flexAliases.add("fieldValue21");
            flexAliases.add("fieldValue22");
            flexAliases.add("fieldValue23");
            flexAliases.add("fieldValue24");
            flexAliases.add("fieldValue25");
            flexAliases.add("fieldValue26");
            flexAliases.add("fieldValue27");
            flexAliases.add("fieldValue28");
            flexAliases.add("fieldValue29");
            getQuery().setFlexValueColumns(flexAliases);
        } catch (QueryException e) {
            throw new SfSystemException("Failed initializing ArtifactExportQuery", e);
        }
    }

    /**
     * Adds the 30 text fields, text0 to text29, in ascending order, after the flex field columns;
     * each addMember result is used only by its matching addSelect.
     */
    private void addTextFields(ArtifactFields artifact) {
        FieldElement text0 = addMember(artifact.text0());
        FieldElement text1 = addMember(artifact.text1());
        FieldElement text2 = addMember(artifact.text2());
        FieldElement text3 = addMember(artifact.text3());
        FieldElement text4 = addMember(artifact.text4());
        FieldElement text5 = addMember(artifact.text5());
        FieldElement text6 = addMember(artifact.text6());
        FieldElement text7 = addMember(artifact.text7());
        FieldElement text8 = addMember(artifact.text8());
        FieldElement text9 = addMember(artifact.text9());
        FieldElement text10 = addMember(artifact.text10());
        FieldElement text11 = addMember(artifact.text11());
        FieldElement text12 = addMember(artifact.text12());
        FieldElement text13 = addMember(artifact.text13());
        FieldElement text14 = addMember(artifact.text14());
        FieldElement text15 = addMember(artifact.text15());
        FieldElement text16 = addMember(artifact.text16());
        FieldElement text17 = addMember(artifact.text17());
        FieldElement text18 = addMember(artifact.text18());
        FieldElement text19 = addMember(artifact.text19());
        FieldElement text20 = addMember(artifact.text20());
        FieldElement text21 = addMember(artifact.text21());
        FieldElement text22 = addMember(artifact.text22());
        FieldElement text23 = addMember(artifact.text23());
        FieldElement text24 = addMember(artifact.text24());
        FieldElement text25 = addMember(artifact.text25());
        FieldElement text26 = addMember(artifact.text26());
        FieldElement text27 = addMember(artifact.text27());
        FieldElement text28 = addMember(artifact.text28());
        FieldElement text29 = addMember(artifact.text29());

        addSelect(text0);
        addSelect(text1);
        addSelect(text2);
        addSelect(text3);
        addSelect(text4);
        addSelect(text5);
        addSelect(text6);
        addSelect(text7);
        addSelect(text8);
        addSelect(text9);
        addSelect(text10);
        addSelect(text11);
        addSelect(text12);
        addSelect(text13);
        addSelect(text14);
        addSelect(text15);
        addSelect(text16);
        addSelect(text17);
        addSelect(text18);
        addSelect(text19);
        addSelect(text20);
        addSelect(text21);
        addSelect(text22);
        addSelect(text23);
        addSelect(text24);
        addSelect(text25);
        addSelect(text26);
        addSelect(text27);
        addSelect(text28);
        addSelect(text29);
    }

    /**
     * Adds the ids of the 30 flexible field values fv0 to fv29, each under an explicit alias, so
     * generateQuery can list those aliases in the flex value set.
     */
    private void addFlexFields(ArtifactFields artifact) {
        FieldElement fv0Val = addMember(artifact.fv0().id(), "fieldValue0");
        FieldElement fv1Val = addMember(artifact.fv1().id(), "fieldValue1");
        FieldElement fv2Val = addMember(artifact.fv2().id(), "fieldValue2");
        FieldElement fv3Val = addMember(artifact.fv3().id(), "fieldValue3");
        FieldElement fv4Val = addMember(artifact.fv4().id(), "fieldValue4");
        FieldElement fv5Val = addMember(artifact.fv5().id(), "fieldValue5");
        FieldElement fv6Val = addMember(artifact.fv6().id(), "fieldValue6");
        FieldElement fv7Val = addMember(artifact.fv7().id(), "fieldValue7");
        FieldElement fv8Val = addMember(artifact.fv8().id(), "fieldValue8");
        FieldElement fv9Val = addMember(artifact.fv9().id(), "fieldValue9");
        FieldElement fv10Val = addMember(artifact.fv10().id(), "fieldValu10");
        FieldElement fv11Val = addMember(artifact.fv11().id(), "fieldValue11");
        FieldElement fv12Val = addMember(artifact.fv12().id(), "fieldValue12");
        FieldElement fv13Val = addMember(artifact.fv13().id(), "fieldValue13");
        FieldElement fv14Val = addMember(artifact.fv14().id(), "fieldValue14");
        FieldElement fv15Val = addMember(artifact.fv15().id(), "fieldValue15");
        FieldElement fv16Val = addMember(artifact.fv16().id(), "fieldValue16");
        FieldElement fv17Val = addMember(artifact.fv17().id(), "fieldValue17");
        FieldElement fv18Val = addMember(artifact.fv18().id(), "fieldValue18");
        FieldElement fv19Val = addMember(artifact.fv19().id(), "fieldValue19");
        FieldElement fv20Val = addMember(artifact.fv20().id(), "fieldValue20");
        FieldElement fv21Val = addMember(artifact.fv21().id(), "fieldValue21");
        FieldElement fv22Val = addMember(artifact.fv22().id(), "fieldValue22");
        FieldElement fv23Val = addMember(artifact.fv23().id(), "fieldValue23");
        FieldElement fv24Val = addMember(artifact.fv24().id(), "fieldValue24");
        FieldElement fv25Val = addMember(artifact.fv25().id(), "fieldValue25");
        FieldElement fv26Val = addMember(artifact.fv26().id(), "fieldValue26");
        FieldElement fv27Val = addMember(artifact.fv27().id(), "fieldValue27");
        FieldElement fv28Val = addMember(artifact.fv28().id(), "fieldValue28");
        FieldElement fv29Val = addMember(artifact.fv29().id(), "fieldValue29");

        addSelect(fv0Val);
        addSelect(fv1Val);
        addSelect(fv2Val);
        addSelect(fv3Val);
        addSelect(fv4Val);
        addSelect(fv5Val);
        addSelect(fv6Val);
        addSelect(fv7Val);
        addSelect(fv8Val);
        addSelect(fv9Val);
        addSelect(fv10Val);
        addSelect(fv11Val);
        addSelect(fv12Val);
        addSelect(fv13Val);
        addSelect(fv14Val);
        addSelect(fv15Val);
        addSelect(fv16Val);
        addSelect(fv17Val);
        addSelect(fv18Val);
        addSelect(fv19Val);
        addSelect(fv20Val);
        addSelect(fv21Val);
        addSelect(fv22Val);
        addSelect(fv23Val);
        addSelect(fv24Val);
        addSelect(fv25Val);
        addSelect(fv26Val);
        addSelect(fv27Val);
        addSelect(fv28Val);
        addSelect(fv29Val);
    }


    /**
     * Runs the query with a newly created post-processor and returns the result with one extra
     * column name appended.
     */
    @Override
    public DataList execute(Map options) {
        // Each run gets a new processor instance, so its per-folder cache of multi-select field
        // names starts empty instead of carrying over from an earlier run.
        getQuery().clearPostProcessor();
        ArtifactExportListPostProcessor pp = new ArtifactExportListPostProcessor();
        getQuery().addPostProcessor(pp);
        // The post-processor appends its value after the query's own columns, which is why the new
        // name goes at the end.
        DataList result = super.execute(options);
        String[] colNames = result.getColumnNames();
        // The copy loop leaves i equal to colNames.length, the one free slot. For example, with 3
        // incoming names the new array has length 4 and "multiselect" lands at index 3.
        String[] newArray = new String[colNames.length+1];
        int i = 0;
        for (i = 0; i < colNames.length; i++) {
            newArray[i] = colNames[i];
        }
        newArray[i] = "multiselect";
        result.setColumnNames(newArray);
        return result;
    }
}
