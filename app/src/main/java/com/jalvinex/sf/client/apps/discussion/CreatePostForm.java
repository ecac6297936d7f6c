/*
 * Form bean for the reply page, holding the CC, reply-to id, title, content and CAPTCHA answer
 * along with the uploaded files. Struts binds each file input through the indexed setFile, which
 * appends non-empty files to mFormFiles; CreatePostAction then loops over that list. reset runs
 * before binding and starts a new list, so files from an earlier request do not carry over.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler.CtfCommonsFormFile;
import com.jalvinex.sf.client.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class CreatePostForm extends SfValidatorForm {

	private static final long serialVersionUID = 2555396158475849999L;
	
    private String mCc;
    private String mReplyToId;
    private String mTitle;
    private String mContent;
    /**
     * Holds only the last non-empty file bound; getFile returns it whatever the index.
     */
    private CtfCommonsFormFile mFile;
    private String mCaptcha;
    
    /**
     * Every non-empty uploaded file, in binding order, with no duplicate check.
     */
    private List<CtfCommonsFormFile> mFormFiles;

    /**
     * @see org.apache.struts.action.ActionForm#reset(ActionMapping,
     *      HttpServletRequest)
     */
    @Override
    public void reset(ActionMapping actionMapping,
            HttpServletRequest httpServletRequest) {
    	
        // mReplyToId is not reset here, unlike the other text fields.
        setCc(null);
        setTitle(null);
        mFile = null;
        setContent(null);
        setCaptcha(null);
        mFormFiles = new ArrayList<CtfCommonsFormFile>();
    }

    /**
     * CreatePostAction calls this before each return to the input page, so the previous answer is
     * never shown again.
     */
    public void clearCaptchaField() {
        setCaptcha(null);
    }
    
    public String getCc() {
        return mCc;
    }

    public void setCc(String cc) {
        this.mCc = cc;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getReplyToId() {
        return mReplyToId;
    }

    public void setReplyToId(String replyToId) {
        this.mReplyToId = replyToId;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public CtfCommonsFormFile getFile(int in) {
        return mFile;
    }

	/**
	 * Empty files are ignored, so they never reach mFormFiles or the action's checks.
	 */
	public void setFile(int in, CtfCommonsFormFile file) {
		if (!ObjectUtil.isEmptyFile(file)) {
			mFile = file;
			setFormFiles(file);
			
		}
	}
	
	public List<CtfCommonsFormFile> getFormFiles() {
		return mFormFiles;
	}

	/**
	 * Despite the setter name, this appends a single file to the list rather than replacing it.
	 */
	public void setFormFiles(CtfCommonsFormFile file) {
		mFormFiles.add(file);
	}

    public String getCaptcha() {
        return mCaptcha;
    }

    public void setCaptcha(String captcha) {
        this.mCaptcha = captcha;
    }
}
