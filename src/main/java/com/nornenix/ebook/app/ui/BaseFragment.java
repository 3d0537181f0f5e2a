package com.nornenix.ebook.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.nornenix.ebook.app.utils.ParamHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The base of the app's fragments: while it exists, each ParamHolder posted on the EventBus
 * reaches onEventCallback on the main thread; handler runs work on the main thread.
 */
public abstract class BaseFragment extends Fragment {
    protected Handler handler = new Handler();

    protected abstract void onEventCallback(ParamHolder paramHolder);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ParamHolder paramHolder) {
        onEventCallback(paramHolder);
    }
}
