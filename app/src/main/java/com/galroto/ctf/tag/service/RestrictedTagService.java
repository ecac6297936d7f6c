package com.galroto.ctf.tag.service;

import java.util.Collection;
import java.util.Map;

/**
 * Local business interface of the RestrictedTagServiceImpl session bean.
 */
public interface RestrictedTagService {

    Map<String, String> getTagIdNameMap(Collection<String> tagIds, String... userSessionKey);
}
