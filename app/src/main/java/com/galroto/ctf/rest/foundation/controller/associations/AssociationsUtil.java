package com.galroto.ctf.rest.foundation.controller.associations;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.foundation.entities.AssociationInfoEntity;
import com.galroto.ctf.rest.foundation.entities.ObjectSummaryEntity;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.CommitType;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for transforming RMI GenericRelationshipRow and ArtifactDependencyRow objects to
 * JAX-RS entity objects for the UI, maps object types to icons and checks whether the association
 * ID is appropriately formed.
 */
public class AssociationsUtil
{
    /**
     * Each prefix includes its trailing underscore, because it is compared with the id up to and
     * including its first underscore.
     */
    private static final String[] EXCLUDED_PREFIXES = { "cmtex_", "build_", "review_", "deploy_",
            "apprv_", "event_", "eventq_" };
    
    /**
     * Tracker icon file names from dependency rows are appended to this path.
     */
    public static final String TRACKER_ICON_PATH = "/sf-images/tracker/icons/";
    private static final String ICON_PATH = "/sf-images/associations/";
    public static final String ORC_WORKITEM_ICON_PATH = ICON_PATH + "work-item.png";
    
    public final static String ORCHESTRATE_SESSION  = "X-Orchestrate-Session";
    
    
    /**
     * Keys are object type names; several types share one image. The map is filled once here and
     * only read afterwards.
     */
    private static final Map<String, String> ICONS = new HashMap<String, String>();
    static {
        ICONS.put("Post", ICON_PATH + "discussion.png");
        ICONS.put("Topic", ICON_PATH + "discussion.png");
        ICONS.put("Package", ICON_PATH + "frs.png");
        ICONS.put("Release", ICON_PATH + "frs.png");
        ICONS.put("Project", ICON_PATH + "home.png");
        ICONS.put("Report", ICON_PATH + "report.png");
        ICONS.put("Document", ICON_PATH + "document.png");
        ICONS.put("WikiPage", ICON_PATH + "wiki.png");
        ICONS.put("Page", ICON_PATH + "wiki.png");
        ICONS.put("Artifact", ICON_PATH + "work-item.png");
        ICONS.put("Commit", ICON_PATH + "commit.png");
        ICONS.put("Generic", ICON_PATH + "cloud.png");
    }
    
    /**
     * Converts/transforms GenericRelationshipRow (RMI) to an instance of AssociationInfoEntity
     * (JAX-RS).
     * 
     * @param rmiRow the RMI generic relationship row object
     * @return AssociationInfoEntity JAX-RS entity object for the row object
     */
    public AssociationInfoEntity toAssociationInfoEntity(GenericRelationshipRow rmiRow)
    {
        String asscDescription = rmiRow.getForwardDescription();
        String asscCreatedBy = rmiRow.getCreatedBy();
        String asscCreatedByFullName = rmiRow.getCreatorFullName();
        Date asscCreatedOn = rmiRow.getDateCreated();        
        
        return new AssociationInfoEntity(asscCreatedBy,
                asscCreatedByFullName, asscCreatedOn, asscDescription, true);
        
    }
    
    /**
     * Converts ArtifactDependencyRow (RMI) to an instance of AssociationInfoEntity (JAX-RS).
     * 
     * @param rmiRow the RMI artifact dependency row object
     * @param forward flag indicating the direction of the Association relative to the artifact;
     *        selects the forward or back description
     * @return AssociationInfoEntity JAX-RS entity object for the row object
     */
    public AssociationInfoEntity toAssociationInfoEntity(ArtifactDependencyRow rmiRow, boolean forward)
    {
        String asscDescription = forward ? rmiRow.getForwardDescription() : rmiRow.getBackDescription();
        // Dependency rows give no creator or date here, so those fields stay null and only the
        // description is set.
        String asscCreatedBy = null;
        String asscCreatedByFullName = null;
        Date asscCreatedOn = null;
        
        return new AssociationInfoEntity(asscCreatedBy,
                asscCreatedByFullName, asscCreatedOn, asscDescription, true);
        
    }
    
    
    /**
     * Converts GenericRelationshipRow (RMI) to an instance of ObjectSummaryEntity (JAX-RS)
     * @param rmiRow The RMI generic relationship row object
     * @param forTarget flag indicating whether to set target or origin object's details
     * @return ObjectSummaryEntity The JAX-RS entity object for the associated object
     */
    public ObjectSummaryEntity toObjectSummaryEntity(GenericRelationshipRow rmiRow, boolean forTarget)
    {
        // Id, title and version all come from the same side (target or origin), so they describe
        // one object.
        ObjectKey id = forTarget ? rmiRow.getTargetId() : rmiRow.getOriginId();
        String idString = id.getGuid();
        String title = forTarget ? rmiRow.getTargetTitle() : rmiRow.getOriginTitle();
        int version = forTarget ? rmiRow.getTargetVersion() : rmiRow.getOriginVersion();
        String objectType = id.getObjectType().getObjectTypeName();
        String objectTypeSourceName = null;
        
        ObjectSummaryEntity result = new ObjectSummaryEntity(idString, title, null, null, null,
                null, version, null, null, null, objectType, objectTypeSourceName, false, null);
        result.setTeamForgeId(idString);
        return result;
    }
    
    
    /**
     * Converts ArtifactDependencyRow (RMI) to an instance of ObjectSummaryEntity (JAX-RS)
     * @param rmiRow The RMI artifact dependency row object
     * @param useTarget flag indicating whether to set target or origin object's details
     * @param useDetails if true, will set the full details, otherwise it'll just use the basic info
     * @return ObjectSummaryEntity The JAX-RS entity object for the associated object, or null if
     * user does not have permission to view the associated object.
     */
    public ObjectSummaryEntity toObjectSummaryEntity(ArtifactDependencyRow rmiRow, boolean useTarget, boolean useDetails)
    {
        ObjectSummaryEntity result = null;
        
        // Without view permission this returns null, so callers must handle a null result.
        if (rmiRow.getHasViewPermission()) {
            
            ObjectKey objKey = useTarget ? rmiRow.getTargetId() : rmiRow.getOriginId();
            String id = objKey.getGuid();
            String objectType = objKey.getObjectType().getObjectTypeName();
            String objectTypeSourceName = null;
            String icon = null;
            
            // Tracker title and icon are filled only for detailed output. An empty icon name gets
            // no path prefix and no link.
            if (useDetails) {
                objectTypeSourceName = rmiRow.getTrackerTitle();
                icon = rmiRow.getTrackerIcon();
                if (!StringUtil.isEmpty(icon)) {
                    icon = TRACKER_ICON_PATH + icon;
                }
            }
            
            String status = useTarget ? rmiRow.getTargetStatus() : rmiRow.getOriginStatus();
            String statusClass = useTarget ? rmiRow.getTargetStatusClass() : rmiRow.getOriginStatusClass();
            String title = useTarget ? rmiRow.getTargetTitle() : rmiRow.getOriginTitle();
            
            // Version is -1 because dependency rows supply none here.
            result = new ObjectSummaryEntity(id, title, null, null, null, null, -1, null, status,
                    statusClass, objectType, objectTypeSourceName, false, null);
            result.setTeamForgeId(id);
            if (!StringUtil.isEmpty(icon)) {
                result.getLinks().add("icon", icon);
            }
        }
        
        return result;
    }
    
    
    /**
     * Gets the icon path for the specified object type. Will use the default type if no icon
     * mapping is found for the object type
     * 
     * @param objType the object type
     * @param defaultType the default object type if no icon mapping is found
     * @return the icon path string for the specified object type
     */
    public String getIcon(String objType, String defaultType)
    {
        // Example: getIcon("Unknown", "Generic") returns the cloud icon. If both types are
        // unmapped or empty, the result is null.
        String result = (!StringUtil.isEmpty(objType) && ICONS.containsKey(objType))? ICONS.get(objType) : null;
        if (StringUtil.isEmpty(result) && !StringUtil.isEmpty(defaultType) && ICONS.containsKey(defaultType)) {
            result = ICONS.get(defaultType);
        }
        return result;
    }
    
    
    /**
     * Check Association content to determine whether it should be removed from results set based on
     * an explicit exclusion list.
     * 
     * @param id the object ID to check
     * @return true if it should be excluded
     */
    public boolean isAssociationExcluded(String id)
    {
        boolean result = false;
        
        // Examples: "build_42" has its first underscore at 5, so the prefix is "build_" and the id
        // is excluded. "_x" has index 0 and is kept. An id with no underscore, or null, is kept.
        int index = (id == null)? -1 : id.indexOf("_");
        if (index > 0) {
            int endIndex = index +1;
            // For "build_" the underscore is the last character, so the whole id is used; the
            // result is the same as taking the substring.
            String prefix = (endIndex >= id.length()) ? id : id.substring(0, endIndex);
            result = Arrays.asList(EXCLUDED_PREFIXES).contains(prefix);
        }
        
        return result;
    }
    
    
    /**
     * Check Association content to determine whether it is a TeamForge ID. I.e.
     * inverse of isAssociationExcluded()
     * 
     * @param id the ID string to test
     * @return true if it is a TeamForge ID
     */
    public boolean isTeamForgeId(String id)
    {
        // Because null is never excluded, a null id counts as a TeamForge id.
        boolean isNonTf = isAssociationExcluded(id);
        return !isNonTf;
    }
    
    
    /**
     * Check whether the association target Id is a commitId or not
     * 
     * @param id the ID string to test
     * @return true if it is a properly formed commit Id
     */
    public static boolean isTfCommitId(String id)
    {
        return isIdForType(id, CommitType.getType().getPrefix());
    }
    
    
    /**
     * Check whether the association target Id is an artifactId or not
     * 
     * @param id the ID string to test
     * @return true if it is a properly formed artifact Id
     */
    public static boolean isTfArtifactId(String id)
    {
        return isIdForType(id, ArtifactType.getType().getPrefix());
    }
    
    /**
     * An empty id or prefix gives false, and so does any id that contains an underscore anywhere,
     * even one that starts with the type prefix.
     */
    private static boolean isIdForType(String id, String typePrefix)
    {
        return !StringUtil.isEmpty(id) && !StringUtil.isEmpty(typePrefix) && id.startsWith(typePrefix) && !id.contains("_");
    }
}
