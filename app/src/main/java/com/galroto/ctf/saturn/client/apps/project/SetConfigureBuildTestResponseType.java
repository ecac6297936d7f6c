package com.galroto.ctf.saturn.client.apps.project;

/**
 * Enum class containing various possible response types for SetConfigureBuildTestResponse
 */
public enum SetConfigureBuildTestResponseType {
  /**
   * SetConfigureBuild returns every value except ConfigureBuildTestUrlDefaultUrlNone.
   */
  ConfigureBuildTestOk, ConfigureBuildTestUrlInvalid, ConfigureBuildTestUrlDefaultUrlNone, ConfigureBuildTestPermissionDenied

}
