/*
 * Maps rows of the key_value table to configuration entries, each keyed by its config key and
 * grouped by a ConfigType. The two named queries read all entries of one type in display order and
 * delete them all in one bulk statement, so a type's entries can be replaced as a set. Mapping
 * annotations sit on the getters, so JPA uses property access and takes attribute names from the
 * getters (configKey, not key).
 */
package com.galroto.ctf.server.common.jpa;

import com.galroto.ctf.common.server.common.domain.KeyValue;
import com.galroto.ctf.common.server.types.ConfigType;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Cacheable
@Table(name = "key_value")
@NamedQueries({
        @NamedQuery(name = JPAKeyValue.FIND_KEY_VALUES_BY_TYPE, query = "select o from JPAKeyValue o where configType = :type order by displayOrder"),
        @NamedQuery(name = JPAKeyValue.DELETE_KEY_VALUES_BY_TYPE, query = "delete from JPAKeyValue where configType = :type ") })
public class JPAKeyValue implements KeyValue {
    // Pass these to createNamedQuery; each must equal the name given in the annotations above.
    public static final String FIND_KEY_VALUES_BY_TYPE = "findKeyValuesByType";
    public static final String DELETE_KEY_VALUES_BY_TYPE = "deleteKeyValuesByType";

    private String key;
    private String value;
    private ConfigType configType;
    private int displayOrder;

    @Id
    @Column(name = "config_key")
    public String getConfigKey() {
        return key;
    }

    public void setConfigKey(String key) {
        this.key = key;
    }

    @Column(name = "config_value")
    public String getConfigValue() {
        return value;
    }

    public void setConfigValue(String value) {
        this.value = value;
    }

    // Stored as the enum constant's name, so renaming a ConfigType constant makes existing rows
    // fail to load.
    @Enumerated(EnumType.STRING)
    @Column(name = "config_type")
    public ConfigType getConfigType() {
        return configType;
    }

    public void setConfigType(ConfigType configType) {
        this.configType = configType;
    }

    @Column(name = "display_order")
    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
}
