/*
 * Runs a dice-rolling screen of one to six dice, rolled by tapping the dice area or shaking the
 * device. onCreateView inflates the layout, and initViews wires the views, six GIF roll
 * animations, the count selector with its expand and collapse animators, and a sound pool.
 * startRoll swaps every die to its GIF and restarts it. Only the first GIF's completion listener
 * ends the roll: it draws random faces in showResult and shows their sum. The rolling and rollable
 * flags, together with removing the container's click listener, keep a second roll from starting
 * mid-roll. The chosen count is read from preferences in onCreate and written back in onDestroy.
 */
package app.dice;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.PathInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.CoinVideoActivity;
import com.meizu.flyme.toolbox.widget.DiceSelector;

import app.device.AnalyticsTracker;
import app.device.DeviceUtils;
import app.device.ProductUtil;
import app.device.PrefsUtils;
import app.device.ShakeDetector;

import app.display.DisplayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.FixGifImageView;
import pl.droidsonroids.gif.GifDrawable;

public class DiceFragment extends Fragment {
    /**
     * Host activity, cast in onAttach, so a host of any other type fails there with
     * ClassCastException. It is null-checked and isFinishing-checked before use in the touch
     * handler and in showTotal.
     */
    private CoinVideoActivity coinActivity;

    /**
     * Receives the number. In Chinese-language locales it sits inside totalView; otherwise both
     * fields point to the same view (see initTotalViews).
     */
    private TextView totalNumber;
    private TextView tipsView;

    private View rowMiddle, rowBottom;
    private View diceCell1, diceCell2, diceCell3, diceCell4, diceCell5, diceCell6;

    private FixGifImageView diceGif1, diceGif2, diceGif3, diceGif4, diceGif5, diceGif6;
    /**
     * One decoded GIF per die slot, so each can be reset and played on its own. They are recycled
     * in onDestroy and before reloading in initViews.
     */
    private GifDrawable diceAnim1, diceAnim2, diceAnim3, diceAnim4, diceAnim5, diceAnim6;

    private View diceContainer;
    private View totalView;
    private View overlay;
    private DiceSelector selector;

    private View rootView;

    /**
     * Indexed by face value minus one, so a roll of 4 maps to index 3, dice_four.
     */
    private static final int[] diceFaces = {
            R.drawable.dice_one, R.drawable.dice_two, R.drawable.dice_three,
            R.drawable.dice_four, R.drawable.dice_five, R.drawable.dice_six
    };

    private Random random;

    /**
     * Kept in 1 to 6 by the selector. The switches in updateDiceVisibility and showResult do
     * nothing for any other value.
     */
    private int diceCount;
    /**
     * True between onPause and onResume. Only the shake path checks it; taps do not.
     */
    private boolean paused;
    /**
     * Starts true, so onAttach registers the shake detector when no visibility hint has arrived
     * yet.
     */
    private boolean userVisible = true;
    /**
     * True from startRoll until the first GIF's completion is handled. The completion listener
     * returns early when it is false.
     */
    private boolean rolling = false;

    private SensorManager sensorManager;
    private ShakeDetector shakeDetector;

    /**
     * Cleared by startRoll and set again after the result shows. isRollable requires it, so
     * neither a tap nor a shake starts a roll while one is running.
     */
    boolean rollable = true;
    private SoundPool soundPool;

    public DiceFragment() {
        // Three dice until onCreate replaces this with the stored count, whose default is also 3.
        diceCount = 3;
        random = new Random();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        coinActivity = (CoinVideoActivity) getActivity();
        // setUserVisibleHint may run before this point, when the detector is still null, so it
        // only stores the flag; registration then happens here if the page is visible.
        shakeDetector = new ShakeDetector(shakeListener);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (userVisible) {
            shakeDetector.register(sensorManager);
        }

    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        diceCount = readDiceCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onDestroy() {
        soundPool.release();
        if (shakeDetector != null) {
            shakeDetector.unregister();
        }
        super.onDestroy();

        // Persists the current count so that readDiceCount restores it on the next onCreate.
        saveDiceCount();
        // Each GIF is recycled only if it is not recycled already, then nulled so that later null
        // checks skip it.
        if (diceAnim1 != null && !diceAnim1.isRecycled()) {
            diceAnim1.recycle();
            diceAnim1 = null;
        }
        if (diceAnim2 != null && !diceAnim2.isRecycled()) {
            diceAnim2.recycle();
            diceAnim2 = null;
        }
        if (diceAnim3 != null && !diceAnim3.isRecycled()) {
            diceAnim3.recycle();
            diceAnim3 = null;
        }
        if (diceAnim4 != null && !diceAnim4.isRecycled()) {
            diceAnim4.recycle();
            diceAnim4 = null;
        }
        if (diceAnim5 != null && !diceAnim5.isRecycled()) {
            diceAnim5.recycle();
            diceAnim5 = null;
        }
        if (diceAnim6 != null && !diceAnim6.isRecycled()) {
            diceAnim6.recycle();
            diceAnim6 = null;
        }

        if (selector != null) {
            // Stops the animators registered in setupAnimations, which target tipsView and
            // overlay.
            selector.cancelAnimators();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the container rule, because window mode is read from the current
        // configuration.
        updateContainerLayout();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews must run after rootView is assigned, because findView searches rootView.
        rootView = inflater.inflate(R.layout.fragment_dice, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (userVisible) {
            // Logged on every change to visible, so each return to this page logs again.
            AnalyticsTracker.getInstance(getActivity()).trackEvent("randomevent_dice_click", "page_dice", null);
        }
        // Null before onAttach; until then only the flag is kept.
        if (shakeDetector != null) {
            if (isVisibleToUser) {
                shakeDetector.register(sensorManager);
            } else {
                shakeDetector.unregister();
            }
        }
    }

    private void initViews() {
        diceContainer = findView(R.id.dice_container);
        rowMiddle = findView(R.id.row_middle);
        rowBottom = findView(R.id.row_bottom);

        diceCell1 = findView(R.id.dice_cell_1);
        diceCell2 = findView(R.id.dice_cell_2);
        diceCell3 = findView(R.id.dice_cell_3);
        diceCell4 = findView(R.id.dice_cell_4);
        diceCell5 = findView(R.id.dice_cell_5);
        diceCell6 = findView(R.id.dice_cell_6);

        diceGif1 = findView(R.id.gifImageView1);
        diceGif2 = findView(R.id.gifImageView2);
        diceGif3 = findView(R.id.gifImageView3);
        diceGif4 = findView(R.id.gifImageView4);
        diceGif5 = findView(R.id.gifImageView5);
        diceGif6 = findView(R.id.gifImageView6);

        initTotalViews();

        // Applies the stored count to the rows and cells before the first display.
        updateDiceVisibility(diceCount);
        View touchView = findView(R.id.touch_view);
        // A tap first reopens a collapsed selector. Only when the selector is already expanded
        // does the tap go to the activity's processToolbar.
        touchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (coinActivity != null && !coinActivity.isFinishing()) {
                    if (selector != null && !selector.isExpanded()) {
                        selector.expand(false);
                    } else {
                        coinActivity.processToolbar();
                    }
                }
            }
        });

        // onCreateView can run again for the same fragment instance when its view is recreated.
        // Earlier GIFs are therefore recycled before six new ones are decoded from the same
        // resource.
        if (diceAnim1 != null && !diceAnim1.isRecycled()) diceAnim1.recycle();
        if (diceAnim2 != null && !diceAnim2.isRecycled()) diceAnim2.recycle();
        if (diceAnim3 != null && !diceAnim3.isRecycled()) diceAnim3.recycle();
        if (diceAnim4 != null && !diceAnim4.isRecycled()) diceAnim4.recycle();
        if (diceAnim5 != null && !diceAnim5.isRecycled()) diceAnim5.recycle();
        if (diceAnim6 != null && !diceAnim6.isRecycled()) diceAnim6.recycle();
        diceAnim1 = loadGif(getResources(), R.drawable.anim_dice);
        diceAnim2 = loadGif(getResources(), R.drawable.anim_dice);
        diceAnim3 = loadGif(getResources(), R.drawable.anim_dice);
        diceAnim4 = loadGif(getResources(), R.drawable.anim_dice);
        diceAnim5 = loadGif(getResources(), R.drawable.anim_dice);
        diceAnim6 = loadGif(getResources(), R.drawable.anim_dice);

        // All six views take the first GIF's size times density/3. For example, density 2.0 gives
        // a scale of about 0.667, so a 300×300 intrinsic GIF becomes 200×200, with the int cast
        // truncating.
        float scale = getDiceScale();
        int w = (int) (diceAnim1.getIntrinsicWidth() * scale);
        int h = (int) (diceAnim1.getIntrinsicHeight() * scale);
        setViewSize(diceGif1, w, h);
        setViewSize(diceGif2, w, h);
        setViewSize(diceGif3, w, h);
        setViewSize(diceGif4, w, h);
        setViewSize(diceGif5, w, h);
        setViewSize(diceGif6, w, h);

        // Only the first die carries a listener. All six are reset together in startRoll, so its
        // completion stands for the whole roll. The listener draws the faces, re-attaches the
        // container click listener that startRoll removed, and re-enables rolling.
        diceAnim1.addAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationCompleted(int loopNumber) {
                // Completions that arrive outside a roll are ignored, so no result is drawn unless
                // startRoll set the flag.
                if (!rolling) {
                    return;
                }
                rolling = false;
                showResult(diceCount);
                AnalyticsTracker.getInstance(getActivity()).trackEvent("randomevent_dice_end", "page_dice", null);
                diceContainer.setOnClickListener(clickListener);
                rollable = true;
            }
        });

        // default view init.
        diceGif1.setImageResource(R.drawable.dice_one);
        diceGif2.setImageResource(R.drawable.dice_one);
        diceGif3.setImageResource(R.drawable.dice_one);
        diceGif4.setImageResource(R.drawable.dice_one);
        diceGif5.setImageResource(R.drawable.dice_one);
        diceGif6.setImageResource(R.drawable.dice_one);

        // Removed in startRoll and restored by the first GIF's completion listener.
        diceContainer.setOnClickListener(clickListener);

        tipsView = findView(R.id.tips);

        selector = findView(R.id.selector);
        // The selector shows the restored count; its listener writes later choices into diceCount.
        selector.setSelectedValue(diceCount);
        selector.setOnSelectedListener(selectorListener);
        overlay = findView(R.id.overlay);
        setupAnimations();

        //init sound pool.
        if (soundPool != null) soundPool.release();
        // A new pool with room for 10 streams replaces any earlier one. load is asynchronous, so
        // the sample becomes playable only after decoding.
        soundPool = new SoundPool.Builder().setMaxStreams(10).build();
        soundPool.load(getActivity(), R.raw.dice_sound, 1);
        // Needs diceContainer and diceCount, both set above.
        updateContainerLayout();
    }

    private void initTotalViews() {
        // Chinese-language locales use a separate container, totalNumChinese, which holds the
        // number plus a point label.
        if(isChineseLocale(false)){
            totalNumber = findView(R.id.totalNumber);
            totalView = findView(R.id.totalNumChinese);

            TextView point = findView(R.id.point);
            // isChineseLocale(true) is true only for the country of Locale.SIMPLIFIED_CHINESE. For
            // any other country with that language, the label text is replaced with " 點".
            if(!isChineseLocale(true)) {
                point.setText(" 點");
            }

        }
        else{
            totalNumber = findView(R.id.totalNum);
            totalView = totalNumber;
        }
    }

    /**
     * Returns true when the default locale's language equals Locale.PRC's. With isTwLocal, it also
     * requires the country to equal Locale.SIMPLIFIED_CHINESE's. For example, zh_CN gives true for
     * either argument, zh_TW gives true for false and false for true, and en_US gives false.
     */
    public static boolean isChineseLocale(boolean isTwLocal){
        boolean isChinesLocal = false;
        Locale locale = Locale.getDefault();
        if(TextUtils.equals(locale.getLanguage(), Locale.PRC.getLanguage()) ){
            if(isTwLocal) {
                if (TextUtils.equals(locale.getCountry(), Locale.SIMPLIFIED_CHINESE.getCountry())) {
                    isChinesLocal = true;
                }
            }
            else {
                isChinesLocal = true;
            }
        }
        return isChinesLocal;
    }

    private void playSound(){
        // Plays sample id 1 at full volume on both channels, with priority 0, no loop and normal
        // rate 1.0.
        soundPool.play(1, 1, 1, 0, 0, 1);
    }

    // true when no roll is in progress and the selector is expanded
    private boolean isRollable(){
        if(rollable && (selector != null && selector.isExpanded()))
            return true;
        return false;
    }

    private void startRoll(){
        // Both flags are set before anything else. rollable and the container listener come back
        // only in the first GIF's completion callback.
        rolling = true;
        // Hides the previous total so that it is not shown while the dice tumble.
        totalView.setVisibility(View.INVISIBLE);
        playSound();
        rollable = false;

        Map<String, String> map = new HashMap<String, String>();
        map.put("number", String.valueOf(diceCount));
        AnalyticsTracker.getInstance(getActivity()).trackEventWithMap("randomevent_dice_start",
                "page_dice", map, true);
        diceContainer.setOnClickListener(null);

        // The GIFs replace the static face images set by showResult or initViews, and reset then
        // restarts each from its first frame.
        diceGif1.setImageDrawable(diceAnim1);
        diceGif2.setImageDrawable(diceAnim2);
        diceGif3.setImageDrawable(diceAnim3);
        diceGif4.setImageDrawable(diceAnim4);
        diceGif5.setImageDrawable(diceAnim5);
        diceGif6.setImageDrawable(diceAnim6);

        diceAnim1.reset();
        diceAnim2.reset();
        diceAnim3.reset();
        diceAnim4.reset();
        diceAnim5.reset();
        diceAnim6.reset();
    }

    /**
     * A tap on the dice area rolls when isRollable holds. Otherwise it expands a collapsed
     * selector, so the first tap on a collapsed selector only reopens it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isRollable() ) {
                startRoll();
                return;
            }

            // recovery the selector.
            if (selector != null && !selector.isExpanded()) {
                selector.expand(false);
            }
        }
    };

    private void showTotal(int total) {
        // totalView is already made visible in showResult; this return only skips the text and
        // accessibility update.
        if (coinActivity == null || coinActivity.isFinishing()) {
            return;
        }

        // HQ builds show the total in the FlymeNumber typeface.
        if(ProductUtil.isHqChannel()) {
            Log.i("DiceFragment", " , setCount HQ Font");
            Typeface typefaceDdate = Typeface.create("FlymeNumber", Typeface.NORMAL);
            totalNumber.setTypeface(typefaceDdate);
        }

        // Chinese layouts show only the digits, because the surrounding words are separate views.
        // The accessibility event still carries a full phrase built around the total.
        if(isChineseLocale(false)){
            totalNumber.setText(String.valueOf(total));
            coinActivity.sendAccessibilityEvent(totalView,
                    AccessibilityEvent.TYPE_VIEW_SELECTED, "共" + total + "点");
            return;
        }

        // Other locales join the R.string.rolls text with the total into one string, used both for
        // display and for accessibility.
        String totalStr = coinActivity.getString(R.string.rolls) + total;
        totalNumber.setText(totalStr);
        coinActivity.sendAccessibilityEvent(totalView,
                AccessibilityEvent.TYPE_VIEW_SELECTED, totalStr);
    }

    private void updateContainerLayout(){
        // Applies only when DeviceUtils.isModel2181() holds. In window mode with more than one
        // die, the container is anchored below totalNumChinese; otherwise it is centered. For
        // example, one die in window mode stays centered.
        if (DeviceUtils.isModel2181()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) diceContainer.getLayoutParams();
            boolean hasTopView = diceCount > 1;
            boolean isMzWindowMode = DisplayUtils.isMzWindowMode(getResources().getConfiguration());
            if (isMzWindowMode && hasTopView) {
                params.addRule(RelativeLayout.BELOW, R.id.totalNumChinese);
                params.removeRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                params.removeRule(RelativeLayout.BELOW);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
        }
    }

    private void showResult(int total) {
        // total is the dice count, not the sum. Faces are drawn only now, after the animation. For
        // example, a count of 3 with rolls 2, 5 and 6 gives a value of 13 and the images two, five
        // and six.
        int faces[] = new int[total];
        int value = 0;
        for (int i = 0; i < total; i++) {
            int r = rollDie();
            faces[i] = r;
            value += r;
        }
        // The views that receive faces follow the cells updateDiceVisibility shows for each count:
        // 2 dice use views 1 and 3, 3 use 1, 3 and 4, and 5 use 1, 2, 3, 5 and 6. Unused views are
        // reset to dice_one.
        switch (total) {
            case 1:
                diceGif1.setImageResource(diceFaces[faces[0] - 1]);
                diceGif2.setImageResource(R.drawable.dice_one);
                diceGif3.setImageResource(R.drawable.dice_one);
                diceGif4.setImageResource(R.drawable.dice_one);
                diceGif5.setImageResource(R.drawable.dice_one);
                diceGif6.setImageResource(R.drawable.dice_one);
                break;
            case 2:
                diceGif1.setImageResource(diceFaces[faces[0] - 1]);
                diceGif3.setImageResource(diceFaces[faces[1] - 1]);
                diceGif2.setImageResource(R.drawable.dice_one);
                diceGif4.setImageResource(R.drawable.dice_one);
                diceGif5.setImageResource(R.drawable.dice_one);
                diceGif6.setImageResource(R.drawable.dice_one);
                break;
            case 3:
                diceGif1.setImageResource(diceFaces[faces[0] - 1]);
                diceGif3.setImageResource(diceFaces[faces[1] - 1]);
                diceGif4.setImageResource(diceFaces[faces[2] - 1]);
                diceGif2.setImageResource(R.drawable.dice_one);
                diceGif5.setImageResource(R.drawable.dice_one);
                diceGif6.setImageResource(R.drawable.dice_one);
                break;
            case 4:
                diceGif1.setImageResource(diceFaces[faces[0] - 1]);
                diceGif2.setImageResource(diceFaces[faces[1] - 1]);
                diceGif3.setImageResource(diceFaces[faces[2] - 1]);
                diceGif4.setImageResource(diceFaces[faces[3] - 1]);
                diceGif5.setImageResource(R.drawable.dice_one);
                diceGif6.setImageResource(R.drawable.dice_one);
                break;
            case 5:
                diceGif1.setImageResource(diceFaces[faces[0] - 1]);
                diceGif2.setImageResource(diceFaces[faces[1] - 1]);
                diceGif3.setImageResource(diceFaces[faces[2] - 1]);
                diceGif5.setImageResource(diceFaces[faces[3] - 1]);
                diceGif6.setImageResource(diceFaces[faces[4] - 1]);
                diceGif4.setImageResource(R.drawable.dice_one);
                break;
            case 6:
                diceGif1.setImageResource(diceFaces[faces[0] - 1]);
                diceGif2.setImageResource(diceFaces[faces[1] - 1]);
                diceGif3.setImageResource(diceFaces[faces[2] - 1]);
                diceGif4.setImageResource(diceFaces[faces[3] - 1]);
                diceGif5.setImageResource(diceFaces[faces[4] - 1]);
                diceGif6.setImageResource(diceFaces[faces[5] - 1]);
                break;
            default:
                break;
        }
        // Shows the total view again after startRoll hid it.
        totalView.setVisibility(View.VISIBLE);
        showTotal(value);
    }

    private int readDiceCount() {
        // Stored under "dice_count"; 3 is returned when the key is absent.
        return PrefsUtils.getInt(getActivity(), "dice_count", 3);
    }

    private void saveDiceCount() {
        PrefsUtils.putInt(getActivity(), "dice_count", diceCount);
    }

    private void setViewSize(View view, int w, int h) {
        // Mutates the existing layout params, so the view must already carry params from
        // inflation.
        view.getLayoutParams().width = w;
        view.getLayoutParams().height = h;
        view.requestLayout();
    }

    /**
     * The parameter shadows the field. Only the middle and bottom rows and cells 2 to 6 are
     * changed; cell 1 keeps its inflated visibility.
     */
    private void updateDiceVisibility(int diceCount) {
        switch (diceCount) {
            case 1:
                rowMiddle.setVisibility(View.GONE);
                rowBottom.setVisibility(View.GONE);

                diceCell2.setVisibility(View.GONE);
                break;
            case 2:
                rowMiddle.setVisibility(View.VISIBLE);
                rowBottom.setVisibility(View.GONE);

                diceCell2.setVisibility(View.GONE);
                diceCell3.setVisibility(View.VISIBLE);
                diceCell4.setVisibility(View.GONE);
                break;
            case 3:
                rowMiddle.setVisibility(View.VISIBLE);
                rowBottom.setVisibility(View.GONE);

                diceCell2.setVisibility(View.GONE);
                diceCell3.setVisibility(View.VISIBLE);
                diceCell4.setVisibility(View.VISIBLE);
                break;
            case 4:
                rowMiddle.setVisibility(View.VISIBLE);
                rowBottom.setVisibility(View.GONE);

                diceCell2.setVisibility(View.VISIBLE);
                diceCell3.setVisibility(View.VISIBLE);
                diceCell4.setVisibility(View.VISIBLE);
                break;
            case 5:
                rowMiddle.setVisibility(View.VISIBLE);
                rowBottom.setVisibility(View.VISIBLE);

                diceCell2.setVisibility(View.VISIBLE);
                diceCell3.setVisibility(View.VISIBLE);
                diceCell4.setVisibility(View.GONE);
                diceCell5.setVisibility(View.VISIBLE);
                diceCell6.setVisibility(View.VISIBLE);
                break;
            case 6:
                rowMiddle.setVisibility(View.VISIBLE);
                rowBottom.setVisibility(View.VISIBLE);

                diceCell2.setVisibility(View.VISIBLE);
                diceCell3.setVisibility(View.VISIBLE);
                diceCell4.setVisibility(View.VISIBLE);
                diceCell5.setVisibility(View.VISIBLE);
                diceCell6.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Unchecked cast to the type the assignment expects, so a mismatched id fails with
     * ClassCastException at that assignment. Valid only once rootView is set in onCreateView.
     */
    private <T> T findView(int id) {
        return (T) rootView.findViewById(id);
    }

    /**
     * @param res        Resources; unused, the fragment's context resources are read instead.
     * @param resourceId Resource id of the gif, opened as a raw resource.
     * @return Drawable for the given resource, or null if loading fails.
     */
    private GifDrawable loadGif(Resources res, int resourceId) {
        GifDrawable drawable = null;
        try {
            // The raw stream is passed to GifDrawable. An IOException or a missing resource is
            // logged, and null is returned.
            InputStream is = getContext().getResources().openRawResource(resourceId);
            drawable = new GifDrawable(is);
        } catch (IOException | Resources.NotFoundException e) {
            // Log exception.
            Log.e("DiceFragment", "get gif drawable failed", e);
        }
        return drawable;
    }

    private float getDiceScale(){
        // The scale is relative to density 3.0: density 3.0 keeps the intrinsic size, and 4.0
        // enlarges it by a third.
        float scale = getResources().getDisplayMetrics().density /3.0f;
        return scale;
    }

    private DiceSelector.OnSelectedListener selectorListener = new DiceSelector.OnSelectedListener() {
        @Override
        public void onItemSelected(int value) {
            // Logs the chosen number, hides the old total because it no longer matches, and stores
            // the count. Cell visibility changes later, when the overlay fade-out starts.
            Map<String, String> map = new HashMap<String, String>();
            map.put("number", "" + value);
            AnalyticsTracker.getInstance(getActivity()).trackEventWithMap("randomevent_dice_number",
                    "page_dice", map, true);
            totalView.setVisibility(View.INVISIBLE);
            diceCount = value;
        }
    };

    private int rollDie() {
        // nextInt(6) returns 0 to 5, so the result is 1 to 6.
        return random.nextInt(6) % 6 + 1;
    }

    private ShakeDetector.ShakeListener shakeListener = new ShakeDetector.ShakeListener() {
        @Override
        public void onShake() {
            // A shake rolls only when isRollable holds and the fragment is not paused. Unlike a
            // tap, a shake never expands the selector.
            if(isRollable() && !paused ) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("number", String.valueOf(diceCount));
                AnalyticsTracker.getInstance(getActivity()).trackEventWithMap("randomevent_dice_shake",
                        "page_dice", map, true);
                startRoll();
            }
        }
    };

    private void setupAnimations() {
        // The collapse animator hides the tips over 160 ms along a cubic curve with control points
        // (0.16, 0) and (0.2, 1).
        ObjectAnimator tipsFadeOut = ObjectAnimator.ofFloat(tipsView, "alpha", 1f, 0f);
        tipsFadeOut.setDuration(160);
        tipsFadeOut.setInterpolator(new PathInterpolator(0.16f, 0f, 0.2f, 1f));
        selector.addCollapseAnimator(tipsFadeOut);

        // By their delays, if started together, the expand animators run as follows: the overlay
        // fades in from 0 to 160 ms, then the overlay fades out and the tips fade in from 160 to
        // 320 ms.
        ObjectAnimator tipsFadeIn = ObjectAnimator.ofFloat(tipsView, "alpha", 0f, 1f);
        tipsFadeIn.setDuration(160);
        tipsFadeIn.setStartDelay(160);
        tipsFadeIn.setInterpolator(new PathInterpolator(0.16f, 0f, 0.2f, 1f));
        selector.addExpandAnimator(tipsFadeIn);

        ObjectAnimator overlayFadeIn = ObjectAnimator.ofFloat(overlay, "alpha", 0f, 1f);
        overlayFadeIn.setDuration(160);
        selector.addExpandAnimator(overlayFadeIn);

        ObjectAnimator overlayFadeOut = ObjectAnimator.ofFloat(overlay, "alpha", 1f, 0f);
        overlayFadeOut.setDuration(160);
        overlayFadeOut.setStartDelay(160);
        overlayFadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Applies the count chosen in the selector to the dice cells; selectorListener
                // itself only stores it.
                updateDiceVisibility(diceCount);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        selector.addExpandAnimator(overlayFadeOut);

    }

}
