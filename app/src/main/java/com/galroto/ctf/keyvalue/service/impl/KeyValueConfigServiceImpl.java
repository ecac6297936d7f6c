/*
 * Exposes key-value configuration records, grouped by ConfigType, as a local singleton EJB whose
 * methods each pass the call straight to KeyValueRepository: fetch by type, bulk create, and
 * delete by type. Every method runs in a REQUIRED transaction, and SessionContextInterceptor wraps
 * each call.
 */
package com.galroto.ctf.keyvalue.service.impl;

import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.server.common.domain.KeyValue;
import com.galroto.ctf.common.server.types.ConfigType;
import com.galroto.ctf.core.repository.KeyValueRepository;
import com.galroto.ctf.ejb.SessionContextInterceptor;
import com.galroto.ctf.keyvalue.service.KeyValueConfigService;

import java.util.List;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Bean-managed concurrency means the container does not serialize calls, so concurrent requests
 * reach the repository in parallel through the one shared instance.
 */
@Profiled
@Singleton
@Local(KeyValueConfigService.class)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors({SessionContextInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class KeyValueConfigServiceImpl implements KeyValueConfigService {

    @Inject KeyValueRepository keyValueRepository;

    @Override
    public Iterable<KeyValue> getKeyValuesByType(ConfigType type, String... userSessionKey) {
        return keyValueRepository.findKeyValuesByType(type);
    }

    @Override
    public void createKeyValues(List<KeyValue> configList, String... userSessionKey) {
        keyValueRepository.createKeyValues(configList);
    }

    @Override
    public void deleteKeyValuesByType(ConfigType type, String... userSessionKey) {
        keyValueRepository.deleteKeyValuesByType(type);
    }

}
