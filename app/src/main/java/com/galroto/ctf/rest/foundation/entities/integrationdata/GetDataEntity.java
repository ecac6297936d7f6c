/*
 * Carries integration data as an array of key/value NamedValueEntity items and converts it to and
 * from the server NamedValues map. Jackson builds it from a JSON "namedValues" array and writes it
 * back through getNamedValues. toNamedValues copies each pair into a fresh map. fromNamedValues
 * walks a map's entries to build the array and turns a null map into an empty array.
 */
package com.galroto.ctf.rest.foundation.entities.integrationdata;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.types.NamedValues;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ApiModel(
    value = "IntegrationData",
    description = "Integration data model"
    )
@EntityVersion(1)
public class GetDataEntity extends Entity {

  /**
   * The array is stored and returned as given, with no copy, by both the constructor and the
   * getter.
   */
  private final NamedValueEntity[] namedValues;

  @JsonCreator
  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public GetDataEntity(
      @JsonProperty("namedValues") NamedValueEntity[] namedValues) {
    this.namedValues = namedValues;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("namedValues")
  @SuppressFBWarnings("EI_EXPOSE_REP")
  public NamedValueEntity[] getNamedValues() {
    return namedValues;
  }

  public NamedValues toNamedValues() {
    NamedValues namedValuesTmp = new NamedValues();
    // Expects namedValues to be non-null. fromNamedValues always supplies at least an empty array,
    // but a JSON body without the field leaves it null, and this loop then throws
    // NullPointerException.
    for (NamedValueEntity namedValueEntity : namedValues) {
      namedValuesTmp.put(namedValueEntity.getKey(), namedValueEntity.getValue());
    }
    return namedValuesTmp;
  }

  public static GetDataEntity fromNamedValues(NamedValues namedValuesObject) {
    NamedValueEntity[] namedValuesNB = null;
    if (namedValuesObject != null) {
      List<NamedValueEntity> tmpNamedValues = new ArrayList<NamedValueEntity>();
      // The set and iterator are raw types, so the casts below apply: a key or value that is not a
      // String throws ClassCastException.
      Set namedValues = namedValuesObject.entrySet();
      Iterator namedValuesIterator = namedValues.iterator();
      while (namedValuesIterator.hasNext()) {
        Map.Entry namedValueMap = (Map.Entry) namedValuesIterator.next();
        NamedValueEntity namedValueNB =
            new NamedValueEntity((String) namedValueMap.getKey(), (String) namedValueMap.getValue());
        tmpNamedValues.add(namedValueNB);
      }
      namedValuesNB = tmpNamedValues.toArray(new NamedValueEntity[0]);
    } else {
      namedValuesNB = new NamedValueEntity[0];
    }
    return new GetDataEntity(namedValuesNB);
  }
}
