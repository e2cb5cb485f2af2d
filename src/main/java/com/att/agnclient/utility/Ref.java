package com.att.agnclient.utility;

/**
 * A mutable holder, used to pass a value into a method that may replace it (an out-parameter).
 */
public class Ref<T> {
    private T value;

    private Ref(T value) {
        this.value = value;
    }

    public static Ref<Integer> Integer(int value) {
        return new Ref<Integer>(value);
    }

    public static Ref<Boolean> Boolean(boolean value) {
        return new Ref<Boolean>(value);
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
