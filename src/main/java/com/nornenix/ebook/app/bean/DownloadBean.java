package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * Download records (LitePal); the table is only cleared.
 */
public class DownloadBean extends DataSupport {
}
