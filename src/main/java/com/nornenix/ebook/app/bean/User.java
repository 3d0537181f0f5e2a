package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * The signed-in user (LitePal): one row. The password is only sent with the login request and
 * is not stored.
 */
public class User extends DataSupport {
    private String name;
    private transient String pwd;
    private String userid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
