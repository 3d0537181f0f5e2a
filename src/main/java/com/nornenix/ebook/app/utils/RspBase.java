package com.nornenix.ebook.app.utils;

/**
 * The server's JSON envelope {"status", "info", "data"}; the app reads its data.
 */
public class RspBase<T> {
    private T data;

    public T getData() {
        return data;
    }
}
