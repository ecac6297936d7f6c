/*
 * Carries server-wide information for a single response: product version, hosted mode, the
 * broadcast message with flags for hiding and editing it, server clock, timezone offset and
 * default locale. Instances are created through the Jackson creator constructor. closeAsVersion
 * yields the version-1 copy and attaches the link set from getServerLinks when the entity has none
 * of its own. Every field is final, but the Date is stored and returned as the same object. Any
 * holder of that reference therefore sees changes made through another.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.controller.ServerController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "TFServer", description = "TeamForge server information")
@JsonTypeName("tfserver")
@EntityVersion(1)
public class GetTfServerEntity extends AbstractEntity {

    private final String version;

    private final boolean hostedMode;

    private final String broadcast;

    private final boolean broadcastHidable;

    /**
     * Kept as a string rather than a time type, so its exact text is passed through unchanged.
     */
    private final String serverTimezoneOffset;

    /**
     * The same Date instance given to the constructor; the warning suppressions on the constructor
     * and getter cover this shared reference.
     */
    private final Date serverTime;

    private final String locale;

    /**
     * Describes what the current caller may do, not a server setting, so two users can receive
     * different values.
     */
    private final boolean canEditBroadcast;


    /**
     * Parameter order differs from field order: serverTime comes before serverTimezoneOffset.
     * Calls such as the one in closeAsVersion must follow the parameter order.
     */
    @JsonCreator
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public GetTfServerEntity(
            @JsonProperty("version") String version,
            @JsonProperty("hostedMode") boolean hostedMode,
            @JsonProperty("broadcast") String broadcast,
            @JsonProperty("broadcastHidable") boolean broadcastHidable,
            @JsonProperty("serverTime") Date serverTime,
            @JsonProperty("serverTimezoneOffset") String serverTimezoneOffset,
            @JsonProperty("locale") String locale,
            @JsonProperty("canEditBroadcast") boolean canEditBroadcast,
            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.version = version;
        this.hostedMode = hostedMode;
        this.broadcast = broadcast;
        this.broadcastHidable = broadcastHidable;
        this.serverTimezoneOffset = serverTimezoneOffset;
        this.serverTime = serverTime;
        this.locale = locale;
        this.canEditBroadcast = canEditBroadcast;
    }

    /**
     * Getter for the TeamForge version.
     *
     * @return The TeamForge version
     */
    @ApiModelProperty(value = "TeamForge version", required = true, readOnly = true)
    @JsonProperty("version")
    public String getVersion() {
        return version;
    }

    /**
     * Getter for hosted mode.
     *
     * @return <code>true</code> if the server is running in hosted mode, otherwise <code>false</code>
     */
    @ApiModelProperty(value = "Whether the server is running in hosted mode", required = true, readOnly = true)
    @JsonProperty("hostedMode")
    public boolean isHostedMode() {
        return hostedMode;
    }

    /**
     * Getter for current broadcast message.
     *
     * @return The current broadcast message
     */
    @ApiModelProperty(value = "Broadcast message", required = false)
    @JsonProperty("broadcast")
    public String getBroadcast() {
        return broadcast;
    }

    /**
     * Checks if the broadcast message can be hidden.
     *
     * @return Whether the broadcast message can be hidden
     */
    @ApiModelProperty(value = "Whether the broadcast message can be hidden", required = false, readOnly = true)
    @JsonProperty("broadcastHidable")
    public boolean isBroadcastHidable() {
        return broadcastHidable;
    }

    /**
     * Getter for the current server time.
     *
     * @return The server time
     */
    @ApiModelProperty(value = "Current server time in ISO-8601 format", required = true, readOnly = true)
    @JsonProperty("serverTime")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public java.util.Date getServerTime() {
        // Returns the stored Date itself, not a copy.
        return serverTime;
    }

    /**
     * Getter for the server default timezone offset.
     *
     * @return The server's timezone offset
     */
    @ApiModelProperty(value = "Server's timezone offset. " +
            "The offset is minor variation to the standard ISO-8601 formatted string for the offset",
            required = true,
            readOnly = true, notes = "returns +/-hh:mm:ss if the seconds are non-zero (variation to ISO-8601)")
    @JsonProperty("serverTimezoneOffset")
    public String getServerTimezoneOffset() {
        return serverTimezoneOffset;
    }

    /**
     * Getter for the server default locale.
     *
     * @return The server's default locale
     */
    @ApiModelProperty(value = "Server's default system locale", required = true, readOnly = true)
    @JsonProperty("locale")
    public String getLocale() {
        return locale;
    }

    /**
     * Uses a get-prefixed boolean getter; the explicit JsonProperty keeps the JSON name
     * canEditBroadcast.
     */
    @ApiModelProperty(value = "Whether current user can edit broadcast message", required = false, readOnly = true)
    @JsonProperty("canEditBroadcast")
    public boolean getCanEditBroadcast() {
        return canEditBroadcast;
    }

    /**
     * Only resource version 1 is accepted. The copy reuses every field, including the same Date
     * object. Links are kept when non-empty; otherwise they come from getServerLinks.
     */
    public GetTfServerEntity closeAsVersion(int resourceVersion) {
        if (resourceVersion == 1) {
            return new GetTfServerEntity(getVersion(), isHostedMode(), getBroadcast(),
                    isBroadcastHidable(),
                    getServerTime(),
                    getServerTimezoneOffset(), getLocale(), getCanEditBroadcast(),
                    ((this.links == null) || (this.links.isEmpty()) ? getServerLinks(resourceVersion)
                            : this.links));
        }
        // Any other resource version ends here with an IllegalArgumentException carrying no
        // message.
        throw new IllegalArgumentException();
    }

    /**
     * Builds the self link to the server controller, then two action links resolved from
     * controller method names: licenseTypes with GET and enterLicenseKey with PUT.
     */
    public static LinkMap getServerLinks(int version) {

        LinkMap result = new LinkMap();

        result.addSelf(Link.to(ServerController.class));
        Link link = Link.toMethod(ServerController.class, "getLicenseTypes");
        result.add("licenseTypes", link.getHref(), "GET");
        link = Link.toMethod(ServerController.class, "enterLicenseKey");
        result.add("enterLicenseKey", link.getHref(), "PUT");
        return result;
    }

}
