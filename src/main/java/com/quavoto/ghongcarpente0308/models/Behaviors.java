package com.quavoto.ghongcarpente0308.models;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.quavoto.ghongcarpente0308.services.RecordMovementService;
import com.quavoto.ghongcarpente0308.services.RecordVoiceService;
import com.quavoto.ghongcarpente0308.utils.Functions;
import com.quavoto.ghongcarpente0308.utils.SLog;

/**
 * What follows a change between awake and sleeping: the recording services chosen on the home
 * screen run while sleeping.
 */
public class Behaviors {
    private final Context context;
    private final Application application;

    public Behaviors(Context context, Application application) {
        this.context = context;
        this.application = application;
    }

    /**
     * fromPunch is true when this device punched; a state taken over from the cloud stops the
     * recording but starts none.
     */
    public void changeBehaviors(boolean wasAwake, boolean fromPunch) {
        final boolean isAwake = Functions.isAwake(context);
        SLog.d("changeBehaviors: awake {} -> {}, from punch {}", wasAwake, isAwake, fromPunch);
        final Intent movement = new Intent(application, RecordMovementService.class);
        final Intent voice = new Intent(application, RecordVoiceService.class);
        if (isAwake && !wasAwake) {
            application.stopService(movement);
            application.stopService(voice);
        } else if (!isAwake && wasAwake && fromPunch) {
            if (Preferences.useRecordMovement(context)) {
                application.startService(movement);
            }
            if (Preferences.useRecordVoice(context)) {
                application.startService(voice);
            }
        }
    }
}
