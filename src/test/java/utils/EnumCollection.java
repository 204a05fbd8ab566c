package utils;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Joins enumerations into one that yields the next element of each part in turn, one element
 * per part, and then ends; so parts that never end (as the tests' single-URL stand-ins for
 * Bundle.findEntries) still give a finite enumeration.
 */
public class EnumCollection<T> implements Enumeration<T> {

    private final Enumeration<T>[] parts;

    private int next;

    public EnumCollection(Enumeration<T>[] parts) {
        this.parts = parts;
    }

    @Override
    public boolean hasMoreElements() {
        // Empty parts are skipped for good. next only moves forward, so a part is never asked
        // again once passed.
        while (next < parts.length && !parts[next].hasMoreElements()) {
            next++;
        }
        return next < parts.length;
    }

    @Override
    public T nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        // next moves on after one element, so each part yields at most one; an empty array ends at
        // once.
        return parts[next++].nextElement();
    }
}
