/*
 * Stand-in for the support library's ArraySet (android.support.v4.util), which no registry serves
 * in this form: a Set, kept in insertion order.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order; the support library's ArraySet orders by hash.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
