package com.nornenix.ebook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.nornenix.ebook.app.config.MemoryCache;
import com.nornenix.ebook.app.utils.ParamHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps the battery level (percent) where the page footer reads it, and tells the reader to
 * redraw its clock ("refresh_time_action") on each battery change and each minute.
 */
public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            MemoryCache.getInstance().put("battery_broadcast_value_action", scale > 0 ? level * 100 / scale : level);
        }
        ParamHolder holder = new ParamHolder();
        holder.setName("refresh_time_action");
        EventBus.getDefault().post(holder);
    }
}
