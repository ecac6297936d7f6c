package com.galroto.codesearch.indexing.elastic.resources;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class BulkResource {

    /**
     * Only a holder for the nested response type. It is never instantiated.
     */
    private BulkResource() {

    }

    /**
     * Response of a _bulk request. "errors" is true when at least one action failed; the items
     * hold one result object per action, keyed by the action name.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseEntity {

        private final long took;

        private final boolean errors;

        private final List<Map<String, Object>> items;

        @JsonCreator
        public ResponseEntity(@JsonProperty("took") final long took,
                              @JsonProperty("errors") final boolean errors,
                              @JsonProperty("items") final List<Map<String, Object>> items) {
            this.took = took;
            this.errors = errors;
            this.items = items;
        }

        public long getTook() {
            return took;
        }

        @JsonProperty("errors")
        public boolean hasErrors() {
            return errors;
        }

        public List<Map<String, Object>> getItems() {
            return items;
        }
    }
}
