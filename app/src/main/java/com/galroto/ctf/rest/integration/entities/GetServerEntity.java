/*
 * Represents one integration server as a version-1 JSON entity, with final fields and no setters.
 * fromExternalSystemDo copies the server object's fields and turns its parameter values and
 * parameter types into ordered string maps. closeAsVersion then returns a fresh copy with
 * hypermedia links filled in from ServerController. The Jackson creator lets the same shape be
 * read back from JSON, links included.
 */
package com.galroto.ctf.rest.integration.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.integration.controller.ServerController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.types.NamedValues;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

@JsonTypeName("server")
@EntityVersion(1)
public class GetServerEntity extends AbstractEntity {

    /**
     * The server's GUID, which is written to JSON through getJsonSafeId rather than getId.
     */
    private final String id;
    private final String title;
    private final String description;
    private final String adapterName;
    private final String adapterCategory;
    /**
     * These map parameter names to values and to declared type names, each in the order the source
     * object listed them.
     */
    private final Map<String, String> adapterParameters;
    private final Map<String, String> adapterParameterTypes;

    @JsonCreator
    public GetServerEntity(@JsonProperty("id") String id,
                           @JsonProperty("title") String title,
                           @JsonProperty("description") String description,
                           @JsonProperty("adapterName") String adapterName,
                           @JsonProperty("adapterCategory") String adapterCategory,
                           @JsonProperty("adapterParameters") Map<String, String> adapterParameters,
                           @JsonProperty("adapterParameterTypes") Map<String, String> adapterParameterTypes,
                           @JsonProperty("_links") LinkMap links) {
        super(links);
        this.id = id;
        this.title = title;
        this.description = description;
        this.adapterName = adapterName;
        this.adapterCategory = adapterCategory;
        this.adapterParameters = adapterParameters;
        this.adapterParameterTypes = adapterParameterTypes;
    }

    /**
     * Returns the raw id for code and is hidden from JSON, so the id is not written twice.
     */
    @JsonIgnore
    public String getId() {
        return id;
    }

    /**
     * Writes the id under the "id" key and keeps a missing id as JSON null.
     */
    @JsonProperty("id")
    public String getJsonSafeId() {
        if (id == null) {
            return null;
        }
        return id.toString();
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("adapterName")
    public String getAdapterName() {
        return adapterName;
    }

    @JsonProperty("adapterCategory")
    public String getAdapterCategory() {
        return adapterCategory;
    }

    @JsonProperty("adapterParameters")
    public Map<String, String> getAdapterParameters() {
        return adapterParameters;
    }

    @JsonProperty("adapterParameterTypes")
    public Map<String, String> getAdapterParameterTypes() {
        return adapterParameterTypes;
    }

    /**
     * Only version 1 is accepted, and any other number throws IllegalArgumentException. Existing
     * non-empty links are kept, while null or empty links are replaced by the self, update and
     * delete links for this id.
     */
    public GetServerEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetServerEntity(getId(),
                    getTitle(),
                    getDescription(),
                    getAdapterName(),
                    getAdapterCategory(),
                    getAdapterParameters(),
                    getAdapterParameterTypes(),
                    links == null || links.isEmpty() ? ServerController.getServerLinks(getId(), version) : links);
        }

        throw new IllegalArgumentException();
    }

    public static GetServerEntity fromExternalSystemDo(ExternalSystemDO serverDo, int version) {
        // Links start as null so that closeAsVersion always generates them here.
        GetServerEntity result = new GetServerEntity(
                serverDo.getId().getGuid(),
                serverDo.getTitle(),
                serverDo.getDescription(),
                serverDo.getAdapterName(),
                serverDo.getAdapterCategory(),
                getStringMap(serverDo.getAdapterParams()),
                getStringMap(serverDo.getAdapterParamTypes()),
                null);
        return result.closeAsVersion(version);
    }

    /**
     * Each key and value is cast to String, so a non-String entry fails with ClassCastException. A
     * repeated key keeps the later value, and LinkedHashMap preserves the iteration order of the
     * entry set.
     */
    private static Map<String, String> getStringMap(NamedValues namedValues) {
        return (Map<String, String>) namedValues.entrySet().stream()
                .collect(Collectors.toMap(entry -> (String) ((Map.Entry) entry).getKey(),
                        entry -> (String) ((Map.Entry) entry).getValue(), (value1, value2) -> value2,
                        LinkedHashMap::new));
    }
}
