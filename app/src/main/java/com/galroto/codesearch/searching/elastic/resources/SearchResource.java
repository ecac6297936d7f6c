/*
 * Defines the JSON bodies exchanged with an Elasticsearch search endpoint and maps them through
 * Jackson annotations. The request classes carry paging, a query, optional sorting and
 * highlighting, and a fixed `_source` selection. The response classes read back timing, the hit
 * list, per-hit source fields and highlight fragments, plus a scroll id when paging by scroll.
 * `Query.create` is the main builder: it collects term filters into one mutable list that ends up
 * inside the query's bool clause. Only the seven-argument overload then appends further filters to
 * that same list, so that list must stay modifiable.
 */
package com.galroto.codesearch.searching.elastic.resources;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SearchResource {

    private static final Logger logger = Logger.getLogger(SearchResource.class.getName());

    /**
     * Only a holder for the nested classes, so it cannot be instantiated.
     */
    private SearchResource() {

    }

    /**
     * Base for the request bodies that add a `sort` object; it is private, so outside code reaches
     * it only through its public subclasses.
     */
    private static class SortedRequestEntity extends RequestEntity {
        /**
         * Field name mapped to sort direction, written as the request's `sort` object; null is
         * passed through as given.
         */
        private final Map<String, String> sort;

        @JsonCreator
        public SortedRequestEntity(@JsonProperty("from") final int from,
                                   @JsonProperty("size") final int size,
                                   @JsonProperty("query") final RequestEntity.Query query,
                                   @JsonProperty("sort") final Map<String, String> sort) {
            super(from, size, query);
            this.sort = sort;
        }

        public Map<String, String> getSort() {
            return sort;
        }
    }

    /**
     * Request for a search's first page, which returns a fixed set of metadata fields per hit and,
     * when given, highlighting.
     */
    public static class InitialRequestEntity extends SortedRequestEntity {

        /**
         * Every instance returns this same static array from `getSourceFields`, so callers must
         * treat it as read-only.
         */
        private static final String[] SOURCE_FIELDS = new String[]{"_id", "_type", "path", "extension", "size", "repositoryId"};

        private Highlight highlight;

        @JsonCreator
        public InitialRequestEntity(@JsonProperty("from") final int from,
                                    @JsonProperty("size") final int size,
                                    @JsonProperty("query") final RequestEntity.Query query,
                                    @JsonProperty("sort") final Map<String, String> sort,
                                    @JsonProperty("highlight") final Highlight highlight) {
            super(from, size, query, sort);
            this.highlight = highlight;
        }

        /**
         * Left out of the JSON when null, so a request with no highlighting carries no `highlight`
         * key at all.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public Highlight getHighlight() {
            return highlight;
        }

        /**
         * Serialized as `_source`, limiting each hit's returned source to these fields.
         */
        @JsonProperty("_source")
        @SuppressFBWarnings("EI_EXPOSE_REP")
        public String[] getSourceFields() {
            return SOURCE_FIELDS;
        }
    }


    /**
     * Base request body holding the paging offset, page size and query that every request type
     * shares.
     */
    public static class RequestEntity {
        private final int from;

        private final int size;

        private final Query query;

        @JsonCreator
        public RequestEntity(@JsonProperty("from") final int from,
                             @JsonProperty("size") final int size,
                             @JsonProperty("query") final Query query) {
            this.from = from;
            this.size = size;
            this.query = query;
        }

        public int getFrom() {
            return from;
        }

        public int getSize() {
            return size;
        }

        public Query getQuery() {
            return query;
        }

        /**
         * A query wrapper whose single `bool` property carries the filter list and, through
         * `MainQuery`, an optional full-text clause.
         */
        public static class Query {

            private final Bool bool;

            /**
             * Builds one terms filter per non-null selector, field first and then ids, into a
             * fresh list that the returned query keeps. With `queryString` null the result is a
             * filter-only bool; otherwise it is a `MainQuery` whose must clause holds a simple
             * query string over `queryFields`. Example: text "foo", field "repositoryId", values
             * ["r1"], ids null gives bool.must.simple_query_string {query "foo"} and bool.filter
             * [{terms {repositoryId ["r1"]}}]. With neither field nor ids the filter list is
             * empty.
             */
            public static Query create(final String queryString, final List<String> queryFields, final String field, final List<String> values, final List<String> ids) {
                final Query query;
                // Must be a mutable list, since the seven-argument overload appends to it after
                // this method returns.
                final List<Bool.Filter> filters = new ArrayList<>(4);
                // The field filter is keyed by whatever name is passed, and `values` is stored as
                // given, even if null.
                if (field != null) {
                    final Map<String, List<String>> f = new HashMap<>();
                    f.put(field, values);
                    final Bool.Filter fieldFilter = new Bool.TermFilter(f);
                    filters.add(fieldFilter);
                }
                // Ids are matched against the document `_id`; an empty list still adds a filter.
                if (ids != null) {
                    final Map<String, List<String>> f = new HashMap<>();
                    f.put("_id", ids);
                    final Bool.Filter idFilter = new Bool.TermFilter(f);
                    filters.add(idFilter);
                }
                if (queryString == null) {
                    query = new Query(new Bool(filters));
                } else {
                    query = new MainQuery(new MainQuery.MustBool(new MainQuery.MustBool.Must(new QueryString(queryString, queryFields)), filters));
                }
                return query;
            }

            /**
             * Extends the five-argument result with extension rules: included extensions become
             * one more terms filter and excluded ones a single `must_not` terms clause. Null and
             * empty arrays are both skipped. Example: extensions ["java", "kt"] and notExtensions
             * ["md"] append {terms {extension ["java","kt"]}} and set must_not {terms {extension
             * ["md"]}}.
             */
            public static Query create(final String queryString,
                                       final List<String> queryFields,
                                       final String field,
                                       final List<String> values,
                                       final List<String> ids,
                                       final String[] extensions,
                                       final String[] notExtensions) {
                final Query query = create(queryString, queryFields, field, values, ids);
                // This is the same list the query was built with, not a copy, so adding to it
                // changes the query being returned.
                final List<Bool.Filter> filters = query.getBool().getFilter();
                if (extensions != null && extensions.length > 0) {
                    final Map<String, List<String>> f = new HashMap<>();
                    f.put("extension", Arrays.asList(extensions));
                    final Bool.Filter extFilter = new Bool.TermFilter(f);
                    filters.add(extFilter);
                }
                if (notExtensions != null && notExtensions.length > 0) {
                    final Map<String, List<String>> f = new HashMap<>();
                    f.put("extension", Arrays.asList(notExtensions));
                    final Bool.TermFilter extFilter = new Bool.TermFilter(f);
                    // Only one must_not clause is held; setting it again would replace any earlier
                    // one.
                    query.getBool().setMustNot(extFilter);
                }
                return query;
            }

            @JsonCreator
            public Query(@JsonProperty("bool") final Bool bool) {
                this.bool = bool;
            }

            public Bool getBool() {
                return bool;
            }

            /**
             * The bool clause: a `filter` list whose entries must all match, and at most one term
             * clause that must not match.
             */
            public static class Bool {

                private final List<Filter> filters;

                private TermFilter mustNot;

                /**
                 * Wraps a single filter in a fresh one-element list that can still be appended to.
                 */
                public Bool(final Filter filter) {
                    final List<Filter> filters = new ArrayList<>(1);
                    filters.add(filter);
                    this.filters = filters;
                }

                @JsonCreator
                public Bool(@JsonProperty("filter") final List<Filter> filters) {
                    this.filters = filters;
                }

                /**
                 * Named `getFilter`, so Jackson writes the list under the singular `filter` key
                 * the bool clause expects.
                 */
                public List<Filter> getFilter() {
                    return filters;
                }

                /**
                 * A terms clause: each map key is a document field, and a match needs that field
                 * to equal any value in its list.
                 */
                public static final class TermFilter implements Filter {
                    private final Map<String, List<String>> terms;

                    @JsonCreator
                    public TermFilter(@JsonProperty("terms") final Map<String, List<String>> terms) {
                        this.terms = terms;
                    }

                    @JsonProperty("terms")
                    public Map<String, List<String>> getTerms() {
                        return terms;
                    }
                }

                /**
                 * Marker type, so the filter list can hold different clause kinds; `TermFilter` is
                 * the only implementation here.
                 */
                public interface Filter {

                }

                /**
                 * Written only when set, so queries with no excluded extensions omit `must_not`.
                 */
                @JsonInclude(JsonInclude.Include.NON_NULL)
                @JsonProperty("must_not")
                public TermFilter getMustNot() {
                    return mustNot;
                }

                public void setMustNot(@JsonProperty("must_not") TermFilter mustNot) {
                    this.mustNot = mustNot;
                }
            }

            /**
             * Body of a simple query string: the search text and the list of fields it is run
             * against.
             */
            public static final class QueryString {

                private final String query;
                private final List<String> fields;

                @JsonCreator
                public QueryString(@JsonProperty("query") final String query,
                                   @JsonProperty("fields") final List<String> fields) {
                    this.query = query;
                    this.fields = fields;
                }

                public String getQuery() {
                    return query;
                }


                public List<String> getFields() {
                    return fields;
                }
            }
        }


        /**
         * A query whose bool also holds a must clause; `getBool` still returns it as a `Bool`, so
         * code such as `create` reaches the shared filter list the same way for both query shapes.
         */
        public static final class MainQuery extends Query {

            public MainQuery(final MustBool bool) {
                super(bool);
            }

            /**
             * Bool clause with a full-text `must` part alongside the inherited filter list and
             * optional must_not.
             */
            public static class MustBool extends Query.Bool {
                private final Must must;

                @JsonCreator
                public MustBool(@JsonProperty("must") final Must must,
                                @JsonProperty("filter") final List<Query.Bool.Filter> filters) {
                    super(filters);
                    this.must = must;
                }

                /**
                 * Single-filter variant; the filter is wrapped in a one-element list by the parent
                 * constructor.
                 */
                public MustBool(@JsonProperty("must") final Must must,
                                @JsonProperty("filter") final Query.Bool.Filter filter) {
                    super(filter);
                    this.must = must;
                }

                public Must getMust() {
                    return must;
                }

                /**
                 * The must clause, holding one query under the `simple_query_string` key.
                 */
                public static final class Must {

                    private final Query.QueryString queryString;

                    @JsonCreator
                    public Must(@JsonProperty("simple_query_string") final Query.QueryString queryString) {
                        this.queryString = queryString;
                    }

                    @JsonProperty("simple_query_string")
                    public Query.QueryString getQueryString() {
                        return queryString;
                    }
                }
            }
        }


    }

    /**
     * Request that returns hits with only the repository id as source, plus whatever highlighting
     * the caller supplies.
     */
    public static class DocsRequestEntity extends RequestEntity {

        private final Highlight highlight;

        @JsonCreator
        public DocsRequestEntity(@JsonProperty("from") final int from,
                                 @JsonProperty("size") final int size,
                                 @JsonProperty("query") final RequestEntity.Query query,
                                 @JsonProperty("highlight") Highlight highlight) {
            super(from, size, query);
            this.highlight = highlight;
        }

        @JsonProperty("_source")
        @SuppressFBWarnings("EI_EXPOSE_REP")
        public String[] getSourceFields() {
            // A new array is built on each call, so changing a returned array affects nothing
            // else.
            return new String[]{"repositoryId"};
        }

        /**
         * Unlike `InitialRequestEntity`, this getter has no non-null inclusion rule of its own.
         */
        public Highlight getHighlight() {
            return highlight;
        }
    }

    /**
     * Request-side highlight settings; distinct from `Hit.Highlight`, which reads highlighted
     * fragments back from a response.
     */
    public static final class Highlight {

        /**
         * Keyed by the field name to highlight, each with its own settings.
         */
        private final Map<String, HighlightSettings> fields;

        /**
         * Serialized as `require_field_match`; when true, only fields that matched the query are
         * highlighted.
         */
        private final boolean requireFieldMatch;

        private final String encoder;

        @JsonCreator
        public Highlight(@JsonProperty("fields") final Map<String, HighlightSettings> fields,
                         @JsonProperty("require_field_match") final boolean requireFieldMatch,
                         final String encoder) {
            this.fields = fields;
            this.requireFieldMatch = requireFieldMatch;
            this.encoder = encoder;
        }

        public Map<String, HighlightSettings> getFields() {
            return fields;
        }

        @JsonProperty("require_field_match")
        public boolean getRequireFieldMatch() {
            return requireFieldMatch;
        }

        @JsonProperty("encoder")
        public String getEncoder() {
            return encoder;
        }
    }

    /**
     * Per-field highlight options; the int values are always written, so a zero here is sent as
     * zero rather than left out.
     */
    public static final class HighlightSettings {

        /**
         * Lets highlighting use its own query in place of the main search query; any `Query` built
         * by `create` fits here.
         */
        private final RequestEntity.Query highlightQuery;
        private final String boundaryChars;
        private final int boundaryMaxScan;
        private final int fragmentSize;
        private final int numberOfFragments;

        @JsonCreator
        public HighlightSettings(@JsonProperty("highlight_query") final RequestEntity.Query highlightQuery,
                                 @JsonProperty("boundary_chars") final String boundaryChars,
                                 @JsonProperty("boundary_max_scan") final int boundaryMaxScan,
                                 @JsonProperty("fragment_size") final int fragmentSize,
                                 @JsonProperty("number_of_fragments") final int numberOfFragments) {
            this.highlightQuery = highlightQuery;
            this.boundaryChars = boundaryChars;
            this.boundaryMaxScan = boundaryMaxScan;
            this.fragmentSize = fragmentSize;
            this.numberOfFragments = numberOfFragments;
        }

        @JsonProperty("highlight_query")
        public RequestEntity.Query getHighlightQuery() {
            return highlightQuery;
        }

        @JsonProperty("boundary_chars")
        public String getBoundaryChars() {
            return boundaryChars;
        }

        @JsonProperty("boundary_max_scan")
        public int getBoundaryMaxScan() {
            return boundaryMaxScan;
        }

        @JsonProperty("fragment_size")
        public int getFragmentSize() {
            return fragmentSize;
        }

        @JsonProperty("number_of_fragments")
        public int getNumberOfFragments() {
            return numberOfFragments;
        }
    }

    /**
     * Request whose hits come back without any stored source (`_source` is false), leaving only
     * hit metadata such as ids.
     */
    public static class DeleteDocsRequestEntity extends SortedRequestEntity {
        @JsonCreator
        public DeleteDocsRequestEntity(@JsonProperty("from") final int from,
                                       @JsonProperty("size") final int size,
                                       @JsonProperty("query") final RequestEntity.Query query,
                                       @JsonProperty("sort") final Map<String, String> sort) {
            super(from, size, query, sort);
        }

        @JsonProperty("_source")
        public boolean getSourceFields() {
            return false;
        }
    }

    /**
     * Top-level search response; unknown keys are ignored, so fields not modelled here do not
     * break parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseEntity {

        /**
         * Time the search took, as reported in the response's `took` value.
         */
        private final long took;

        private final boolean timedOut;

        private final Hits hits;

        @JsonCreator
        public ResponseEntity(@JsonProperty("took") final long took,
                              @JsonProperty("timed_out") final boolean timedOut,
                              @JsonProperty("hits") final Hits hits) {
            this.took = took;
            this.timedOut = timedOut;
            this.hits = hits;
        }

        public long getTook() {
            return took;
        }

        @JsonProperty("timed_out")
        public boolean getTimedOut() {
            return timedOut;
        }

        public Hits getHits() {
            return hits;
        }


        /**
         * The hits section: total match count, best score and the hits on this page.
         */
        public static final class Hits {

            /**
             * Total matching documents, which can be larger than the number of hits returned for
             * this page.
             */
            private final long total;

            private final double maxScore;

            private final Hit[] hits;

            @JsonCreator
            @SuppressFBWarnings("EI_EXPOSE_REP2")
            public Hits(@JsonProperty("total") final long total,
                        @JsonProperty("max_score") final double maxScore,
                        @JsonProperty("hits") final Hit[] hits) {
                this.total = total;
                this.maxScore = maxScore;
                this.hits = hits;
            }

            public long getTotal() {
                return total;
            }

            @JsonProperty("max_score")
            public double getMaxScore() {
                return maxScore;
            }

            /**
             * Returns the array held by this object, not a copy.
             */
            @SuppressFBWarnings("EI_EXPOSE_REP")
            public Hit[] getHits() {
                return hits;
            }

            /**
             * One result document; unknown keys such as sort values are skipped when parsing.
             */
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static final class Hit {

                private final String index;
                private final String type;
                private final String id;
                private final double score;

                /**
                 * Highlighted fragments, present only when the request asked for highlighting.
                 */
                private final Highlight highlight;

                /**
                 * Holds only the fields the request's `_source` selection let through; the others
                 * stay null or zero.
                 */
                private final Source source;

                @JsonCreator
                public Hit(@JsonProperty("_index") final String index,
                           @JsonProperty("_type") final String type,
                           @JsonProperty("_id") final String id,
                           @JsonProperty("_score") final double score,
                           @JsonProperty("highlight") final Highlight highlight,
                           @JsonProperty("_source") final Source source) {
                    this.index = index;
                    this.type = type;
                    this.id = id;
                    this.score = score;
                    this.highlight = highlight;
                    this.source = source;
                }

                @JsonProperty("_index")
                public String getIndex() {
                    return index;
                }

                @JsonProperty("_type")
                public String getType() {
                    return type;
                }

                @JsonProperty("_id")
                public String getId() {
                    return id;
                }

                @JsonProperty("_score")
                public double getScore() {
                    return score;
                }

                public Highlight getHighlight() {
                    return highlight;
                }

                @JsonProperty("_source")
                public Source getSource() {
                    return source;
                }


                /**
                 * Stored fields of a document, limited to those listed here; others in the stored
                 * source are ignored.
                 */
                @JsonIgnoreProperties(ignoreUnknown = true)
                public static final class Source {

                    private final String path;

                    /**
                     * Filled from the `content` key, and written back out under that same key.
                     */
                    private final String text;

                    private final String extension;

                    /**
                     * A long that reads as 0 when the request's source selection omits `size`.
                     */
                    private final long size;

                    private final String repositoryId;

                    @JsonCreator
                    public Source(@JsonProperty("content") final String text,
                                  @JsonProperty("path") final String path,
                                  @JsonProperty("extension") final String extension,
                                  @JsonProperty("size") final long size,
                                  @JsonProperty("repositoryId") final String repositoryId) {
                        this.text = text;
                        this.path = path;
                        this.extension = extension;
                        this.size = size;
                        this.repositoryId = repositoryId;
                    }

                    public String getPath() {
                        return path;
                    }

                    public String getExtension() {
                        return extension;
                    }

                    @JsonProperty("content")
                    public String getText() {
                        return text;
                    }

                    public long getSize() {
                        return size;
                    }

                    public String getRepositoryId() {
                        return repositoryId;
                    }
                }

                /**
                 * Fragments of the `content` field with the matching terms marked, one string per
                 * fragment.
                 */
                public static final class Highlight {
                    private final String[] content;

                    @JsonCreator
                    @SuppressFBWarnings("EI_EXPOSE_REP2")
                    public Highlight(@JsonProperty("content") final String[] content) {
                        this.content = content;
                    }

                    @SuppressFBWarnings("EI_EXPOSE_REP")
                    public String[] getContent() {
                        return content;
                    }
                }

            }
        }
    }

    /**
     * Response to a scrolling search, adding the scroll id needed to fetch the next batch.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ScrollableResponseEntity extends ResponseEntity {

        /**
         * Read from `_scroll_id`; it is null when the response has no such key.
         */
        private final String scrollId;

        @JsonCreator
        public ScrollableResponseEntity(@JsonProperty("_scroll_id") final String scrollId,
                                        @JsonProperty("took") final long took,
                                        @JsonProperty("timed_out") final boolean timedOut,
                                        @JsonProperty("hits") final Hits hits) {
            super(took, timedOut, hits);
            this.scrollId = scrollId;
        }

        @JsonProperty("_scroll_id")
        public String getScrollId() {
            return scrollId;
        }
    }
}
