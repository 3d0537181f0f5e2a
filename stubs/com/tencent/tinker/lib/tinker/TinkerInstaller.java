/* Stand-in for Tencent Tinker's TinkerInstaller (the hot-patch engine is not rebuilt): it takes a
 * received patch file into the app's patch directory, where the next start would load it. */
package com.tencent.tinker.lib.tinker;

import android.content.Context;

import java.io.File;

public class TinkerInstaller {

    public static void onReceiveUpgradePatch(Context context, String patchLocation) {
        File patch = new File(patchLocation);
        File dir = context.getDir("tinker", Context.MODE_PRIVATE);
        patch.renameTo(new File(dir, "patch.apk"));
    }
}
