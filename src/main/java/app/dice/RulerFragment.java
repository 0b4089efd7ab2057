/*
 * Shows the ruler view with a bottom panel of add and clear buttons, plus a menu item that swaps
 * in the protractor page. The host activity's toolbar-visibility callbacks drive the panel: onShow
 * slides it up and fades it in, onHide slides it down and fades it out, and a timer hides it 600
 * ms after the view is built. Show and hide share one animator set, which is cancelled before each
 * new run, and both test for visibility GONE as the hidden state. The orientation listener turns
 * the two buttons with the device; it starts in onStart and as the panel starts showing, and stops
 * in onStop and when hiding ends.
 */
package app.dice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ViewPropertyAnimatorCompatSet;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.core.view.animation.PathInterpolatorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.RulerActivity;
import com.meizu.flyme.toolbox.widget.RulerView;

import app.device.AnalyticsTracker;
import app.device.Interpolators;
import app.device.OrientationListener;
import app.device.OrientationListener.OrientationCallback;
import app.device.SystemBarUtils;

import app.display.DisplayUtils;

import app.theme.ThemeContextHelper;

public class RulerFragment extends Fragment implements RulerActivity.ToolbarVisibleChangeListener, OrientationCallback {
   protected static final Interpolator EXIT_INTERPOLATOR = Interpolators.standardInterpolator;
   /**
    * Cubic Bezier with control points (0, 0.33) and (0, 1). Progress jumps ahead at the start and
    * eases out at the end; it is used for the panel sliding in.
    */
   protected static final Interpolator ENTER_INTERPOLATOR = PathInterpolatorCompat.create(0.0F, 0.33F, 0.0F, 1.0F);
   protected static final Interpolator ALPHA_INTERPOLATOR = Interpolators.emphasizedInterpolator;
   private View addButton;
   private LinearLayout bottomPanel;
   private View clearButton;
   private RulerActivity rulerActivity;
   private RulerView rulerView;
   private ViewPropertyAnimatorCompatSet animatorSet;
   private OrientationListener orientationListener;
   private Handler handler = new Handler();
   /**
    * When the hide animation ends, the panel becomes GONE, which is the state showPanel requires
    * before it animates again. Orientation updates stop while the buttons are out of sight.
    */
   ViewPropertyAnimatorListener hideAnimListener = new ViewPropertyAnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(View view) {
         if(RulerFragment.this.bottomPanel != null) {
            RulerFragment.this.bottomPanel.setVisibility(View.GONE);
         }

         if(RulerFragment.this.orientationListener != null) {
            RulerFragment.this.orientationListener.stopListening();
         }

      }
   };
   ViewPropertyAnimatorListener showAnimListener = new ViewPropertyAnimatorListenerAdapter() {

      @Override
      public void onAnimationEnd(View view) {
      }

      // The panel is made VISIBLE as the show animation starts, so it is drawn while it slides and
      // fades in. Orientation tracking resumes at the same point.
      @Override
      public void onAnimationStart(View view) {
         RulerFragment.this.bottomPanel.setVisibility(View.VISIBLE);
         if(RulerFragment.this.orientationListener != null) {
            RulerFragment.this.orientationListener.startListening(RulerFragment.this);
         }

      }
   };
   /**
    * Hides only while the panel view still exists; onDestroyView nulls it, so a late run does
    * nothing.
    */
   protected Runnable autoHideRunnable = new Runnable() {

      @Override
      public void run() {
         if(RulerFragment.this.bottomPanel != null) {
            RulerFragment.this.hidePanel();
         }

      }
   };

   /**
    * Puts the protractor page in the fragment container and adds it to the back stack, so back
    * returns here. commitAllowingStateLoss lets the commit go through even after state is saved.
    * Nothing happens if the activity is gone or finishing.
    */
   private void openProtractorPage() {
      FragmentActivity activity = this.getActivity();
      if(activity != null && !activity.isFinishing()) {
         FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
         transaction.replace(R.id.fragment_container, new AngleRulerFragment());
         transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
         transaction.addToBackStack(null);
         transaction.commitAllowingStateLoss();
      }
   }

   /**
    * Only orientationZ is used, as a rotation in degrees for both buttons. Each button is
    * null-checked because callbacks may come before the view is built.
    */
   @Override
   public void onOrientationChanged(float orientationY, float orientationZ) {
      if(this.addButton != null) {
         this.addButton.setRotation(orientationZ);
      }

      if(this.clearButton != null) {
         this.clearButton.setRotation(orientationZ);
      }
   }

   // Hides the bottom panel shortly after it has been shown.
   public void scheduleAutoHide() {
      // Removing first keeps a single pending hide. Calling twice within 600 ms restarts the delay
      // instead of queuing two hides.
      try {
         this.handler.removeCallbacks(this.autoHideRunnable);
         this.handler.postDelayed(this.autoHideRunnable, 600L);
      } catch (Exception e) {
         ;
      }

   }

   protected void trackEvent(String eventName) {
      AnalyticsTracker.getInstance(this.rulerActivity.getApplication()).trackEvent(eventName, "page_ruler", null);
   }

   /**
    * Multiplies by the display density and truncates: at density 2.625, 12 dp is 31.5 and returns
    * 31.
    */
   public int dpToPx(int dp) {
      return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
   }

   @SuppressLint("RestrictedApi")
   public void hidePanel() {
      // Acts only while the activity is running and reports that it may change the toolbar and
      // navigation bar. The cast requires the host to be a RulerActivity.
      RulerActivity activity = (RulerActivity) this.getActivity();
      if(activity != null && !activity.isFinishing() && activity.canProcessToolbarNavigationBar()) {
         // Stops a show still in progress so the two animations do not fight over translation and
         // alpha.
         if(this.animatorSet != null) {
            this.animatorSet.cancel();
         }

         // Only a visible panel is hidden. It slides down by its own height while it fades to 0
         // over 250 ms, so a 200 px panel ends at translationY 200, just below its resting place.
         if(this.bottomPanel.getVisibility() == View.VISIBLE) {
            float targetHeight = this.bottomPanel.getHeight();
            ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
            ViewPropertyAnimatorCompat translationYAnim = ViewCompat.animate(this.bottomPanel).translationY(targetHeight);
            translationYAnim.setInterpolator(EXIT_INTERPOLATOR);
            animatorSet.play(translationYAnim);
            ViewPropertyAnimatorCompat alphaAnim = ViewCompat.animate(this.bottomPanel).alpha(0.0F);
            alphaAnim.setInterpolator(ALPHA_INTERPOLATOR);
            animatorSet.play(alphaAnim);
            animatorSet.setDuration(250L);
            animatorSet.setListener(this.hideAnimListener);
            animatorSet.start();
            this.animatorSet = animatorSet;
         }

      }
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
   }

   @Override
   public void onConfigurationChanged(@NonNull Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // The screen size goes to the ruler only outside the window mode, while the scale is
      // recomputed from the window height in both cases.
      boolean isMzWindowMode = DisplayUtils.isMzWindowMode(this.getResources().getConfiguration());
      if(this.rulerActivity != null) {
         Size screenSize = DisplayUtils.getWindowSize(this.rulerActivity);
         if(!isMzWindowMode && this.rulerView != null) {
            this.rulerView.setScreenSize(screenSize);
         }

         if(this.rulerView != null) {
            this.rulerView.updateScale(screenSize.getHeight(), isMzWindowMode);
         }
      }

   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setHasOptionsMenu(true);
      // The host must be a RulerActivity or the cast fails; the title, orientation listener and
      // analytics all use this reference.
      this.rulerActivity = (RulerActivity) this.getActivity();
      this.rulerActivity.setTitle(R.string.ruler);
      this.orientationListener = new OrientationListener(this.rulerActivity);
      AnalyticsTracker.getInstance(this.rulerActivity.getApplicationContext()).onPageStart("page_ruler");
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
      menuInflater.inflate(R.menu.menu_switch_angle, menu);
      MenuItem item = menu.findItem(R.id.action_angle);
      SpannableString s = new SpannableString(item.getTitle());
      s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
      item.setTitle(s);
      super.onCreateOptionsMenu(menu, menuInflater);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflates through a themed context built from the activity instead of the given inflater,
      // so the layout takes that theme.
      View view = LayoutInflater.from(ThemeContextHelper.createThemedContext(this.rulerActivity, false, true)).inflate(R.layout.fragment_ruler, container, false);
      this.rulerView = view.findViewById(R.id.rulerView);
      this.addButton = view.findViewById(flyme.support.v7.R.id.add);
      this.bottomPanel = view.findViewById(R.id.bottom_panel);
      // The panel keeps 12 dp above and below the buttons, and the navigation bar height is added
      // at the bottom when a bar exists. At density 3 with a 48 px bar, the bottom padding is 36 +
      // 48 = 84 px.
      if(SystemBarUtils.hasNavigationBar(this.rulerActivity)) {
         this.bottomPanel.setBackgroundColor(Color.BLACK);
         this.bottomPanel.setPadding(0, this.dpToPx(12), 0, dpToPx(12) + SystemBarUtils.getNavigationBarHeight(this.rulerActivity));
      } else {
         this.bottomPanel.setBackgroundColor(Color.BLACK);
         this.bottomPanel.setPadding(0, this.dpToPx(12), 0, dpToPx(12));
      }

      this.addButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            RulerFragment.this.trackEvent("ruler_plus_click");
            RulerFragment.this.rulerView.scrollToPosition();
         }
      });
      this.clearButton = view.findViewById(R.id.clear);
      this.clearButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            RulerFragment.this.trackEvent("ruler_clean_click");
            RulerFragment.this.rulerView.resetPosition();
         }
      });
      // Registers for toolbar visibility changes, which call onShow and onHide. It then starts the
      // 600 ms auto-hide so the panel leaves shortly after the page opens.
      this.rulerActivity.addToolbarVisibleChangeListener(this);
      scheduleAutoHide();
      return view;
   }

   @Override
   public void onDestroy() {
      AnalyticsTracker.getInstance(this.rulerActivity.getApplicationContext()).onPageStop("page_ruler");
      super.onDestroy();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Passes null to the activity's listener registration. It drops the panel so the queued
      // auto-hide and the hide listener skip it.
      this.rulerActivity.addToolbarVisibleChangeListener(null);
      this.bottomPanel = null;
   }

   @Override
   public void onDetach() {
      super.onDetach();
   }

   @Override
   public void onHide() {
      this.hidePanel();
      this.rulerView.requestFocus();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if(item.getItemId() == R.id.action_angle) {
         this.trackEvent("ruler_protractor_click");
         this.openProtractorPage();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      if(this.handler != null) {
         // Drops everything queued on the handler, including a pending auto-hide, so nothing fires
         // while paused.
         this.handler.removeCallbacksAndMessages(null);
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      if(this.rulerActivity != null) {
         this.rulerActivity.setTitle(R.string.ruler);
      }

   }

   @Override
   public void onShow() {
      this.showPanel();
   }

   @Override
   public void onStart() {
      super.onStart();
      this.orientationListener.startListening(this);
   }

   @Override
   public void onStop() {
      super.onStop();
      this.orientationListener.stopListening();
   }

   @SuppressLint("RestrictedApi")
   public void showPanel() {
      RulerActivity activity = (RulerActivity) this.getActivity();
      if(activity != null && !activity.isFinishing() && activity.canProcessToolbarNavigationBar()) {
         if(this.animatorSet != null) {
            this.animatorSet.cancel();
         }

         // Only a GONE panel, as the hide listener leaves it, is shown. It is first placed one
         // panel height below and made fully transparent, then slides to 0 and fades to 1 over 250
         // ms.
         if(this.bottomPanel.getVisibility() == View.GONE) {
            float targetHeight = this.bottomPanel.getHeight();
            ViewCompat.setTranslationY(this.bottomPanel, targetHeight);
            ViewCompat.setAlpha(this.bottomPanel, 0.0F);
            ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
            ViewPropertyAnimatorCompat translationYAnim = ViewCompat.animate(this.bottomPanel).translationY(0.0F);
            translationYAnim.setInterpolator(ENTER_INTERPOLATOR);
            animatorSet.play(translationYAnim);
            ViewPropertyAnimatorCompat alphaAnim = ViewCompat.animate(this.bottomPanel).alpha(1.0F);
            alphaAnim.setInterpolator(ALPHA_INTERPOLATOR);
            animatorSet.play(alphaAnim);
            animatorSet.setDuration(250L);
            animatorSet.setListener(this.showAnimListener);
            animatorSet.start();
            this.animatorSet = animatorSet;
         }

      }
   }
}
