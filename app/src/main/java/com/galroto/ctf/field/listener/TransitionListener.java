/*
 * Keeps workflow transitions in step with the values of a field named "status" by reacting to
 * field events. notifyEvent receives each event that passes the "object.field" category filter and
 * skips fields with any other name. It then compares the field's value sets or walks its values,
 * depending on whether the operation is update, create or delete. The helpers call the field
 * service stored in mFieldService, so that field must be set before any of them runs.
 */
package com.galroto.ctf.field.listener;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventCategoryFilter;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.FieldEvent;
import com.jalvinex.sf.server.services.event.IllegalEventCategoryException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Listens for field events and turns changes to the status field's values into transition creates
 * and deletes on the field service.
 */
public class TransitionListener implements EventListener {
    /**
     * Set again at the start of every handled event and read by the private helpers; it is still
     * null until the first "status" event arrives.
     */
    FieldService mFieldService;

    /**
     * Handles events arising from changes to the "status" field.
     * 
     * Upon update, removes the transitions of values that have been removed
     * and adds default transitions for values that have been added.
     * 
     * Upon create, adds default transitions for all values and for new items.
     * 
     * Upon delete, removes all transitions from the field's values and from
     * new items.
     */
    public void notifyEvent(Event event) throws SfApplicationException {
        // The cast works only if every event in the filtered category is a FieldEvent; any other
        // event type throws ClassCastException here.
        FieldEvent fieldEvent = (FieldEvent) event;
        // The original object supplies the name check, the field id and, for create and delete,
        // the list of values; the updated object is read only for an update.
        FieldDO originalFieldDO = (FieldDO) fieldEvent.getOriginalDO();
        FieldDO updatedFieldDO = (FieldDO) fieldEvent.getUpdateDO();

        // Return immediately if this is not the "status" field.
        if (!String.valueOf("status").equals(originalFieldDO.getName()))
            return;

        mFieldService = ServiceUtil.getFieldService();
        // An operation other than "update", "create" or "delete" falls through every branch and
        // changes nothing.
        if (String.valueOf("update").equals(fieldEvent.getEventOperation())) {
            // Working with value ids turns the update into two set differences. For example,
            // original {A,B,C} and updated {B,C,D} give toAdd {D} and toRemove {A}; B and C keep
            // their transitions.
            Set originalSet = fieldValueArray2Set(originalFieldDO.getFieldValues());
            Set newSet = fieldValueArray2Set(updatedFieldDO.getFieldValues());
            Set toRemove = new HashSet(originalSet);
            Set toAdd = new HashSet(newSet);
            toRemove.removeAll(newSet);
            toAdd.removeAll(originalSet);
            // Each added value gets the default transition to any value before any removed value's
            // transitions are deleted.
            for (Iterator i = toAdd.iterator(); i.hasNext();) {
                initializeDefaultTransition(originalFieldDO, (FieldValueKey) i
                        .next());
            }
            for (Iterator i = toRemove.iterator(); i.hasNext();) {
                // The empty UserSessionKey array is passed the same way on every field service
                // call in this class.
                mFieldService.deleteTransitionsWithValue(
                        originalFieldDO.getId(),
                        (FieldValueKey) i.next(), new UserSessionKey[] {});

            }
        } else if (String.valueOf("create").equals(fieldEvent
                .getEventOperation())) {
            // Every value of a newly created field gets its default transition, and a value that
            // already has one is skipped without error.
            FieldValueDO[] fieldValueDOs = originalFieldDO.getFieldValues();
            for (int i = 0; i < fieldValueDOs.length; i++) {
                initializeDefaultTransition(originalFieldDO,
                        (FieldValueKey) fieldValueDOs[i].getId());
            }
            // initialize the transition from a new item to any value
            try {
                // Adds the row from the new-item wildcard to the any-value wildcard, with the same
                // arguments the per-value defaults use. If that row already exists, the exception
                // is caught and the row is left unchanged.
                mFieldService.createTransition(
                        originalFieldDO.getId(),
                        TransitionConstants.WILDCARD_VALUE_NEW,
                        TransitionConstants.WILDCARD_VALUE_ANY,
                        new String[] { "*1" }, null, new UserSessionKey[] {});
            } catch (FieldValueAlreadyExistsException fvaee) {
            }
        } else if (String.valueOf("delete").equals(fieldEvent
                .getEventOperation())) {
            // Deletes the transitions that start from each value, then those that start from the
            // new-item wildcard, which mirrors what the create branch added.
            FieldValueDO[] fieldValueDOs = originalFieldDO.getFieldValues();
            for (int i = 0; i < fieldValueDOs.length; i++) {
                deleteTransitions(originalFieldDO.getId(),
                        (FieldValueKey) fieldValueDOs[i].getId());
            }
            deleteTransitions(originalFieldDO.getId(),
                    TransitionConstants.WILDCARD_VALUE_NEW);
        }
    }

    /**
     * Creates a transition from one value to the any-value wildcard and ignores
     * FieldValueAlreadyExistsException, so calling it twice for the same value leaves one row. Any
     * other failure propagates to notifyEvent's caller.
     */
    private void initializeDefaultTransition(FieldDO fieldDO,
            FieldValueKey fieldValue) throws RoleNotFoundException,
            NoSuchObjectException, TransitionViolationException {
        try {
            mFieldService.createTransition(fieldDO.getId(),
                    fieldValue, TransitionConstants.WILDCARD_VALUE_ANY,
                    new String[] { "*1" }, null, new UserSessionKey[] {});
        } catch (FieldValueAlreadyExistsException fvaee) {
        }
    }

    /**
     * Lists the transitions that start from fromValue and deletes each one by its from and to
     * keys. An empty list deletes nothing.
     */
    private void deleteTransitions(FieldKey fieldKey, FieldValueKey fromValue)
            throws NoSuchObjectException {
        List<TransitionData> transitions = mFieldService.listTransitions(
                fieldKey, fromValue, new UserSessionKey[] {});
        for (Iterator i = transitions.iterator(); i.hasNext();) {
            TransitionData transitionRow = (TransitionData) i.next();
            // Each row gives its target as a raw value, which is wrapped in a FieldValueKey before
            // it is passed to deleteTransition.
            FieldValueKey toValue = new FieldValueKey(transitionRow
                    .getToValue());
            mFieldService.deleteTransition(fieldKey, fromValue, toValue,
                    new UserSessionKey[] {});
        }
    }

    /**
     * Collects the ids of the given values into a HashSet, so duplicate ids collapse into one
     * entry. An empty array gives an empty set.
     */
    private Set fieldValueArray2Set(FieldValueDO[] array) {
        Set set = new HashSet();
        for (int i = 0; i < array.length; i++) {
            set.add(array[i].getId());
        }
        return set;
    }

    /**
     * A new filter is built on every call, and it passes only the "object.field" category.
     */
    public EventFilter getEventFilter() {
        return new FieldValueEventFilter();
    }

    static class FieldValueEventFilter extends EventCategoryFilter {
        public FieldValueEventFilter() {
            try {
                // IllegalEventCategoryException is checked, so it is rethrown as an unchecked
                // SfSystemException and a bad category fails as soon as the filter is built.
                passEventCategory("object.field");
            } catch (IllegalEventCategoryException e) {
                throw new SfSystemException(e);
            }
        }
    }
}
