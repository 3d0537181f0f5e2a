package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * Chapters that failed to cache (LitePal); the table is only cleared.
 */
public class CacheFailedBean extends DataSupport {
}
