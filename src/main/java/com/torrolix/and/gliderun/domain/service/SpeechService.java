/*
 * Bound text-to-speech service that creates the engine lazily on the first speak call. ttsState
 * tracks the engine: 0 not ready, 1 initialised, -1 failed. speak hands each request to a
 * background task on AppUtils.serialExecutorC. While the engine is being created, the first text
 * waits in pendingSpeech, and onInit speaks it once initialisation succeeds.
 */
package com.torrolix.and.gliderun.domain.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import com.torrolix.and.service.binding.ServiceProvider;
import com.torrolix.and.util.AppUtils;

import java.util.Locale;

public class SpeechService extends android.app.Service implements android.speech.tts.TextToSpeech.OnInitListener {
    private static final String logTag = "SpeechService";

    private final IBinder binder;
    /**
     * Holds only the text from the call that created the engine; calls made while initialisation
     * is still running are not kept.
     */
    private volatile String pendingSpeech;

    private volatile TextToSpeech tts;
    /**
     * Volatile because onInit and onDestroy write it and the background tasks read it.
     */
    private volatile int ttsState;

    public SpeechService() {
        super();
        this.binder = new SpeechBinder();
        this.ttsState = 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onInit(int status) {
        // Any status other than -1 counts as success. The pending text is replayed through speak
        // with no delay, which goes through the executor again.
        if (status != -1) {
            this.ttsState = 1;
            this.tts.setLanguage(Locale.getDefault());
            if (this.pendingSpeech != null) {
                this.speak(this.pendingSpeech, 0);
                this.pendingSpeech = null;
                return;
            }

            return;
        }

        this.ttsState = -1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // tts is not reset to null, so with ttsState back at 0 later speak calls neither recreate
        // the engine nor use it.
        if (this.tts != null) {
            try {
                this.tts.stop();
                this.tts.shutdown();
            } catch (Exception e) {
            } finally {
                this.ttsState = 0;
            }
        }
    }

    /**
     * synchronized covers only creating and submitting the task; the decision whether to speak
     * runs later on the executor.
     */
    public final synchronized void speak(String text, long delay) {
        new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] params) {
                if (SpeechService.this.tts == null && SpeechService.this.ttsState == 0) {
                    // first use: create the engine and speak once it is initialised

                    SpeechService.this.pendingSpeech = text;
                    SpeechService.this.tts = new TextToSpeech(SpeechService.this, SpeechService.this);
                } else {
                    // Requests are dropped while the engine is initialising, after a failed
                    // initialisation, and after onDestroy.
                    if (SpeechService.this.tts == null || SpeechService.this.ttsState <= 0) {
                    } else {
                        // A positive delay first plays that many milliseconds of silence; both
                        // calls pass queue mode 1 and no parameters.
                        if (delay > 0) {
                            SpeechService.this.tts.playSilence(delay, 1, null);
                        }
                        SpeechService.this.tts.speak(text, 1, null);
                    }
                }

                return null;
            }
        }.executeOnExecutor(AppUtils.serialExecutorC, new Void[0]);
    }

    /**
     * Resolves the resource string on the caller's thread and speaks it with no delay.
     */
    public final void speak(int resId) {
        this.speak(this.getResources().getString(resId), 0);
    }

    public final class SpeechBinder extends Binder implements ServiceProvider {
        @Override
        public final Object getService() {
            return SpeechService.this;
        }
    }
}
