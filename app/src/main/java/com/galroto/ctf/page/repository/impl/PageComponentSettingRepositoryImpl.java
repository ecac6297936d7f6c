/*
 * This is a CDI dependent-scoped repository for component settings. create builds its id from the
 * GUID of a newly generated key rather than a database sequence. It then sets the owning component
 * id, key and value and passes the entity to the base create. Both finders build named queries
 * straight from the entity manager, without the caching helper that PageComponentRepositoryImpl
 * uses.
 */
package com.galroto.ctf.page.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.page.model.PageComponentSetting;
import com.galroto.ctf.page.repository.PageComponentSettingRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.PageComponentSettingKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class PageComponentSettingRepositoryImpl extends BaseRepositoryImpl<PageComponentSetting>
		implements PageComponentSettingRepository {

	public PageComponentSettingRepositoryImpl() {
		super(PageComponentSetting.class);
	}

	@Override
	public PageComponentSetting create(String componentId, String settingKey,
			String settingValue) {
		PageComponentSetting pcs = new PageComponentSetting();
		// Unlike Page and PageComponent, this entity gets its id before create is called. The id
		// is the GUID of a fresh PageComponentSettingKey from TfKeyGenerator.
		PageComponentSettingKey cskey = TfKeyGenerator.generate(PageComponentSettingKey.class);
		pcs.setId(cskey.getGuid());
		pcs.setComponentId(componentId);
		pcs.setSettingKey(settingKey);
		pcs.setSettingValue(settingValue);
		super.create(pcs);
		return pcs;

	}

	@Override
	public Collection<PageComponentSetting> findByPageComponentId(
			String componentId) {
		TypedQuery<PageComponentSetting> query = this.getEntityManager().createNamedQuery("PageComponentSetting.findByPageComponentId", PageComponentSetting.class);
		// The name "componentid" must match the placeholder declared in the
		// PageComponentSetting.findByPageComponentId query.
		return query.setParameter("componentid", componentId).getResultList();
	}

	@Override
	public Collection<PageComponentSetting> findBySettingValue(String settingValue) {
		TypedQuery<PageComponentSetting> query = this.getEntityManager().createNamedQuery("PageComponentSetting.findBySettingValue", PageComponentSetting.class);
		// The name "settingvalue" must match the placeholder in
		// PageComponentSetting.findBySettingValue.
		query.setParameter("settingvalue",settingValue);
		return query.getResultList();
	}
}
