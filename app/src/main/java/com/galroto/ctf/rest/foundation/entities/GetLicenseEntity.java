/*
 * Wraps each allowed license type as a small JSON entity with a value and a fixed "_type" marker
 * of "license-type".
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

@JsonTypeName("license")
@EntityVersion(1)
public class GetLicenseEntity extends AbstractEntity {

    String value;
    String type;
    static final String licenseType = "license-type";
    
    @JsonCreator
    public GetLicenseEntity(
        @JsonProperty("value") String value,
        @JsonProperty("_type") String type) {
        this.value = value;
        this.type = type;
    }

    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    @JsonProperty("_type")
    public String getType() {
        return type;
    }

    /**
     * Each element of the raw set becomes one entity whose value is its toString(). An empty set
     * yields an empty list, and a null element throws NullPointerException. Output order follows
     * the set's iteration order.
     */
    public static Collection<GetLicenseEntity> getLicenseEntities(Set validLicenseTypes) {
        Collection<GetLicenseEntity> licenseTypes =
            new ArrayList<GetLicenseEntity>();
        for (Object License : validLicenseTypes) {
         licenseTypes.add(new GetLicenseEntity(License.toString(),
                                               licenseType));
        }
       return licenseTypes;
    }
}
