package com.nornenix.ebook.app.utils;

/**
 * Ids of the rows that stand for an ad or a placeholder in a list, and event and cache names.
 * A name that callers set and another that adapters test for the same row share one value.
 */
public class BookConstants {
    /** The list ad row (shelf list, search, book lists, categories, weekly rank, read-end cover). */
    public static final String LIST_AD_ID = "ad_list_row";
    public static final String SPECIAL_ID_1 = LIST_AD_ID;
    public static final String AD_BOOK_ID = LIST_AD_ID;
    public static final String COVER_LAST_AD_ID = LIST_AD_ID;
    public static final String PLACEHOLDER_ID = LIST_AD_ID;
    public static final String PLACEHOLDER_BOOK_ID = LIST_AD_ID;
    /** The grid ad cell of the shelf. */
    public static final String GRID_AD_ID = "ad_grid_cell";
    public static final String SPECIAL_ID_2 = GRID_AD_ID;
    public static final String PLACEHOLDER_ID_2 = GRID_AD_ID;
    /** The three native ad slots (binfolast1..3). */
    public static final String AD_ITEM_ID_1 = "ad_native_1";
    public static final String AD_ITEM_ID_2 = "ad_native_2";
    public static final String AD_ITEM_ID_3 = "ad_native_3";
    public static final String NATIVE_AD_FIRST_ID = AD_ITEM_ID_1;
    public static final String NATIVE_AD_SECOND_ID = AD_ITEM_ID_2;
    public static final String NATIVE_AD_THIRD_ID = AD_ITEM_ID_3;
    public static final String BINFO_LAST1_AD_ID = AD_ITEM_ID_1;
    public static final String BINFO_LAST2_AD_ID = AD_ITEM_ID_2;
    public static final String BINFO_LAST3_AD_ID = AD_ITEM_ID_3;
    public static final String AD_ID_1 = AD_ITEM_ID_1;
    public static final String AD_ID_2 = AD_ITEM_ID_2;
    public static final String AD_ID_3 = AD_ITEM_ID_3;
    /** The footprint ad row. */
    public static final String AD_NOVEL_ID = "ad_footprint_row";
    public static final String NO_NOVEL_ID = AD_NOVEL_ID;
    /** A search result without an id. */
    public static final String EMPTY_ID = "";

    /** Value of a shelf-ad click made in edit mode. */
    public static final String AD_CLICK_EVENT = "AD_CLICK_EVENT";
    /** Values of the reader's "BOOKREAD_IMMERSION_READ" event. */
    public static final String BOOK_READ_FULLSCREEN = "FULL_SCREEN";
    public static final String FULL_SCREEN = BOOK_READ_FULLSCREEN;
    public static final String BOOK_IMMERSION_BOTTOM = "IMMERSION_READ";
    public static final String IMMERSION_READ = BOOK_IMMERSION_BOTTOM;
    /** Progress of splitting a local TXT into chapters ("1", "2", "3"). */
    public static final String EVENT_TXT_LOADING = "EVENT_TXT_LOADING";
    public static final String EVENT_IMPORT_PROGRESS = EVENT_TXT_LOADING;
    public static final String EVENT_READ_LAYOUT_CHANGED = "EVENT_READ_LAYOUT_CHANGED";
    /** MemoryCache key of the smart scan's result; its presence shows "scan again". */
    public static final String SCANNED_FILES_KEY = "SCANNED_FILES_KEY";
    public static final String SMART_SCAN_TIP = SCANNED_FILES_KEY;
}
