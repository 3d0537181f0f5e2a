/*
 * Sends the outcome of applying a patch to a report URL. The singleton builds the device
 * parameters once, and report queues a task on FifoTaskScheduler. That task finds the newest
 * KtPatch for the app's current version code, adds the patch ids, a result code and the message,
 * and posts the map with HttpHelper. Nothing is sent when AdConfig's bdingSbHost is empty or no
 * matching patch row exists.
 */
package com.nornenix.ebook.app.config;

import android.text.TextUtils;

import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.KtPatch;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.ui.book.FifoTaskScheduler;
import com.nornenix.ebook.app.utils.DeviceAppUtils;

import java.util.HashMap;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class PatchStatReporter {
    /**
     * Sent as rcode: patSuccess 0, file404 1, md5Error 2, patFailed 3.
     */
    public enum PatchResult {
        file404,
        md5Error,
        patSuccess,
        patFailed
    }

    private static PatchStatReporter instance;
    /**
     * Shared by every report task; values written by one report stay in the map until a later
     * report overwrites them.
     */
    private Map<String, String> statParams;

    /**
     * Fixed fields: channel, SDK level, device id and manufacturer/model joined by "/".
     */
    private PatchStatReporter() {
        statParams = new HashMap<>();
        statParams.put("auid", "YOUR_AUID");
        statParams.put("chan", DeviceAppUtils.getUmengChannel(AppContext.getInstance()));
        statParams.put("os", String.valueOf(DeviceAppUtils.getSdkInt()));
        statParams.put("dvid", DeviceAppUtils.getDeviceId(AppContext.getInstance()));
        statParams.put("dvbrand", DeviceAppUtils.getManufacturer() + "/" + DeviceAppUtils.getDeviceModel());
    }

    public static PatchStatReporter getInstance() {
        if (instance == null) {
            synchronized (PatchStatReporter.class) {
                if (instance == null) {
                    instance = new PatchStatReporter();
                }
            }
        }
        return instance;
    }

    public void report(final PatchResult result, final String message) {
        if (!TextUtils.isEmpty(AdConfig.getInstance().bdingSbHost)) {
            FifoTaskScheduler.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        int version = DeviceAppUtils.getVersionCode(AppContext.getInstance());
                        // Among patches whose pbasever equals the running version code, the one
                        // with the highest pver.
                        KtPatch ktPatch = DataSupport.order("pver desc")
                                .where("pbasever = ?", String.valueOf(version)).findFirst(KtPatch.class);
                        if (ktPatch != null) {
                            statParams.put("vuid", ktPatch.getPbasever());
                            statParams.put("puid", String.valueOf(ktPatch.getPver()));
                            switch (result) {
                                case patSuccess:
                                    statParams.put("rcode", "0");
                                    statParams.put("result", message);
                                    break;
                                case file404:
                                    statParams.put("rcode", "1");
                                    statParams.put("result", message);
                                    break;
                                case md5Error:
                                    statParams.put("rcode", "2");
                                    statParams.put("result", message);
                                    break;
                                case patFailed:
                                    statParams.put("rcode", "3");
                                    statParams.put("result", message);
                                    break;
                                default:
                                    break;
                            }
                            HttpHelper.requestJson(ServerUrls.getReportUrl(), statParams);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

}
