/*
 * Checks how the index mapping built from IndexResource types serializes to JSON: a path field
 * uses the path analyzer and is copied into a reverse_path text field that serialization adds
 * beside it.
 */
package com.galroto.codesearch.indexing.elastic.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class IndexResourceTest {

    /** ElasticSearcher queries the field reverse_path: the mapping of a path gives that field, filled from the path. */
    @Test
    public void aPathIsCopiedToTheReversePathFieldThatTheSearchesQuery() throws Exception {
        IndexResource.PutRequestEntity.Type file = new IndexResource.PutRequestEntity.Type("strict");
        file.getProperties().put("path", new IndexResource.PutRequestEntity.PathField(false));
        file.getProperties().put("content", new IndexResource.PutRequestEntity.StringField(false, true, "default", "no"));

        // Serializing through Jackson gives a tree, so the assertions check the JSON form of the
        // mapping rather than the Java objects.
        JsonNode properties = new ObjectMapper().valueToTree(file).get("properties");
        assertEquals("reverse_path", properties.get("path").get("copy_to").asText());
        assertEquals("path", properties.get("path").get("analyzer").asText());
        assertFalse(properties.get("path").has("fields"));
        assertEquals("text", properties.get("reverse_path").get("type").asText());
        assertEquals("reverse_path", properties.get("reverse_path").get("analyzer").asText());
        // The three properties are path, content and the added reverse_path.
        assertEquals(3, properties.size());
        // the caller's map keeps only what it put
        assertEquals(2, file.getProperties().size());
    }
}
