/* Stand-in for the Baidu TTS SDK's SpeechSynthesizeBag (no registry serves the SDK): one text of a batch. */
package com.baidu.tts.client;

public class SpeechSynthesizeBag {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
