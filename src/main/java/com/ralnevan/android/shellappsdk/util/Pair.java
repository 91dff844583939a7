/*
 * Mutable two-element tuple whose equality and hash depend on its elements; null is allowed in
 * either slot.
 */
package com.ralnevan.android.shellappsdk.util;

/**
 * Simple tuple-holding data structure.
 *
 * @param <A> type of the first element
 * @param <B> type of the second element
 */
public class Pair<A, B> {
    public A first;
    public B second;

    public Pair(A first, B second)
    {
        this.first = first;
        this.second = second;
    }

    private static boolean equalsNullSafe(Object o1, Object o2)
    {
        return (o1 == null && o2 == null) || (o1 != null && o1.equals(o2));
    }

    public A getFirst() { return first; }
    public B getSecond() { return second; }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof Pair)
                && (equalsNullSafe(first, ((Pair) o).first))
                && (equalsNullSafe(second, ((Pair) o).second));
    }

    /**
     * Nulls get different offsets so that one-sided pairs differ: (null,"a") hashes to 97+1=98,
     * ("a",null) to 97+2=99, and (1,2) to 17*1+2=19. Fields are public and are read on every call,
     * so a pair must not change while it is a hash key.
     */
    @Override
    public int hashCode()
    {
        if (first == null) {
            return (second == null) ? 0 : second.hashCode() + 1;
        }
        else if (second == null) {
            return first.hashCode() + 2;
        }
        else {
            return 17 * first.hashCode() + second.hashCode();
        }
    }

    @Override
    public String toString()
    {
        return "Pair[" + first + "," + second + "]";
    }
}
