/*
 * Shows a coin flip built from short video clips. An idle clip plays until the user taps, then one
 * of two flip clips is picked at random and played. flipResult records the outcome from the tap
 * until the clip finishes, when the completion listener announces the side for accessibility and
 * re-enables tapping. A still frame taken from the idle clip covers the video view until shortly
 * after the player is prepared. Pausing marks the screen so the next resume resets to the idle
 * clip, and onDestroyView releases the video view and the shared video manager.
 */
package app.dice;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.CoinVideoActivity;

import app.device.AnalyticsTracker;
import app.device.DeviceUtils;

import app.video.CoinVideoManager;
import app.video.CoinVideoView;

import java.util.Random;

public class CoinFlipFragment extends Fragment {
    /**
     * Set in onAttach; touchView calls processToolbar on it.
     */
    private CoinVideoActivity activity;
    private View rootView;
    private RelativeLayout rootGroup;
    private CoinVideoView videoView;
    private View emptyView;
    private View touchView;
    private ImageView placeholderView;
    /**
     * Set by onPause so onResume restarts from the idle clip.
     */
    private boolean isPaused = false;
    // -1 未翻转, 1 反面, 2 正面
    private int flipResult = -1;

    /**
     * Bound to the looper of the thread that constructs the fragment, normally the main thread;
     * the frame extraction thread posts its result through it.
     */
    private Handler handler = new Handler();

    /**
     * Unchecked cast to the caller's target type; requires rootView from onCreateView.
     */
    private <T> T findView(int id) {
        return (T) rootView.findViewById(id);
    }

    /**
     * Fills and centers in rootGroup, for the video view created in code.
     */
    private RelativeLayout.LayoutParams createCenteredParams() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    private void initViews() {
        rootGroup = findView(R.id.rootGroup);
        placeholderView = findView(R.id.placeholder);
        // Frame extraction starts before the video view exists; the frame lands in
        // placeholderView, which resetCoin makes visible.
        loadPlaceholderFrame();
        touchView = findView(R.id.touch_view);
        touchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when there is no live host activity.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.processToolbar();
            }
        });

        emptyView = findView(R.id.empty_view);
        videoView = new CoinVideoView(getContext());
        // Index 0 puts the video first in rootGroup's child order, below the views declared in the
        // layout.
        rootGroup.addView(videoView, 0, createCenteredParams());
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                final CoinVideoActivity activity = (CoinVideoActivity)getActivity();
                if (activity != null && !activity.isFinishing()) {
                    // Only a real flip (1 or 2) is announced. If a clip ends while flipResult is
                    // -1, nothing is announced, but tapping is still re-armed.
                    if (flipResult == 1) {
                        activity.sendAccessibilityEvent(videoView,
                                AccessibilityEvent.TYPE_VIEW_SELECTED,
                                getString(R.string.coin_result_back_text));
                    } else if (flipResult == 2) {
                        activity.sendAccessibilityEvent(videoView,
                                AccessibilityEvent.TYPE_VIEW_SELECTED,
                                getString(R.string.coin_result_front_text));
                    }

                    // flipCoin switched tapping off; it returns only once the clip ends.
                    emptyView.setOnClickListener(clickListener);
                }
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // The still frame is hidden 400 ms after preparation, and only if it is still visible.
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 视频准备好后，更新图片和视频的可见性
                videoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 隐藏图片，显示视频
                        if (placeholderView != null && placeholderView.getVisibility() == View.VISIBLE) {
                            placeholderView.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 400); // 延迟400ms
            }
        });

        resetCoin();
    }

    private void loadPlaceholderFrame() {
        // 1. 创建 URI
        String videoPath = "android.resource://" + getActivity().getPackageName() + "/" + R.raw.coin_idle;
        // The idle clip is addressed as an android.resource URI built from the package name and
        // the raw resource id.
        Uri videoUri = Uri.parse(videoPath);

        // 2. 使用 MediaMetadataRetriever 提取帧
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this.getContext(), videoUri);

        // On this model the frame is taken on the calling thread. Other devices extract it on a
        // new thread and post it back through handler.
        if (DeviceUtils.isModelM2531()) {
            Bitmap firstFrame = retriever.getFrameAtTime();
            // In both branches the retriever is released as soon as the frame is taken, before the
            // bitmap is used.
            releaseRetriever(retriever);
            if (firstFrame != null && placeholderView != null) {
                placeholderView.setImageBitmap(firstFrame);
            }
            return;
        }

        // 3. 提取图片
        new Thread(() -> {
            Bitmap firstFrame = retriever.getFrameAtTime();
            releaseRetriever(retriever);
            // The view update goes back to the handler's thread, and showPlaceholder ignores a
            // null frame.
            handler.post(() -> {
                showPlaceholder(firstFrame);
            });
        }).start();
    }

    /**
     * Release failures are only logged.
     */
    private void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Log.e("CoinFragment", "retriever release failed, " + e.getMessage());
        }
    }

    private void showPlaceholder(Bitmap firstFrame) {
        if (firstFrame != null && placeholderView != null) {
            placeholderView.setImageBitmap(firstFrame);
        }
    }

    private void flipCoin() {
        // show video
        placeholderView.setVisibility(View.INVISIBLE);

        // nextInt(2) gives 0 or 1 with equal chance: 0 maps to 1 (back, clip coin_init_b) and 1
        // maps to 2 (front, coin_init_a), matching the texts announced on completion.
        flipResult = new Random().nextInt(2) == 0 ? 1 : 2;
        String videoPath = "android.resource://" + getActivity().getPackageName() + "/" +
                (flipResult == 1 ? R.raw.coin_init_b : R.raw.coin_init_a);

        videoView.loadVideo(Uri.parse(videoPath), true);
        videoView.start();
        // Clearing the listener blocks another flip until onCompletion sets it again.
        emptyView.setOnClickListener(null);
    }

    private void resetCoin() {
        // Returns to the not-flipped state, showing the still frame again and reloading the idle
        // clip.
        flipResult = -1;
        placeholderView.setVisibility(View.VISIBLE);
        // 初始加载静态视频
        String videoPath = "android.resource://" + getActivity().getPackageName() + "/" + R.raw.coin_idle;
        videoView.setVideoURI(Uri.parse(videoPath));
        videoView.start();
        // Re-arms tapping, which matters when a pause interrupted a flip before its completion.
        emptyView.setOnClickListener(clickListener);
    }

    /**
     * A field initializer, so it exists from construction, before initViews and resetCoin hand it
     * to emptyView.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance(getActivity()).trackEvent("randomevent_flip_coin", "page_flip_coin", null);
                    flipCoin();
                }
            };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Casts the host activity; a host that is not a CoinVideoActivity makes the cast throw.
        activity = (CoinVideoActivity)getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_coin_video, container, false);
        initViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // 确保彻底释放所有媒体资源
        try {
            // Listeners are dropped before the player is released and the view removed.
            videoView.setOnCompletionListener(null);
            videoView.setOnPreparedListener(null);
            videoView.release();
            rootGroup.removeView(videoView);
            videoView = null;

            // The shared CoinVideoManager instance is released too. Any failure in this teardown
            // is logged, and super.onDestroyView still runs.
            CoinVideoManager.getInstance();
            CoinVideoManager.releaseInstance();

            rootGroup = null;
            rootView = null;
        } catch (Exception e) {
            Log.e("CoinFragment", "call videoView release failed, " + e.getMessage());
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses both the local video view and the shared manager.
        videoView.pause();

        isPaused = true;

        CoinVideoManager.getInstance().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a resume that follows a pause resets the coin; the first resume relies on initViews
        // having already called resetCoin.
        if (isPaused) {
            resetCoin();
            isPaused = false;
        }
        // Tracked on every resume, not only the first.
        AnalyticsTracker.getInstance(getActivity()).trackEvent("randomevent_flipcoin_click", "page_flip_coin", null);
    }
}
