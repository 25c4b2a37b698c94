package de.belsara.common_libs.util;

/** A mutable holder, e.g. for values set inside lambdas. */
public class ValueHolder<T> {
    private T value;

    public ValueHolder() {
    }

    public ValueHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public boolean isNull() {
        return value == null;
    }
}
