package com.torrolix.and.gliderun.domain.service.alert;

import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;

/**
 * Subclasses set message inside evaluate, so it stays null until the first trigger.
 */
public abstract class AlertBase implements Alert {
    String message;

    private int delay;

    private boolean tone;

    private boolean toast;

    private boolean vibrate;

    private boolean speak;


    /**
     * The channel flags are fixed at construction. Vibration defaults to the shared pattern unless
     * a subclass overrides getNotificationConfig.
     */
    public AlertBase(boolean tone, boolean toast, boolean vibrate, boolean speak) {
        delay = 300;

        this.tone = tone;
        this.toast = toast;
        this.vibrate = vibrate;
        this.speak = speak;
    }

    @Override
    public final String getMessage() {
        return message;
    }

    @Override
    public final boolean isVibrate() {
        return vibrate;
    }

    @Override
    public final boolean isToast() {
        return toast;
    }

    @Override
    public final boolean isTone() {
        return tone;
    }

    @Override
    public final boolean isSpeak() {
        return speak;
    }

    @Override
    public NotificationApplicationConfiguration getNotificationConfig() {
        return NotificationApplicationConfiguration.DEFAULT_VIBRATION;
    }
}
