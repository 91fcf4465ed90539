/*
 * Stores values under string keys within a size budget and evicts by a score that mixes age and
 * size. put and get keep the map and two queues, one ordered by timestamp and one by size, in
 * step. combinedList is rebuilt only when an insertion would exceed maxSize: recalcScores scores
 * each item, and put then polls items from it until the new one fits. Entries from putDontDiscard
 * have size and timestamp 0 and never enter a queue, so eviction cannot reach them.
 */
package it.evdator.client;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/** generic cache, evicting items by a combined age and size score
 *
 */
public class Cache<T> {
    private static boolean DEBUG = false;

    private int maxSize;
    /**
     * Sum of the sizes of queued items. putDontDiscard entries add nothing.
     */
    private int curSize;
    private HashMap<String, CacheItem> map;
    private SortedQueue<CacheItem> lruList;
    private SortedQueue<CacheItem> sizeList;
    /**
     * Filled only by recalcScores. Items inserted later are absent from it until the next
     * recalculation, and get does not update it.
     */
    private SortedQueue<CacheItem> combinedList;

    private class CacheItem {
        public String key;
        public T item;
        public int size;
        public long timeStamp;
        public int score;

        public CacheItem(String key, T item, int size, long timeStamp) {
            this.key = key;
            this.item = item;
            this.size = size;
            this.timeStamp = timeStamp;
            this.score = 0;
        }
    }

    private class TimestampComparator implements Comparator<CacheItem> {
        @Override
        public int compare(CacheItem ci1, CacheItem ci2) {
            // Earlier timestamps order first.
            return (int) (ci1.timeStamp - ci2.timeStamp);
        }
    }

    private class SizeComparator implements Comparator<CacheItem> {
        @Override
        public int compare(CacheItem ci1, CacheItem ci2) {
            // Negated so that larger items order first, with older items first when sizes are
            // equal. For example, sizes 300 and 100 give -200, which puts 300 ahead.
            int ret = -(ci1.size - ci2.size);
            if (ret == 0) {
                ret = (int) (ci1.timeStamp - ci2.timeStamp);
            }
            return ret;
        }
    }

    private class AggregateComparator implements Comparator<CacheItem> {
        @Override
        public int compare(CacheItem ci1, CacheItem ci2) {
            // Lower scores order first.
            return ci1.score - ci2.score;
        }
    }

    public Cache() {
        // The default budget is 2097152, in whatever units callers pass as size.
        this(2 * 1024 * 1024);
    }

    public Cache(int size) {
        maxSize = size;
        map = new HashMap<String, CacheItem>(20);
        lruList = new SortedQueue<CacheItem>(20, new TimestampComparator());
        sizeList = new SortedQueue<CacheItem>(20, new SizeComparator());
        combinedList = new SortedQueue<CacheItem>(20, new AggregateComparator());
        curSize = 0;
    }

    // recompute scores
    private void recalcScores() {
        combinedList.clear();

        int i = 0;
        // Each item's score starts as its position in the timestamp queue's iteration, counting
        // from 0.
        for (CacheItem ci : lruList) {
            ci.score = i++;
        }

        i = 0;
        // Adds the item's position in the size queue. For example, an item at position 2 by
        // timestamp and position 0 by size scores 2.
        for (CacheItem ci : sizeList) {
            ci.score += i++;
            combinedList.add(ci);
        }

        if (DEBUG) {
            System.out.println("Cache: scores recomputed:");
            System.out.println("LRU");
            i = 0;
            for (CacheItem ci : lruList) {
                System.out.printf(
                        "  %2d %s, size %d, timestamp %d, score %d\n", i++,
                        ci.key, ci.size, ci.timeStamp, ci.score);
            }
            System.out.println("-----------------------------");
            System.out.println("size");
            i = 0;
            for (CacheItem ci : sizeList) {
                System.out.printf(
                        "  %2d %s, size %d, timestamp %d, score %d\n", i++,
                        ci.key, ci.size, ci.timeStamp, ci.score);
            }
            System.out.println("-----------------------------");
            System.out.println("combined");
            i = 0;
            for (CacheItem ci : combinedList) {
                System.out.printf(
                        "  %2d %s, size %d, timestamp %d, score %d\n", i++,
                        ci.key, ci.size, ci.timeStamp, ci.score);
            }
        }
    }

    /** Returns cached item, or null if it doesn't exist
    */
    public T get(String s) {
        CacheItem item = map.get(s);
        if (item == null) {
            return null;
        } else {
            // Only queued items, those with a timestamp above 0, are moved. They are removed
            // before the timestamp changes so that each queue places them again by the new key.
            if (item.timeStamp > 0) {
                lruList.remove(item);
                sizeList.remove(item);

                item.timeStamp = System.currentTimeMillis();
                lruList.add(item);
                sizeList.add(item);
            }
            return item.item;
        }
    }

    /** Inserts an item that will never be removed
    */
    public void putDontDiscard(String s, T item) {
        // Size 0 and timestamp 0 keep the entry out of every queue and out of curSize. A later put
        // with the same key simply drops it from the map.
        map.put(s, new CacheItem(s, item, 0, 0));
    }

    /** Inserts an item with a given key and size in cache.
     *
     *  Removes data from the cache as required
     */
    public void put(String s, T item, int size) {
        // An item already stored under this key is dropped first, with its size.
        CacheItem old = map.remove(s);
        // An entry stored by putDontDiscard has nothing to unlink and only leaves the map.
        if (old != null && old.timeStamp > 0) {
            lruList.remove(old);
            sizeList.remove(old);
            combinedList.remove(old);
            curSize -= old.size;
        }
        if (size > maxSize) {
            // An item larger than the whole budget raises the budget to 110% of its size. For
            // example, a size of 3,000,000 against a 2,097,152 budget makes the budget 3,300,000,
            // so the item fits once enough other items are evicted.
            maxSize = (int) (size * 1.1);
        }
        if (curSize + size > maxSize) {
            // we're going to remove items, recompute scores
            recalcScores();
        }
        while (curSize + size > maxSize) {
            CacheItem toBeRemoved = combinedList.poll();
            // An empty combinedList leaves nothing to evict, so curSize is reset and the loop
            // ends.
            if (toBeRemoved == null) {
                curSize = 0;
                break;
            } else {
                if (DEBUG) {
                    System.out.printf(
                            "Cache: removing %s, size %d, timestamp %d, score %d\n",
                            toBeRemoved.key, toBeRemoved.size,
                            toBeRemoved.timeStamp, toBeRemoved.score);
                }
                lruList.remove(toBeRemoved);
                sizeList.remove(toBeRemoved);
                map.remove(toBeRemoved.key);
                curSize -= toBeRemoved.size;
                toBeRemoved.item = null;

                if (DEBUG) {
                    System.out.printf("Cache: size %d/%d\n", curSize, maxSize);
                }
            }
        }

        // The new entry joins the map and both ordered queues but not combinedList, so it cannot
        // be evicted before the next recalcScores.
        CacheItem ci = new CacheItem(s, item, size, System.currentTimeMillis());
        map.put(s, ci);
        lruList.add(ci);
        sizeList.add(ci);
        curSize += size;

        if (DEBUG) {
            System.out.printf(
                    "Cache: inserted %s, size %d, timestamp %d, score %d\n",
                    ci.key, ci.size, ci.timeStamp, ci.score);
            System.out.printf("Cache: size %d/%d\n", curSize, maxSize);

            System.out.printf(
                    "Memory usage: %.2fkb\n",
                    (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
                            .freeMemory()) / 1024.0);
        }
    }
}
