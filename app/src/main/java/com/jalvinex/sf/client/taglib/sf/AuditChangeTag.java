package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.dataobject.auditing.AuditChangeData;
import com.galroto.ctf.saturn.client.apps.audit.AuditChangeUtil;
import com.jalvinex.sf.server.types.ObjectKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.ResponseUtils;

/**
 * Writer tag writes out a human readable audit change description. The tag
 * internally uses {@link AuditChangeUtil#prepareDisplayString} to prepare the
 * audit change description.
 */
public class AuditChangeTag extends TagSupport {

  /**
   * Serialization version UID.
   */
  private static final long serialVersionUID = 2772554548277913751L;

  /**
   * Member variable for the audit change variable.
   */
  private AuditChangeData mChange;

  /**
   * Member variable for the object ID.
   */
  private ObjectKey mId;

  /**
   * Member variable for the expression to supply the transaction id.
   */
  private String mTransactionIdExpr;

  /**
   * Returns the member variable which stores the audit change data.
   * @return the audit change data variable.
   */
  public AuditChangeData getChange() {
    return mChange;
  }

  /**
   * Sets the member variable which stores the audit change data.
   * @param change the audit change data variable.
   */
  public void setChange(AuditChangeData change) {
    mChange = change;
  }

  /**
   * Returns the member variable which stores the object's ID.
   * @return the object ID.
   */
  public ObjectKey getObjectId() {
    return mId;
  }

  /**
   * Sets the member variable which stores the object ID.
   * @param objectId the object ID.
   */
  public void setObjectId(ObjectKey objectId) {
    mId = objectId;
  }

  /**
   * Returns the member variable which stores the value expression of the
   * transaction id.
   * @return the transaction id expression variable.
   */
  public String getTransactionId() {
    return mTransactionIdExpr;
  }

  /**
   * Sets the member variable which stores the value expression of the
   * transaction id.
   * @param idExpr the transaction id expression variable.
   */
  public void setTransactionId(String idExpr) {
    mTransactionIdExpr = idExpr;
  }

  /**
   * Prepares the human readable audit change description.
   * @return SKIP_BODY
   * @throws JspException if something goes wrong while processing the tag.
   */
  public int doStartTag() throws JspException {
    String auditChangeStr = AuditChangeUtil.prepareDisplayString(
        (HttpServletRequest) pageContext.getRequest(), getObjectId(),
        getChange(), getTransactionId());

    if (auditChangeStr != null) {
      ResponseUtils.write(pageContext, auditChangeStr);
    }
    return SKIP_BODY;
  }
}
