package com.jalvinex.sf.client.common.preferences;

import com.jalvinex.sf.client.util.SessionManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Column setting preference customized for planning board page
 */
public class PlanningBoardColumnPreferences
		extends Preferences {

	/**
	 * Column setting preferences
	 */
	private List<PlanningBoardColumnSetting> mColumnSettings = new ArrayList<PlanningBoardColumnSetting>();

	/**
	 * Creates the preferences with the given column settings
	 */
	private PlanningBoardColumnPreferences(String name, PreferenceType type,
			String appName,
			List<PlanningBoardColumnSetting> columnsSettings) {
		// The superclass takes the type before the name. The scope is always "application".
		super(type, name, appName, "application");
		this.mColumnSettings = columnsSettings;
	}

	/**
	 * Getter method for column settings property
	 * 
	 * @return List<PlanningBoardColumnSetting>
	 */
	public List<PlanningBoardColumnSetting> getColumnSettings() {
		// This returns the stored list itself, so changes made through it change these
		// preferences.
		return this.mColumnSettings;
	}

	/**
	 * Setter method for column settings property
	 * 
	 * @param columnSettings
	 *            List<PlanningBoardColumnSetting>
	 */
	public void setColumnSettings(
			List<PlanningBoardColumnSetting> columnSettings) {
		this.mColumnSettings = columnSettings;
	}

	/**
	 * Returns the copy cached in the session if there is one. Otherwise it builds three default
	 * columns and caches them, but only for logged-in users. An anonymous caller gets a fresh
	 * default object on every call.
	 */
	public static PlanningBoardColumnPreferences getPreferences(
			HttpServletRequest request, PreferenceType type,
			String preferenceName, String appName) {
		PlanningBoardColumnPreferences colPrefs = null;
		// Attempt to load the preferences from the session
		colPrefs = (PlanningBoardColumnPreferences) getSessionPreferences(
				request, type, preferenceName, appName);
		if (colPrefs != null) {
			// Preferences were found so we can return them
			return colPrefs;
		}
		// Preferences were not found in session so create some defaults
		if (colPrefs == null) {
			colPrefs = getDefaultPreferences(type, preferenceName, appName);
		}
		// For logged in users, save the default preferences to session
		if (colPrefs != null) {
			colPrefs.saveUserPreferences(request);
		}
		return colPrefs;
	}

	private static PlanningBoardColumnPreferences getDefaultPreferences(
			PreferenceType type, String preferenceName, String appName) {
		return new PlanningBoardColumnPreferences(preferenceName, type,
				appName,
				getDefaultColumnSettings());
	}

	/**
	 * Only requests whose user name is set and is not "nobody" reach the superclass save. For
	 * anonymous requests this does nothing.
	 */
	@Override
	public void saveUserPreferences(HttpServletRequest request) {
		// Get the current user
		String username = SessionManager.getUserName(request);
		// If user is logged in, save default values
		if (username != null && !username.equals("nobody")) {
			super.saveUserPreferences(request);
		}
	}

	/**
	 * By default , initiating the list of column settings with default values
	 * ie number of list=3, Path and Title = "", Teamid = "" &
	 * includeClosedArtifacts= false
	 * 
	 * @return List<PlanningBoardColumnSetting>
	 */
	private static List<PlanningBoardColumnSetting> getDefaultColumnSettings() {
		// Create list to store PlanningBoardColumnSetting
		List<PlanningBoardColumnSetting> defaultSettings = new ArrayList<PlanningBoardColumnSetting>();
		PlanningBoardColumnSetting setting = null;
		// iterating 3 times to populate the default values
		for (int i = 0; i < 3; i++) {
			// Each column gets its own setting object, so editing one default column never changes
			// the other two.
			setting = new PlanningBoardColumnSetting();

			// Setting the Default Path
			setting.setPlanningFolderPath("");
			setting.setPlanningFolderTitle("");
			setting.setTeamId("");
			setting.setIncludeClosedArtifacts(false);
			// Adding it to the list of ColumnSetting
			defaultSettings.add(setting);
		}
		return defaultSettings;
	}

}
