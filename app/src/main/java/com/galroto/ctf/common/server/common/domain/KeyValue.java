package com.galroto.ctf.common.server.common.domain;

import com.galroto.ctf.common.server.types.ConfigType;

/**
 * A configuration entry: a key and its value, within a configuration type and in a display order.
 */
public interface KeyValue {

    String getConfigKey();

    void setConfigKey(String configKey);

    String getConfigValue();

    void setConfigValue(String configValue);

    void setConfigType(ConfigType configType);

    int getDisplayOrder();

    void setDisplayOrder(int displayOrder);
}
