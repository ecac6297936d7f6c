/*
 * Checks EntityTagHelper.validateIfMatch. A tag equal in value to the current one passes whether
 * either tag is weak or strong. A missing tag is refused with 412, carrying the current tag, and a
 * different value is refused with 409.
 */
package com.galroto.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.ws.rs.core.EntityTag;

import org.junit.Test;

public class EntityTagHelperTest {

    @Test
    public void matchingValuesPassWhateverTheirStrength() {
        // The first argument is the request's tag, since a null there is the missing-tag case; the
        // second is the current tag, and the true flag makes it weak.
        EntityTagHelper.validateIfMatch(new EntityTag("3"), new EntityTag("3", true));
        EntityTagHelper.validateIfMatch(new EntityTag("3", true), new EntityTag("3", false));
    }

    @Test
    public void missingTagIsRefusedWith412() {
        try {
            EntityTagHelper.validateIfMatch(null, new EntityTag("3"));
            fail();
        } catch (MissingEtagException e) {
            assertEquals(412, e.getResponse().getStatus());
            assertEquals("3", e.getResponse().getEntityTag().getValue());
        }
    }

    @Test
    public void otherVersionIsRefusedWith409() {
        try {
            EntityTagHelper.validateIfMatch(new EntityTag("2"), new EntityTag("3", true));
            fail();
        } catch (ConflictException e) {
            assertEquals(409, e.getResponse().getStatus());
        }
    }
}
