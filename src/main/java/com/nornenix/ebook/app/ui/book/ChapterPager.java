/*
 * Splits a cached chapter text file into pages of lines that fit a given width and height, and
 * keeps those pages per chapter in memory. load maps the file read-only and calls paginate until
 * the file is used up. Each paginate call reads newline-terminated paragraphs from the shared
 * readOffset, breaks them into lines with PageSizeHolder's paint, and stops once the summed line
 * heights reach the page height, moving readOffset back by any text that did not fit. The page
 * list is stored under a "cpid=id" key, and the getters read it back with cpid "1". load and
 * paginate lock the instance because they share the offset, length and mapped buffer.
 */
package com.nornenix.ebook.app.ui.book;

import android.text.TextUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * description: 章节分页管理器
 */
public class ChapterPager {
    /**
     * Keyed by joinKey; each value holds one Vector of line strings per page, in page order.
     */
    private Map<String, List<Vector>> chapterPages = new HashMap<>();
    private MappedByteBuffer mappedFile = null;
    private int fileLength = 0;
    /**
     * Byte position of the next unread paragraph: it moves forward by each line readLine returns
     * and back when a paragraph spills onto the next page.
     */
    private int readOffset = 0;
    private String charset = "UTF-8";

    /**
     * For example, cpid "1" and id "42" give "1=42".
     */
    private String joinKey(String cpid, String id) {
        return cpid + "=" + id;
    }

    /**
     * Returns the bytes from start up to and including the next '\n', or to the end of the file if
     * none follows; for "ab\ncd" read from 0 it returns 3 bytes. In UTF-8 the byte '\n' never
     * occurs inside a multi-byte character, so characters stay whole. Any exception gives null.
     */
    private byte[] readLine(int start) {
        try {
            int end = start;
            // 读到换行符为止，换行符本身也计入该段
            while (end < fileLength) {
                if (mappedFile.get(end++) == '\n') {
                    break;
                }
            }
            byte[] buf = new byte[(end - start)];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = mappedFile.get(start + i);
            }
            return buf;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when any character lies between U+4E00 and U+9FA5; the pattern is compiled again on
     * every call.
     */
    public static boolean containsChinese(String str) {
        String regEx = "[\\u4e00-\\u9fa5]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first lines of a page (at most 8), as a bookmark shows them. page is 1-based. A page
     * whose first entry is "LOAD_FAILED", or a page out of range, gives "". Lines are joined with
     * no separator.
     */
    public String getPageText(String id, int page) {
        List<Vector> pages = chapterPages.get(joinKey("1", id));
        String result = "";
        if (pages != null && pages.size() > 0) {
            try {
                if (!"LOAD_FAILED".equals(pages.get(page - 1).get(0).toString())) {
                    int size = Math.min(pages.get(page - 1).size(), 8);
                    for (int index = 0; index < size; index++) {
                        result += pages.get(page - 1).get(index).toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public List<Vector> getPages(String id) {
        return chapterPages.get(joinKey("1", id));
    }

    /**
     * Fills one page and returns its lines. Each paragraph is decoded with the charset and split
     * into lines that fit the width, with CR and LF removed; empty pieces take no height. Each
     * line adds text size plus line spacing, and each finished paragraph adds paragraph spacing.
     * For example, with text size 40, spacing 10, height 500 and no title, the tenth line brings
     * spaceTop to 500 and ends the page.
     */
    protected Vector<String> paginate(float width, float height, String id, String title, boolean loadNext) {
        synchronized (this) {
            float spaceTop = 0;
            if (!loadNext) {
                // 首页预留标题所占的高度
                spaceTop = 0 + (PageSizeHolder.getInstance().getPaint().getTextSize() + PageSizeHolder.getInstance().getLineSpacing()) * 3;
                // Each title row found by breaking with the title paint adds one line height, so a
                // two-row title reserves 5 line heights in all.
                while (title.length() > 0) {
                    title = title.substring(PageSizeHolder.getInstance().getTitlePaint().breakText(title, true, width, null));
                    spaceTop += PageSizeHolder.getInstance().getPaint().getTextSize() + PageSizeHolder.getInstance().getLineSpacing();
                }
            }
            Vector<String> p = new Vector<>();
            String paragraph = "";

            try {
                while (readOffset < fileLength) {
                    byte[] paraBuf = readLine(readOffset);
                    if (paraBuf != null) {
                        try {
                            paragraph = new String(paraBuf, charset);
                            readOffset += paraBuf.length;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // 将缓冲区的内容分页
                    while (paragraph.length() > 0) {
                        int nc = PageSizeHolder.getInstance().getPaint().breakText(paragraph, true, width, null);
                        String line = paragraph.substring(0, nc).replaceAll("\r|\n", "");
                        if (TextUtils.isEmpty(line)) {
                            paragraph = paragraph.substring(nc);
                            continue;
                        }
                        p.add(line);
                        // 将缓冲区已分页的字删除
                        paragraph = paragraph.substring(nc);
                        // 换行
                        spaceTop = spaceTop + PageSizeHolder.getInstance().getPaint().getTextSize() + PageSizeHolder.getInstance().getLineSpacing();
                        if (spaceTop >= height) {
                            // 处理显示不能放满一页的情况
                            try {
                                PageSizeHolder.getInstance().record(String.valueOf(p.size()),
                                        (spaceTop - height) / p.size());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    // 未放下的部分退回，留给下一页
                    if (paragraph.length() != 0) {
                        try {
                            // The leftover is re-encoded in the same charset to count the bytes to
                            // step back, so the next page begins with the first line that did not
                            // fit.
                            readOffset -= paragraph.getBytes(charset).length;
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // The page ends here after the break above, or when a paragraph's last line
                    // filled it exactly; otherwise paragraph spacing is added and reading goes on.
                    if (spaceTop >= height) {
                        PageSizeHolder.getInstance().record(String.valueOf(p.size()),
                                (spaceTop - height) / p.size());
                        return p;
                    }
                    // 处理一个完整段落已显示完毕
                    spaceTop = PageSizeHolder.getInstance().getParagraphSpacing() + spaceTop;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return p;
        }
    }

    public void clearCache() {
        PageSizeHolder.getInstance().reset();
        chapterPages.clear();
    }

    /**
     * Resets the offset and length, maps the file for cpid and id, then builds pages until the
     * offset reaches the length. The do-while always makes at least one page, so a missing file
     * (length 0) stores a single page with no lines. Pages are stored under cpid "1" whatever cpid
     * is passed.
     */
    public void load(String cpid, String id, String title, float width, float height) {
        synchronized (this) {
            try {
                readOffset = 0;
                fileLength = 0;
                try {
                    File mCacheFile = new File(BookChapterManager.getChapterFilePath(cpid, "1", id));

                    if (mCacheFile != null && mCacheFile.exists()) {
                        fileLength = (int) mCacheFile.length();
                        try (RandomAccessFile raf = new RandomAccessFile(mCacheFile, "r")) {
                            mappedFile = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fileLength);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<Vector> pages = new ArrayList<>();
                boolean loadNext = false;

                do {
                    pages.add(paginate(width, height, id, title, loadNext));
                    loadNext = true;
                } while (readOffset < fileLength);

                if (readOffset >= fileLength) {
                    putPages("1", id, pages);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mappedFile != null) {
                    mappedFile.clear();
                }
            }
        }
    }

    /**
     * Replaces any pages already stored under the same key.
     */
    public void putPages(String cpid, String id, List<Vector> pages) {
        chapterPages.put(joinKey(cpid, id), pages);
    }

    /**
     * Works like getPageText but joins every line of the page. A chapter that is not loaded gives
     * "", and an out-of-range page is caught and also gives "".
     */
    public String getPageSample(String id, int page) {
        List<Vector> pages = chapterPages.get(joinKey("1", id));
        String result = "";
        if (pages != null) {
            try {
                if (!pages.get(page - 1).get(0).toString().equals("LOAD_FAILED")) {
                    int size = pages.get(page - 1).size();
                    for (int i = 0; i < size; i++) {
                        result += pages.get(page - 1).get(i).toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void removeChapter(String id) {
        chapterPages.remove(joinKey("1", id));
    }

    /**
     * Gives 0 when the chapter has not been loaded or has been removed.
     */
    public int getPageCount(String id) {
        try {
            List<Vector> pages = chapterPages.get(joinKey("1", id));
            if (pages != null) {
                return pages.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
