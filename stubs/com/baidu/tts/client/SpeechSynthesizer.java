/* Stand-in for the Baidu TTS SDK's SpeechSynthesizer. The SDK and its native engine are not served
   and no speech engine runs on this machine, so this plays no sound: it checks that the plugin's
   text model file is there, queues the texts, and reports start, progress (a character at a time,
   at a reading pace set by the speed) and finish of each to the listener on the main thread. */
package com.baidu.tts.client;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "per";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    private static SpeechSynthesizer instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private final LinkedList<String> queue = new LinkedList<>();
    private SpeechSynthesizerListener listener;
    private boolean ready;
    private int spoken;
    private int ids;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) instance = new SpeechSynthesizer();
        return instance;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    /** 0 when the text model file named by PARAM_TTS_TEXT_MODEL_FILE exists, else -1. */
    public synchronized int initTts() {
        String model = params.get(PARAM_TTS_TEXT_MODEL_FILE);
        ready = model != null && new File(model).isFile();
        return ready ? 0 : -1;
    }

    public int speak(String text) {
        List<SpeechSynthesizeBag> one = new ArrayList<>();
        SpeechSynthesizeBag bag = new SpeechSynthesizeBag();
        bag.setText(text);
        one.add(bag);
        return batchSpeak(one);
    }

    /** Queues the texts after those still to be spoken; -1 before a successful initTts. */
    public synchronized int batchSpeak(List<SpeechSynthesizeBag> bags) {
        if (!ready || bags == null || bags.isEmpty()) return -1;
        boolean idle = queue.isEmpty();
        for (SpeechSynthesizeBag bag : bags) queue.add(bag.getText() == null ? "" : bag.getText());
        if (idle) startNext();
        return 0;
    }

    public synchronized int stop() {
        queue.clear();
        handler.removeCallbacksAndMessages(null);
        return 0;
    }

    public synchronized void release() {
        stop();
        ready = false;
        listener = null;
    }

    private void startNext() {
        if (queue.isEmpty()) return;
        final String id = String.valueOf(++ids);
        spoken = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onSpeechStart(id);
                handler.postDelayed(tick(id), charMillis());
            }
        });
    }

    private Runnable tick(final String id) {
        return new Runnable() {
            @Override
            public void run() {
                SpeechSynthesizerListener l = listener;
                int progress = -1;
                synchronized (SpeechSynthesizer.this) {
                    if (queue.isEmpty()) return;
                    if (spoken < queue.getFirst().length()) {
                        progress = ++spoken;
                        handler.postDelayed(this, charMillis());
                    } else {
                        queue.removeFirst();
                        startNext();
                    }
                }
                if (l == null) return;
                if (progress < 0) l.onSpeechFinish(id);
                else l.onSpeechProgressChanged(id, progress);
            }
        };
    }

    /** Speed 0..9 (default 5): 3 to 12 characters a second. */
    private long charMillis() {
        int speed = 5;
        try {
            speed = Integer.parseInt(params.get(PARAM_SPEED));
        } catch (Exception ignored) {
        }
        return 1000 / (3 + Math.max(0, Math.min(9, speed)));
    }
}
