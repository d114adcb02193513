/*
 * Checks the two collection-to-array helpers in CollectionToArraysKt against a fixed three-item
 * list: plain copying, and copying into an array the caller supplies.
 */
package app.util.collect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CollectionToArraysTest {
    private final List<String> items = Arrays.asList("a", "b", "c");

    @Test
    public void toArrayCopiesInOrder() {
        assertArrayEquals(new Object[]{"a", "b", "c"}, CollectionToArraysKt.toArray(items));
        assertArrayEquals(new Object[0], CollectionToArraysKt.toArray(Arrays.asList()));
    }

    @Test
    public void toArrayIntoReusesABigEnoughArrayAndMarksTheEnd() {
        String[] big = {"x", "x", "x", "x", "x"};
        String[] result = CollectionToArraysKt.toArrayInto(items, big);
        assertSame(big, result);
        // Three items in a five-slot array fill slots 0 to 2, set slot 3 to null to mark the end,
        // and leave slot 4 as "x".
        assertArrayEquals(new String[]{"a", "b", "c", null, "x"}, result);

        // A one-slot array is too small, so a new array holding exactly the three items comes back
        // instead.
        String[] grown = CollectionToArraysKt.toArrayInto(items, new String[1]);
        assertArrayEquals(new String[]{"a", "b", "c"}, grown);
    }
}
