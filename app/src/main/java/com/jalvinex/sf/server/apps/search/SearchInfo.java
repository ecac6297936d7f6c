package com.jalvinex.sf.server.apps.search;

import java.io.Serializable;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Serializable bean carrying a search to run in an integrated application: the search term, what
 * to search besides the objects, the projects to search and the application. Its getter/setter
 * pairs are what the Axis bean serializers read and write.
 */
public class SearchInfo implements Serializable {

    private static final long serialVersionUID = 4183395606187264727L;

    private Boolean mAttachment;
    private Boolean mComment;
    private Boolean mDocument;
    private String mKeyWord;
    private List mSelectProject;
    private String mPlugAppName;

    /**
     * @return true to search attachments too
     */
    public Boolean getAttachment() {
        return mAttachment;
    }

    public void setAttachment(Boolean attachment) {
        mAttachment = attachment;
    }

    /**
     * @return true to search comments too
     */
    public Boolean getComment() {
        return mComment;
    }

    public void setComment(Boolean comment) {
        mComment = comment;
    }

    /**
     * @return true to search the current versions of documents only
     */
    public Boolean getDocument() {
        return mDocument;
    }

    public void setDocument(Boolean document) {
        mDocument = document;
    }

    /**
     * @return the search term
     */
    public String getKeyWord() {
        return mKeyWord;
    }

    public void setKeyWord(String keyWord) {
        mKeyWord = keyWord;
    }

    /**
     * @return the keys of the projects to search; null or empty for all
     */
    public List getSelectProject() {
        return mSelectProject;
    }

    public void setSelectProject(List selectProject) {
        mSelectProject = selectProject;
    }

    /**
     * @return the name of the integrated application to search
     */
    public String getPlugAppName() {
        return mPlugAppName;
    }

    public void setPlugAppName(String plugAppName) {
        mPlugAppName = plugAppName;
    }

    public static void registerTypeMappings(Call call) {
        // register the bean type mapping for this class
        Class myClass = SearchInfo.class;
        QName qn = new QName("qSearchInfo", "com.jalvinex.sf.server.apps.search.SearchInfo");
        call.registerTypeMapping(myClass, qn, new BeanSerializerFactory(myClass, qn),
                new BeanDeserializerFactory(myClass, qn));
    }
}
