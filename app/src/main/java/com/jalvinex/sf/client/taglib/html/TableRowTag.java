/*
 * Renders a table row around the tag body. Inside an enclosing TableTag with odd/even rendering
 * on, each row start reads that table's shared row number and then advances it. The number read
 * picks an EvenRow or OddRow class built from the row's style class.
 */
package com.jalvinex.sf.client.taglib.html;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.struts.util.ResponseUtils;

public class TableRowTag extends BaseHandlerTag
{

   private static final long serialVersionUID = -1154729321160534514L;

   private String mValign;

   private String mAlign;

   public String getAlign()
   {
      return mAlign;
   }

   public void setAlign( String align )
   {
      this.mAlign = align;
   }

   public String getValign()
   {
      return mValign;
   }

   public void setValign( String valign )
   {
      this.mValign = valign;
   }

   public int doStartTag() throws JspException
   {
      StringBuffer results = new StringBuffer();

      results.append( "  <TR" );
      results.append( prepareStyles() );

      // Without an enclosing TableTag, or with odd/even rendering off, no class attribute is
      // written here.
      TableTag outer = (TableTag) findAncestorWithClass( this, TableTag.class );
      int rowCount = 0;
      if ( outer != null && outer.getRenderOddEven() )
      {
         rowCount = outer.getRowNumber();
         // The row uses the number as it was before the increment, so the next row in the same
         // table gets the opposite parity.
         outer.incrementRowNumber();

         results.append( " class=\"" );
         String styleClass = getStyleClass();
         if ( styleClass == null )
         {
            styleClass = "";
         }

         // With style class "grid", row number 3 gives class="gridOddRow". A null class with row 0
         // gives class="EvenRow".
         if ( rowCount % 2 == 0 )
         {
            results.append( styleClass + "EvenRow" );
         }
         else
         {
            results.append( styleClass + "OddRow" );
         }

         results.append( '"' );
      }

      if ( getAlign() != null )
      {
         results.append( " align=\"" + getAlign() + '"' );
      }

      if ( getValign() != null )
      {
         results.append( " valign=\"" + getValign() + '"' );
      }

      results.append( ">" );

      ResponseUtils.write( pageContext, results.toString() );

      return Tag.EVAL_BODY_INCLUDE;
   }

   public int doEndTag() throws JspException
   {

      ResponseUtils.write( pageContext, "</TR>" );

      return Tag.EVAL_PAGE;

   }
}
