/*
 * Struts textarea whose CSS class falls back to "inputfield" when the given class is null or
 * empty.
 */
package com.jalvinex.sf.client.taglib.html;

import javax.servlet.jsp.JspException;

public class TextareaTag extends org.apache.struts.taglib.html.TextareaTag
{

   private static final long serialVersionUID = -5637753184956986777L;

   public String getStyleClass()
   {
      if ( super.getStyleClass() != null && !"".equals( super.getStyleClass() ) )
      {
         return super.getStyleClass();
      }
      return "inputfield";
   }

   protected String prepareStyles() throws JspException
   {
      if ( getStyleClass() != null )
      {
         // Storing the computed class makes the base prepareStyles render the fallback as well.
         this.setStyleClass( this.getStyleClass() );
      }

      return super.prepareStyles();
   }

}
