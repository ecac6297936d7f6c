/*
 * Turns a checkout command specification keyed by protocol objects into a JSON entity keyed by
 * protocol names, with a self link to the endpoint that serves it.
 * fromCheckoutCommandSpecification converts both maps and builds an entity without links.
 * closeAsVersion then adds the links for the requested version. getCheckoutCommandsLinks picks the
 * repository endpoint or the replica endpoint, depending on whether a replica server id is given.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.scm.controller.RepositoryController;
import com.galroto.ctf.rest.scm.controller.RepositoryReplicaController;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.scm.CheckoutCommand;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;
import java.util.stream.Collectors;

@ApiModel(value = "List of checkout commands")
@JsonTypeName("checkoutCommands")
@EntityVersion(1)
public class GetCheckoutCommandsEntity extends AbstractEntity {

    private final String defaultProtocol;
    private final Map<String, String> commands;
    private final Map<String, String> urls;

    /**
     * This constructor also serves JSON deserialization, taking the links from the "_links"
     * property.
     */
    public GetCheckoutCommandsEntity(
        @JsonProperty("defaultProtocol") String defaultProtocol,
        @JsonProperty("urls") Map<String, String> urls,
        @JsonProperty("commands") Map<String, String> commands,
        @JsonProperty("_links") LinkMap links) {
        super(links);
        this.defaultProtocol = defaultProtocol;
        this.urls = urls;
        this.commands = commands;
    }

    @ApiModelProperty(value = "Default checkout protocol", required = true)
    @JsonProperty("defaultProtocol")
    public String getDefaultProtocol() {
        return defaultProtocol;
    }

    @ApiModelProperty(value = "Protocol to URL map", required = true, dataType = "Map[String,String]")
    @JsonProperty("urls")
    public Map<String, String> getUrls() {
        return urls;
    }

    @ApiModelProperty(value = "Protocol to checkout command map", required = true, dataType = "Map[String,String]")
    @JsonProperty("commands")
    public Map<String, String> getCommands() {
        return commands;
    }

    /**
     * Only version 1 is accepted; any other version throws IllegalArgumentException. A new
     * instance is returned with the same three values, keeping the current links if there are any
     * and otherwise building a self link.
     */
    public GetCheckoutCommandsEntity closeAsVersion(String repositoryId, String replicaServerId, int version) {
        if (version == 1) {
            return new GetCheckoutCommandsEntity(
                    getDefaultProtocol(), getUrls(), getCommands(),
                    links != null && !links.isEmpty() ? links :
                            getCheckoutCommandsLinks(repositoryId, replicaServerId, version));
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static GetCheckoutCommandsEntity fromCheckoutCommandSpecification(
            String repositoryId, String replicaServerId, CheckoutCommand.CheckoutCommandSpecification specification, int version) {
        final Map<CheckoutCommand.Protocol, String> rmiUrls = specification.getUrls();
        // Collectors.toMap throws IllegalStateException if two protocols share a name, and
        // NullPointerException if any URL or command value is null.
        final Map<String, String> urls = rmiUrls.entrySet().stream()
                .collect(Collectors.toMap(k -> k.getKey().getName(), v -> v.getValue()));
        final Map<CheckoutCommand.Protocol, String> rmiCommands = specification.getCommands();
        final Map<String, String> commands = rmiCommands.entrySet().stream()
                .collect(Collectors.toMap(k -> k.getKey().getName(), v -> v.getValue()));
        // Links are passed as null, so the links check in closeAsVersion finds none and builds
        // them from the given ids.
        final GetCheckoutCommandsEntity result = new GetCheckoutCommandsEntity(
                specification.getDefaultProtocol().getName(), urls, commands, null);
        return result.closeAsVersion(repositoryId, replicaServerId, version);
    }

    private LinkMap getCheckoutCommandsLinks(String repositoryId, String replicaServerId, int version) {
        LinkMap result = new LinkMap();
        // With no replica server id, the self link points to the repository endpoint and carries
        // only the repository id; otherwise it points to the replica endpoint and carries both
        // ids.
        if (StringUtil.isEmpty(replicaServerId)) {
            // get the checkout commands for the repository
            result.addSelf(Link.toMethod(RepositoryController.class, "getCheckoutCommands",
                    repositoryId));
        } else {
            // get the checkout commands for a replica repository
            result.addSelf(Link.toMethod(RepositoryReplicaController.class, "getCheckoutCommands",
                    repositoryId, replicaServerId));
        }
        return result;
    }
}
