package com.galroto.ctf.base;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuidGeneratorTest {

    @Test
    public void guidIsPrefixFollowedByHexDigits() {
        assertTrue(GuidGenerator.newGuid("fldu").matches("fldu[0-9a-f]{32}"));
        assertTrue(GuidGenerator.newGuid().matches("[a-z][a-z0-9]*"));
        assertNotEquals(GuidGenerator.newGuid(), GuidGenerator.newGuid());
    }
}
