/*
 * Data access for change preferences, keyed by object type, optional context and preference name.
 * Note the argument order: create takes objectTypeString first, while findByContextName takes
 * context first.
 */
package com.galroto.ctf.change.repository;

import com.galroto.ctf.change.model.ChangePreference;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;

public interface ChangePreferenceRepository extends BaseRepository<ChangePreference> {

	ChangePreference create(
		String objectTypeString,
		String context,
		String preferenceName,
		String preferenceValue);

	ChangePreference findByContextName(
		String context,
		String objectTypeString,
		String preferenceName)
		throws NoSuchObjectException;

	ChangePreference findByName(
		String objectTypeString,
		String preferenceName)
		throws NoSuchObjectException;

}
