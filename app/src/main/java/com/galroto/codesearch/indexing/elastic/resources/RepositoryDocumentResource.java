package com.galroto.codesearch.indexing.elastic.resources;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class RepositoryDocumentResource {

    /**
     * Only a holder for the nested response types. It is never instantiated.
     */
    private RepositoryDocumentResource() {

    }

    /**
     * Response of a _search over the "last_index" type. Only the hits are mapped; the other
     * response keys are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseEntity {

        private final Hits hits;

        @JsonCreator
        public ResponseEntity(@JsonProperty("hits") final Hits hits) {
            this.hits = hits;
        }

        public Hits getHits() {
            return hits;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static final class Hits {

            private final Hit[] hits;

            @JsonCreator
            @SuppressFBWarnings("EI_EXPOSE_REP2")
            public Hits(@JsonProperty("hits") final Hit[] hits) {
                this.hits = hits;
            }

            @SuppressFBWarnings("EI_EXPOSE_REP")
            public Hit[] getHits() {
                return hits;
            }

            /**
             * A hit keeps its document id, which is needed to delete the document, and its
             * _source as a RepositoryDocument.
             */
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static final class Hit {

                private final String id;

                private final RepositoryDocument source;

                @JsonCreator
                public Hit(@JsonProperty("_id") final String id,
                           @JsonProperty("_source") final RepositoryDocument source) {
                    this.id = id;
                    this.source = source;
                }

                @JsonProperty("_id")
                public String getId() {
                    return id;
                }

                @JsonProperty("_source")
                public RepositoryDocument getSource() {
                    return source;
                }
            }
        }
    }
}
