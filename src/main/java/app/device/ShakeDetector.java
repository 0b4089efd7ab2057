/*
 * Turns raw accelerometer events into shake callbacks. Each event is marked strong when its
 * acceleration magnitude exceeds the threshold and is appended to a SampleWindow that drops
 * samples older than half a second. Once the window spans at least a quarter second and about
 * three quarters of its samples are strong, the window is cleared and onShake fires. Samples are
 * linked in a list and recycled through SamplePool, so steady events reuse old samples. Events
 * arrive only between register and unregister.
 */
package app.device;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
    private final ShakeListener listener;
    private final SampleWindow window;
    private Sensor accelerometer;
    private SensorManager sensorManager;
    /**
     * In m/s² and compared squared, so 13 means a squared magnitude above 169.
     */
    private int shakeThreshold;

    public ShakeDetector(ShakeListener shakeListener) {
        this.shakeThreshold = 13;
        this.window = new SampleWindow();
        this.listener = shakeListener;
    }

    private boolean isAboveThreshold(SensorEvent sensorEvent) {
        float[] values = sensorEvent.values;
        // The squared comparison avoids a square root: gravity alone gives about 96, which stays
        // below 169, while (10, 9, 0) gives 181 and counts as strong.
        return ((double) ((((values[0] * values[0]) + (values[1] * values[1])) + (values[2] * values[2])))) > ((double) (this.shakeThreshold * this.shakeThreshold));
    }

    public boolean register(SensorManager sensorManager) {
        // When a sensor is already registered, returns true without registering again, so repeated
        // calls add no listeners.
        if (this.accelerometer != null) {
            return true;
        }
        // Type 1 is Sensor.TYPE_ACCELEROMETER; it is null when the device has none, and then
        // nothing is registered and false is returned.
        this.accelerometer = sensorManager.getDefaultSensor(1);
        if (this.accelerometer != null) {
            this.sensorManager = sensorManager;

            int sampleRate;
            if (DeviceUtils.isModelM2531()){
                sampleRate = SensorManager.SENSOR_DELAY_GAME;

            }else{
                sampleRate = SensorManager.SENSOR_DELAY_FASTEST;
            }
            sensorManager.registerListener(this, this.accelerometer, sampleRate);
        }
        return this.accelerometer != null;
    }

    public void unregister() {
        if (this.accelerometer != null) {
            // Emptied so samples from this session cannot combine with the next session's samples
            // into a false shake.
            this.window.clear();
            this.sensorManager.unregisterListener(this, this.accelerometer);
            this.sensorManager = null;
            this.accelerometer = null;
        }
    }

    @Override // android.hardware.SensorEventListener
    public void onSensorChanged(SensorEvent sensorEvent) {
        boolean isAbove = isAboveThreshold(sensorEvent);
        long nanoTime = sensorEvent.timestamp;
        this.window.addSample(nanoTime, isAbove);
        if (this.window.isShaking()) {
            // Clearing before the callback makes one burst fire once; another shake needs a fresh
            // quarter second of mostly strong samples.
            this.window.clear();
            this.listener.onShake();
        }
    }

    @Override // android.hardware.SensorEventListener
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Free list of Samples linked through next: obtain pops the head or allocates when the list is
     * empty, release pushes, and the pool never shrinks.
     */
    static class SamplePool {

        private Sample head;


        Sample obtain() {
            Sample sample = this.head;
            if (sample == null) {
                return new Sample();
            }
            this.head = sample.next;
            return sample;
        }

        void release(Sample sample) {
            sample.next = this.head;
            this.head = sample;
        }
    }

    static class Sample {
        boolean isShake;
        Sample next;
        long timestamp;

        Sample() {
        }
    }

    static class SampleWindow {
        private final SamplePool pool = new SamplePool();
        private int count;
        private Sample first;
        private Sample last;
        private int shakeCount;

        SampleWindow() {
        }

        void addSample(long timestamp, boolean isShake) {
            // keep roughly the last half second of samples
            trimOld(timestamp - 500000000L);
            // Pooled samples keep stale fields, so all three are overwritten before the sample is
            // linked at the tail.
            Sample obtain = this.pool.obtain();
            obtain.timestamp = timestamp;
            obtain.isShake = isShake;
            obtain.next = null;

            Sample sample = this.last;
            if (sample != null) {
                sample.next = obtain;
            }
            this.last = obtain;
            if (this.first == null) {
                this.first = obtain;
            }
            this.count++;
            if (isShake) {
                this.shakeCount++;
            }
        }

        void clear() {


            while (true) {
                Sample sample = this.first;
                if (sample != null) {
                    this.first = sample.next;
                    this.pool.release(sample);
                } else {
                    this.last = null;
                    this.count = 0;
                    this.shakeCount = 0;
                    return;
                }
            }
        }

        boolean isShaking() {
            Sample sample = this.last;
            // Needs at least 250 ms between first and last sample and shakeCount of at least
            // (count>>1)+(count>>2), roughly three quarters; for 10 samples that is 5+2=7 strong
            // samples.
            if (sample == null || this.first == null || ((sample.timestamp - this.first.timestamp) < 250000000 || this.shakeCount < (this.count >> 1) + (this.count >> 2))) {
                return false;
            }
            return true;
        }

        void trimOld(long cutoff) {


            // Trims only while four or more samples are held, so up to three samples survive
            // however old they are. Samples are in time order, so the first one inside the cutoff
            // ends the loop.
            while (this.count >= 4) {
                Sample sample = this.first;

                // Comparing by subtraction stays correct even if the nanosecond values wrap; a
                // sample exactly at the cutoff is kept.
                if (sample == null || cutoff - sample.timestamp <= 0) {
                    return;
                }
                if (sample.isShake) {
                    this.shakeCount--;
                }
                this.count--;
                this.first = sample.next;
                if (this.first == null) {
                    this.last = null;
                }
                this.pool.release(sample);
            }
        }
    }

    /**
     * Invoked on the thread that delivers sensor events, once for each detected shake.
     */
    public interface ShakeListener {
        void onShake();
    }
}
