/* Stand-in for the Baidu TTS SDK's SpeechSynthesizerListener (no registry serves the SDK). */
package com.baidu.tts.client;

public interface SpeechSynthesizerListener {
    void onSpeechStart(String utteranceId);

    /** progress: the number of characters of the utterance spoken so far. */
    void onSpeechProgressChanged(String utteranceId, int progress);

    void onSpeechFinish(String utteranceId);
}
