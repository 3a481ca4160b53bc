/*
 * Abstract text-to-speech init listener base that exposes one shared static status integer.
 */
package app.watch;

import android.speech.tts.TextToSpeech;

public abstract class TtsStatusBase implements TextToSpeech.OnInitListener {
    public static int ttsStatus;
}
