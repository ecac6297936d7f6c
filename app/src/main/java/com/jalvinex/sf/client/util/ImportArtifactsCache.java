package com.jalvinex.sf.client.util;

import com.jalvinex.sf.client.apps.sfmain.ImportResultData;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.types.TrackerKey;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

/**
 * The state of one artifact import between the request that validated the uploaded file and the
 * progress requests that run the import: the file, the target tracker, the field maps built
 * during validation, the options chosen, and at the end the results.
 */
public class ImportArtifactsCache implements Serializable {

    private static final long serialVersionUID = 6325174302945108617L;

    private transient FormFile mFile;
    private String mFileName;
    private transient HttpServletRequest mRequest;
    private TrackerKey mTrackerKey;
    private Map<Integer, String> mErrorMap;
    private List<String> mRequiredFields;
    private Map<String, FieldDO> mFlexFieldMap;
    private Map<String, String> mFieldNameMap;
    private ActionErrors mActionErrors;
    private boolean mSaveDocument;
    private boolean mHasDocCreatePerm;
    private String mProgressCacheKey;
    private List<ImportResultData> mResultList;
    private int mRowsProcessedSuccessfully;

    public FormFile getFile() {
        return mFile;
    }

    public void setFile(FormFile file) {
        mFile = file;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * @return the request that uploaded the file
     */
    public HttpServletRequest getRequest() {
        return mRequest;
    }

    public void setRequest(HttpServletRequest request) {
        mRequest = request;
    }

    public TrackerKey getTrackerKey() {
        return mTrackerKey;
    }

    public void setTrackerKey(TrackerKey trackerKey) {
        mTrackerKey = trackerKey;
    }

    /**
     * @return the validation errors, by file row
     */
    public Map<Integer, String> getErrorMap() {
        return mErrorMap;
    }

    public void setErrorMap(Map<Integer, String> errorMap) {
        mErrorMap = errorMap;
    }

    public List<String> getRequiredFields() {
        return mRequiredFields;
    }

    public void setRequiredFields(List<String> requiredFields) {
        mRequiredFields = requiredFields;
    }

    /**
     * @return the tracker's flex fields, by name
     */
    public Map<String, FieldDO> getFlexFieldMap() {
        return mFlexFieldMap;
    }

    public void setFlexFieldMap(Map<String, FieldDO> flexFieldMap) {
        mFlexFieldMap = flexFieldMap;
    }

    /**
     * @return the tracker's field names, by their column names in the file
     */
    public Map<String, String> getFieldNameMap() {
        return mFieldNameMap;
    }

    public void setFieldNameMap(Map<String, String> fieldNameMap) {
        mFieldNameMap = fieldNameMap;
    }

    public ActionErrors getActionErrors() {
        return mActionErrors;
    }

    public void setActionErrors(ActionErrors actionErrors) {
        mActionErrors = actionErrors;
    }

    /**
     * @return true if the imported file is to be saved as a document
     */
    public boolean isSaveDocument() {
        return mSaveDocument;
    }

    public void setSaveDocument(boolean saveDocument) {
        mSaveDocument = saveDocument;
    }

    /**
     * @return true if the importing user may create documents
     */
    public boolean isHasDocCreatePerm() {
        return mHasDocCreatePerm;
    }

    public void setHasDocCreatePerm(boolean hasDocCreatePerm) {
        mHasDocCreatePerm = hasDocCreatePerm;
    }

    /**
     * @return the cache key of the import's progress entry
     */
    public String getProgressCacheKey() {
        return mProgressCacheKey;
    }

    public void setProgressCacheKey(String progressCacheKey) {
        mProgressCacheKey = progressCacheKey;
    }

    /**
     * @return the result of each imported row, or null before the import has run
     */
    public List<ImportResultData> getResultList() {
        return mResultList;
    }

    public void setResultList(List<ImportResultData> resultList) {
        mResultList = resultList;
    }

    public int getRowsProcessedSuccessfully() {
        return mRowsProcessedSuccessfully;
    }

    public void setRowsProcessedSuccessfully(int rowsProcessedSuccessfully) {
        mRowsProcessedSuccessfully = rowsProcessedSuccessfully;
    }
}
