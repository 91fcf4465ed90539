package it.evdator.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A queue kept in comparator order, smallest first. Elements that compare equal are all kept, the
 * newest after the older ones, and iteration follows the same order.
 */
public class SortedQueue<T> implements Iterable<T> {
    /**
     * Kept sorted at all times; add inserts in place, so poll and iteration never need to sort.
     */
    private ArrayList<T> items;
    private Comparator<T> comparator;

    public SortedQueue(int initialCapacity, Comparator<T> comparator) {
        items = new ArrayList<T>(initialCapacity);
        this.comparator = comparator;
    }

    /**
     * Scans back from the end and inserts after every element that compares less or equal, so
     * equal elements keep insertion order. Adding [1,3,3,5] then a new 3 gives [1,3,3,new 3,5].
     * Adding in order costs one comparison.
     */
    public void add(T item) {
        int i = items.size();
        while (i > 0 && comparator.compare(items.get(i - 1), item) > 0) {
            i--;
        }
        items.add(i, item);
    }

    /**
     * Removes that very object, not one that merely compares equal to it.
     */
    public boolean remove(Object item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                items.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Removes and returns the smallest element, or null when empty. */
    public T poll() {
        // Takes index 0, shifting all the remaining elements down.
        return items.isEmpty() ? null : items.remove(0);
    }

    public void clear() {
        items.clear();
    }

    public Iterator<T> iterator() {
        return items.iterator();
    }
}
