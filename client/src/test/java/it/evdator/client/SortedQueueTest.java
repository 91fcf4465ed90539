/*
 * Checks two client containers: SortedQueue must iterate and poll by comparator order and remove
 * an element by identity, and Cache must drop one earlier entry when later puts push its sizes
 * past the constructor value.
 */
package it.evdator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SortedQueueTest {
    @Test
    void keepsEqualElementsInComparatorOrderAndRemovesTheVeryObject() {
        // The comparator compares only lengths, so the two "bb" strings rank equal, and new String
        // makes them distinct objects.
        SortedQueue<String> q = new SortedQueue<>(2, (a, b) -> a.length() - b.length());
        String b1 = new String("bb");
        String b2 = new String("bb");
        q.add("ccc");
        q.add(b1);
        q.add("a");
        q.add(b2);
        List<String> order = new ArrayList<>();
        for (String s : q) {
            order.add(s);
        }
        assertEquals(List.of("a", "bb", "bb", "ccc"), order);
        // b2 equals b1 in both equals and comparator, so the assertSame below proves the very
        // object b2 was removed.
        q.remove(b2);
        assertEquals("a", q.poll());
        assertSame(b1, q.poll());
        assertEquals("ccc", q.poll());
        assertNull(q.poll());
    }

    @Test
    void cacheEvictsTheItemRankedOldestAndLargest() throws Exception {
        Cache<String> cache = new Cache<>(100);
        cache.put("vecchio", "v", 40);
        // The pauses separate the puts in time, so the expected age ranking does not tie.
        Thread.sleep(5);
        cache.put("piccolo", "p", 10);
        Thread.sleep(5);
        cache.put("medio", "m", 30);
        Thread.sleep(5);
        // The sizes now total 120 against the 100 given, and only "vecchio" is expected gone.
        cache.put("nuovo", "n", 40);
        assertNull(cache.get("vecchio"));
        assertEquals("p", cache.get("piccolo"));
        assertEquals("m", cache.get("medio"));
        assertEquals("n", cache.get("nuovo"));
        Cache<String> again = new Cache<>(100);
        again.put("a", "a1", 30);
        // The repeated key is expected to keep the later value.
        again.put("a", "a2", 30);
        again.put("b", "b", 50);
        assertEquals("a2", again.get("a"));
    }
}
