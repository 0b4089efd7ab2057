/*
 * Measures the surrounding sound level in decibels from the microphone and shows the current,
 * lowest and highest readings. On resume it checks the record-audio permission. If the helper
 * approves, startRecorder starts a background thread that sets up and starts a MediaRecorder under
 * mLock. That thread then hands off to the UI thread, which reads the peak amplitude every 400 ms,
 * converts it to decibels and animates the dial toward it. stopRecord runs on stop and before each
 * new start, and tears the recorder down under the same lock; the panel and reading are sized as
 * fractions of the real screen height on create and on each configuration change.
 */
package com.meizu.flyme.toolbox.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.widget.DecibelView;

import app.device.AnalyticsTracker;
import app.device.DeviceUtils;
import app.device.PermissionHelper;
import app.device.SystemBarUtils;
import app.device.WindowUtils;

import app.display.DisplayUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class DecibelActivity extends FuncBaseActivity {
	TextView mDecibelTv,
			 minText,
			 maxText;
	private String filePath;
	private File mTmpRecordingFile;
	MediaRecorder mMediaRecorder;
	DecibelView decibelView;
	private WeakReference<DecibelActivity> mWeakReference;
	/**
	 * Last computed reading, rounded to a whole decibel; it is static, so every instance of the
	 * activity shares it.
	 */
	static double db;
	private Thread mThread;
    private View mDecibelTipView;
    private FrameLayout.LayoutParams mDecibelTipViewLayoutParams;
    private FrameLayout.LayoutParams mDecibelTvLayoutParams;
    private static final String TAG = "DecibelActivity";
    /**
     * Caps a recording session at one hour (60 × 60 × 1000 ms), passed to setMaxDuration.
     */
    public static final int MAX_LENGTH = 60 * 60 * 1000;// 最大录音时长1000*60*60;
    private static final int PERMISSIONS_REQUEST_CODE = 100;

    private final String[] mPermissions = {
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Guards mMediaRecorder so that setup on the recorder thread and teardown in stopRecord never
     * overlap.
     */
    private final Object mLock = new Object();
    private float mLastMotionX, mLastMotionY;
    private boolean mShouldAnim = true;

    private PermissionHelper mPermissionHelper;
    /**
     * Real full-screen height in pixels, read once in onChildCreate and used as the base for every
     * layout fraction.
     */
    private int mScreeHeight;

	@Override
	public String getClassName() {
		return DecibelActivity.class.getName();
	}

	@Override
	protected void onChildCreate(Bundle savedInstanceState) {
        mPageName = "page_DBmeter";
		setContentView(R.layout.activity_decibel);
        setTitle(R.string.decibel);
        if(getSupportActionBar() != null)
           getSupportActionBar().setTitle(R.string.decibel); 
		mDecibelTv = findViewById(R.id.decibel);
		mDecibelTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                AnalyticsTracker.getInstance(DecibelActivity.this).trackEvent("DBmeter_standard_click", "page_DBmeter", null);
				Intent intent = new Intent();
				intent.setClass(DecibelActivity.this, DecibelLevelActivity.class);
				intent.putExtra("start_from_home", true);
				startActivity(intent);
			}
		});
		decibelView = findViewById(R.id.decibel_view);
		minText = findViewById(R.id.decibel_min);
		maxText = findViewById(R.id.decibel_max);

        // Output target below Android Q; on Q and later the recorder writes to a cache file
        // instead.
        filePath = "/dev/null";

        mPermissionHelper = new PermissionHelper()
                .setRationaleTitle(getString(R.string.permission_request_title, getString(R.string.permission_record)))
                .setRationaleMessage(getString(R.string.flyme_internal_app_permission_record_audio_text));
        mDecibelTipView = findViewById(R.id.decibelInfo);
        mDecibelTipViewLayoutParams = (FrameLayout.LayoutParams) mDecibelTipView.getLayoutParams();
        mDecibelTvLayoutParams = (FrameLayout.LayoutParams) mDecibelTv.getLayoutParams();
        mScreeHeight = WindowUtils.getRealScreenHeight(getApplicationContext());

        // In window mode the tip panel takes 20% of the screen height and the reading sits 5%
        // above the bottom, e.g. 480 px and 120 px on a 2400 px screen; otherwise they take 31.5%
        // and 12%, i.e. 756 px and 288 px.
        if(DisplayUtils.isMzWindowMode(this.getResources().getConfiguration())) {
            myToolbarManager.showStatusBar();
            mDecibelTipViewLayoutParams.height = (int) (mScreeHeight * 0.2f);
            mDecibelTvLayoutParams.bottomMargin = (int) (mScreeHeight * 0.05f);
            // Model M2582 with a navigation bar taller than 100 px gets 50 extra px on both
            // values.
            if(isM2582Navigation3Button()) {
                mDecibelTipViewLayoutParams.height += 50;
                mDecibelTvLayoutParams.bottomMargin += 50;
            }
            mDecibelTipView.setLayoutParams(mDecibelTipViewLayoutParams);
            mDecibelTv.setLayoutParams(mDecibelTvLayoutParams);
        } else {
            mDecibelTipViewLayoutParams.height = (int) (mScreeHeight * 0.315f);
            mDecibelTipView.setLayoutParams(mDecibelTipViewLayoutParams);

            mDecibelTvLayoutParams.bottomMargin = (int) (mScreeHeight * 0.12f);
            mDecibelTv.setLayoutParams(mDecibelTvLayoutParams);
        }

        autoHideTitleBar();
	}

	private boolean isM2582Navigation3Button() {
        return DeviceUtils.isModelM2582() && (SystemBarUtils.getNavigationBarHeight(this) > 100);
    }

	/**
	 * Peak amplitude since the previous call, as reported by MediaRecorder; a read error yields 0
	 * and a missing recorder yields 5.
	 */
	public float getMaxAmplitude() {
		if (mMediaRecorder != null) {
			try {
				return mMediaRecorder.getMaxAmplitude();
			} catch (IllegalArgumentException | IllegalStateException ex) {
                Log.e(TAG, "getMaxAmplitude error");
                return 0;
            }
		} else {
			return 5;
		}
	}

	public void stopRecord() {
        // Interrupting before taking the lock lets a recorder thread that has not yet entered its
        // synchronized block return without building a recorder.
        if (mThread != null) {
            mThread.interrupt();
        }
        try {
            synchronized (mLock) {
                if(mMediaRecorder == null) {
                    return;
                }
                // After release the instance cannot be reused, so the field is cleared below and
                // the next start creates a new recorder.
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                mMediaRecorder.release();

                if (mThread != null) {
                    mThread.interrupt();
                }

                // Removes the temporary cache file written on Android Q and later.
                if (mTmpRecordingFile != null && mTmpRecordingFile.exists()) {
                    mTmpRecordingFile.delete();
                }

                mMediaRecorder = null;
            }
        } catch (Exception e) {
            // If stop throws, for example on a recorder that never started, the recorder is still
            // released and dropped so the next start begins fresh.
            try {
                mMediaRecorder.release();
            } catch (Exception ignored) {
            }
            mMediaRecorder = null;
        }
	}

    /**
     * Starts recording only when the helper's requestPermissions call returns true; otherwise the
     * outcome arrives in onRequestPermissionsResult.
     */
    private void checkPermissionAndRecord() {
        if (mPermissionHelper != null && mPermissionHelper.requestPermissions(this, mPermissions, PERMISSIONS_REQUEST_CODE)) {
            startRecorder();
        }
    }

	@Override
	protected void onChildStop() {
		// Releases the microphone whenever the screen is left; onChildResume starts it again.
		stopRecord();
	}

    @Override
    protected void onChildPause() {
        if(mPermissionHelper != null) {
            mPermissionHelper.dismissRationale();
        }
    }

	@Override
	protected void onChildResume() {
        checkPermissionAndRecord();
	}

	@Override
	protected void onChildDestroy() {
		Handler mHandler = new Handler();
		mHandler.removeCallbacks(update);
		// Resets the dial's min and max markers to 0.
		decibelView.setMaxValue(0);
		decibelView.setMinValue(0);
	}

	/**
	 * Reading from the previous poll, used as the start value of the next animation.
	 */
	double lastDb = 0;
	Handler handler = new Handler();
	Runnable update = new Runnable() {

		@Override
		public void run() {
			updateMicStatus();
		}
	};
	/**
	 * Reference amplitude for the decibel formula; with 1, the result is 20·log10 of the raw
	 * amplitude.
	 */
	private int BASE = 1;
	private int maxValue;
	private int minValue = 0;
	/**
	 * Becomes true when the first animation ends; before that, min and max are not tracked.
	 */
	boolean mValueInitialized = false;

	/**
	 * Amplitude 1000 gives 20 × log10(1000) = 60 dB, and 32767 gives about 90.3, rounded to 90.
	 * Ratios of 1 or less (amplitude 0 or 1) are skipped. The next poll is still scheduled while
	 * the recorder exists, so the loop ends once stopRecord clears it.
	 */
	private void updateMicStatus() {
		if (mMediaRecorder != null) {
			double ratio = (double) getMaxAmplitude() / BASE;
			if (ratio > 1) {
				db = 20 * (float)Math.log10(ratio);
				db = Math.round(db);
				// The first reading seeds minValue, since 0 would otherwise stay below every later
				// reading.
				if(minValue == 0) {
				    minValue = (int)db;
                }
				setAnimator((int)db, (int)lastDb);
				lastDb = db;
			}
			handler.postDelayed(update, 400);
		}
	}

    /**
     * Animates the dial from the previous reading to the new one over 350 ms, shorter than the 400
     * ms poll interval, so one animation normally ends before the next begins.
     */
    private void setAnimator(final int newDb, int lastDb) {
        ValueAnimator animator = ValueAnimator.ofFloat(lastDb, newDb);
        animator.setDuration(350);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float current = (Float) animation.getAnimatedValue();
                int value = ((int) current);
                // Every intermediate frame can widen the range, so min and max follow the animated
                // path, not just the endpoints.
                if(mValueInitialized) {
                    if(value > maxValue) {
                        maxValue = value;
                        decibelView.setMaxValue(maxValue);
                        maxText.setText(String.valueOf(maxValue));
						maxText.setContentDescription(maxValue + " dB");
                    }
                    if(value < minValue) {
                        minValue = value;
                        decibelView.setMinValue(minValue);
                        minText.setText(String.valueOf(minValue));
						minText.setContentDescription(minValue + " dB");
                    }
                }
                decibelView.setCurrentDB(current);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The first animation to end fixes both min and max at its target, e.g. 60 dB, and
                // turns on range tracking for later frames.
                if (!mValueInitialized) {
                    mValueInitialized = true;
                    maxValue = minValue = newDb;
                    minText.setText(String.valueOf(minValue));
					minText.setContentDescription(minValue + " dB");
                    maxText.setText(String.valueOf(maxValue));
					maxText.setContentDescription(maxValue + " dB");
                    decibelView.setMinValue(newDb);
                    decibelView.setMaxValue(newDb);
                    decibelView.invalidate();
                }
            }
        });
		animator.start();
	}

    private final Runnable mRecorderRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized (mLock) {
                    // stopRecord may have interrupted this thread before it got the lock; in that
                    // case no recorder is built.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    if (mMediaRecorder == null) {
                        mMediaRecorder = new MediaRecorder();
                    }
                    // MediaRecorder requires the source before the output format, and both before
                    // the encoder, output file and prepare.
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.UNPROCESSED);
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                    // The native output sample rate of the system stream is reused as the encoding
                    // bit rate.
                    int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
                    mMediaRecorder.setAudioEncodingBitRate(sampleRate);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The temporary file is created once and reused; the external cache
                        // directory is preferred, and the internal one is used when it is
                        // unavailable.
                        if (mTmpRecordingFile == null) {
                            File fileDir = getExternalCacheDir();
                            if (fileDir == null) {
                                fileDir = getCacheDir();
                            }

                            mTmpRecordingFile = new File(fileDir, "tmp_media.3gp");
                        }
                        mMediaRecorder.setOutputFile((new File(mTmpRecordingFile, "")));
                    } else {
                        mMediaRecorder.setOutputFile(filePath);
                    }
                    mMediaRecorder.setMaxDuration(MAX_LENGTH);

                    mMediaRecorder.prepare();
                    mMediaRecorder.start();
                }
            } catch (IOException | IllegalStateException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                Log.e(TAG, "mMediaRecorder error");
                ex.printStackTrace();
            }

            // On the UI thread, any pending poll is removed before polling restarts, so repeated
            // starts do not run two poll loops at once.
            try {
                mWeakReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(update);
                        updateMicStatus();
                    }
                });
            }catch (IllegalThreadStateException ex) {
                Log.i(TAG, "call startAmr(File mRecAudioFile) failed!" + ex.getMessage());
            }
        }
    };

    /**
     * Ends any previous session first, then runs recorder setup on a separate thread so that
     * prepare and start stay off the UI thread.
     */
    private void startRecorder() {
        stopRecord();
        // Created once; it lets the recorder thread reach the activity to post back to the UI
        // thread.
        if(mWeakReference == null) {
            mWeakReference = new WeakReference<DecibelActivity>(DecibelActivity.this);
        }
        mThread = new Thread(mRecorderRunnable);
        mThread.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Same sizing as in onChildCreate, using the screen height measured there.
        if(DisplayUtils.isMzWindowMode(this.getResources().getConfiguration())) {
            myToolbarManager.showStatusBar();
            mDecibelTipViewLayoutParams.height = (int) (mScreeHeight * 0.2f);
            mDecibelTvLayoutParams.bottomMargin = (int) (mScreeHeight * 0.05f);
            if(isM2582Navigation3Button()) {
                mDecibelTipViewLayoutParams.height += 50;
                mDecibelTvLayoutParams.bottomMargin += 50;
            }
            mDecibelTipView.setLayoutParams(mDecibelTipViewLayoutParams);
            mDecibelTv.setLayoutParams(mDecibelTvLayoutParams);
        } else {
            mDecibelTipViewLayoutParams.height = (int) (mScreeHeight * 0.315f);
            mDecibelTipView.setLayoutParams(mDecibelTipViewLayoutParams);

            mDecibelTvLayoutParams.bottomMargin = (int) (mScreeHeight * 0.12f);
            mDecibelTv.setLayoutParams(mDecibelTvLayoutParams);
        }
        mDecibelTipView.requestLayout();
        mDecibelTv.requestLayout();

    }

	@Override
	protected boolean handleContentTouch() {
		processToolbar();
		return super.handleContentTouch();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denying the record-audio permission closes the screen.
        if(requestCode == PERMISSIONS_REQUEST_CODE) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else {
                Log.d(TAG, "Decibel request permission failed and finish.");
                finish();
            }
        }
    }

    /**
     * Reschedules mAutoHideControlPanels to run 500 ms later on the calling thread's looper.
     */
    public void autoHideTitleBar() {
        try {
            Handler mHandler = new Handler();
            mHandler.removeCallbacks(mAutoHideControlPanels);
            mHandler.postDelayed(mAutoHideControlPanels, 500);
        } catch (Exception e) {
            Log.e(TAG, "autoHideTitleBar, err -> " + e.getMessage());
        }
    }
}
