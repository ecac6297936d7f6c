/*
 * Declares reading, creating and deleting KeyValue config entries. Reads and deletes select
 * entries by ConfigType, creation takes a list, and each method ends with optional String session
 * keys.
 */
package com.galroto.ctf.keyvalue.service;

import com.galroto.ctf.common.server.common.domain.KeyValue;
import com.galroto.ctf.common.server.types.ConfigType;

import java.util.List;

/**
 * Local business interface of the KeyValueConfigServiceImpl session bean.
 */
public interface KeyValueConfigService {

    Iterable<KeyValue> getKeyValuesByType(ConfigType type, String... userSessionKey);

    void createKeyValues(List<KeyValue> configList, String... userSessionKey);

    void deleteKeyValuesByType(ConfigType type, String... userSessionKey);
}
