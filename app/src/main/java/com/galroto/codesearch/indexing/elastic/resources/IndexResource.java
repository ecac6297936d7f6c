package com.galroto.codesearch.indexing.elastic.resources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;

public class IndexResource {

    /**
     * Only a holder for the nested request types. It is never instantiated.
     */
    private IndexResource() {

    }

    /**
     * Body of the PUT that creates an index: its settings (shards, replicas, analysis) and one
     * mapping per document type. The mappings map is filled by the caller after construction.
     */
    public static class PutRequestEntity {

        private final Settings settings;

        private final Map<String, Type> mappings = new HashMap<>();

        public PutRequestEntity(final Settings settings) {
            this.settings = settings;
        }

        public Settings getSettings() {
            return settings;
        }

        public Map<String, Type> getMappings() {
            return mappings;
        }

        /**
         * Mapping of one document type. "strict" makes the server reject documents with
         * properties that are not in the properties map.
         */
        public static class Type {

            private final String dynamic;

            private final Map<String, Field> properties = new HashMap<>();

            public Type(final String dynamic) {
                this.dynamic = dynamic;
            }

            public String getDynamic() {
                return dynamic;
            }

            @JsonIgnore
            public Map<String, Field> getProperties() {
                return properties;
            }

            /**
             * The properties as sent: those put in the properties map and, where one of them is a
             * path, the field that its value is copied to.
             */
            @JsonProperty("properties")
            public Map<String, Field> getMappedProperties() {
                final Map<String, Field> mapped = new HashMap<>(properties);
                for (final Field field : properties.values()) {
                    if (field instanceof PathField) {
                        mapped.put(PathField.REVERSE_PATH, new StringField(field.getStore(), true, "reverse_path", "no"));
                    }
                }
                return mapped;
            }
        }

        /**
         * A mapped property with its data type and whether its value is stored apart from
         * _source. For example, ("keyword", false) is written as {"type":"keyword","store":false}.
         */
        public static class Field {

            private final String type;

            private final boolean isStored;

            public Field(final String type, final boolean isStored) {
                this.type = type;
                this.isStored = isStored;
            }

            public String getType() {
                return type;
            }

            @JsonProperty("store")
            public boolean getStore() {
                return isStored;
            }
        }

        /**
         * An analyzed "text" property with its analyzer and term vector setting.
         */
        public static class StringField extends Field {

            private final boolean isIndexed;

            private final String analyzer;

            private final String termVector;

            public StringField(final boolean isStored, final boolean isIndexed, final String analyzer, final String termVector) {
                super("text", isStored);
                this.isIndexed = isIndexed;
                this.analyzer = analyzer;
                this.termVector = termVector;
            }

            @JsonProperty("index")
            public boolean getIndex() {
                return isIndexed;
            }

            public String getAnalyzer() {
                return analyzer;
            }

            @JsonProperty("term_vector")
            public String getTermVector() {
                return termVector;
            }
        }

        /**
         * A file path, analyzed with the "path" analyzer (leading parts of the path). Its value is
         * copied to the field "reverse_path", which the "reverse_path" analyzer splits into
         * trailing parts, so a file name alone matches; the searches query that field. Both
         * analyzers must be defined in the index settings.
         */
        public static class PathField extends StringField {

            public static final String REVERSE_PATH = "reverse_path";

            public PathField(final boolean isStored) {
                super(isStored, true, "path", "no");
            }

            @JsonProperty("copy_to")
            public String getCopyTo() {
                return REVERSE_PATH;
            }
        }

        public static class Settings {

            private final int numberOfShards;

            private final int numberOfReplicas;

            private final Analysis analysis;

            public Settings(final int numberOfShards, final int numberOfReplicas, final Analysis analysis) {
                this.numberOfShards = numberOfShards;
                this.numberOfReplicas = numberOfReplicas;
                this.analysis = analysis;
            }

            @JsonProperty("number_of_shards")
            public int getNumberOfShards() {
                return numberOfShards;
            }

            @JsonProperty("number_of_replicas")
            public int getNumberOfReplicas() {
                return numberOfReplicas;
            }

            public Analysis getAnalysis() {
                return analysis;
            }

            /**
             * The analyzers, tokenizers and token filters of the index, each under the name that
             * analyzers and mappings refer to.
             */
            public static class Analysis {

                private final Map<String, Analyzer> analyzers;

                private final Map<String, Tokenizer> tokenizers;

                private final Map<String, Filter> filters;

                public Analysis(final Map<String, Analyzer> analyzers,
                                final Map<String, Tokenizer> tokenizers,
                                final Map<String, Filter> filters) {
                    this.analyzers = analyzers;
                    this.tokenizers = tokenizers;
                    this.filters = filters;
                }

                @JsonProperty("analyzer")
                public Map<String, Analyzer> getAnalyzers() {
                    return analyzers;
                }

                @JsonProperty("tokenizer")
                public Map<String, Tokenizer> getTokenizers() {
                    return tokenizers;
                }

                @JsonProperty("filter")
                public Map<String, Filter> getFilters() {
                    return filters;
                }

                /**
                 * Base of the token filters. Jackson writes each one by its runtime class, so a
                 * subclass's getters add its own settings beside "type".
                 */
                public abstract static class Filter {

                    private final String type;

                    protected Filter(final String type) {
                        this.type = type;
                    }

                    public String getType() {
                        return type;
                    }
                }

                /**
                 * A word delimiter filter that splits tokens at case changes, e.g. "fooBar" into
                 * "foo" and "Bar".
                 */
                public static class CamelFilter extends Filter {

                    private final boolean generateNumberParts;

                    private final boolean preserveOriginal;

                    private final boolean splitOnNumerics;

                    private final boolean stemEnglishPossessive;

                    public CamelFilter(final String type,
                                       final boolean generateNumberParts,
                                       final boolean preserveOriginal,
                                       final boolean splitOnNumerics,
                                       final boolean stemEnglishPossessive) {
                        super(type);
                        this.generateNumberParts = generateNumberParts;
                        this.preserveOriginal = preserveOriginal;
                        this.splitOnNumerics = splitOnNumerics;
                        this.stemEnglishPossessive = stemEnglishPossessive;
                    }

                    @JsonProperty("generate_number_parts")
                    public boolean getGenerateNumberParts() {
                        return generateNumberParts;
                    }

                    @JsonProperty("preserve_original")
                    public boolean getPreserveOriginal() {
                        return preserveOriginal;
                    }

                    @JsonProperty("split_on_numerics")
                    public boolean getSplitOnNumerics() {
                        return splitOnNumerics;
                    }

                    @JsonProperty("stem_english_possessive")
                    public boolean getStemEnglishPossessive() {
                        return stemEnglishPossessive;
                    }
                }

                /**
                 * Drops tokens shorter than min or longer than max characters.
                 */
                public static class LengthFilter extends Filter {

                    private final int min;

                    private final int max;

                    public LengthFilter(final int min, final int max) {
                        super("length");
                        this.min = min;
                        this.max = max;
                    }

                    public int getMin() {
                        return min;
                    }

                    public int getMax() {
                        return max;
                    }
                }

                /**
                 * A stop filter with the server's default stop word list.
                 */
                public static class StopFilter extends Filter {

                    public StopFilter() {
                        super("stop");
                    }
                }

                public abstract static class Tokenizer {

                    private final String type;

                    protected Tokenizer(final String type) {
                        this.type = type;
                    }

                    public String getType() {
                        return type;
                    }
                }

                /**
                 * Splits the text wherever the regular expression matches.
                 */
                public static class PatternTokenizer extends Tokenizer {

                    private final String pattern;

                    public PatternTokenizer(final String pattern) {
                        super("pattern");
                        this.pattern = pattern;
                    }

                    public String getPattern() {
                        return pattern;
                    }
                }

                /**
                 * Emits the parts of a path: "a/b/c" gives "a", "a/b" and "a/b/c". Reversed, it
                 * gives "a/b/c", "b/c" and "c".
                 */
                public static class PathTokenizer extends Tokenizer {

                    private final boolean reverse;

                    public PathTokenizer() {
                        this(false);
                    }

                    public PathTokenizer(final boolean reverse) {
                        super("path_hierarchy");
                        this.reverse = reverse;
                    }

                    public boolean getReverse() {
                        return reverse;
                    }
                }

                public abstract static class Analyzer {

                    private final String type;

                    protected Analyzer(final String type) {
                        this.type = type;
                    }

                    public String getType() {
                        return type;
                    }
                }

                /**
                 * A custom analyzer: the named tokenizer followed by the named token filters, in
                 * the order given.
                 */
                public static class CamelAnalyzer extends Analyzer {

                    private final String tokenizer;

                    private final String[] filters;

                    @SuppressFBWarnings("EI_EXPOSE_REP2")
                    public CamelAnalyzer(final String tokenizer, final String[] filters) {
                        super("custom");
                        this.tokenizer = tokenizer;
                        this.filters = filters;
                    }

                    public String getTokenizer() {
                        return tokenizer;
                    }

                    @JsonProperty("filter")
                    @SuppressFBWarnings("EI_EXPOSE_REP")
                    public String[] getFilters() {
                        return filters;
                    }
                }

                /**
                 * The server's pattern analyzer: splits on the regular expression and lowercases
                 * the tokens.
                 */
                public static class PatternAnalyzer extends Analyzer {

                    private final String pattern;

                    public PatternAnalyzer(final String pattern) {
                        super("pattern");
                        this.pattern = pattern;
                    }

                    public String getPattern() {
                        return pattern;
                    }
                }

                /**
                 * A custom analyzer for paths: the named path tokenizer followed by the named
                 * token filters.
                 */
                public static class PathAnalyzer extends Analyzer {

                    private final String tokenizer;

                    private final String[] filters;

                    @SuppressFBWarnings("EI_EXPOSE_REP2")
                    public PathAnalyzer(final String tokenizer, final String[] filters) {
                        super("custom");
                        this.tokenizer = tokenizer;
                        this.filters = filters;
                    }

                    public String getTokenizer() {
                        return tokenizer;
                    }

                    @JsonProperty("filter")
                    @SuppressFBWarnings("EI_EXPOSE_REP")
                    public String[] getFilters() {
                        return filters;
                    }
                }
            }
        }
    }
}
