/*
 * This is the contract for PageComponentSetting storage: key/value settings owned by a component
 * id. It adds creation and lookup by component id or by setting value, and it redeclares remove
 * from BaseRepository.
 */
package com.galroto.ctf.page.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.page.model.PageComponentSetting;

import java.util.Collection;

public interface PageComponentSettingRepository extends BaseRepository<PageComponentSetting> {
	public PageComponentSetting create(String componentId, String settingKey, String settingValue);
	public Collection<PageComponentSetting> findByPageComponentId(String componentId);
	public Collection<PageComponentSetting> findBySettingValue(String settingValue);
	@Override
	void remove(PageComponentSetting pageComponentSetting);
}
