/*
 * Manages a project's tracker unit system, in which one base unit has no conversion unit and each
 * other unit is defined as a multiple of another unit. TrackerUnit entities come from the
 * repository and getUnitData turns them into TrackerUnitDO objects. setNamesAndMultipliers then
 * fills in base unit names and each unit's total size in base units. The create, update and delete
 * methods get this resolved view from getUnitSystem before they validate. Changes are checked for
 * duplicate names, conversion cycles and a cap on total multipliers before any entity is modified.
 * createNewUnit, setUnitData and the delete methods send a TrackerUnitEvent.
 */
package com.galroto.ctf.tracker.ejb.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.tracker.model.TrackerUnit;
import com.galroto.ctf.tracker.repository.TrackerUnitRepository;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.event.TrackerUnitEvent;
import com.jalvinex.sf.server.services.tracker.CannotDeleteUnitException;
import com.jalvinex.sf.server.services.tracker.InvalidBaseUnitModificationException;
import com.jalvinex.sf.server.services.tracker.InvalidUnitNameException;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.tracker.UnitMultiplierExceededException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.TransactionKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Bean utilities for maintenance tracker units associated with a project.
 */

@Dependent
public class TrackerUnitsHelperBean
{

    /**
     * Used only by the delete methods, which log some failures here instead of throwing them.
     */
    @Inject
    private Logger   smLogger;

    /**
     * Name of the base unit that getUnitSystem creates when a project has no units yet.
     */
    private static final String BASE_UNIT_DEFAULT_NAME = "Hours";

    /**
     * Upper bound on a unit's total size in base units, enforced by isMultiplierValid on the
     * product of a base-relative total and a conversion multiplier.
     */
    private static final long MAXIMUM_MULTIPLIER = 1000000L;

    @Inject
    TrackerUnitRepository trackerUnitRepository;

    @EJB
    CoreService coreService;

    @EJB
    private AuthenticationService authenticationService;

    /**
     * Returns every unit of the project as a resolved TrackerUnitDO, sorted by display order. A
     * project with no units gets a base unit created on the spot with multiplier 1 and position 0,
     * so the result is never empty. The repository's NoSuchObjectException is rethrown carrying
     * the project guid.
     */
    public List<TrackerUnitDO> getUnitSystem(ProjectKey projectKey) throws NoSuchObjectException
    {
        try {
            Collection<TrackerUnit> preResult = trackerUnitRepository.findTrackerUnitsInProject(projectKey.getGuid());
            if (preResult.isEmpty()) {
                TrackerUnit baseUnit = createNewUnitInternal(projectKey, BASE_UNIT_DEFAULT_NAME, null, 1, 0);
                // Adding the new entity lets this same call return the base unit without loading
                // the units again.
                preResult.add(baseUnit);
                // Emit event
                TrackerUnitEvent.notifyCreate(getUnitData(baseUnit));
            }
            List<TrackerUnitDO> result = new ArrayList<TrackerUnitDO>();
            for (TrackerUnit trackerUnit : preResult) {
                result.add(getUnitData(trackerUnit));
            }
            // Must run before anyone reads base unit names, conversion names or base unit
            // multipliers, because getUnitData leaves those unset.
            setNamesAndMultipliers(result);

            // Order by display order
            Collections.sort(result, new DisplayOrderComparator());
            return result;
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectException(projectKey.getGuid(), e);
        }
    }

    /**
     * Set the display order for the given units.
     */
    public void setUnitOrder(List trackerUnits) throws NoSuchObjectException
    {
        // An empty list returns at once, because the project is taken from the first element.
        if (trackerUnits.size() == 0) {
            return;
        }
        // The list holds TrackerUnitDO objects, and all of them are taken to belong to the first
        // element's project.
        ProjectKey projectKey = ((TrackerUnitDO) trackerUnits.get(0)).getProjectId();
        try {
            Collection trackerUnitsCollection = trackerUnitRepository.findTrackerUnitsInProject(projectKey.getGuid());

            List<TrackerUnit> trackerUnitsList = new ArrayList<TrackerUnit>(trackerUnitsCollection);

            // Units are ranked by their place in the given list. Units left out sort after all
            // listed ones, and because Collections.sort is stable they keep their loaded order
            // among themselves.
            Collections.sort(trackerUnitsList, new UnitsComparator(trackerUnits));

            // Positions are renumbered densely from 0, which removes any gaps or duplicates in the
            // old positions. Example: units loaded as A, B, C and given [C, A] end up as C=0, A=1,
            // B=2.
            for (int i = 0; i < trackerUnitsList.size(); i++) {
                TrackerUnit trackerUnit = trackerUnitsList.get(i);
                trackerUnit.setDisplayPosition(i);
            }

        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectException(projectKey.getGuid(), e);
        }
    }

    /**
     * Orders TrackerUnit entities by the index of their id in a list of guids taken from
     * TrackerUnitDO objects.
     */
    private static final class UnitsComparator
            implements Comparator, Serializable
    {

        private static final long serialVersionUID = -9161013381021131125L;

        /**
         * Guids in the caller's requested order; indexOf on this list gives each unit's rank.
         */
        private List              mUnits           = new ArrayList();

        public UnitsComparator(List trackerUnits)
        {
            for (int i = 0; i < trackerUnits.size(); i++) {
                mUnits.add(((TrackerUnitDO) trackerUnits.get(i)).getId().getGuid());
            }
        }

        public int compare(Object node1, Object node2)
        {
            int p1 = mUnits.indexOf(((TrackerUnit) node1).getId());
            int p2 = mUnits.indexOf(((TrackerUnit) node2).getId());
            // A unit missing from the list gets rank size(), which places it after every listed
            // unit. Both ranks lie between 0 and size(), so the subtraction below cannot overflow.
            if (p1 == -1) {
                p1 = mUnits.size();
            }
            if (p2 == -1) {
                p2 = mUnits.size();
            }
            return p1 - p2;
        }
    }

    /**
     * Create a new unit in the units hierarchy
     * 
     * @throws SfSystemException -
     *             On getting an unexpected NoSuchObjectException for <tt>baseUnitKey</tt>
     */

    public TrackerUnitDO createNewUnit(String name, TrackerUnitKey baseUnitKey, int multiplier)
            throws NoSuchObjectException,
            UnitMultiplierExceededException,
            InvalidUnitNameException
    {

        try {
            // The project is read from the base unit, so the new unit always joins the same
            // project as the unit it is based on.
            TrackerUnit baseTrackerUnit = trackerUnitRepository.findById(baseUnitKey.getGuid());
            ProjectKey projectKey = new ProjectKey(baseTrackerUnit.getProjectId());

            // The project path is used only to build the exceptions thrown below.
            ProjectPath projectPath = coreService.getProjectData(projectKey, new UserSessionKey[0]).getPath();
            // Loaded before validation so that base multipliers are already resolved. Its size
            // also becomes the new unit's position.
            Collection<TrackerUnitDO> existingUnits = getUnitSystem(projectKey);

            // The multiplier must be positive
            if (multiplier <= 0) {
                throw new UnitMultiplierExceededException(projectPath);
            }

            // One pass checks both rules. The base unit's total times the new multiplier must stay
            // within MAXIMUM_MULTIPLIER; for example, a base of 8 hours times 5 gives 40, which is
            // allowed. The name must also not equal any existing name exactly, case included.
            for (TrackerUnitDO existingUnit : existingUnits) {
                if (existingUnit.getId().equals(baseUnitKey)
                        && !isMultiplierValid(existingUnit.getBaseUnitMultiplier(), multiplier)) {
                    throw new UnitMultiplierExceededException(projectPath);
                }
                if (existingUnit.getName().equals(name)) {
                    throw new InvalidUnitNameException(projectPath);
                }
            }

            // Position existingUnits.size() places the unit after all the others; for example, the
            // fourth unit of a project gets position 3.
            TrackerUnit trackerUnitLocal = createNewUnitInternal(projectKey,
                                                                        name,
                                                                        baseUnitKey,
                                                                        multiplier,
                                                                        existingUnits.size());

            TrackerUnitDO result = getUnitData(trackerUnitLocal);

            // Emit event
            TrackerUnitEvent.notifyCreate(result);
            return result;
        } catch (NoSuchObjectException e) {
            // A missing base unit or project comes out as an unchecked system error rather than
            // the declared NoSuchObjectException.
            throw new SfSystemException(e);
        }
    }

    /**
     * Returns the raw entity, without the resolved names and multipliers that getUnitSystem adds.
     */
    public TrackerUnit getTrackerUnit(TrackerUnitKey trackerUnitKey) throws NoSuchObjectException
    {
        return trackerUnitRepository.findById(trackerUnitKey.getGuid());
    }

    /**
     * Multiplies as long, so two int-range factors cannot overflow before the comparison. For
     * example, 1000 and 1000 give exactly 1,000,000 and pass, while 1000 and 1001 fail.
     */
    private boolean isMultiplierValid(long baseMultiplier, long multiplier)
    {
        return baseMultiplier * multiplier <= MAXIMUM_MULTIPLIER;
    }

    /**
     * Update the unit and verify the data structure is still valid.
     */
    public void setUnitData(TrackerUnitDO unit)
            throws NoSuchObjectException,
            InvalidBaseUnitModificationException,
            UnitMultiplierExceededException,
            VersionMismatchException,
            InvalidUnitNameException
    {
        try {
            // The stored entity supplies the project and the unit's current base, while unit
            // carries the requested new values.
            TrackerUnit localUnit = trackerUnitRepository.findById(unit.getId().getGuid());
            ProjectKey projectKey = new ProjectKey(localUnit.getProjectId());

            ProjectPath projectPath = coreService.getProjectData(projectKey, new UserSessionKey[0]).getPath();
            // These DOs reflect the stored state, including the old values of the unit being
            // edited.
            Collection<TrackerUnitDO> existingUnits = getUnitSystem(projectKey);

            // A unit that has a conversion unit must keep one, and the base
            // unit cannot be given one.
            if ((unit.getConversionUnitId() == null) ^ (localUnit.getBaseUnit() == null)) {
                throw new InvalidBaseUnitModificationException(projectPath, unit);
            }

            // Maps each unit id to its DO so conversion chains can be followed. The same loop
            // rejects a name already used by a different unit, while the edited unit may keep its
            // own name.
            Map<TrackerUnitKey, TrackerUnitDO> unitsMap = new HashMap<TrackerUnitKey, TrackerUnitDO>();
            for (TrackerUnitDO existingUnit : existingUnits) {
                // Check if there is a duplicate name
                if (existingUnit.getName().equals(unit.getName())
                        && !existingUnit.getId().getGuid().equals(unit.getId().getGuid())) {
                    throw new InvalidUnitNameException(projectPath);
                }
                unitsMap.put((TrackerUnitKey) existingUnit.getId(), existingUnit);
            }

            // Check for cycles
            TrackerUnitDO loopUnit = unit;
            // Follows conversion links starting from the requested conversion unit. A chain ending
            // at the base unit reaches a null id and stops with null; a chain that leads back to
            // the edited unit stops there. Example: with A based on B and B based on Hours, making
            // B based on A visits A, then B, and is rejected.
            do {
                loopUnit = unitsMap.get(loopUnit.getConversionUnitId());
            } while (loopUnit != null && !loopUnit.getId().equals(unit.getId()));

            if (loopUnit != null) {
                throw new InvalidBaseUnitModificationException(projectPath, unit);
            }

            // Check that the multiplier isn't too large.
            if (unit.getConversionUnitId() != null) {
                // The multiplier must be positive
                if (unit.getConversionUnitMultiplier() <= 0) {
                    throw new UnitMultiplierExceededException(projectPath);
                }
                // The conversion unit's resolved total times the new multiplier is the edited
                // unit's new size in base units.
                if (!isMultiplierValid(unitsMap.get(unit.getConversionUnitId()).getBaseUnitMultiplier(),
                                                                                                       unit.getConversionUnitMultiplier())) {
                    throw new UnitMultiplierExceededException(projectPath);
                }

                // Groups units by the unit they convert to, so the units that depend directly on
                // any given unit can be found.
                Map<TrackerUnitKey, List<TrackerUnitDO>> reverseUnitsMap = new HashMap<TrackerUnitKey, List<TrackerUnitDO>>();
                for (TrackerUnitDO existingUnit : existingUnits) {
                    if (existingUnit.getConversionUnitId() != null) {
                        List<TrackerUnitDO> localList = reverseUnitsMap.get(existingUnit.getConversionUnitId());
                        if (localList == null) {
                            localList = new ArrayList<TrackerUnitDO>();
                            reverseUnitsMap.put(existingUnit.getConversionUnitId(), localList);
                        }
                        localList.add(existingUnit);
                    }
                }

                // Now, fan out from the base units and ensure that the
                // multipliers do not exceed the limit (1,000,000)
                Queue<Pair> queue = new LinkedList<Pair>();
                // Breadth-first walk from the edited unit over every unit that depends on it,
                // directly or indirectly, carrying each unit's new total size; every total must
                // stay within the limit. Example: making Day 400 Hours while Week is 5 Days gives
                // Week 2000, which passes, but a Year of 1000 Weeks would reach 2,000,000 and is
                // rejected.
                queue.add(new Pair(unitsMap.get(unit.getConversionUnitId()).getBaseUnitMultiplier()
                                   * unit.getConversionUnitMultiplier(),                                                                   unit));
                while (!queue.isEmpty()) {
                    Pair pair = queue.poll();
                    // A unit with no dependents has no list, which the loop condition handles.
                    List localList = reverseUnitsMap.get(pair.mUnit.getId());
                    for (int i = 0;
                            localList != null && i < localList.size();
                            i++) {
                        TrackerUnitDO dependentUnit = (TrackerUnitDO) localList.get(i);
                        if (!isMultiplierValid(pair.mMultiplier, dependentUnit.getConversionUnitMultiplier())) {
                            throw new UnitMultiplierExceededException(projectPath);
                        }
                        queue.add(new Pair(pair.mMultiplier * dependentUnit.getConversionUnitMultiplier(),
                                                                                                          dependentUnit));
                    }
                }
            }

            // Nothing is changed until every check has passed. A base unit only has its name
            // updated; its multiplier and missing conversion unit are left as they are.
            localUnit.setName(unit.getName());
            if (unit.getConversionUnitId() != null) {
                localUnit.setMultiplier(unit.getConversionUnitMultiplier());
                localUnit.setBaseUnit(unit.getConversionUnitId().getGuid());
            }

            // The entity is touched with the version the caller's DO carries. The modify event
            // after it receives both the caller's DO and a DO rebuilt from the updated entity.
            trackerUnitRepository.touch(authenticationService.getCurrentUser(), unit.getVersion(),
                localUnit);

            // Emit event
            TrackerUnitEvent.notifyModify(unit, getUnitData(localUnit));
        } catch (NoSuchObjectException e) {
            // As in createNewUnit, a missing unit or project becomes an unchecked system error.
            throw new SfSystemException(e);
        }
    }

    /**
     * Queue entry for the multiplier walk: a unit together with its total size in base units.
     */
    private static class Pair
    {
        /**
         * Checked against MAXIMUM_MULTIPLIER before the pair is queued.
         */
        int         mMultiplier;
        TrackerUnitDO mUnit;

        public Pair(int multiplier, TrackerUnitDO unit)
        {
            mMultiplier = multiplier;
            mUnit = unit;
        }
    }

    /**
     * @param projectKey
     *            The project that the unit should belong to
     * @param name
     *            Name of the unit being added to a unit system
     * @param baseUnitKey
     *            Id of the unit that should act as the base for the new unit
     * @param multiplier
     *            The size of the unit with respect to its base unit
     * @param position
     *            Position in the unit system display order.
     */
    private TrackerUnit createNewUnitInternal(ProjectKey projectKey,
            String name,
            TrackerUnitKey baseUnitKey,
            int multiplier,
            int position)
    {
        // The creating user's guid is recorded as the creator. A null baseUnitKey makes a unit
        // with no conversion unit, as for the default base unit and for the first pass of
        // copyUnits. No event is sent here; callers send their own.
        UserDO user = authenticationService.getCreatedByUser();
        
        return trackerUnitRepository.create(projectKey,
                                             name,
                                             baseUnitKey,
                                             multiplier,
                                             position,
                                             user.getId().getGuid());
    }

    /**
     * Deletes the unit and updates the units that are based on it or displayed after it.
     * 
     * @param trackerUnitKey The unit to be deleted
     * @throws CannotDeleteUnitException When the unit to be deleted is a base unit.
     */

    public void deleteUnit(TrackerUnitKey trackerUnitKey)            
    throws CannotDeleteUnitException
    {
        // The username is null when there is no current user, and it is passed to the lock as it
        // is.
        FolderLockManager folderLockMgr = FolderLockManager.getInstance();
        TransactionKey transactionKey = coreService.getTransactionKey();
        UserDO user = authenticationService.getCurrentUser();
        String username = (user != null) ? user.getUsername() : null;
        try {
            TrackerUnit localUnit = trackerUnitRepository.findById(trackerUnitKey.getGuid());

            ProjectKey projectKey = new ProjectKey(localUnit.getProjectId());
            ProjectPath projectPath = coreService.getProjectData(projectKey, new UserSessionKey[0]).getPath();

            // The base unit has no conversion unit and can never be deleted.
            if (localUnit.getBaseUnit() == null) {
                throw new CannotDeleteUnitException(projectPath, trackerUnitKey);
            }

            FolderPath trackerAppFolder = TrackerApplication.getApplicationFolder(projectPath);
            // An exclusive lock on the project's tracker application folder, tied to the current
            // transaction, is taken before any other unit is modified.
            folderLockMgr.createExclusiveLock(transactionKey,
                                              trackerAppFolder,
                                              username,
                                              "delete_unit");
            // Resolved DOs are needed because the rebasing below uses each unit's base unit id and
            // total multiplier.
            List allUnits = getUnitSystem(projectKey);
            // Units based on the deleted unit are rebased onto the base unit,
            // and units displayed after it move up one position.
            for (Iterator iterator = allUnits.iterator(); iterator.hasNext();) {
                TrackerUnitDO unit = (TrackerUnitDO) iterator.next();
                // isBaseUnit is true when this unit converts directly to the deleted one. Such a
                // unit is pointed straight at the project's base unit with its total multiplier,
                // so its size is kept. Example: with Day at 8 Hours and Week at 5 Days, deleting
                // Day turns Week into 40 Hours.
                boolean isBaseUnit = unit.getConversionUnitId() != null
                                     && localUnit.getId().equals(unit.getConversionUnitId().getGuid());
                // The deleted unit itself matches neither condition, so only other units are
                // changed.
                boolean isDisplayedAfter = localUnit.getDisplayPosition() < unit.getDisplayOrder();
                if (isBaseUnit || isDisplayedAfter) {
                    // Changes are made to freshly loaded entities; the DOs only supply the values.
                    final TrackerUnit otherLocalUnit = trackerUnitRepository.findById(unit.getId().getGuid());
                    if (isBaseUnit) {
                        otherLocalUnit.setBaseUnit(unit.getBaseUnitId().getGuid());
                        otherLocalUnit.setMultiplier(unit.getBaseUnitMultiplier());
                    }
                    if (isDisplayedAfter) {
                        // Closes the gap in the display order; for example, positions 0, 1, 2, 3
                        // with position 1 deleted become 0, 1, 2.
                        otherLocalUnit.setDisplayPosition(otherLocalUnit.getDisplayPosition() - 1);
                    }                    
                }
            }

            // Emit unit delete event
            TrackerUnitEvent.notifyDelete(getUnitData(localUnit));
            
            // The delete event above was built from the entity before this removal.
            trackerUnitRepository.remove(localUnit);
        } catch (NoSuchObjectException e) {
            // A unit that cannot be found is only logged, so the call returns normally.
            smLogger.warn("Unable to find unit", e);
        } catch (EJBException e) {
            // An EJBException from any step is rethrown as a system error.
            throw new SfSystemException(e);
        }
    }

    /**
     * Deletes all the units for the passed project
     * 
     * @param projectKey The project id
     */
    public void deleteAllUnitsForProject(ProjectKey projectKey)
    {
        // Unlike deleteUnit, no base unit check, rebasing or lock is done here, and failures are
        // logged rather than thrown. The first failure ends the loop and leaves the later units in
        // place.
        try {
            Collection<TrackerUnit> toDelete = trackerUnitRepository.findTrackerUnitsInProject(projectKey.getGuid());
            for (TrackerUnit localUnit : toDelete) {
                // The extra true argument is passed to every delete event sent here, unlike in
                // deleteUnit.
                TrackerUnitEvent.notifyDelete(getUnitData(localUnit), true);
                trackerUnitRepository.delete(authenticationService.getCurrentUser(), localUnit);
            }
        } catch (EJBException e) {
            smLogger.error("Unable to delete all units for project " + projectKey, e);
        } catch (NoSuchObjectException e) {
            smLogger.error("Unable to delete all units for project " + projectKey, e);
        }

    }

    /**
     * Copies the units from the <code>sourceProjectKey</code> to the
     * <code>targetProjectKey</code>.
     * 
     * @param sourceProjectKey
     *            The source project
     * @param targetProjectKey
     *            The target project
     */
    public void copyUnits(ProjectKey sourceProjectKey,
                          ProjectKey targetProjectKey)
            throws RBACPermissionDeniedException, NoSuchObjectException
            
    {
        // Copies in two passes, because a unit's base may come later in iteration order than the
        // unit itself; all target ids must exist before links are set. No events are sent for the
        // copies.
        try {
            Collection<TrackerUnit> sourceUnits = trackerUnitRepository.findTrackerUnitsInProject(sourceProjectKey.getGuid());
            final Collection<TrackerUnit> targetUnits = new ArrayList<TrackerUnit>();
            final Map<String, String> trackerUnitsMap = new HashMap<String, String>();

            final Map<String,TrackerUnit> targetUnitsMap = new HashMap<String,TrackerUnit>();
            for (TrackerUnit sourceUnit : sourceUnits) {
                TrackerUnit targetUnit = createNewUnitInternal(targetProjectKey,
                                                               sourceUnit.getName(),
                                                               null,
                                                               sourceUnit.getMultiplier(),
                                                               sourceUnit.getDisplayPosition());
                // trackerUnitsMap maps each source id to its target id, and targetUnitsMap maps
                // each target id to the new entity.
                trackerUnitsMap.put(sourceUnit.getId(), targetUnit.getId());
                targetUnitsMap.put(targetUnit.getId(),targetUnit);
                targetUnits.add(targetUnit);
            }

            // Second loop.  Now that we know the IDs for all the copied
            // units, we can copy the base unit
            for (final TrackerUnit sourceUnit : sourceUnits) {
                final TrackerUnit targetUnit = targetUnitsMap.get(trackerUnitsMap.get(sourceUnit.getId()));
                // For a source unit with no base, the lookup is made with null and finds no entry,
                // so its copy also stays without a base.
                targetUnit.setBaseUnit(trackerUnitsMap.get(sourceUnit.getBaseUnit()));
            }

            // Add to ObjectsMap
            CoreUtil.addInObjectsMap(sourceProjectKey,
                                         targetProjectKey,
                                         trackerUnitsMap);        
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Sets baseUnitName and conversionUnitName for each Unit
     */
    private void setNamesAndMultipliers(List<TrackerUnitDO> units)
    {
        // Maps ids to DOs so conversion names and chains can be resolved. The base unit is the
        // unit with no conversion unit; if several match, the last one found is used.
        Map<TrackerUnitKey, TrackerUnitDO> unitsMap = new HashMap<TrackerUnitKey, TrackerUnitDO>();

        TrackerUnitDO baseUnit = null;
        for (TrackerUnitDO unit : units) {
            if (unit.getConversionUnitId() == null) {
                baseUnit = unit;
            }
            unitsMap.put((TrackerUnitKey) unit.getId(), unit);
        }

        // Every unit, the base included, gets the base unit's name and id; only non-base units get
        // a conversion name.
        for (TrackerUnitDO unit : units) {
            unit.setBaseUnitName(baseUnit.getName());
            unit.setBaseUnitId((TrackerUnitKey) baseUnit.getId());
            if (unit.getConversionUnitId() != null) {
                unit.setConversionUnitName(unitsMap.get(unit.getConversionUnitId()).getName());
            }
            // Units are processed in list order, but fixBaseUnitMultiplier stores each result on
            // its DO, so a unit already reached through a chain is not recomputed.
            fixBaseUnitMultiplier(unitsMap, unit);
        }
    }

    /*
     * Recursively compute and set the base unit multiplier of the unit and of
     * the units it converts to
     */
    private int fixBaseUnitMultiplier(Map unitsMap, TrackerUnitDO unit)
    {
        // Recursion ends at the base unit, whose total is 1.
        if (unit.getConversionUnitId() == null) {
            unit.setBaseUnitMultiplier(1);
        }

        // A zero total is treated as not yet computed. The conversion unit's total is resolved
        // first and multiplied by this unit's own multiplier. Example: Hours is 1, Day at 8 Hours
        // gives 8, and Week at 5 Days gives 40.
        if (unit.getBaseUnitMultiplier() == 0) {
            unit.setBaseUnitMultiplier(fixBaseUnitMultiplier(unitsMap,
                                                                       (TrackerUnitDO) unitsMap.get(unit.getConversionUnitId()))
                                                     * unit.getConversionUnitMultiplier());
        }
        // Returned so that the recursive caller can multiply by it.
        return unit.getBaseUnitMultiplier();
    }

    /**
     * Builds a DO from the entity's stored fields only. The base unit name, id and multiplier and
     * the conversion name are left unset for setNamesAndMultipliers to fill in. A unit with no
     * base gets no conversion unit id.
     */
    private TrackerUnitDO getUnitData(TrackerUnit local)
    {
        TrackerUnitDO result = new TrackerUnitDO();
        result.setId(new TrackerUnitKey(local.getId()));
        result.setProjectId(new ProjectKey(local.getProjectId()));
        result.setName(local.getName());
        if (local.getBaseUnit() != null) {
            result.setConversionUnitId(new TrackerUnitKey(local.getBaseUnit()));
        }
        result.setConversionUnitMultiplier(local.getMultiplier());
        result.setDisplayOrder(local.getDisplayPosition());
        CoreUtil.copyMetaDataFromCTFObject(result, local);
        return result;
    }

    /**
     * Utility class to handle comparing {@link TrackerUnitDO} object by their displayOrder field.
     */
    private static class DisplayOrderComparator
            implements Comparator, Serializable
    {

        private static final long serialVersionUID = -9142216331133198687L;

        /**
         * Sorts in ascending order, so position 0 comes first; ties keep their loaded order
         * because Collections.sort is stable.
         */
        public int compare(Object o1, Object o2)
        {
            return ((TrackerUnitDO) o1).getDisplayOrder() - ((TrackerUnitDO) o2).getDisplayOrder();
        }
    }

}
