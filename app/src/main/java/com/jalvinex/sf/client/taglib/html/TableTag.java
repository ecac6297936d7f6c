package com.jalvinex.sf.client.taglib.html;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.struts.util.ResponseUtils;

/**
 * Renders a TABLE element around its body. With odd/even rendering turned on, the
 * {@link TableRowTag}s inside it number their rows through this tag and take alternating
 * "EvenRow"/"OddRow" style classes; numbering starts at 0 for each table.
 */
public class TableTag extends BaseHandlerTag
{

   private static final long serialVersionUID = 6349260451618813087L;

   private boolean mRenderOddEven;

   private int mRowNumber;

   private String mWidth;

   private String mBorder;

   private String mCellpadding;

   private String mCellspacing;

   private String mAlign;

   /**
    * @return true if the rows of this table take alternating style classes
    */
   public boolean getRenderOddEven()
   {
      return mRenderOddEven;
   }

   public void setRenderOddEven( boolean renderOddEven )
   {
      this.mRenderOddEven = renderOddEven;
   }

   /**
    * @return the number the next row of this table gets
    */
   public int getRowNumber()
   {
      return mRowNumber;
   }

   /**
    * Counts a rendered row.
    */
   public void incrementRowNumber()
   {
      mRowNumber++;
   }

   public String getWidth()
   {
      return mWidth;
   }

   public void setWidth( String width )
   {
      this.mWidth = width;
   }

   public String getBorder()
   {
      return mBorder;
   }

   public void setBorder( String border )
   {
      this.mBorder = border;
   }

   public String getCellpadding()
   {
      return mCellpadding;
   }

   public void setCellpadding( String cellpadding )
   {
      this.mCellpadding = cellpadding;
   }

   public String getCellspacing()
   {
      return mCellspacing;
   }

   public void setCellspacing( String cellspacing )
   {
      this.mCellspacing = cellspacing;
   }

   public String getAlign()
   {
      return mAlign;
   }

   public void setAlign( String align )
   {
      this.mAlign = align;
   }

   /**
    * Writes the opening tag: the output of prepareStyles, then each table attribute that is set,
    * with its value copied as given. The row numbering starts again at 0.
    */
   public int doStartTag() throws JspException
   {
      mRowNumber = 0;

      StringBuffer results = new StringBuffer();

      results.append( "<TABLE" );
      results.append( prepareStyles() );
      appendAttribute( results, "width", getWidth() );
      appendAttribute( results, "border", getBorder() );
      appendAttribute( results, "cellpadding", getCellpadding() );
      appendAttribute( results, "cellspacing", getCellspacing() );
      appendAttribute( results, "align", getAlign() );
      results.append( ">" );

      ResponseUtils.write( pageContext, results.toString() );

      return Tag.EVAL_BODY_INCLUDE;
   }

   public int doEndTag() throws JspException
   {

      ResponseUtils.write( pageContext, "</TABLE>" );

      return Tag.EVAL_PAGE;

   }

   /**
    * Resets the attributes before the handler is reused.
    */
   public void release()
   {
      super.release();
      mRenderOddEven = false;
      mRowNumber = 0;
      mWidth = null;
      mBorder = null;
      mCellpadding = null;
      mCellspacing = null;
      mAlign = null;
   }

   private static void appendAttribute( StringBuffer results, String name, String value )
   {
      if ( value != null )
      {
         results.append( ' ' ).append( name ).append( "=\"" ).append( value ).append( '"' );
      }
   }
}
