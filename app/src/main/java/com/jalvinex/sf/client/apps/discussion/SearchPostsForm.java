/*
 * Holds the post-search criteria as Struts form properties: the search text, which fields to
 * search, the forum and poster selections, and a date criterion that is either absent, relative to
 * now or an explicit range. reset blanks every property before Struts fills the form from the
 * request. loadFromForm copies all criteria from another form of this type. containsData reports
 * whether any criterion is set, using someRealValue to judge the two selection arrays.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.jalvinex.sf.client.struts.AbstractSearchForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form for the discussion post search; reset clears every criterion before the request is
 * populated.
 */
public class SearchPostsForm extends AbstractSearchForm {
   private static final long serialVersionUID = -3749833099563529230L;

   /**
    * Blank or whitespace-only text makes the action add no text filter.
    */
   private String      mSearchText;
   private boolean     mInSubject;
   private boolean     mInBody;
   private boolean     mInAttachments;
   /**
    * Forum GUIDs, or the action's "any" value, which drops the forum criterion altogether.
    */
   private String[]    mSelectedForums;
   /**
    * Usernames, "me" for the current user, or "any", which drops the poster criterion.
    */
   private String[]    mSelectedPosters;
   /**
    * The action acts on "anyDate", "relativeDates" and "dateRange"; it turns an empty value into
    * "anyDate".
    */
   private String      mPostedDateType;
   private String      mFromPostedDate;
   private String      mToPostedDate;
   /**
    * The action filters only on "beforeTheLast" or "withinTheLast"; any other value adds no date
    * filter.
    */
   private String      mQuantifier;
   /**
    * Number of periods as text; the action rejects blank, non-numeric and negative values and
    * accepts zero.
    */
   private String      mOffValue;
   /**
    * The action turns this into a Calendar field to step back from the current time.
    */
   private String      mPeriodValue;

   /**
    * Checkboxes are reset to false because unchecked HTML boxes are not submitted. Strings become
    * "" rather than null, and the action turns an empty date type into "anyDate".
    */
   @Override
   public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
      setSearchText("");
      setFromPostedDate("");
      setToPostedDate("");
      setInAttachments(false);
      setInBody(false);
      setInSubject(false);
      setOffValue("");
      setPeriodValue("");
      setPostedDateType("");
      setQuantifier("");
      // Null selections contain no "any" entry, so the action still adds empty OR combiners for
      // forums and posters.
      setSelectedPosters(null);
      setSelectedForums(null);
   }

   public String getSearchText() {
      return mSearchText;
   }
   public void setSearchText(String text) {
      mSearchText = text;
   }

   public boolean isInBody() {
      return mInBody;
   }
   public void setInBody(boolean inContent) {
      mInBody = inContent;
   }

   public boolean isInSubject() {
      return mInSubject;
   }
   public void setInSubject(boolean inSubject) {
      mInSubject = inSubject;
   }

   public boolean isInAttachments() {
      return mInAttachments;
   }
   public void setInAttachments(boolean inAttachments) {
      mInAttachments = inAttachments;
   }

   public String getFromPostedDate() {
      return mFromPostedDate;
   }
   public void setFromPostedDate(String fromPostedDate) {
      mFromPostedDate = fromPostedDate;
   }

   public String getToPostedDate() {
      return mToPostedDate;
   }
   public void setToPostedDate(String toPostedDate) {
      mToPostedDate = toPostedDate;
   }

   public String[] getSelectedForums() {
       return mSelectedForums;
    }
    public void setSelectedForums(String[] selectedForums) {
       mSelectedForums = selectedForums;
    }

   public String[] getSelectedPosters() {
       return mSelectedPosters;
    }
    public void setSelectedPosters(String[] selectedPosters) {
       mSelectedPosters = selectedPosters;
    }

   public String getPostedDateType() {
      return mPostedDateType;
   }
   public void setPostedDateType(String dateType) {
      mPostedDateType = dateType;
   }

   public String getQuantifier()
   {
      return mQuantifier;
   }

   public void setQuantifier(String quantifier)
   {
      mQuantifier = quantifier;
   }

   public String getOffValue()
   {
      return mOffValue;
   }

   public void setOffValue(String offValue)
   {
      mOffValue = offValue;
   }

   public String getPeriodValue()
   {
      return mPeriodValue;
   }

   public void setPeriodValue(String periodValue)
   {
      mPeriodValue = periodValue;
   }


   /**
    * The array must not be null. An empty array, or one holding only nulls and "", gives false.
    */
   private boolean someRealValue( String[] fieldValues) {
      // Returns at the first element that is neither null nor "", so {"", null, "x"} gives true.
      for( int i = 0; i < fieldValues.length; i++) {
         if (fieldValues[i] != null &&  (! ("".equals(fieldValues[i])))) {
            // found some values
            return true;
         }
      }
      return false;
   }

   /**
    * Copies every criterion; the array fields are assigned by reference, so both forms share the
    * same arrays.
    */
   @Override
   protected void loadFromForm(AbstractSearchForm abstractForm) {
      // Passing any other subclass of AbstractSearchForm throws ClassCastException.
      SearchPostsForm form = (SearchPostsForm) abstractForm;
      setSearchText(form.getSearchText());
      setFromPostedDate(form.getFromPostedDate());
      setToPostedDate(form.getToPostedDate());
      setInAttachments(form.isInAttachments());
      setInBody(form.isInBody());
      setInSubject(form.isInSubject());
      setOffValue(form.getOffValue());
      setPeriodValue(form.getPeriodValue());
      setPostedDateType(form.getPostedDateType());
      setQuantifier(form.getQuantifier());
      setSelectedPosters(form.getSelectedPosters());
      setSelectedForums(form.getSelectedForums());
   }

   /**
    * Checked boxes and a non-empty date type such as "anyDate" count as data. Empty selection
    * arrays do not.
    */
   @Override
   protected boolean containsData() {
      // The array checks test null first because someRealValue cannot take a null array; a forum
      // selection of {""} on its own makes this clause false.
      return (mInAttachments ||
              mInBody ||
              mInSubject ||
              !empty(mFromPostedDate) ||
              !empty(mToPostedDate) ||
              !empty(mOffValue) ||
              !empty(mSearchText) ||
              !empty(mPeriodValue) ||
              !empty(mQuantifier) ||
              !empty(mPostedDateType) ||
              (mSelectedForums != null && someRealValue(mSelectedForums)) ||
              (mSelectedPosters != null && someRealValue(mSelectedPosters)));
   }
}
