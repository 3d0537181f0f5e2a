package com.nornenix.ebook.app.utils;

/**
 * The EventBus event: a name, a value, and for events that carry several values, the values.
 */
public class ParamHolder<T> {
    private String name;
    private T value;
    private Object[] values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public Object[] getValues() {
        return values;
    }

    public void setValues(Object... values) {
        this.values = values;
    }
}
