/*
 * Sets the visibility of the session control buttons held by a FloatingButtonsController from a
 * session state and a busy flag. Being a Runnable, it can be posted to the thread that owns the
 * views, and each run reads only the values fixed at construction.
 */
package com.torrolix.and.gliderun.view.fragment.util;

import com.torrolix.and.gliderun.domain.entity.SessionState;
import com.torrolix.and.view.util.ViewUtils;

public final class SessionButtonsUpdater implements Runnable {

    final FloatingButtonsController controller;
    final SessionState state;
    final boolean busy;

    public SessionButtonsUpdater(FloatingButtonsController controller, SessionState state, boolean busy) {
        this.controller = controller;
        this.state = state;
        this.busy = busy;
    }

    @Override
    public final void run() {
        boolean startable = false;
        boolean starting = false;
        boolean started = false;
        boolean paused = false;

        // state must not be null, or the enum switch throws. Any state other than the four named
        // leaves all flags false. That shows unlock, shows configure when not busy, and hides the
        // rest.
        switch (state) {
            case STARTING:
                starting = true;
                break;
            case STARTED:
                started = true;
                break;
            case PAUSED:
                paused = true;
                break;
            case STOPPED:
                startable = true;
                break;
            default:
                break;
        }

        // Worked cases: PAUSED and not busy shows unlock, configure, stop and resume. STOPPED and
        // not busy shows only start. STARTING, or any state while busy, hides all five controls
        // below, and unlock still follows the state.
        ViewUtils.setViewVisible(controller.unlockButton, !startable);

        ViewUtils.setViewVisible(controller.startButton, (!starting) && !busy && (startable));
        ViewUtils.setViewVisible(controller.configureButton, (!starting) && !busy && (!startable));
        ViewUtils.setViewVisible(controller.stopButton, (!starting) && !busy && (started || paused));
        ViewUtils.setViewVisible(controller.pauseButton, (!starting) && !busy && started && (!startable));
        ViewUtils.setViewVisible(controller.resumeButton, (!starting) && !busy && paused && (!startable));

    }

}
