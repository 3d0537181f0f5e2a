/*
 * Keeps one catalogue entry as a LitePal row and, being Serializable, can be passed whole; each
 * field has a getter and setter. The url field does two jobs: it holds a real chapter's link, or
 * the fixed marker that isGroup tests to recognise a volume heading row.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;
import java.io.Serializable;

/**
 * A catalogue row (LitePal): a chapter of a book, with the ids of its neighbours (pid, nid). A
 * volume heading is a row whose url is "ROLLNAME_LAYOUT_KEY".
 */
public class ChapterBean extends DataSupport implements Serializable {
    private String novelId;
    private String oid;
    private String name;
    private String url;
    private String pid;
    private String nid;
    private String rollName;
    /**
     * Primitive boolean, false until set.
     */
    private boolean hasContent;
    /**
     * Transient, so Java serialization leaves it out and a deserialized copy reads position 0.
     */
    private transient int position;

    /**
     * Calls equals on the literal, so a null url gives false rather than an exception.
     */
    public boolean isGroup() {
        return "ROLLNAME_LAYOUT_KEY".equals(url);
    }

    public String getNovelId() {
        return novelId;
    }

    public void setNovelId(String novelId) {
        this.novelId = novelId;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getRollName() {
        return rollName;
    }

    public void setRollName(String rollName) {
        this.rollName = rollName;
    }

    public boolean isHasContent() {
        return hasContent;
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
