/*
 * Renders an HTML table cell around the tag body. The container fills the string attributes
 * through the setters. doStartTag then writes an opening TD with the style output of prepareStyles
 * and each attribute that was set, and returns so that the body is written into the page. doEndTag
 * then closes the cell.
 */
package com.jalvinex.sf.client.taglib.html;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.struts.util.ResponseUtils;

public class TableCellTag extends BaseHandlerTag
{

   private static final long serialVersionUID = 88908273339277355L;

   /**
    * Each attribute stays null until its setter is called, and a null value leaves that attribute
    * out of the TD.
    */
   private String mValign;

   private String mAlign;

   private String mWidth;

   private String mColspan;

   private String mRowspan;

   private String mNowrap;

   private String mHeight;

   private String mBackground;

   public String getBackground()
   {
      return mBackground;
   }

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

   public String getHeight()
   {
      return mHeight;
   }

   public void setHeight( String height )
   {
      this.mHeight = height;
   }

   public String getWidth()
   {
      return mWidth;
   }

   public void setWidth( String width )
   {
      this.mWidth = width;
   }

   public String getColspan()
   {
      return mColspan;
   }

   public void setBackground( String bg )
   {
      this.mBackground = bg;
   }

   public void setColspan( String colspan )
   {
      this.mColspan = colspan;
   }

   public String getRowspan()
   {
      return mRowspan;
   }

   public void setRowspan( String rowspan )
   {
      this.mRowspan = rowspan;
   }

   public String getNowrap()
   {
      return mNowrap;
   }

   public void setNowrap( String nowrap )
   {
      this.mNowrap = nowrap;
   }

   public int doStartTag() throws JspException
   {
      StringBuffer results = new StringBuffer();

      results.append( "  <TD" );
      // Style attributes are written first. The cell attributes follow in a fixed order:
      // background, align, valign, height, rowspan, colspan, width, nowrap.
      results.append( prepareStyles() );

      if ( getBackground() != null )
      {
         results.append( " background=\"" );
         results.append( getBackground() );
         results.append( "\"" );
      }

      if ( getAlign() != null )
      {
         results.append( " align=\"" );
         results.append( getAlign() );
         results.append( "\"" );
      }

      if ( getValign() != null )
      {
         results.append( " valign=\"" );
         results.append( getValign() );
         results.append( "\"" );
      }

      if ( getHeight() != null )
      {
         results.append( " height=\"" );
         results.append( getHeight() );
         results.append( "\"" );
      }

      if ( getRowspan() != null )
      {
         results.append( " rowspan=\"" );
         results.append( getRowspan() );
         results.append( "\"" );
      }

      // Values are copied as given. For example, align "center" and colspan "2" yield `<TD
      // align="center" colspan="2">` after the style output.
      if ( getColspan() != null )
      {
         results.append( " colspan=\"" );
         results.append( getColspan() );
         results.append( "\"" );
      }

      if ( getWidth() != null )
      {
         results.append( " width=\"" );
         results.append( getWidth() );
         results.append( "\"" );
      }

      // nowrap is written without a value whenever the field is non-null, so even "false" or an
      // empty string turns it on.
      if ( getNowrap() != null )
      {
         results.append( " nowrap" );
      }

      results.append( ">" );

      ResponseUtils.write( pageContext, results.toString() );

      // EVAL_BODY_INCLUDE writes the body straight to the output, between this TD and the closing
      // tag written by doEndTag.
      return Tag.EVAL_BODY_INCLUDE;
   }

   public int doEndTag() throws JspException
   {

      ResponseUtils.write( pageContext, "</TD>" );

      // EVAL_PAGE lets the rest of the page continue after the cell is closed.
      return Tag.EVAL_PAGE;

   }
}
