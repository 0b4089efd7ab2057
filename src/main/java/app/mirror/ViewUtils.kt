/*
 * Provides extension helpers for the mirror screen. They find a view's host activity, report usage
 * events through it, look up a fragment inside the navigation host and set window brightness.
 */
package app.mirror

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.meizu.flyme.toolbox.activity.FuncBaseActivity
import flyme.support.v7.app.AppCompatActivity

fun View.reportUsage(eventName: String) {
    // Does nothing unless the host activity is a FuncBaseActivity.
    findActivity()?.takeIf { it is FuncBaseActivity }?.let {
        (it as FuncBaseActivity).buildUsageStats(eventName)
    }
}

/**
 * Returns the context only when it is itself an Activity; a wrapped context yields null.
 */
fun View.findActivity(): Activity? {
    return when {
        context == null -> null
        context is Activity -> context as Activity
        else -> null
    }
}

fun <F : Fragment> AppCompatActivity.findFragment(fragmentClass: Class<F>): F? {
    // Requires the first fragment to be a NavHostFragment; first() throws when the list is empty.
    val navFragment = supportFragmentManager.fragments.first() as NavHostFragment
    val children = navFragment.childFragmentManager.fragments
    for (child: Fragment in children) {
        // Matches subclasses as well, and returns the first matching child.
        if (fragmentClass.isAssignableFrom(child.javaClass)) {
            return child as F
        }
    }
    return null
}

fun Activity.setWindowBrightness(brightnessValue: Float) {
    val lattr = window.attributes
    // A value of exactly 0 is raised to 0.01, so the window is never set to zero brightness.
    lattr.screenBrightness = if (brightnessValue == 0.0f) 0.01f else brightnessValue
    window.attributes = lattr
}
