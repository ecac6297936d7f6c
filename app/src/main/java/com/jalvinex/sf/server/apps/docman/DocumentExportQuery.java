/*
 * Builds two variants of the document search-export query and runs one of them per execute call.
 * generateQuery() builds the full-document query, stores it, resets the builder, then builds the
 * same query with an extra filter on the document version id and stores that too. Each variant
 * selects document, version, person, path, flexible-field, text-field and stored-file columns.
 * Each one filters on the document id, on matching project ids and on the folder path
 * "docman.root", and installs a DocumentExportListPostProcessor. execute picks a variant from its
 * options and adds a "multiselect" column name to match the value the processor appends.
 */
package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.docman.DocumentFields;
import com.jalvinex.sf.server.fields.docman.DocumentVersionFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.StoredFileFields;
import com.jalvinex.sf.server.services.core.DataList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DocumentExportQuery extends AbstractSearchExportQuery {
    /**
     * Full-document variant; its only bind variable is "id".
     */
    private Query mDocQuery;

    /**
     * Version variant; it binds "id" and also "indexParam1", which holds the document version id.
     */
    private Query mDocVersionQuery;

    private static final Logger smLogger = Logger.getLogger(DocumentExportQuery.class);

    /**
     * Each stored query is read through getQuery() right after its own build, with resetQuery()
     * called between the two builds. The version variant is built second.
     */
    protected void generateQuery() {

        // generate the whole doc query
        generateQuery(false);
        setDocQuery(getQuery());

        // reset the query
        resetQuery();

        // generate the doc version query
        generateQuery(true);
        setDocVersionQuery(getQuery());
    }

    /**
     * versionExists adds only the docVersionId = :indexParam1 filter; every other member, select
     * and clause is the same in both variants. The first two selects (document id, then folder id)
     * are read by index in DocumentExportListPostProcessor, so they must stay in front.
     */
    protected void generateQuery(boolean versionExists) {
        try {
            DocumentVersionFields docVersion = new DocumentVersionFields();
            DocumentFields document = new DocumentFields();
            FolderFields folder = new FolderFields();

            // These three members are used only in the where clauses below that tie the folder to
            // the document's project; they are never selected.
            FieldElement folder_project_id = addMember(folder.project().id());
            FieldElement folder_path = addMember(folder.path());
            FieldElement doc_project_id = addMember(docVersion.document().extensionItem().folder().project().id());

            FieldElement id = addMember(docVersion.document().id(), document.id());
            FieldElement docVersionId = addMember(docVersion.id());
            // The current version id and the version number are added as members but not selected,
            // so they do not appear among the output columns.
            addMember(docVersion.document().currentVersion().id());
            addMember(docVersion.versionNumber());

            // make the select list

            // Document Info.
            addSelect(id);

            // Folder Id.
            addSelect(addMember(folder.id()));

            // Document Version Info.
            addSelect(docVersionId);
            addSelect(addMember(docVersion.versionComment()));

            // document info
            addSelect(addMember(docVersion.document().extensionItem().name()));
            addSelect(addMember(docVersion.document().extensionItem().title()));
            addSelect(addMember(docVersion.status()));
            addSelect(addMember(docVersion.document().description()));

            // Person Info.
            addSelect(addMember(docVersion.versionCreatedBy().fullName()));
            addSelect(addMember(docVersion.versionCreatedBy().username()));
            addSelect(addMember(docVersion.document().extensionItem().createdBy().fullName()));
            addSelect(addMember(docVersion.document().extensionItem().createdBy().username()));
            addSelect(addMember(docVersion.document().extensionItem().lastModifiedBy().fullName()));
            addSelect(addMember(docVersion.document().extensionItem().lastModifiedBy().username()));

            // path
            addSelect(addMember(docVersion.document().extensionItem().folder().path()));
            addSelect(addMember(docVersion.document().extensionItem().folder().project().path()));

            // add deleted
            addDeleted(docVersion.document().extensionItem().deleted());

            // add the flexibles fields
            addFlexFields(docVersion.document());

            // add the free text fields
            addTextFields(docVersion.document());

            // flex fields
            HashSet flexValueColumns = new HashSet();
            flexValueColumns.add("fieldValue0");
            flexValueColumns.add("fieldValue1");
            flexValueColumns.add("fieldValue2");
            flexValueColumns.add("fieldValue3");
            flexValueColumns.add("fieldValue4");
            flexValueColumns.add("fieldValue5");
            flexValueColumns.add("fieldValue6");
            flexValueColumns.add("fieldValue7");
            flexValueColumns.add("fieldValue8");
            flexValueColumns.add("fieldValue9");
            flexValueColumns.add("fieldValu10");
            flexValueColumns.add("fieldValue11");
            flexValueColumns.add("fieldValue12");
            flexValueColumns.add("fieldValue13");
            flexValueColumns.add("fieldValue14");
            flexValueColumns.add("fieldValue15");
            flexValueColumns.add("fieldValue16");
            flexValueColumns.add("fieldValue17");
            flexValueColumns.add("fieldValue18");
            flexValueColumns.add("fieldValue19");
            flexValueColumns.add("fieldValue20");
            flexValueColumns.add("fieldValue21");
            flexValueColumns.add("fieldValue22");
            flexValueColumns.add("fieldValue23");
            flexValueColumns.add("fieldValue24");
            flexValueColumns.add("fieldValue25");
            flexValueColumns.add("fieldValue26");
            flexValueColumns.add("fieldValue27");
            flexValueColumns.add("fieldValue28");
            flexValueColumns.add("fieldValue29");
            // set the flexible columns set on this query instance
            getQuery().setFlexValueColumns(flexValueColumns);
            // join the stored file to select its mime type and file name
            FieldElement docVersionStoredFileId = addMember(docVersion.storedFileId().toString());
            addSelect(docVersionStoredFileId);

            StoredFileFields storedFileFields = new StoredFileFields();
            // Added directly on the underlying query under the alias "stored_file_fields" and
            // never selected; it is only the right side of the join.
            FieldElement fileId = getQuery().addMember(storedFileFields.id(), "stored_file_fields");

            addSelect(addMember(storedFileFields.mimeType(), "mimeType"));
            addSelect(addMember(storedFileFields.fileName(), "fileName"));

            // A left join keeps a version row even when no stored file matches it; mimeType and
            // fileName then come back without a value.
            LeftJoinClause lJoin = new LeftJoinClause(docVersionStoredFileId, fileId);
            getQuery().addWhere(lJoin);

            // make the appropriate where clause
            addWhere(new EqualityClause(id, EqualityClause.EQUALS, new BindVariable("id")));

            // Together with the next clause, limits folder rows to the one in the document's own
            // project whose path is "docman.root".
            addWhere(new EqualityClause(folder_project_id, EqualityClause.EQUALS, doc_project_id));
            addWhere(new EqualityClause(folder_path, EqualityClause.EQUALS, "docman.root"));

            if (versionExists) {
                // make the where clause for the docVersion only if it is
                // supplied. The query is a smaller one and returns only
                // document version related stuff.
                addWhere(new EqualityClause(docVersionId, EqualityClause.EQUALS, new BindVariable("indexParam1")));
            }

            // Clearing first means a build leaves exactly the one processor added below, even if
            // the query already held processors.
            getQuery().clearPostProcessor();
            // add a post processor to add multiselect values
            DocumentExportListPostProcessor pp = new DocumentExportListPostProcessor();
            getQuery().addPostProcessor(pp);

        } catch (QueryException e) {
            // Any QueryException from building is logged as fatal and rethrown wrapped in
            // SfSystemException, so a failed build never stores a partial query.
            smLogger.fatal("Failed initializing DocumentExportQuery", e);
            throw new SfSystemException(e);
        }
    }

    private Query getDocVersionQuery() {
        return mDocVersionQuery;
    }

    private Query getDocQuery() {
        return mDocQuery;
    }

    private void setDocVersionQuery(Query query) {
        mDocVersionQuery = query;
    }

    private void setDocQuery(Query query) {
        mDocQuery = query;
    }

    /**
     * Adds text0 to text29 as members, then selects them in that same order. They are added after
     * the flexible-field columns, so their row positions follow those thirty.
     */
    private void addTextFields(DocumentFields document) {
        FieldElement text0 = addMember(document.text0());
        FieldElement text1 = addMember(document.text1());
        FieldElement text2 = addMember(document.text2());
        FieldElement text3 = addMember(document.text3());
        FieldElement text4 = addMember(document.text4());
        FieldElement text5 = addMember(document.text5());
        FieldElement text6 = addMember(document.text6());
        FieldElement text7 = addMember(document.text7());
        FieldElement text8 = addMember(document.text8());
        FieldElement text9 = addMember(document.text9());
        FieldElement text10 = addMember(document.text10());
        FieldElement text11 = addMember(document.text11());
        FieldElement text12 = addMember(document.text12());
        FieldElement text13 = addMember(document.text13());
        FieldElement text14 = addMember(document.text14());
        FieldElement text15 = addMember(document.text15());
        FieldElement text16 = addMember(document.text16());
        FieldElement text17 = addMember(document.text17());
        FieldElement text18 = addMember(document.text18());
        FieldElement text19 = addMember(document.text19());
        FieldElement text20 = addMember(document.text20());
        FieldElement text21 = addMember(document.text21());
        FieldElement text22 = addMember(document.text22());
        FieldElement text23 = addMember(document.text23());
        FieldElement text24 = addMember(document.text24());
        FieldElement text25 = addMember(document.text25());
        FieldElement text26 = addMember(document.text26());
        FieldElement text27 = addMember(document.text27());
        FieldElement text28 = addMember(document.text28());
        FieldElement text29 = addMember(document.text29());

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
     * Adds the id of each of fv0 to fv29 under the aliases listed in generateQuery's
     * flexValueColumns set, then selects all thirty in index order.
     */
    private void addFlexFields(DocumentFields document) {
        FieldElement fv0_val = addMember(document.fv0().id(), "fieldValue0");
        FieldElement fv1_val = addMember(document.fv1().id(), "fieldValue1");
        FieldElement fv2_val = addMember(document.fv2().id(), "fieldValue2");
        FieldElement fv3_val = addMember(document.fv3().id(), "fieldValue3");
        FieldElement fv4_val = addMember(document.fv4().id(), "fieldValue4");
        FieldElement fv5_val = addMember(document.fv5().id(), "fieldValue5");
        FieldElement fv6_val = addMember(document.fv6().id(), "fieldValue6");
        FieldElement fv7_val = addMember(document.fv7().id(), "fieldValue7");
        FieldElement fv8_val = addMember(document.fv8().id(), "fieldValue8");
        FieldElement fv9_val = addMember(document.fv9().id(), "fieldValue9");
        FieldElement fv10_val = addMember(document.fv10().id(), "fieldValu10");
        FieldElement fv11_val = addMember(document.fv11().id(), "fieldValue11");
        FieldElement fv12_val = addMember(document.fv12().id(), "fieldValue12");
        FieldElement fv13_val = addMember(document.fv13().id(), "fieldValue13");
        FieldElement fv14_val = addMember(document.fv14().id(), "fieldValue14");
        FieldElement fv15_val = addMember(document.fv15().id(), "fieldValue15");
        FieldElement fv16_val = addMember(document.fv16().id(), "fieldValue16");
        FieldElement fv17_val = addMember(document.fv17().id(), "fieldValue17");
        FieldElement fv18_val = addMember(document.fv18().id(), "fieldValue18");
        FieldElement fv19_val = addMember(document.fv19().id(), "fieldValue19");
        FieldElement fv20_val = addMember(document.fv20().id(), "fieldValue20");
        FieldElement fv21_val = addMember(document.fv21().id(), "fieldValue21");
        FieldElement fv22_val = addMember(document.fv22().id(), "fieldValue22");
        FieldElement fv23_val = addMember(document.fv23().id(), "fieldValue23");
        FieldElement fv24_val = addMember(document.fv24().id(), "fieldValue24");
        FieldElement fv25_val = addMember(document.fv25().id(), "fieldValue25");
        FieldElement fv26_val = addMember(document.fv26().id(), "fieldValue26");

        FieldElement fv27_val = addMember(document.fv27().id(), "fieldValue27");
        FieldElement fv28_val = addMember(document.fv28().id(), "fieldValue28");

        FieldElement fv29_val = addMember(document.fv29().id(), "fieldValue29");

        addSelect(fv0_val);
        addSelect(fv1_val);
        addSelect(fv2_val);
        addSelect(fv3_val);
        addSelect(fv4_val);
        addSelect(fv5_val);
        addSelect(fv6_val);
        addSelect(fv7_val);
        addSelect(fv8_val);
        addSelect(fv9_val);
        addSelect(fv10_val);
        addSelect(fv11_val);
        addSelect(fv12_val);
        addSelect(fv13_val);
        addSelect(fv14_val);
        addSelect(fv15_val);
        addSelect(fv16_val);
        addSelect(fv17_val);
        addSelect(fv18_val);
        addSelect(fv19_val);
        addSelect(fv20_val);
        addSelect(fv21_val);
        addSelect(fv22_val);
        addSelect(fv23_val);
        addSelect(fv24_val);
        addSelect(fv25_val);
        addSelect(fv26_val);
        addSelect(fv27_val);
        addSelect(fv28_val);
        addSelect(fv29_val);
    }

    /**
     * Reads "id" as a String and an optional "additionalIndexParameters" map. For example, {id: D,
     * additionalIndexParameters: {docVersion: V}} gives paramMap {id: D, indexParam1: V} and runs
     * the version query. If the map is absent or has no "docVersion", only {id: D} is bound and
     * the full-document query runs. Both paths call the queries stored by generateQuery().
     */
    public DataList execute(Map options) {
        String id = (String) options.get("id");
        Map additionalIndexParameters = (Map) options.get("additionalIndexParameters");
        Map paramMap = new HashMap();
        paramMap.put("id", id);
        DataList dataList = null;
        if (additionalIndexParameters != null
                && additionalIndexParameters.get("docVersion") != null) {
            String docVersionId = (String) additionalIndexParameters.get("docVersion");
            smLogger.debug("Indexing document version : " + docVersionId);
            paramMap.put("indexParam1", docVersionId);
            dataList = getDocVersionQuery().execute(paramMap);

        } else {
            smLogger.debug("Indexing entire document : " + id);
            dataList = getDocQuery().execute(paramMap);
        }

        checkIfDeleted(dataList);
        String[] colNames = dataList.getColumnNames();
        // The loop copies the names into an array one longer, leaving i equal to colNames.length.
        // For example, 40 names become 41, and index 40 gets "multiselect", matching the value the
        // post processor appends at the end of each row.
        String[] newColNames = new String[colNames.length + 1];
        int i;
        for (i = 0; i < colNames.length; i++) {
            newColNames[i] = colNames[i];
        }
        newColNames[i] = "multiselect";
        dataList.setColumnNames(newColNames);
        return dataList;
    }
}
