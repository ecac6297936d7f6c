/*
 * Reads, deletes and bulk-creates KeyValue entries grouped by ConfigType. It extends Repository
 * rather than the BaseRepository used by the other repositories here.
 */
package com.galroto.ctf.core.repository;

import com.galroto.ctf.common.server.common.domain.KeyValue;
import com.galroto.ctf.common.server.types.ConfigType;
import com.galroto.ctf.ejb.common.domain.Repository;

import java.util.List;

public interface KeyValueRepository extends Repository {
	Iterable<KeyValue> findKeyValuesByType(ConfigType configType);
	void deleteKeyValuesByType(ConfigType configType);
	void createKeyValues(List<KeyValue> keyValues);
}
