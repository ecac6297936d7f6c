package com.jalvinex.sf.client.taglib.html;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.UserPickerUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.struts.util.ResponseUtils;

/**
 * Struts text field for a tag with userpicker set. It renders a read-only full-name field, a
 * hidden input with the comma-separated usernames, and a picker link instead of a plain input.
 */
public class TextTag extends org.apache.struts.taglib.html.TextTag
{

   private static final long serialVersionUID = -6757729982159177786L;

   private String mUserpicker;

   private Operation mOperationscope;

   private CustomDataList mUserlist;

   private String mUsernameColumn;

   private String mFullnameColumn;

   private String mFormid;

   private String mUserPickerContext;

   private String mUserfilter;

   private String mIgnoreCache;

   private long mEvalUserpicker;

   private UserKey[] mUserKeys;

   private Map mUserIdToFullNameMap;

   private String mWildCard;

   public Map getUserIdToFullNameMap()
   {
      return mUserIdToFullNameMap;
   }

   public void setUserIdToFullNameMap( Map userIdToFullNameMap )
   {
      mUserIdToFullNameMap = userIdToFullNameMap;
   }

   public UserKey[] getUserKeys()
   {
      return mUserKeys;
   }

   public void setUserKeys( UserKey[] userKeys )
   {
      mUserKeys = userKeys;
   }

   public String getIgnoreCache()
   {
      return mIgnoreCache;
   }

   public void setIgnoreCache( String ignoreCache )
   {
      mIgnoreCache = ignoreCache;
   }

   public Operation getOperationscope()
   {
      return mOperationscope;
   }

   public void setOperationscope( Operation operationscope )
   {
      mOperationscope = operationscope;
   }

   public String getFormid()
   {
      return mFormid;
   }

   public void setFormid( String formid )
   {
      mFormid = formid;
   }

   public String getFullnameColumn()
   {
      return mFullnameColumn;
   }

   public void setFullnameColumn( String fullnameColumn )
   {
      mFullnameColumn = fullnameColumn;
   }

   public String getUsernameColumn()
   {
      return mUsernameColumn;
   }

   public void setUsernameColumn( String usernameColumn )
   {
      mUsernameColumn = usernameColumn;
   }

   public CustomDataList getUserlist()
   {
      return mUserlist;
   }

   public void setUserlist( CustomDataList userlist )
   {
      mUserlist = userlist;
   }

   public String getUserpicker()
   {
      return mUserpicker;
   }

   public void setUserpicker( String userpicker )
   {
      mUserpicker = userpicker;
   }

   public String getUserfilter()
   {
      return mUserfilter;
   }

   public void setUserfilter( String userfilter )
   {
      mUserfilter = userfilter;
   }

   public void setUserpicker( long userpicker )
   {
      mUserpicker = Long.toString( userpicker );
   }

   public String getUserPickerContext()
   {
      return mUserPickerContext;
   }

   public void setUserPickerContext( String userPickerContext )
   {
      mUserPickerContext = userPickerContext;
   }

   private boolean isUserSelector()
   {
      return getUserpicker() != null;
   }

   public String getStyleClass()
   {
      // User selectors always get "UserPickerInput", and any class given is ignored. Other fields
      // fall back to "inputfield" when the class is null or empty.
      if ( isUserSelector() )
      {
         return "UserPickerInput";
      }
      else
      {
         if ( super.getStyleClass() != null && !"".equals( super.getStyleClass() ) )
         {
            return super.getStyleClass();
         }
         return "inputfield";
      }
   }

   public String getWildCard()
   {
      return mWildCard;
   }

   public void setWildCard( String wildCard )
   {
      mWildCard = wildCard;
   }

   protected String prepareStyles() throws JspException
   {
      if ( getStyleClass() != null )
      {
         // Stores the computed class so the base implementation renders the default.
         this.setStyleClass( this.getStyleClass() );
      }

      return super.prepareStyles();
   }

   public int doStartTag() throws JspException
   {

      // for user selectors default the size to be wider than a text only field
      if ( getSize() == null || "".equals( getSize() ) )
      {
         if ( isUserSelector() )
         {
            setSize( "40" );
         }
         else
         {
            setSize( "20" );
         }
      }

      // This must run before the property is read. It fills the column defaults, maps userfilter
      // to a numeric picker and parses that value into mEvalUserpicker.
      evaluateExpressions();
      String elementName = getProperty();

      int result = Tag.SKIP_BODY;

      if ( isUserSelector() )
      {
         // With property "assignee", the visible field is posted as "_FullName_assignee" while the
         // hidden input keeps "assignee".
         String displayElementName = "_FullName_" + elementName;
         String usernameValue = null;
         String displayValue = null;

         // if this form was processed before, then it would already
         // have the correct value inside the request.
         if ( !Boolean.valueOf( getIgnoreCache() ).booleanValue() )
         {
            // Only an ignorecache value of "true", in any case, skips the submitted values.
            // evaluateExpressions defaults it to "false".
            usernameValue = pageContext.getRequest().getParameter( elementName );
            displayValue = pageContext.getRequest().getParameter( displayElementName );
         }

         if ( StringUtil.isEmpty( usernameValue ) && StringUtil.isEmpty( displayValue ) )
         {

            // Stored search parameters are used only when both the username entry and the display
            // entry are non-empty arrays. The first element of each is taken.
            Map originalParameterMap = (Map) pageContext.getRequest().getAttribute( "_OriginalSearchParameterMap" );
            if ( originalParameterMap != null )
            {
               String usernameParam[] = (String[]) originalParameterMap.get( elementName );
               String displayValParam[] = (String[]) originalParameterMap.get( displayElementName );
               if ( usernameParam != null && usernameParam.length > 0 && displayValParam != null && displayValParam.length > 0 )
               {
                  usernameValue = usernameParam[0];
                  displayValue = displayValParam[0];
               }
            }
         }

         // This is the first time this form has been selected, so determine
         // what the value ought to be.
         if ( StringUtil.isEmpty( displayValue ) || StringUtil.isEmpty( usernameValue ) )
         {
            // If either value is missing, both are rebuilt, so a username without its display text
            // is discarded. Sources are tried in order: the user list, then the preset user keys,
            // then the comma-separated value.
            displayValue = "";
            usernameValue = "";

            UserKey[] userKeys = null;
            Map userIdToFullNameMap = null;

            if ( getUserlist() != null && !"".equals( getUserlist() ) )
            {
               CustomDataList userList = getUserlist();

               if ( userList != null )
               {
                  // Extract the data from the datalist
                  DataListIterator iter = userList.getListIterator();
                  while ( iter.next() )
                  {
                     // Usernames are joined with "," and display names with ", ", for example
                     // "u1,u2" and "User One, User Two".
                     usernameValue += iter.getColumnData( getUsernameColumn() );
                     displayValue += iter.getColumnData( getFullnameColumn() );

                     if ( !iter.isLast() )
                     {
                        usernameValue += ",";
                        displayValue += ", ";
                     }
                  }
               }
            }
            else if ( this.mUserKeys != null && this.mUserKeys.length > 0 )
            {
               userKeys = this.mUserKeys;
               // The full-name map must be set whenever user keys are used, because each key's
               // guid is looked up in it below.
               userIdToFullNameMap = getUserIdToFullNameMap();
            }
            else if ( !StringUtil.isEmpty( getValue() ) )
            {
               // get the userkeys from the value set in the property,
               // check that they exist, and generate the display values.
               // But re-sort so that it is sorted by full name.
               String unparsedUserids = getValue();

               // Each id is checked through the user service in the current session. An unknown id
               // ends rendering with an SfSystemException.
               String[] userIds = unparsedUserids.split( "," );
               HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
               UserSessionKey sessionKey = SessionManager.getUserSessionKey( request.getSession() );
               userIdToFullNameMap = getUserIdToFullNameMap();

               try
               {
                  userKeys = ServiceUtil.getUserService().assertAndConvertToUserKey( userIds, new UserSessionKey[] { sessionKey } );
               }
               catch ( NoSuchObjectException e )
               {
                  throw new SfSystemException( e );
               }

            }

            if ( userKeys != null )
            {
               // re-sort based on full name rather than id.
               Map fullnameToUserIdMap = new TreeMap();
               // Entries are keyed by full name and id, so the output is ordered by name. Users
               // with the same full name are all kept.
               for ( int i = 0; i < userKeys.length; i++ )
               {
                  UserKey userKey = userKeys[i];
                  String fullname = (String) userIdToFullNameMap.get( userKey.getGuid() );
                  fullnameToUserIdMap.put( fullname + "\u0000" + userKey.getGuid(), userKey.getGuid() );
               }

               // now create the value strings to set
               boolean addDelim = false;
               // addDelim puts separators only between entries, never before the first one.
               for ( Iterator it = fullnameToUserIdMap.entrySet().iterator(); it.hasNext(); )
               {
                  Map.Entry entry = (Map.Entry) it.next();
                  String userId = (String) entry.getValue();
                  String fullname = (String) userIdToFullNameMap.get( userId );
                  if ( addDelim )
                  {
                     usernameValue = usernameValue + ",";
                     displayValue += ", ";
                  }
                  else
                  {
                     addDelim = true;
                  }

                  usernameValue = usernameValue + userId;
                  displayValue = displayValue + fullname;
               }

            }
         }

         // display the txt element
         setReadonly( true );
         // The visible field shows full names, is read-only and is posted under the display name.
         // The usernames go in the hidden input below.
         setValue( displayValue );
         setProperty( displayElementName );
         // nobr keeps the field, the hidden input and the picker icon on one line.
         ResponseUtils.write( pageContext, "<nobr>" );
         result = super.doStartTag();

         // set the result from the user picker as a hidden value
         // 1. figure out the id of the user picker configuration
         String formId;
         // Without an explicit formid there must be an enclosing FormTag. Its styleId names the
         // picker configuration and the link id.
         if ( getFormid() != null && !"".equals( getFormid() ) )
         {
            formId = getFormid();
         }
         else
         {
            // Use the form id if it is provided. Otherwise, use the enclosing form
            FormTag formTag = (FormTag) findAncestorWithClass( TextTag.this, FormTag.class );
            formId = formTag.getStyleId();
         }

         // 2. write out the hidden element with the username value.
         StringBuffer usernameElement = new StringBuffer( "<input type=\"hidden\" name=\"" );
         usernameElement.append( elementName );
         usernameElement.append( "\" value=\"" );
         // usernameValue may come from request parameters, so it is HTML-filtered before being
         // written.
         usernameElement.append( ResponseUtils.filter( usernameValue ) );
         usernameElement.append( "\"/>" );
         Operation operation = getOperationscope();
         // The configuration id combines the form id, the original property name, the numeric
         // picker value and the operation scope.
         String pickerConfigId = UserPickerUtil.getConfigurationId( formId, elementName, mEvalUserpicker, operation );

         ResponseUtils.write( pageContext, usernameElement.toString() );

         // sets up the image which when clicked, will display the user picker
         ResponseUtils.write( pageContext, "&nbsp;" );
         String userPickerImg = "<img src=\"/sf-images/icons/user_picker_icon.png\" align=\"absmiddle\"  border=\"0\" alt=\"\" >";
         if ( userPickerImg.contains( "alt" ) )
         {
            String altMessage = MessageUtil.renderString( ( (HttpServletRequest) pageContext.getRequest() ), "sfmain", "icon.userPicker.text" );
            // The empty alt text is replaced with the localized "icon.userPicker.text" message
            // from the "sfmain" bundle.
            userPickerImg = userPickerImg.replace( "alt=\"\"", "alt=\"" + altMessage + "\"" );
         }
         // The link id is the form id followed by "_userPicker".
         ResponseUtils.write( pageContext, UiUtil.generateUserPickerLink( ( (HttpServletRequest) pageContext.getRequest() ), userPickerImg,
               pickerConfigId, getUserPickerContext(), formId + "_userPicker", getWildCard(), elementName ) );
         ResponseUtils.write( pageContext, "</nobr>" );
      }
      else
      {
         return super.doStartTag();
      }

      return result;
   }

   /**
    * Releases after every use so that attribute values do not carry over when the container reuses
    * this instance.
    */
   public int doEndTag() throws JspException
   {
      int result = super.doEndTag();
      release();
      return result;
   }

   private void evaluateExpressions() throws JspException
   {

      // Default username
      if ( getUsernameColumn() == null || "".equals( getUsernameColumn() ) )
      {
         setUsernameColumn( "username" );
      }

      // Default fullName
      if ( getFullnameColumn() == null || "".equals( getFullnameColumn() ) )
      {
         setFullnameColumn( "fullName" );
      }

      if ( getUserfilter() != null )
      {
         String userfilter = getUserfilter();
         // Only "user_all" and "user_proj_member" change the picker. Other filter values leave
         // userpicker as it was set.
         if ( "user_all".equals( userfilter ) )
         {
            this.setUserpicker( UserPickerUtil.MULTIPLE_PROJECT_SEARCH_ALL_USERS );
         }
         else if ( "user_proj_member".equals( userfilter ) )
         {
            this.setUserpicker( UserPickerUtil.MULTIPLE_PROJECT_ROLE_PERMISSION );
         }
      }

      if ( StringUtil.isEmpty( getIgnoreCache() ) )
      {
         setIgnoreCache( Boolean.valueOf( false ).toString() );
      }

      // Set the equivalient numeric user picker number, since this is
      // what will be used later on to locate the right configuration
      if ( getUserpicker() != null )
      {
         // A non-numeric userpicker value throws NumberFormatException here.
         mEvalUserpicker = Long.parseLong( getUserpicker() );
      }
   }

   public void release()
   {
      super.release();
      mUserpicker = null;
      mUserfilter = null;
      mFullnameColumn = null;
      mUsernameColumn = null;
      mUserlist = null;
      mOperationscope = null;
      mIgnoreCache = null;
      mWildCard = null;
      // Resets the property, which doStartTag overwrote with the display element name.
      this.setProperty( "" );
   }

}
