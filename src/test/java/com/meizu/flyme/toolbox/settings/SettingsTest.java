/*
 * Drives the settings screen under Robolectric as a user reaches it from the home screen: the
 * shortcut switches, the check-update entry, a virtual-machine build without that entry, and the
 * privacy and record-number entries. openSettings starts SettingsActivity from the intent the home
 * screen's settings icon fires. click finds a preference's row in the fragment's list, performs an
 * item click on it and idles the main looper so posted work runs. Tests then inspect started
 * services, pinned shortcuts, dialogs and shared preferences. tearDown clears the system property
 * that one test sets to report a newer version.
 */
package com.meizu.flyme.toolbox.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.device.DeviceUtils;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.SettingsActivity;
import com.meizu.flyme.toolbox.activity.ToolBoxActivity;
import com.meizu.flyme.toolbox.host.Launcher;
import com.meizu.flyme.toolbox.host.SettingsHost;
import com.meizu.flyme.toolbox.util.shortcut.ShortCutService;
import com.meizu.flyme.toolbox.util.shortcut.Shortcut;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The check-update test sets this property; clearing it after each test keeps the newer
        // version from leaking into other tests.
        System.clearProperty("toolbox.update.newest");
    }

    /** Settings as the home screen's settings icon opens it. */
    private static ActivityController<SettingsActivity> openSettings() {
        ToolBoxActivity home = Launcher.home();
        home.findViewById(R.id.setting_img).performClick();
        // Settings is built from the very intent the icon's click started, so it opens the way the
        // home screen launches it.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Taps the row of the preference in the settings list. */
    private static Preference click(SettingsActivity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.base_content);
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getListView();
        // Scans every adapter row for the one holding this preference object; a preference that
        // has no row gets no click, but it is still returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // A row view is made from the adapter because performItemClick needs one; the id
                // comes from the list.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        }
        // Lets handlers posted by the click run before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    private List<String> pinned() {
        // Sorted so the comparison with a fixed list does not depend on the order the manager
        // reports.
        return app.getSystemService(ShortcutManager.class).getPinnedShortcuts().stream()
                .map(ShortcutInfo::getId).sorted().collect(Collectors.toList());
    }

    private static List<String> ids(Intent service, String list) {
        // Reads the parcelled Shortcut list that the page put into the service intent under the
        // given extra, keeping only the ids in their order.
        ArrayList<Shortcut> shortcuts = service.getParcelableArrayListExtra(list);
        return shortcuts.stream().map(s -> s.id).collect(Collectors.toList());
    }

    @Test
    public void switchesPinTheirShortcutsWhenThePageIsLeftAndUnpinThemWhenOff() throws Exception {
        // Installed here because this test checks the pinned result; the next test inspects only
        // the service intent.
        SettingsHost.installLauncher();
        Launcher.giveConsent();
        ActivityController<SettingsActivity> settings = openSettings();
        click(settings.get(), "mirror");
        click(settings.get(), "compass");
        // Leaving the page with pause then stop is what hands the pending switch changes to
        // ShortCutService.
        settings.pause().stop();

        // Runs the service the page started; while working it posts foreground notification 50123
        // on the progress channel.
        ShortCutService service = SettingsHost.runStartedService(ShortCutService.class);
        assertEquals(50123, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("toolbox_progress_channel", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals(List.of("compass", "mirror"), pinned());

        // Returns to the page; turning compass back off and leaving again unpins only it.
        settings.restart().resume();
        click(settings.get(), "compass");
        settings.pause().stop();
        SettingsHost.runStartedService(ShortCutService.class);
        assertEquals(List.of("mirror"), pinned());
    }

    @Test
    public void onlySwitchesToggledAnOddNumberOfTimesAreApplied() {
        Launcher.giveConsent();
        ActivityController<SettingsActivity> settings = openSettings();
        settings.pause().stop();
        // Leaving without any toggle starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        settings.restart().resume();
        click(settings.get(), "mirror");
        // Mirror toggled twice ends where it began, so it lands in neither list; torch toggled
        // once is added.
        click(settings.get(), "mirror");
        click(settings.get(), "torch");
        settings.pause().stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(List.of("torch"), ids(started, "add_shortcut_list"));
        assertEquals(List.of(), ids(started, "delete_shortcut_list"));
    }

    @Test
    public void aVirtualMachineUserCanReturnToSettingsThatHaveNoUpdateEntry() {
        // A non-null cached VM name makes the device count as a virtual machine; finally puts null
        // back so later tests see a normal device.
        ReflectionHelpers.setStaticField(DeviceUtils.class, "vmNameCache", "cell1");
        try {
            Launcher.giveConsent();
            ActivityController<SettingsActivity> settings = openSettings();
            // Pause and resume show the page can come back; the lookup below is null because the
            // entry is absent.
            settings.pause().resume();
            PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.base_content);
            assertNull(fragment.findPreference("settings_check_update"));
        } finally {
            ReflectionHelpers.setStaticField(DeviceUtils.class, "vmNameCache", null);
        }
    }

    @Test
    public void checkUpdateAsksForTheNetworkThenShowsNewestOrTheUpdateDialog() {
        ActivityController<SettingsActivity> settings = openSettings();
        Preference update = click(settings.get(), "settings_check_update");
        AlertDialog network = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first dialog asks to use the network; its positive button lets the check go ahead.
        network.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Straight after, the summary reads the newest-version string; three more seconds of
        // looper time change it to the summary string followed by 12.0.12.
        assertEquals(settings.get().getString(R.string.settings_category_check_update_newest), update.getSummary());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(settings.get().getString(R.string.settings_category_check_update_summary) + "12.0.12", update.getSummary());

        Launcher.giveConsent();
        // With consent given and the property at 12.0.13, the latest dialog is now the update
        // offer, titled with that version.
        System.setProperty("toolbox.update.newest", "12.0.13");
        click(settings.get(), "settings_check_update");
        assertEquals(settings.get().getString(R.string.settings_category_check_update_have_new), update.getSummary());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("12.0.13", ((TextView) offer.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void privacyPageWithdrawsConsentAndTheRecordEntryOpensItsLink() {
        Launcher.giveConsent();
        ActivityController<SettingsActivity> settings = openSettings();
        click(settings.get(), "settings_record_number");
        // The record-number entry starts an activity whose data is a web address.
        assertEquals("https://beian.miit.gov.cn", shadowOf(settings.get()).getNextStartedActivity().getDataString());

        click(settings.get(), "settings_privacy_policy");
        // The privacy entry's started intent is opened as a page, and its cancel button brings up
        // the withdraw dialog.
        Launcher.open(shadowOf(settings.get()).getNextStartedActivity()).findViewById(R.id.setting_policy_cancel).performClick();
        AlertDialog withdraw = (AlertDialog) ShadowDialog.getLatestDialog();
        withdraw.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getBoolean's default is true, so this passes only if false was actually stored.
        assertFalse(app.getSharedPreferences("toolbox_shared_prefs", 0).getBoolean("toolbox_permission", true));
    }
}
