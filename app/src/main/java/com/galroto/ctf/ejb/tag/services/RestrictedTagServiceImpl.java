/*
 * Exposes the tag-id-to-name lookup as its own local singleton. Each call is forwarded unchanged,
 * ids and session key alike, to the injected TagService, and this class keeps no state of its own.
 */
package com.galroto.ctf.ejb.tag.services;

import com.galroto.ctf.tag.service.RestrictedTagService;
import com.galroto.ctf.tag.service.TagService;

import java.util.Collection;
import java.util.Map;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.inject.Inject;

@Singleton
@Local({RestrictedTagService.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RestrictedTagServiceImpl implements RestrictedTagService  {

    @Inject
    TagService tagService;

    @Override
    public Map<String, String> getTagIdNameMap(Collection<String> tagIds, String... userSessionKey) {
        return tagService.getTagIdNameMap(tagIds, userSessionKey);
    }
}
