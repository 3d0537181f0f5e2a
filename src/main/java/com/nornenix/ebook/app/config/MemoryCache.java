/*
 * Holds a process-wide key-value store in memory, reached through getInstance, with an enabled
 * flag kept alongside it.
 */
package com.nornenix.ebook.app.config;

import java.util.HashMap;
import java.util.Map;

public class MemoryCache {
    /**
     * The map is static but created in the private constructor, so it exists only after the first
     * getInstance call.
     */
    private  static Map<String,Object> contents =null;
    private static MemoryCache instance;
    /**
     * The flag is only stored and returned; get, put and remove never check it.
     */
    private boolean enabled;

    private MemoryCache() {
        contents  =  new HashMap<>();
    }

    public static MemoryCache getInstance() {
        if (instance == null) {
            synchronized (MemoryCache.class) {
                if (instance == null) {
                    instance = new MemoryCache();
                }
            }
        }
        return instance;
    }
    /**
     * Returns null both for a missing key and for a key mapped to null; use contains to tell them
     * apart.
     */
    public Object get(String key){
        if(contents.containsKey(key)){
            return contents.get(key);
        }
        return null;
    }

    public void put(String key,Object value){
        contents.put(key,value);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void remove(String key){
        if(contents.containsKey(key)){
            contents.remove(key);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean contains(String key) {
        return contents.containsKey(key);
    }
}
