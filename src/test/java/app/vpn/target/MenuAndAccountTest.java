/*
 * Robolectric tests drive the main screen's menu, its account line and the helper classes
 * ExpireDate, ClearPasswordPreference and Iconfig, checking dialogs, toasts, stored preferences
 * and JxApplication's static state. Each test writes a stored config or keeps the bundled one,
 * launches StartActivity through TestSupport, fills host.bodies per path to steer the network
 * answers, and polls with await while background threads finish. Menu entries are reached by
 * opening the action bar button's list dialog and clicking an item by position, so the tests
 * depend on the list order: 0 for the update check, 2 for the data reset.
 */
package app.vpn.target;

import static app.vpn.target.TestSupport.app;
import static app.vpn.target.TestSupport.await;
import static app.vpn.target.TestSupport.config;
import static app.vpn.target.TestSupport.idle;
import static app.vpn.target.TestSupport.launch;
import static app.vpn.target.TestSupport.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.vpn.target.core.JxApplication;

import com.garvimex.xyz.R;

import mph.trunksku.apps.opc.config.Iconfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The menu's update check (J11) and data reset (J14), the update check on resume (J12), the
 * account line (J15), and the parts other code calls: ExpireDate (J16), ClearPasswordPreference
 * (J17) and Iconfig (J18).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAndAccountTest {
    /**
     * Clicks the left action bar button, which the tests expect to open a list dialog, then clicks
     * the entry at the given position in the latest alert dialog.
     */
    private static void pickMenuEntry(StartActivity activity, int index) {
        activity.findViewById(R.id.action_bar_left_bmb).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /**
     * Returns false while no dialog exists yet, so await keeps polling instead of failing; the
     * tests pass New servers, the ConfigUpdateMsg that TestSupport.config writes.
     */
    private static boolean updateDialogShows(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && "Updates Available".equals(shadowOf(dialog).getTitle().toString())
                && message.equals(shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void checkUpdatesOffersANewerConfig() throws Exception {
        // The stored config and the first server answer share version 2, so the check made on
        // resume finds nothing newer and the later dialog can only come from the menu.
        writeConfig(config(2, "a.example", "b.example", 80, 8080));
        // AppHost(true) listens with TLS on the fixed port 443, so try-with-resources closes it to
        // free the port for the next test.
        try (TestSupport.AppHost host = new TestSupport.AppHost(true)) {
            host.bodies.put("/api.php", config(2, "a.example", "b.example", 80, 8080));
            StartActivity activity = launch().get();
            // Waits until the resume check has reached /api.php, so the version 3 body set next is
            // answered only to the menu check.
            await("the check on resume", () -> host.requests.stream().anyMatch(r -> r.startsWith("/api.php")));
            host.bodies.put("/api.php", config(3, "c.example", "b.example", 80, 8080));

            pickMenuEntry(activity, 0);
            await("the update dialog", () -> updateDialogShows("New servers"));
        }
    }

    @Test
    public void checkUpdatesReportsAnUpToDateConfigAndAnUnreachableServer() throws Exception {
        writeConfig(config(2, "a.example", "b.example", 80, 8080));
        StartActivity activity = launch().get();
        try (TestSupport.AppHost host = new TestSupport.AppHost(true)) {
            host.bodies.put("/api.php", config(2, "a.example", "b.example", 80, 8080));
            pickMenuEntry(activity, 0);
            // The served version equals the stored one (2 against 2), so the menu is expected to
            // report a current config with a toast rather than a dialog.
            await("the up-to-date toast", () -> ShadowToast.showedToast("\ud83d\ude04 Config Version is Updated \ud83d\ude04"));
        }
        // The host is closed by now, so the same menu entry cannot connect and the test expects a
        // toast whose text begins Error checking updates; String.valueOf turns a missing toast
        // into null text so polling goes on.
        pickMenuEntry(activity, 0);
        await("the error toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error checking updates"));
    }

    @Test
    public void resumeOffersANewerConfigOnly() throws Exception {
        writeConfig(config(2, "a.example", "b.example", 80, 8080));
        try (TestSupport.AppHost host = new TestSupport.AppHost(true)) {
            host.bodies.put("/api.php", config(2, "a.example", "b.example", 80, 8080));
            launch();
            await("the check on resume", () -> host.requests.stream().anyMatch(r -> r.startsWith("/api.php")));
            // The request having arrived does not mean its answer was handled; the sleep and idle
            // give the background reply time to reach the main looper before asserting that no
            // dialog came up.
            Thread.sleep(300);
            idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            // Version 4 is newer than the stored 2, so the next launch's resume check should raise
            // the update dialog.
            host.bodies.put("/api.php", config(4, "a.example", "b.example", 80, 8080));
            launch();
            await("the update dialog", () -> updateDialogShows("New servers"));
        }
    }

    @Test
    public void clearDataAsksFirstAndResetsOnYes() {
        StartActivity activity = launch().get();
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);

        pickMenuEntry(activity, 2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Negative button: the dialog must close and Robolectric's ActivityManager shadow must not
        // record a user data clear.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(confirm.isShowing());
        assertFalse(shadowOf(am).isApplicationUserDataCleared());

        pickMenuEntry(activity, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the positive button clears the app's user data and shows the Reset all data! toast.
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
        assertEquals("Reset all data!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountLineShowsTheExpiryTextForTheUsername() throws Exception {
        // Set before launch so the account line request carries user=alice.
        JxApplication.setUsername("alice");
        try (TestSupport.AppHost host = new TestSupport.AppHost(true)) {
            // The body wraps the date in a b tag; the test expects the shown line to hold the bare
            // date.
            host.bodies.put("/epdate.php", "<b>2030-01-15</b>");
            TextView validity = (TextView) launch().get().findViewById(R.id.validity);

            await("the account line", () -> validity.getText().toString().equals("Validity: 2030-01-15"));
            // The exact query pins the request format: request=auth and the user name on
            // /epdate.php.
            assertTrue(host.requests.contains("/epdate.php?request=auth&user=alice"));
        }
    }

    @Test
    public void expireDateReportsDaysLeftOrAnUnknownUser() throws Exception {
        StartActivity activity = launch().get();
        // Plain HTTP on a free port, since ExpireDate is handed the host's URL directly.
        try (TestSupport.AppHost host = new TestSupport.AppHost(false)) {
            // Expiry is ten days ahead at midnight, so from now it is 9 or 10 whole days away,
            // hence the regex; at 18:00, for example, the midnight expiry is 9 days 6 hours off.
            String inTenDays = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                    .format(new java.util.Date(System.currentTimeMillis() + 10L * 24 * 60 * 60 * 1000));
            host.bodies.put("/date", "{\"expire_date\":\"" + inTenDays + " 00:00:00\"}");
            // A body with a message and no expire_date, the answer for a user that does not exist.
            host.bodies.put("/unknown", "{\"message\":\"username does not exist\"}");

            ExpireDate date = new ExpireDate();
            date.setUrl(host.url("/date"));
            date.setExpireDateListener(activity);
            date.start();
            await("the days left", () -> JxApplication.getDuration().matches("Validity: (9|10) Days Left"));

            ExpireDate unknown = new ExpireDate();
            unknown.setUrl(host.url("/unknown"));
            unknown.setExpireDateListener(activity);
            unknown.start();
            await("the auth failure", () -> JxApplication.getDuration().equals("Account Invalid or Expired"));
            // After the auth failure the validity view shows the placeholder Exp:YYYY-MM-DD, not
            // the failure text.
            assertEquals("Exp:YYYY-MM-DD", ((TextView) activity.findViewById(R.id.validity)).getText().toString());
        }
    }

    @Test
    public void clearPasswordPreferenceEmptiesSavedFormDataOnlyWhenConfirmed() {
        // Two keys carry the FORMDATA- and ACCEPTED-CERT- prefixes the preference should empty;
        // server must be left as it is.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putString("FORMDATA-username", "alice").putString("ACCEPTED-CERT-host", "abc")
                .putString("server", "a.example").commit();
        // Built with a null AttributeSet and attached through the protected onAttachedToHierarchy
        // and a non-public PreferenceManager constructor via ReflectionHelpers, as there is no
        // preference screen to host it.
        ClearPasswordPreference preference = new ClearPasswordPreference(app(), null);
        PreferenceManager manager = ReflectionHelpers.callConstructor(PreferenceManager.class,
                ReflectionHelpers.ClassParameter.from(Context.class, app()));
        ReflectionHelpers.callInstanceMethod(preference, "onAttachedToHierarchy",
                ReflectionHelpers.ClassParameter.from(PreferenceManager.class, manager));

        // A cancelled dialog keeps every stored value.
        preference.onDialogClosed(false);
        assertEquals("alice", prefs.getString("FORMDATA-username", null));

        // Confirming sets matching keys to the empty string rather than removing them, so
        // getString returns an empty string, not null.
        preference.onDialogClosed(true);
        assertEquals("", prefs.getString("FORMDATA-username", null));
        assertEquals("", prefs.getString("ACCEPTED-CERT-host", null));
        assertEquals("a.example", prefs.getString("server", null));
    }

    @Test
    public void iconfigReadsThePayloadOfTheLoadedConfig() throws Exception {
        Iconfig config = new Iconfig();
        // A fresh Iconfig gives an empty payload before any load.
        assertEquals("", config.getPayload());

        // Only Payload is expected to be taken from this JSON: its Proxy key still leaves getProxy
        // empty, and the mode reads 1.
        config.load("{\"Payload\":\"GET / HTTP/1.1\",\"Proxy\":\"p.example:80\"}");
        assertEquals("GET / HTTP/1.1", config.getPayload());
        assertEquals("", config.getProxy());
        assertEquals(1, config.getMode());
    }
}
