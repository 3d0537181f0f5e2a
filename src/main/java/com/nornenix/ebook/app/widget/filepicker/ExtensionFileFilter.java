package com.nornenix.ebook.app.widget.filepicker;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Lets through directories, so that the picker can walk into them, and files whose extension is
 * one of the given ones (without the dot, any case). Hidden entries are left out.
 */
public class ExtensionFileFilter implements FileFilter {
    private final String[] extensions;

    public ExtensionFileFilter(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (file.isHidden()) {
            return false;
        }
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
