/* Stand-in for Tencent Tinker's TinkerInstaller (the hot-patch engine is not rebuilt): it takes a
 * received patch file (an apk, that is a zip archive) into the app's patch directory, where the next
 * start would load it, and tells the result as the app's result service would: the patch version
 * the app now runs (CacheBean "APP_PATCH_VERSION_KEY"<version code>, read by the settings' version
 * label and by the next patch check) and the report (PatchStatReporter: patSuccess, or patFailed
 * for a file that is no patch). */
package com.tencent.tinker.lib.tinker;

import android.content.Context;

import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.KtPatch;
import com.nornenix.ebook.app.config.PatchStatReporter;
import com.nornenix.ebook.app.utils.DeviceAppUtils;

import org.litepal.crud.DataSupport;

import java.io.File;
import java.util.zip.ZipFile;

public class TinkerInstaller {

    public static void onReceiveUpgradePatch(Context context, String patchLocation) {
        File patch = new File(patchLocation);
        try {
            new ZipFile(patch).close();
        } catch (Exception e) {
            PatchStatReporter.getInstance().report(PatchStatReporter.PatchResult.patFailed, String.valueOf(e));
            return;
        }
        patch.renameTo(new File(context.getDir("tinker", Context.MODE_PRIVATE), "patch.apk"));
        // The patch received is the newest one listed for this version, as the app's check picked it.
        String version = String.valueOf(DeviceAppUtils.getVersionCode(context));
        KtPatch applied = DataSupport.order("pver desc").where("pbasever = ?", version).findFirst(KtPatch.class);
        String key = "APP_PATCH_VERSION_KEY" + version;
        DataSupport.deleteAll(CacheBean.class, "url = ?", key);
        CacheBean record = new CacheBean();
        record.setUrl(key);
        record.setData(String.valueOf(applied.getPver()));
        record.save();
        PatchStatReporter.getInstance().report(PatchStatReporter.PatchResult.patSuccess, "");
    }
}
