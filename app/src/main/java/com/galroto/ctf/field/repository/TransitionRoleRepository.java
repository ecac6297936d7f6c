/*
 * Contract for roles attached to a Transition by role id. Entries are found by transition or by
 * role, or as TransitionRoleData, either for a field's from and to values or in bulk for a set of
 * transition ids.
 */
package com.galroto.ctf.field.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.dataobject.field.TransitionRoleData;
import com.galroto.ctf.field.model.Transition;
import com.galroto.ctf.field.model.TransitionRole;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface TransitionRoleRepository extends BaseRepository<TransitionRole> {

    TransitionRole create(Transition transition, String roleId);

    Collection findByTransitionId(String transitionId);

    Collection findByRoleId(String roleId);

    List<TransitionRoleData> findByFromAndToValue(String fromValue, String toValue, String fieldId);

    List<TransitionRoleData> findByTransitionIds(Set<String> transitionIds);

}
