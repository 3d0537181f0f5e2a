/* Stand-in for the Baidu TTS SDK's file helper (com.baidu.tts.tools.FileTools), which no registry serves. */
package com.baidu.tts.tools;

import java.io.File;

public class FileTools {

    /** Creates the directory and its parents; true when it exists afterwards. */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
