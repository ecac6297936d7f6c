/*
 * Contract for links between a field id and role ids: create a link, read the role ids of a field,
 * and bulk-delete links by field, by role, or by tracker id together with field name.
 */
package com.galroto.ctf.field.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.field.model.FieldRoleFilter;

import java.util.List;

public interface FieldRoleFilterRepository extends BaseRepository<FieldRoleFilter> {

    void create(String fieldId, String roleId);

    List<String> findByFieldId(String fieldId);

    void deleteFieldRoles(String fieldId);

    void deleteByTrackerIdAndFieldName(String trackerId, String fieldName);

    void deleteFieldRolesByRoleId(String roleId);

}
