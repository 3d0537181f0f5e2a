package com.nornenix.ebook.app.tts;

import android.content.Context;

import com.baidu.tts.client.SpeechSynthesizeBag;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;

import java.io.File;
import java.util.List;

/**
 * Read-aloud over the Baidu TTS synthesizer. Its model data is the installed plugin (copied by
 * TtsPluginManager to the app's jniLibs/BaiduPlugin); the synthesizer's callbacks go to the
 * SpeechListener.
 */
public class SpeechEngine implements SpeechSynthesizerListener {

    public interface SpeechListener {
        /** The engine is ready (success) or not; popDialog asks before speaking. */
        void onInitResult(boolean success, boolean popDialog);

        void onSpeechStart();

        void onSpeakProgress(String text, int position);

        void onSpeechError();

        void onSpeechFinished();
    }

    private final SpeechSynthesizer synthesizer = SpeechSynthesizer.getInstance();
    private final SpeechListener listener;

    public SpeechEngine(Context context, SpeechListener listener) {
        this.listener = listener;
        synthesizer.setSpeechSynthesizerListener(this);
        setOutputDir(context.getDir("jniLibs", Context.MODE_PRIVATE) + File.separator + "BaiduPlugin");
    }

    /** The folder of the plugin's model data; the synthesizer is initialised on it (0 = ready). */
    public int setOutputDir(String dir) {
        synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, dir + File.separator + "bd_etts_text.dat");
        return synthesizer.initTts();
    }

    public int speak(String text) {
        return synthesizer.speak(text);
    }

    public int batchSynthesize(List<SpeechSynthesizeBag> bags) {
        return synthesizer.batchSpeak(bags);
    }

    /** "0" a woman's voice, "1" a man's. */
    public void setVoice(String speaker) {
        synthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, speaker);
    }

    public void setSpeed(int speed) {
        synthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, String.valueOf(speed));
    }

    public void stop() {
        synthesizer.stop();
    }

    public void release() {
        synthesizer.release();
    }

    @Override
    public void onSpeechStart(String utteranceId) {
        listener.onSpeechStart();
    }

    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {
        listener.onSpeakProgress(utteranceId, progress);
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
        listener.onSpeechFinished();
    }
}
