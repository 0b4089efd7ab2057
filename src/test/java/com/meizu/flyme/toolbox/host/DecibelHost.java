package com.meizu.flyme.toolbox.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The host's part of the sound meter: a microphone that hears what it is told. */
public final class DecibelHost {
    private static volatile int level;

    private DecibelHost() {
    }

    /** The peak amplitude (0 to 32767) a recording recorder reports from now on. */
    public static void hear(int amplitude) {
        level = amplitude;
    }

    public static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Robolectric's recorder keeps its state but has no getMaxAmplitude: this one reports the level
     * heard while it records, and fails like the platform's when it does not.
     */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /** Readings taken so far. */
        public static volatile int reads;

        @Implementation
        protected int getMaxAmplitude() {
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("not recording");
            }
            reads++;
            return level;
        }
    }
}
