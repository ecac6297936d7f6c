/*
 * Fills derived fields on each arranged artifact detail row of one tracker. The constructor loads,
 * once per instance, the tracker's flex field definitions and the names and display types of its
 * multi-select and user fields. It also loads each artifact's multi-select values and users
 * through ArtifactDetailListPostProcessor. protectedProcessRow reads each flex field from the row
 * by reflection, adds the multi-select and user values found by artifact GUID and field name, and
 * stores three ValueMaps back on the row. It always returns true, so no row is dropped.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FieldFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailArrangedRow;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ArtifactDetailListArrangedPostProcessor
  extends AbstractPostProcessor
{
  /**
   * Artifact GUID to a Map of field name to a List of String values, replaced in the constructor.
   */
  private Map mMultiSelectValues = new HashMap();
  /**
   * Artifact GUID to a Map of field name to a List of UserValueDO, replaced in the constructor.
   */
  private Map mMultiSelectUsers = new HashMap();
  /**
   * Each element is an Object[] holding the field name, then the display type value, in the order
   * the selects are added below.
   */
  private List mMultiSelectFields;
  /**
   * Flex field definitions, keyed by the name used in the output ValueMap.
   */
  private Map<String, FieldDO> mFlexFields;
  
  public ArtifactDetailListArrangedPostProcessor(TrackerKey trackerId)
  {
    super();
    try
    {
      // A tracker that does not exist makes construction fail with an unchecked SfSystemException.
      mFlexFields = getTrackerService().getFlexFieldMap(trackerId, new UserSessionKey[0]);
    }
    catch(NoSuchObjectException e) { throw new SfSystemException(e); }

    // Fetch the multiselect fields for this tracker
    Query query2 = new Query();

    FieldFields fieldFields = new FieldFields();
    FieldElement fieldId = query2.addMember(fieldFields.folder().id(), "fieldFolderId");
    FieldElement fieldType = query2.addMember(fieldFields.displayTypeValue(), "displayType");
    FieldElement fieldName = query2.addMember(fieldFields.name(), "fieldName");

    // Keeps only fields whose folder is this tracker and whose display type is multi-select or
    // user.
    query2.addWhere(new EqualityClause(fieldId, EqualityClause.EQUALS, trackerId.getGuid()));
    query2.addWhere(new OrCombiner(new WhereElement[] {
      new EqualityClause(fieldType, EqualityClause.EQUALS, FieldDisplayType.MULTISELECT.getValue()), 
      new EqualityClause(fieldType, EqualityClause.EQUALS, FieldDisplayType.USER.getValue())
    }));
    query2.addSelect(fieldName);
    query2.addSelect(fieldType);
    
    mMultiSelectFields = query2.selectMultiple(null);

    mMultiSelectValues = ArtifactDetailListPostProcessor.populateMultiselectValues(new String[] { trackerId.getGuid() });
    mMultiSelectUsers = ArtifactDetailListPostProcessor.populateMultiselectUsers(new String[] { trackerId.getGuid() });
  }

  public boolean protectedProcessRow(DataRow dataRow)
  {
    ArtifactDetailArrangedRow row = (ArtifactDetailArrangedRow) dataRow;
    // Either map is null when the artifact has no values of that kind; the second loop then stores
    // empty arrays.
    Map multiselect = (Map)mMultiSelectValues.get(row.getId().getGuid());
    Map resolvedUsers = (Map)mMultiSelectUsers.get(row.getId().getGuid());
    
    ValueMap flexFields = new ValueMap();
    ValueMap tempValueMap = new ValueMap();
    ValueMap tempUserValueMap = new ValueMap();
    for(Iterator fieldItr = mFlexFields.entrySet().iterator(); fieldItr.hasNext();)
    {
      Map.Entry entry = (Map.Entry)fieldItr.next();
      FieldDO field = (FieldDO)entry.getValue();
      
      // The getter name comes from the field's member name, so member abc gives getAbc; the row
      // class must have a public no-argument getter for every flex field, or processing fails with
      // SfSystemException.
      String methodName = "get" + upperCaseFirst(field.getMemberName());
      try
      {
        Method method = row.getClass().getMethod(methodName, (Class[]) null);
        Object result = method.invoke(row, (Object[]) null);
        
        // Only text, dropdown and date results are copied here; the getter is still invoked for
        // other types, and multi-select and user fields are filled by the second loop.
        if(FieldDisplayType.TEXT.equals(field.getFieldDisplayType()) || FieldDisplayType.DROPDOWN.equals(field.getFieldDisplayType()))
        {
          flexFields.putValue((String)entry.getKey(), (String)result);
        }
        else if(FieldDisplayType.DATE.equals(field.getFieldDisplayType()))
        {
          flexFields.putDate((String)entry.getKey(), (Date)result);
        }
      }
      catch (NoSuchMethodException e) { throw new SfSystemException(e); }
      catch (SecurityException e) { throw new SfSystemException(e); }
      catch (IllegalAccessException e) { throw new SfSystemException(e); }
      catch (IllegalArgumentException e) { throw new SfSystemException(e); }
      catch (InvocationTargetException e) { throw new SfSystemException(e); }
    }

    for(Iterator itr = mMultiSelectFields.iterator(); itr.hasNext();)
    {
      Object[] results = (Object[])itr.next();
      String fieldName = (String)results[0];
      String type = (String)results[1];

      // Multi-select values go into both tempValueMap and flexFields, and a missing list becomes
      // an empty array.
      if (type.equals(FieldDisplayType.MULTISELECT.getValue()))
      {
        String[] values;
        
        // If there are no multi-select values.
        if ( multiselect == null )
        {
          values = new String[0];
        }
        else
        {
          List multiselectList = (List) multiselect.get(fieldName);
          // If there is no multi-select value for this field.
          if ( multiselectList == null )
          {
            values = new String[0];
          }
          else
          {
            values = (String[]) multiselectList.toArray(new String[0]);
          }
        }
        
        tempValueMap.putValues(fieldName, values);
        flexFields.putValues(fieldName, values);
      }
      else if (type.equals(FieldDisplayType.USER.getValue()))
      {
        UserValueDO[] values;
        
        // If there are no user values.
        if ( resolvedUsers == null )
        {
          values = new UserValueDO[0];
        }
        else
        {
          List userList = (List) resolvedUsers.get(fieldName);
          // If there is no user value for this field.
          if ( userList == null )
          {
            values = new UserValueDO[0];
          }
          else
          {
            values = (UserValueDO[]) userList.toArray(new UserValueDO[0]);
          }
        }
        
        // User values likewise go into both tempUserValueMap and flexFields.
        tempUserValueMap.putUserValueDOs(fieldName, values);
        flexFields.putUserValueDOs(fieldName, values);
      }
    }

    // The multiselect and user maps each hold only their own kind, while flexFields holds every
    // type together.
    row.setMultiselect(tempValueMap);
    row.setUser(tempUserValueMap);
    row.setFlexFields(flexFields);

    return true;
  }
  
  private String upperCaseFirst(String s)
  {
    // Expects a non-empty string; an empty member name throws StringIndexOutOfBoundsException.
    return s.substring(0,1).toUpperCase() + s.substring(1);
  }
  
  private TrackerService getTrackerService()
  {
    // The tracker service is looked up on each call instead of being held in a field.
    return ServiceUtil.getTrackerService();
  }
}
