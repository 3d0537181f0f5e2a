package com.nornenix.ebook.app.widget.filepicker;

import java.io.File;
import java.util.Comparator;

/**
 * Directories before files, each group by name, ignoring case.
 */
public class FileComparator implements Comparator<File> {
    @Override
    public int compare(File a, File b) {
        if (a.isDirectory() != b.isDirectory()) {
            return a.isDirectory() ? -1 : 1;
        }
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
