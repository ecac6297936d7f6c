package com.galroto.ctf.base.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArrayUtilTest {

    @Test
    public void partitionKeepsOrderAndPutsTheRestLast() {
        Integer[][] parts = ArrayUtil.partition(new Integer[] {1, 2, 3, 4, 5}, 2);
        assertEquals(3, parts.length);
        assertArrayEquals(new Integer[] {5}, parts[2]);
        assertEquals(Integer[].class, parts[0].getClass());
    }

    @Test
    public void arrayToStringJoins() {
        assertEquals("a,b", ArrayUtil.arrayToString(new String[] {"a", "b"}, ","));
    }
}
