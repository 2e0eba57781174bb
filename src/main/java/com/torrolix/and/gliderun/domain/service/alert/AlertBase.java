package com.torrolix.and.gliderun.domain.service.alert;

import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;

/**
 * Subclasses set message inside evaluate, so it stays null until the first trigger.
 */
public abstract class AlertBase implements Alert {
    String message;

    private int delay;

    private boolean sound;

    private boolean popup;

    private boolean speech;

    private boolean led;


    /**
     * The channel flags are fixed at construction. Vibration defaults to the shared pattern unless
     * a subclass overrides getVibration.
     */
    public AlertBase(boolean sound, boolean popup, boolean speech, boolean led) {
        delay = 300;

        this.sound = sound;
        this.popup = popup;
        this.speech = speech;
        this.led = led;
    }

    @Override
    public final String getMessage() {
        return message;
    }

    @Override
    public final boolean isSpeech() {
        return speech;
    }

    @Override
    public final boolean isPopup() {
        return popup;
    }

    @Override
    public final boolean isSound() {
        return sound;
    }

    @Override
    public final boolean isLed() {
        return led;
    }

    @Override
    public NotificationApplicationConfiguration getVibration() {
        return NotificationApplicationConfiguration.DEFAULT_VIBRATION;
    }
}
