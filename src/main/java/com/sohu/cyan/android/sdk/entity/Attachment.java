/*
 * A file attached to a comment, known only by its URL.
 */
package com.sohu.cyan.android.sdk.entity;

public class Attachment {
    public String url;
}
