/*
 * Keeps one layout entry per field or separator in each folder (position, name, label, type)
 * through the injected repository and hands them out as FolderLayoutDO data objects. New entries
 * either take a given display order or go after the folder's current highest one. Reads by key run
 * through getFolderLayoutData, which loads the entity again, while updates change loaded entities
 * through setters without a further repository call. copyLayout builds on the reads, the
 * explicit-order create and setFolderLayout. Repository NoSuchObjectException is mostly rethrown
 * as the unchecked SfSystemException.
 */
package com.galroto.ctf.field.ejb.impl;

import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.field.model.FolderLayout;
import com.galroto.ctf.field.repository.FolderLayoutRepository;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderLayoutKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class FolderLayoutHelperBean {

	@Inject
	FolderLayoutRepository folderLayoutRepository;
	
	/**
	 * Used only to turn the folder id stored on an entity back into a key; the result is cast to
	 * FolderKey, so it must be a folder key.
	 */
	@EJB
    ApplicationRegistryService appRegService;
	
	/**
	 * Nothing here checks whether another entry already holds displayOrder. The new entry is read
	 * back by its id, so the returned object is built the same way as every other read.
	 */
	public FolderLayoutDO createFolderLayout(FolderKey folderKey, FieldKey fieldKey, 
			String fieldName, String fieldLabel, int displayOrder, String fieldType) 
				throws NoSuchObjectException, ObjectAlreadyExistsException {
		
	    FolderLayout folderLayout = folderLayoutRepository.create(folderKey, fieldKey, fieldName, fieldLabel, displayOrder, fieldType);
		if (folderLayout != null) {
			return getFolderLayoutData(new FolderLayoutKey(folderLayout.getId()));
		} else {
            throw new SfSystemException("Error in folder layout creation");
        }
    }
	
	/**
	 * The position is not passed in; getNextDisplayPosition places the entry after the highest
	 * order already in the folder.
	 */
	public FolderLayoutDO createFolderLayout(FolderKey folderKey, FieldKey fieldKey, 
			String fieldName, String fieldLabel, String fieldType)
				throws NoSuchObjectException , ObjectAlreadyExistsException {
	    
		// Document folders get no layout entry for the "status" field.
		if (folderKey instanceof DocumentFolderKey && "status".equals(fieldName)) {
			// Callers get null instead of a data object in this case and must allow for it.
			return null;
		}
		
		FolderLayout folderLayout = folderLayoutRepository.create(folderKey, fieldKey, fieldName, fieldLabel,
				getNextDisplayPosition(folderKey.getGuid()), fieldType);
		if (folderLayout != null) {
			return getFolderLayoutData(new FolderLayoutKey(folderLayout.getId()));
		} else {
			throw new SfSystemException("Error in folder layout creation");
		}
    }
		
    public FolderLayoutDO getFolderLayoutData(FolderLayoutKey key) throws NoSuchObjectException {
    	FolderLayout folderLayout = folderLayoutRepository.findById(key.getGuid());
		
    	// A found entity whose id differs from the requested key is reported as
    	// NoSuchObjectException.
    	if (!folderLayout.getId().equals(key.getGuid()))
			throw new NoSuchObjectException(key.getGuid());
    	
        return getFolderLayoutData(folderLayout);
    }

	/**
	 * The field key is set only when the entity stores a field id, so entries without one keep a
	 * null field id in the data object.
	 */
	private FolderLayoutDO getFolderLayoutData(FolderLayout folderLayout) {
		FolderLayoutDO folderLayoutData = new FolderLayoutDO();
        folderLayoutData.setKey(new FolderLayoutKey(folderLayout.getId()));
        folderLayoutData.setFolderKey((FolderKey) appRegService.getObjectKey(folderLayout.getFolderId()));
        folderLayoutData.setFieldName(folderLayout.getFieldName());
        folderLayoutData.setDisplayOrder(folderLayout.getDisplayOrder());
        folderLayoutData.setFieldType(folderLayout.getFieldType());
        folderLayoutData.setFieldLabel(folderLayout.getFieldLabel());
        if (folderLayout.getFieldId() != null) {
        	folderLayoutData.setFieldId(new FieldKey(folderLayout.getFieldId()));
        }
        return folderLayoutData;
	}
    
    /**
     * Keys are the field id when present, otherwise the field name; both kinds share one map, so a
     * later entry with the same key replaces the earlier display order.
     */
    public Map<String, Integer> getFolderLayoutMap(FolderKey folder) {
    	Collection<FolderLayout> folderLayouts = folderLayoutRepository.findFolderLayout(folder.getGuid());
    	Map<String, Integer> layouts = new HashMap<String, Integer>();
    	Iterator<FolderLayout> iter = folderLayouts.iterator();
    	while (iter.hasNext()) {
    		FolderLayout folderLayout = iter.next();
    		if (folderLayout.getFieldId() != null) {
    			layouts.put(folderLayout.getFieldId(), folderLayout.getDisplayOrder());
    		} else {
    			layouts.put(folderLayout.getFieldName(), folderLayout.getDisplayOrder());
    		}
    	}
    	return layouts;
    }
    
    /**
     * Each entry is loaded again by id through getFolderLayoutData. A NoSuchObjectException from
     * that lookup becomes SfSystemException, so this method declares no checked exception.
     */
    public List<FolderLayoutDO> getFolderLayout(FolderKey folder) {
    	List<FolderLayoutDO> result = new ArrayList<FolderLayoutDO>();
    	try {
			Collection<FolderLayout> folderLayouts = folderLayoutRepository
					.findFolderLayout(folder.getGuid());
			List<FolderLayout> layouts = new ArrayList<FolderLayout>(
					folderLayouts);
			Iterator<FolderLayout> iter = layouts.iterator();
			while (iter.hasNext()) {
				FolderLayout folderLayout = iter.next();
				result.add(getFolderLayoutData(new FolderLayoutKey(folderLayout
						.getId())));
			}
    	} catch (NoSuchObjectException nee) {
    		throw new SfSystemException(nee);
    	}
    	return result;
    }

    /**
     * Although NoSuchObjectException is declared, lookup failures inside are rethrown as
     * SfSystemException.
     */
    public List<FolderLayoutDO> getFolderLayoutByFolderAndName(FolderKey folder, String name)
        throws NoSuchObjectException {
        List<FolderLayoutDO> result = new ArrayList<FolderLayoutDO>();
        try {
            Collection<FolderLayout> folderLayouts = folderLayoutRepository.findFolderLayoutByFolderAndName(
                folder.getGuid(), name);
            for(FolderLayout folderLayout : folderLayouts) {
                result.add(getFolderLayoutData(new FolderLayoutKey(folderLayout.getId())));
            }
        }
        catch (NoSuchObjectException nee) {
            throw new SfSystemException(nee);
        }
        return result;
    }
    
    /**
     * Entries without a key are created at their own display order. Entries with a key are loaded
     * and overwritten in place, and the field id is replaced only when the data object has one, so
     * a null keeps the existing link.
     */
    public void setFolderLayout(FolderKey folder, List<FolderLayoutDO> folderLayoutDOs) throws NoSuchObjectException {
    	Iterator<FolderLayoutDO> iter = folderLayoutDOs.iterator();
    	while (iter.hasNext()) {
    		FolderLayoutDO folderLayoutDO = iter.next();
    		if (folderLayoutDO.getKey() == null) {
    			try {
					createFolderLayout(folder, folderLayoutDO.getFieldId(), 
							folderLayoutDO.getFieldName(), folderLayoutDO.getFieldLabel(),
							folderLayoutDO.getDisplayOrder(), folderLayoutDO.getFieldType());
				}catch(Exception e) {
					// Every creation failure, including a null entity from the repository, is
					// wrapped here.
					throw  new SfSystemException(e);
				}
    		} else {
    			FolderLayout folderLayout = folderLayoutRepository.findById(folderLayoutDO.getKey().getGuid());
    			folderLayout.setDisplayOrder(folderLayoutDO.getDisplayOrder());
        		folderLayout.setFieldName(folderLayoutDO.getFieldName());
        		folderLayout.setFieldLabel(folderLayoutDO.getFieldLabel());
        		folderLayout.setFieldType(folderLayoutDO.getFieldType());
    			if (folderLayoutDO.getFieldId() != null) {
    				folderLayout.setFieldId(folderLayoutDO.getFieldId().getGuid());
    			}
    		}
    	}
    }

    public void deleteFolderLayout(FolderLayoutKey key) {
    	try {
	        FolderLayout folderLayout = folderLayoutRepository.findById(key.getGuid());
    		folderLayoutRepository.remove(folderLayout);
    	} catch(NoSuchObjectException nee) {
    		throw new SfSystemException(nee);
    	}
    }
    
    /**
     * A null field id is ignored; otherwise the single entry linked to that field is removed.
     */
    public void deleteFolderLayout(String fieldId) {
    	if (fieldId == null) {
    		return;
    	}
    	try {
        	FolderLayout folderLayout = folderLayoutRepository.findFolderLayoutByField(fieldId);
    		folderLayoutRepository.remove(folderLayout);
    	} catch(NoSuchObjectException nee) {
    		throw new SfSystemException(nee);
    	}
    }

    /**
     * Removes every entry of the folder, one repository call each.
     */
    public void deleteFolderLayout(FolderKey key) {
    	Collection<FolderLayout> folderLayoutCollection = null;
    	folderLayoutCollection = folderLayoutRepository.findFolderLayout(key.getGuid());
    	Iterator<FolderLayout> iter = folderLayoutCollection.iterator();
    	while (iter.hasNext()) {
    		FolderLayout folderLayout = iter.next();
    		folderLayoutRepository.remove(folderLayout);
    	}
    }

    /**
     * Only name and type of the entry linked to the field change; label and display order stay as
     * they are.
     */
    public void setFolderLayoutData(FieldKey fieldKey, String fieldName, String fieldType) {
    	try {
    		FolderLayout folderLayoutLocal = folderLayoutRepository.findFolderLayoutByField(fieldKey.getGuid());
    		folderLayoutLocal.setFieldName(fieldName);
    		folderLayoutLocal.setFieldType(fieldType);
    	} catch (NoSuchObjectException nee) {
            throw new SfSystemException(nee);
        }
    }
    
    
    public void changeFolderLayoutLabel(FolderLayoutKey key, String label) throws NoSuchObjectException {
		try {
			FolderLayout folderLayoutLocal = folderLayoutRepository.findById(key.getGuid());
			folderLayoutLocal.setFieldLabel(label);
		} catch (NoSuchObjectException e) {
			// The checked exception is never passed on as such; it is wrapped together with the
			// key's guid.
			throw new SfSystemException(key.getGuid(), e);
		}
	}
    
    /**
     * Copies the layout of the source folder to the target folder. The fields will keep their
     * current position in the layout of the source folder.
     * 
     * @param folderKeySource
     *            the folder whose layout is copied.
     * @param folderKeyTarget
     *            the folder that receives the layout.
     */
    public void copyLayout(FolderKey folderKeySource, FolderKey folderKeyTarget) {
    	// Source entries with a field id that are not separators are matched by field name to the
    	// first target entry of that name, which takes the source order; for example, source
    	// "priority" at 4 moves target "priority" from 9 to 4. Source fields without a target
    	// match are skipped. Separators and entries without a field id are created in the target
    	// at the source order.
    	try {
    	List<FolderLayoutDO> folderLayoutsSource = getFolderLayout(folderKeySource);
    	// The target list is read before any entries are created below, so newly created entries
    	// are never matched by name.
    	List<FolderLayoutDO> folderLayoutsTarget = getFolderLayout(folderKeyTarget);
    	List<FolderLayoutDO> layoutsUpdated = new ArrayList<FolderLayoutDO>();
    	Iterator<FolderLayoutDO> iter = folderLayoutsSource.iterator();
    	while (iter.hasNext()) {
    		FolderLayoutDO layoutDO = iter.next();
    		
    		if (!layoutDO.getFieldType().equals("separator") && layoutDO.getFieldId() != null) {
    			Iterator<FolderLayoutDO> iterator = folderLayoutsTarget.iterator();
    			while (iterator.hasNext()) {
    				FolderLayoutDO layoutTarget = iterator.next();
    				if (layoutTarget.getFieldName().equals(layoutDO.getFieldName())) {
    					layoutTarget.setDisplayOrder(layoutDO.getDisplayOrder());
    					layoutsUpdated.add(layoutTarget);
    					break;
    				}
    			}
    		}else {
    			// This overload takes the explicit display order, so created entries keep the
    			// source position instead of being appended.
    			createFolderLayout(folderKeyTarget, layoutDO.getFieldId(), 
    					layoutDO.getFieldName(), layoutDO.getFieldLabel(), 
    					layoutDO.getDisplayOrder(), layoutDO.getFieldType());
    		}
    		
    	}
    	// All collected entries carry keys, so setFolderLayout only updates them: order comes from
    	// the source, while name, label and type are written back with their own current values.
    	setFolderLayout(folderKeyTarget, layoutsUpdated);
    	
    	} catch(NoSuchObjectException nee) {
    		throw new SfSystemException(nee);
    	} catch(ObjectAlreadyExistsException nee) {
    		throw new SfSystemException(nee);
    	}
    	
    }
    
    /**
     * Returns one past the highest display order in the folder. Orders 0, 3 and 5 give 6, and an
     * empty folder gives 0 because the maximum starts at -1. Any exception while reading is
     * rethrown as SfSystemException.
     */
    private int getNextDisplayPosition(String folderId) {
    	// Starting below zero makes an empty folder yield 0.
    	int maxDisplayOrder = -1;
    	try {
    		Collection<FolderLayout> folders = folderLayoutRepository.findFolderLayout(folderId);
    		Iterator<FolderLayout> iter = folders.iterator();
    		while (iter.hasNext()) {
    			FolderLayout folderLayout = iter.next();
    			if (maxDisplayOrder < folderLayout.getDisplayOrder()) {
    				maxDisplayOrder = folderLayout.getDisplayOrder();
    			}
    		}
    	} catch (Exception e) {
    		// Any failure, checked or not, is turned into SfSystemException, so callers of create
    		// see no checked exception from this step.
    		throw new SfSystemException(e);
    	}
    	return maxDisplayOrder + 1;
    }
}
