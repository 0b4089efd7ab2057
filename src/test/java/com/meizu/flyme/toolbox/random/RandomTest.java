/*
 * Robolectric tests of the random screen, a pager with a coin page and a dice page. The first test
 * opens it from the home grid, flips the coin by completing its video by hand, picks five dice,
 * rolls them by tap and by a simulated shake, and reopens the screen to find the count kept. The
 * second opens the dice page under a Traditional Chinese locale and checks the split total and its
 * spoken form. Helpers find each page through the pager and fragment manager, read each die by
 * comparing its bitmap with the six face drawables, and reach the dice fragment's sound pool by
 * reflection.
 */
package com.meizu.flyme.toolbox.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.CoinVideoActivity;
import com.meizu.flyme.toolbox.host.Launcher;
import com.meizu.flyme.toolbox.host.RandomHost;
import com.meizu.flyme.toolbox.host.Waits;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import app.dice.CoinFlipFragment;
import app.dice.DiceFragment;
import app.video.CoinVideoView;

/** Real graphics: Robolectric marks windows visible only then, and a GIF animates only in a visible window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RandomTest {
    /**
     * Face drawables in pip order, so index + 1 is a die's value in face().
     */
    private static final int[] FACES = {R.drawable.dice_one, R.drawable.dice_two, R.drawable.dice_three,
            R.drawable.dice_four, R.drawable.dice_five, R.drawable.dice_six};

    @Before
    public void setUp() {
        // Turns accessibility on and adds an accelerometer before each test, ahead of any activity
        // being created, so both are in place when the screen starts.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        RandomHost.addAccelerometer();
    }

    @Test
    public void flipsTheCoinAndRollsTheChosenDiceByTapAndShakeKeepingTheCount() {
        // Consent is given first, and the activity is built from the intent the home grid's click
        // produces, then taken through setup.
        Launcher.giveConsent();
        ActivityController<CoinVideoActivity> screen = Robolectric.buildActivity(CoinVideoActivity.class,
                Launcher.clickGridItem(Launcher.home(), Launcher.RANDOM)).setup();
        CoinVideoActivity random = screen.get();

        // the coin: a tap plays heads' or tails' video, whose end announces the side
        View coin = page(random, 0);
        CoinVideoView video = (CoinVideoView) ((ViewGroup) coin.findViewById(R.id.rootGroup)).getChildAt(0);
        // Before any tap, the video URI ends in a fixed resource id.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/2131886081"));
        coin.findViewById(R.id.empty_view).performClick();
        ShadowVideoView played = shadowOf(video);
        // The side is random, so the test learns it from which of the two videos was set.
        boolean heads = played.getVideoURIString().endsWith("/" + R.raw.coin_init_a);
        assertTrue(heads || played.getVideoURIString().endsWith("/" + R.raw.coin_init_b));
        assertEquals(ShadowVideoView.START, played.getCurrentVideoState());
        // The completion callback is called by hand with a null player; the content description
        // then names the side played, the front text for coin_init_a.
        played.getOnCompletionListener().onCompletion(null);
        assertEquals(random.getString(heads ? R.string.coin_result_front_text : R.string.coin_result_back_text),
                video.getContentDescription());

        // the dice: choose 5, then roll by a tap and by a shake
        ((TabLayout) random.findViewById(R.id.random_tabs)).getTabAt(1).select();
        // Idles so the pager settles on the dice page, which page() then asserts.
        shadowOf(Looper.getMainLooper()).idle();
        View dice = page(random, 1);
        choose(dice, 5);
        dice.findViewById(R.id.dice_container).performClick();
        // Waits for the roll's total, then checks that five visible faces sum to it.
        assertShows(dice, 5);
        // The sound is checked on the fragment's own pool, read by reflection.
        assertTrue(shadowOf(soundPool(random)).wasResourcePlayed(R.raw.dice_sound));
        ((TextView) dice.findViewById(R.id.totalNum)).setText("");
        RandomHost.shake();
        assertShows(dice, 5);

        // the count outlives the screen
        screen.pause().stop().destroy();
        CoinVideoActivity again = Launcher.open(new Intent(random, CoinVideoActivity.class).putExtra("selected_tab", 1));
        View diceAgain = page(again, 1);
        assertEquals("5", ((TextView) diceAgain.findViewById(R.id.selector_button)).getText().toString());
        diceAgain.findViewById(R.id.dice_container).performClick();
        assertShows(diceAgain, 5);
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void chineseShowsTheDigitsBesideTheUnitAndAnnouncesTheWholeTotal() {
        // No consent or grid click here; the intent opens straight on the dice tab, whose starting
        // count is three.
        CoinVideoActivity random = Robolectric.buildActivity(CoinVideoActivity.class,
                new Intent().putExtra("selected_tab", 1)).setup().get();
        View dice = page(random, 1);
        dice.findViewById(R.id.dice_container).performClick();
        View total = dice.findViewById(R.id.totalNumChinese);
        // The Chinese total appears only after the roll ends; Waits.until returns whether the
        // condition was met instead of throwing.
        assertTrue(Waits.until(() -> total.getVisibility() == View.VISIBLE));
        int sum = sumOfFaces(dice, 3);
        assertEquals(String.valueOf(sum), ((TextView) dice.findViewById(R.id.totalNumber)).getText().toString());
        // The visible unit is the traditional character after a space, while the description wraps
        // the sum, for example 共11点 for a sum of 11.
        assertEquals(" 點", ((TextView) dice.findViewById(R.id.point)).getText().toString());
        assertEquals("共" + sum + "点", total.getContentDescription());
    }

    private static View page(CoinVideoActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.random_pager);
        // Asserting the current item makes every page lookup also check which tab is selected.
        assertEquals(position, pager.getCurrentItem());
        return fragment(activity, position == 0 ? CoinFlipFragment.class : DiceFragment.class).getView();
    }

    private static Fragment fragment(CoinVideoActivity activity, Class<? extends Fragment> type) {
        // Returns the first fragment of the requested class among the activity's own fragments,
        // which is where both pages are found.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /** Opens the selector, taps the count, and lets the selector close again. */
    private static void choose(View dice, int count) {
        // Each half-second idle lets the selector open or close before the next step.
        dice.findViewById(R.id.selector_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((ViewGroup) dice.findViewById(R.id.selector_group)).getChildAt(count - 1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits for the roll to end, then checks that count faces show and "Total: " gives their sum. */
    private static void assertShows(View dice, int count) {
        TextView total = dice.findViewById(R.id.totalNum);
        // The total must be visible and non-empty; after a clear, this waits for the new roll.
        assertTrue(Waits.until(() -> total.getVisibility() == View.VISIBLE && total.length() > 0));
        assertEquals("Total: " + sumOfFaces(dice, count), total.getText().toString());
    }

    /** The faces of the shown dice; the cells each count uses are those DiceFragment fills. */
    private static int sumOfFaces(View dice, int count) {
        // All six cells are scanned; isShown also needs every ancestor visible, so a cell inside a
        // hidden container counts as not shown.
        int[] cells = {R.id.dice_cell_1, R.id.dice_cell_2, R.id.dice_cell_3, R.id.dice_cell_4, R.id.dice_cell_5, R.id.dice_cell_6};
        List<Integer> shown = new ArrayList<>();
        int sum = 0;
        for (int cell : cells) {
            ViewGroup view = dice.findViewById(cell);
            if (view.isShown()) {
                shown.add(cell);
                sum += face((ImageView) view.getChildAt(0));
            }
        }
        // Exactly count cells must show, and each cell's first child is its die image.
        assertEquals(count, shown.size());
        return sum;
    }

    private static int face(ImageView die) {
        // The drawable must be a BitmapDrawable; sameAs compares size, config and pixels with each
        // freshly decoded face.
        Bitmap shown = ((BitmapDrawable) die.getDrawable()).getBitmap();
        for (int i = 0; i < FACES.length; i++) {
            if (shown.sameAs(BitmapFactory.decodeResource(die.getResources(), FACES[i]))) {
                return i + 1;
            }
        }
        throw new AssertionError("no face shown");
    }

    private static SoundPool soundPool(CoinVideoActivity activity) {
        try {
            Fragment dice = fragment(activity, DiceFragment.class);
            // getDeclaredField searches only the runtime class itself, not its superclasses;
            // setAccessible lets the field be read even if it is not public.
            java.lang.reflect.Field field = dice.getClass().getDeclaredField("soundPool");
            field.setAccessible(true);
            return (SoundPool) field.get(dice);
        } catch (ReflectiveOperationException e) {
            // Lookup failures surface as test failures.
            throw new AssertionError(e);
        }
    }
}
