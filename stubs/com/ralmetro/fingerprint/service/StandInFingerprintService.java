// Stand-in for the device behind "com.ralmetro.FingerprintService": a fingerprint sensor that
// measures heart beats (HBD). The finger on it beats at the intervals it is built with; once a
// measurement starts it reports "measuring" (status 1) at each beat with the intervals so far,
// then the rate from their mean (status 2), then idle (status 0). stopHbd ends a measurement.
package com.ralmetro.fingerprint.service;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.Arrays;

public class StandInFingerprintService extends IRalmetroFingerprintInterface.Stub {
    public static final int STATUS_IDLE = 0, STATUS_MEASURING = 1, STATUS_RESULT = 2;

    private final int[] beatIntervalsMs;
    private final Handler sensor = new Handler(Looper.getMainLooper());
    private IRalmetroFingerprintCallback callback;

    public StandInFingerprintService(int... beatIntervalsMs) {
        this.beatIntervalsMs = beatIntervalsMs;
    }

    @Override
    public void initCallback(IRalmetroFingerprintCallback callback, String opPackageName) {
        this.callback = callback;
    }

    @Override
    public void startHbd(String opPackageName) {
        sensor.removeCallbacksAndMessages(null);
        long at = 0;
        for (int beat = 1; beat <= beatIntervalsMs.length; beat++) {
            at += beatIntervalsMs[beat - 1];
            int[] sofar = Arrays.copyOf(beatIntervalsMs, beat);
            sensor.postDelayed(() -> send(0, STATUS_MEASURING, sofar), at);
        }
        sensor.postDelayed(() -> send(rate(beatIntervalsMs), STATUS_RESULT, beatIntervalsMs), at);
        sensor.postDelayed(() -> send(0, STATUS_IDLE, new int[0]), at);
    }

    @Override
    public void stopHbd(String opPackageName) {
        sensor.removeCallbacksAndMessages(null);
    }

    /** Beats per minute from the mean beat interval, rounded; 0 without beats. */
    static int rate(int[] intervalsMs) {
        long sum = 0;
        for (int interval : intervalsMs) {
            sum += interval;
        }
        return sum == 0 ? 0 : (int) Math.round(60000.0 * intervalsMs.length / sum);
    }

    private void send(int rate, int status, int[] data) {
        if (callback == null) {
            return;
        }
        try {
            callback.onHbdData(rate, status, data);
        } catch (RemoteException ignored) {
        }
    }
}
