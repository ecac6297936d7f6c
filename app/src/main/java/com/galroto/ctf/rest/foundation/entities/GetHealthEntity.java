/*
 * Carries an immutable health report: an overall healthy flag, the host, a version string, the
 * startup time and a map of named checks. Each check is a Check with its own flag and an integer
 * duration. The getHealthEntity factory and the Jackson creator constructor build the same object,
 * so reports can be both produced and read back from JSON.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.Map;

/**
 * Very generic, "health" report.
 *
 * The FindBugs exposure warnings for the startup time Date are suppressed.
 */
@JsonTypeName("health-report")
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
@EntityVersion(1)
public class GetHealthEntity extends AbstractEntity {
    private final boolean healthy;
    private final String host;
    private final String version;
    /**
     * The Date and the map are stored and returned by reference, so changes made through a
     * caller's reference show up in the report.
     */
    private final Date startupTime;
    private final Map<String, Check> checks;

    @JsonCreator
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public GetHealthEntity(
            @JsonProperty("healthy") boolean healthy,
            @JsonProperty("host") String host,
            @JsonProperty("version") String version,
            @JsonProperty("startupTime") Date startupTime,
            @JsonProperty("checks") Map<String, Check> checks) {
        this.healthy = healthy;
        this.host = host;
        this.version = version;
        this.startupTime = startupTime;
        this.checks = checks;
    }

    /**
     * Unlike the other four properties, healthy has no NON_NULL rule and, being a primitive, is
     * always written.
     */
    @JsonProperty("healthy")
    public boolean getHealthy() {
        return healthy;
    }

    /**
     * NON_NULL drops the version key from the JSON when it is null; host, startupTime and checks
     * behave the same way.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("version")
    public String getVersion() {
        return version;
    }

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("startupTime")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getStartupTime() {
        return startupTime;
    }

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("host")
    public String getHost() {
        return host;
    }

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("checks")
    public Map<String, Check> getChecks() {
        return checks;
    }

    public static GetHealthEntity getHealthEntity(boolean healthy, String host, String version, Date startupTime, Map<String, Check> checks) {
        return new GetHealthEntity(healthy, host, version, startupTime, checks);
    }

    /**
     * One probe result inside the checks map; the map key supplies its name.
     */
    public static class Check {
        private final boolean healthy;
        private final int duration;

        public Check(
            @JsonProperty("healthy") boolean healthy,
            @JsonProperty("duration") int duration
            ) {
            this.healthy = healthy;
            this.duration = duration;
        }

        @JsonProperty("healthy")
        public boolean isHealthy() {
            return this.healthy;
        }

        @JsonProperty("duration")
        public int getDuration() {
            return this.duration;
        }
    }
}
