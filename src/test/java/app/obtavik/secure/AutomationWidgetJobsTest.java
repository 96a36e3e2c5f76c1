/*
 * Robolectric tests for two ways a protected run starts from outside the app. One is a RUN_ENTRY
 * broadcast that posts a tap-to-run notification; the other is the home-screen command widget with
 * its configure screen, picker, saved choices, deletion and resize handling. Each test that needs
 * a vault builds it through the setup screen and reads the sample entry's id, titled Hello world,
 * from VaultStore. The helpers play the system's part: binding widget ids, sending pending
 * intents, clicking rendered widget views and reading the next started activity. Saved widget
 * choices live in the command-widgets preferences, keyed by widget id, as either entry:<id> or
 * mode:choose-each-time.
 */
package app.obtavik.secure;

import static app.obtavik.secure.AppDriver.dialog;
import static app.obtavik.secure.AppDriver.idle;
import static app.obtavik.secure.AppDriver.press;
import static app.obtavik.secure.AppDriver.screenTexts;
import static app.obtavik.secure.AppDriver.tap;
import static app.obtavik.secure.AppDriver.type;
import static app.obtavik.secure.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import unnamed.IconMap;
import unnamed.VaultStore;

/** Job 12 (automation requests) and job 13 (home-screen widget). */
@RunWith(RobolectricTestRunner.class)
public class AutomationWidgetJobsTest {
    /**
     * Passphrase for every vault made here; deleteEntries needs it again later on.
     */
    private static final String PASSPHRASE = "Correct-Horse-9!";
    private final AppDriver driver = new AppDriver();
    private final NotificationManager notifications = driver.app.getSystemService(NotificationManager.class);
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(driver.app);
    private final ComponentName provider = new ComponentName(driver.app, CommandWidgetProvider.class);
    /**
     * The same preferences file the widget code writes; mode 0 is MODE_PRIVATE.
     */
    private final SharedPreferences choices = driver.app.getSharedPreferences("command-widgets", 0);

    /** Creates the vault through the setup screen; returns the id of its sample entry. */
    private String createVault() throws Exception {
        driver.createVault(PASSPHRASE);
        // The first entry of a newly created vault is the sample entry.
        return new VaultStore(driver.app).readVault().entries.get(0).id;
    }

    private void request(String entryId) {
        // The action is the package name plus .RUN_ENTRY, and setPackage keeps the broadcast
        // inside this app.
        driver.app.sendBroadcast(new Intent(driver.app.getPackageName() + ".RUN_ENTRY")
                .setPackage(driver.app.getPackageName()).putExtra("entry_id", entryId));
        idle();
    }

    private List<Notification> posted() {
        // Lists the notifications currently shown, so a cancelAll brings the count back to zero.
        return shadowOf(notifications).getAllNotifications();
    }

    /** Sends the pending intent as Android does on a tap; returns the activity start it caused. */
    private Intent started(android.app.PendingIntent pending) throws Exception {
        // send fires the intent as a tap would; the activity start it causes is then taken from
        // the app's started-activity queue.
        pending.send();
        idle();
        return shadowOf(driver.app).getNextStartedActivity();
    }

    private static void assertRuns(Intent intent, String entryId) {
        assertEquals(RunEntryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(entryId, intent.getStringExtra("entry_id"));
    }

    /** The widget host binds a new widget and starts the provider's configure activity. */
    private Activity configure(int widgetId) {
        // Binding the id to this provider stands in for the host's own bind; the configure
        // activity then reads the id from its extra.
        shadowOf(widgets).bindAppWidgetId(widgetId, provider);
        return driver.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(
                new ComponentName(driver.app, WidgetConfigActivity.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    /** Taps the list row that shows the text. */
    private static void choose(Activity activity, String text) {
        ListView list = findList(activity.getWindow().getDecorView());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppDriver.texts(row).contains(text)) {
                // Only rows in view are child views, so the adapter position is the first visible
                // position plus the child index; performItemClick runs the list's item listener.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + screenTexts(activity));
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private View widgetView(int widgetId) {
        return shadowOf(widgets).getViewFor(widgetId);
    }

    /** Taps the widget on the home screen; returns the activity start it caused. */
    private Intent tapWidget(int widgetId) {
        // The view is the widget as the host would draw it, so a click fires the click intent the
        // provider attached.
        widgetView(widgetId).performClick();
        idle();
        return shadowOf(driver.app).getNextStartedActivity();
    }

    @Test
    public void automationRequestPostsTapToRunNotification() throws Exception {
        String id = createVault();
        shadowOf(driver.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // Ids must match exactly: the uppercased id posts nothing.
        request(id.toUpperCase());
        assertTrue(posted().isEmpty());

        // The posted notification carries the entry title, and tapping it opens RunEntryActivity
        // for the same id.
        request(id);
        assertEquals(1, posted().size());
        Notification shown = posted().get(0);
        assertEquals("protected-command-requests", shown.getChannelId());
        assertEquals("Hello world", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to authenticate and run", shown.extras.getString(Notification.EXTRA_TEXT));
        assertRuns(started(shown.contentIntent), id);
    }

    @Test
    public void automationIgnoresBadIdsMissingPermissionAndRepeatsWithinThreeSeconds() throws Exception {
        String id = createVault();
        SharedPreferences throttle = driver.app.getSharedPreferences("automation-throttle", 0);

        // Without the notification permission nothing is posted and no rate slot is spent.
        request(id);
        assertTrue(posted().isEmpty());
        assertTrue(throttle.getAll().isEmpty());

        shadowOf(driver.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A malformed id and a well-formed but unknown id both post nothing and leave the throttle
        // store empty.
        request("1-1-1-1-1");
        request(UUID.randomUUID().toString());
        assertTrue(posted().isEmpty());
        assertTrue(throttle.getAll().isEmpty());

        request(id);
        assertEquals(1, posted().size());
        // Clearing the shown notification means the next count comes only from new posts.
        notifications.cancelAll();
        // After 2999 ms on the looper clock the repeat is still inside the three-second window and
        // is dropped; one more millisecond reaches 3000 ms, and the request posts again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        request(id);
        assertTrue(posted().isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        request(id);
        assertEquals(1, posted().size());
    }

    @Test
    public void widgetConfiguredWithACommandShowsAndRunsIt() throws Exception {
        String id = createVault();
        // Started without a widget id, the configure screen closes as cancelled.
        Activity none = driver.start(new Intent(driver.app, WidgetConfigActivity.class));
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());

        // The configure list offers Choose each time as well as the vault's entries.
        Activity config = configure(7);
        assertTrue(screenTexts(config).contains("Choose each time"));
        choose(config, "Hello world");
        // Picking an entry saves entry:<id> under the widget id and finishes with RESULT_OK
        // carrying that id, which tells the host to keep the widget.
        assertEquals("entry:" + id, choices.getString("7", null));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(7, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(config.isFinishing());

        List<String> shown = AppDriver.texts(widgetView(7));
        // The widget shows exactly two texts: the glyph IconMap gives for the entry's icon key,
        // then the title.
        String icon = IconMap.iconFor(new VaultStore(driver.app).readVault().entries.get(0).icon);
        assertEquals(List.of(icon, "Hello world"), shown);
        // Tapping a widget bound to one entry goes straight to RunEntryActivity for it.
        assertRuns(tapWidget(7), id);
    }

    @Test
    public void chooseEachTimeWidgetOpensThePickerWhichRunsTheTappedCommand() throws Exception {
        String id = createVault();
        // Choose each time saves the mode string, and the widget then shows the Choose command
        // label.
        choose(configure(8), "Choose each time");
        assertEquals("mode:choose-each-time", choices.getString("8", null));
        assertTrue(AppDriver.texts(widgetView(8)).contains("Choose command"));

        Intent open = tapWidget(8);
        assertEquals(WidgetCommandPickerActivity.class.getName(), open.getComponent().getClassName());
        // tapWidget only returns the intent, so the picker is started here; tapping its row
        // launches the run.
        Activity picker = driver.start(open);
        choose(picker, "Hello world");
        assertRuns(shadowOf(driver.app).getNextStartedActivity(), id);
    }

    @Test
    public void savedValuesAreNormalisedAndADeletedEntryFallsBackToThePicker() throws Exception {
        String id = createVault();
        ShadowAppWidgetManager shadow = shadowOf(widgets);
        // Two widgets are bound without the configure screen; their saved values are written
        // directly below.
        shadow.bindAppWidgetId(1, provider);
        shadow.bindAppWidgetId(2, provider);
        // Widget 1 holds a bare id and widget 2 an uppercased entry: value; commit writes both
        // before the update reads them.
        choices.edit().putString("1", id).putString("2", "entry:" + id.toUpperCase()).commit();
        CommandWidgetProvider.updateAllWidgets(driver.app);
        // The update rewrites the bare id as entry:<id>, while the uppercased id matches no entry
        // and falls back to the picker mode.
        assertEquals("entry:" + id, choices.getString("1", null));
        assertTrue(AppDriver.texts(widgetView(1)).contains("Hello world"));
        assertEquals("mode:choose-each-time", choices.getString("2", null));
        assertTrue(AppDriver.texts(widgetView(2)).contains("Choose command"));

        // The entries are deleted; the next update shows the picker for good.
        new VaultStore(driver.app).deleteEntries(PASSPHRASE.toCharArray());
        CommandWidgetProvider.updateAllWidgets(driver.app);
        // With no entries left, the saved entry choice becomes the picker mode, and the picker
        // opens to its empty-state message.
        assertEquals("mode:choose-each-time", choices.getString("1", null));
        assertTrue(AppDriver.texts(widgetView(1)).contains("Choose command"));
        Intent open = tapWidget(1);
        assertEquals(WidgetCommandPickerActivity.class.getName(), open.getComponent().getClassName());
        // With an empty vault the picker says so.
        assertTrue(screenTexts(driver.start(open)).contains("No protected commands are available."));
    }

    @Test
    public void deletingAWidgetRemovesItsSavedChoice() {
        // Two saved choices, so the check shows that only the deleted widget's key is removed.
        choices.edit().putString("4", "mode:choose-each-time").putString("5", "mode:choose-each-time").commit();
        // The widget service tells the provider, by an explicit broadcast, which widget was deleted.
        driver.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 4));
        idle();
        assertFalse(choices.contains("4"));
        assertEquals("mode:choose-each-time", choices.getString("5", null));
    }

    @Test
    public void resizedWidgetScalesItsTextToTheHostsSize() {
        // Widget 6 has no saved choice, so it shows the Choose command label.
        shadowOf(widgets).bindAppWidgetId(6, provider);
        Bundle options = new Bundle();
        // One reported size of 40 by 40 dp.
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, new ArrayList<>(List.of(new SizeF(40f, 40f))));
        // The host reports the new size; the widget service hands it on to the provider.
        widgets.updateAppWidgetOptions(6, options);
        driver.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 6).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        idle();
        // getTextSize is in pixels; dividing by scaledDensity turns it back into sp for the
        // comparison with 10.
        TextView title = AppDriver.find(widgetView(6), TextView.class, "Choose command");
        // A 40 dp box leaves 36 dp for the content, which gets 10 sp titles (57x102 would get 12 sp).
        assertEquals(10f, title.getTextSize() / driver.app.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }
}
