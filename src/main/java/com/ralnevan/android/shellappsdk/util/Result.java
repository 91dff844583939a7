package com.ralnevan.android.shellappsdk.util;

/**
 * Either a value or an error, as handed from a background task to its result handler.
 *
 * @param <V> type of the value
 * @param <E> type of the error
 */
public class Result<V, E> {
    private final boolean success;
    private final V value;
    private final E error;

    private Result(boolean success, V value, E error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    public static <V, E> Result<V, E> success(V value) {
        return new Result<V, E>(true, value, null);
    }

    public static <V, E> Result<V, E> failure(E error) {
        return new Result<V, E>(false, null, error);
    }

    public boolean isSuccess() { return success; }
    public V getValue() { return value; }
    public E getError() { return error; }
}
