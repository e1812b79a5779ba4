/*
 * Drives the history, settings, help, rating prompt, repeat tip and alert banner screens through
 * Robolectric controllers, then checks what each leaves in the static Settings, TimerState and
 * HistoryAdapter fields, the default shared preferences and the shadowed system services. Work
 * that the screens post runs only when a test idles either the main looper or the looper of the
 * handler thread held by MtaAsyncHandler, so each check after a click follows the matching idle
 * call. Those static fields outlive a single test, which is why setUp puts them back first. One
 * main CountdownActivity is built lazily per test, and the helpers that open history or start a
 * countdown reuse it.
 */
package com.telsator.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsator.countdown.pref.CountdownPreferenceFragment;
import com.telsator.countdown.pref.EditPreferences;
import com.telsator.countdown.pref.EditPreferencesHC;
import com.telsator.sound.MtaAsyncHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import updates.UpdateServer;

/**
 * The jobs of the screens beside the timer: history, settings, help, the rating prompt, the
 * repeat tip and the alert screen's banner, each started the way Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000); tests subtract multiples of it from now to
	 * backdate date_firstlaunch.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Gives each banner test a fresh directory for the files the local UpdateServer serves, and
	 * deletes it after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private SharedPreferences prefs;
	/**
	 * Null at the start of each test, since JUnit builds a new instance for every test; startMain
	 * fills it once.
	 */
	private ActivityController<CountdownActivity> main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Done before prefs are read and the statics below are reset, so that load has already run
		// when the reset happens.
		idleMta(); // the settings load that the application posted at its start
		// Runs every AsyncTask inline on the calling thread, so its background work and result are
		// finished when execute returns and no executor needs idling.
		ShadowPausedAsyncTask.overrideExecutor(r -> r.run());
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// These classes keep their static state from earlier tests in the same run, so each field
		// here is put back to a known start to keep tests independent of their order.
		CountdownManager.releaseHandler();
		HistoryAdapter.historyItems.clear();
		Settings.running = false;
		Settings.displayHidden = true;
		Settings.helpEnabled = false;
		Settings.instructionsPending = false;
		Settings.bannerType = -1;
		Settings.bannerUrl = null;
		Settings.bannerImage = null;
		TimerState.dueTime = 0;
		TimerState.label = null;
	}

	// ---- history

	@Test
	public void historyFromTheMenuListsTheDefaultsAndATapStartsTheEntry() throws Exception {
		// With repeat on, a tap on an entry starts the countdown from the history screen itself;
		// the tests that leave it off see the tap open the main screen instead.
		Settings.repeatEnabled = true;
		HistoryActivity history = openHistory();
		// With no saved history the list holds five defaults: two durations, two clock times and a
		// two-hour duration.
		assertEquals(5, list(history).getAdapter().getCount());
		assertEquals("5m", text(row(history, 0)));
		assertEquals("10m", text(row(history, 1)));
		// The day word depends on whether 7 AM has passed yet, and \W accepts whichever non-word
		// character the time formatter puts between 7 and AM.
		assertTrue(text(row(history, 2)), text(row(history, 2)).matches("(Today|Tomorrow), 7\\WAM"));
		assertTrue(text(row(history, 3)), text(row(history, 3)).startsWith("Midnight, "));
		// The clock-time entry carries the start-to icon, while the duration entry carries the
		// plain start icon.
		assertEquals(R.drawable.ic_action_start_to, icon(row(history, 3)));
		assertEquals(R.drawable.ic_action_start, icon(row(history, 4)));
		assertEquals("2h", text(row(history, 4)));

		// Row 1 is the 10-minute entry; after the tap it heads the list, so index 0 holds 600000
		// ms.
		row(history, 1).performClick();
		assertEquals(600000L, HistoryAdapter.historyItems.get(0).millis);
		assertTrue(Settings.running);
		assertTrue(history.isFinishing());
		// The wake alarm is set 3000 ms before the due time: a countdown due at T is scheduled at
		// T − 3000.
		assertEquals(TimerState.dueTime - 3000, shadowOf(app.getSystemService(AlarmManager.class))
				.peekNextScheduledAlarm().triggerAtTime);
		// The service start is posted to the handler thread, so it shows up only after that looper
		// runs.
		idleMta();
		assertEquals(CountdownService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void labelsAreEditedAndSavedInTheFormatThatLoadingReads() throws Exception {
		HistoryActivity history = openHistory();
		assertEquals(View.VISIBLE, history.findViewById(R.id.tip_label).getVisibility());
		label(history, 0, "Tea");
		label(history, 0, "   "); // blank clears it
		label(history, 2, " Wake; up ");
		// Runs 2.4 s of the handler thread's clock so the history save posted with a delay runs
		// before the string is read.
		shadowOf(mtaLooper()).idleFor(Duration.ofMillis(2400));
		// Entries are joined by semicolons in row order: 300000 and 600000 ms for 5m and 10m,
		// minus seven hours for the 7 AM clock time with its label after ✍, -0 for Midnight and
		// 7200000 for 2h. The blank label erased "Tea", and the semicolon typed in a label became
		// a comma, with its outer spaces trimmed, so it cannot split an entry.
		assertEquals("300000;600000;-25200000\u270DWake, up;-0;7200000;", prefs.getString("history", null));

		// Emptying the in-memory list makes the next history screen rebuild its entries from the
		// saved string.
		HistoryAdapter.historyItems.clear();
		history = openHistory();
		assertEquals(5, list(history).getAdapter().getCount());
		assertTrue(text(row(history, 2)).startsWith("Wake, up\n"));
		assertEquals("5m", text(row(history, 0)));
		// Once a label has been saved, the label tip stays hidden.
		assertEquals(View.GONE, history.findViewById(R.id.tip_label).getVisibility());
	}

	@Test
	public void reopenedBeforeTheFirstSaveTheHistoryKeepsFiveDefaultsAndItsHeaderOpensTheMainScreen() throws Exception {
		// Opening the screen twice before any save must neither double nor drop the defaults, even
		// after the delayed save runs.
		openHistory();
		openHistory();
		shadowOf(mtaLooper()).idleFor(Duration.ofMillis(2400));
		HistoryActivity history = openHistory();
		assertEquals(5, list(history).getAdapter().getCount());
		// the tip stays until a label is saved
		assertEquals(View.VISIBLE, history.findViewById(R.id.tip_label).getVisibility());
		// The header leads back to the main screen and closes the history.
		history.findViewById(R.id.popup_header).performClick();
		assertEquals(CountdownActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(history.isFinishing());
	}

	@Test
	public void anEntryTappedInTheHistoryTheWidgetOpenedStartsInTheMainScreenItCreates() throws Exception {
		CountdownManager.getInstance().remoteViews = null; // the widget's views, kept from an earlier test
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// A click on the new widget's view starts the history screen, so that started intent is
		// the next one recorded.
		widgets.getViewFor(widgets.createWidget(CountdownAppWidgetProvider.class, R.layout.countdown_appwidget)).performClick();
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, nextActivity()).setup().get();
		row(history, 1).performClick();
		// With repeat off, the tap starts the main screen rather than the countdown; building it
		// from that intent starts the countdown, which is checked after idling.
		CountdownActivity created = Robolectric.buildActivity(CountdownActivity.class, nextActivity()).setup().get();
		idleMain();
		assertTrue(Settings.running);
		assertEquals(600000L, TimerState.totalTime);
		assertTrue(shadowOf(created).getOptionsMenu().findItem(R.id.menu_stop).isVisible());
	}

	// ---- the repeat tip

	@Test
	public void theTopEntryWithRepeatOffOpensTheMainScreenWhichStartsItAndOffersTheRepeatTipOnce() throws Exception {
		HistoryActivity history = openHistory();
		row(history, 0).performClick();
		Intent intent = nextActivity();
		// The main screen gets the entry's milliseconds as a string in the rollback extra and
		// starts the countdown when newIntent hands it over.
		assertEquals("300000", intent.getStringExtra("rollback"));
		main.newIntent(intent);
		assertTrue(Settings.running);
		assertEquals(300000L, TimerState.totalTime);
		// The tip dialog is posted, so it exists only after the main looper idles.
		idleMain();
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		tip.findViewById(R.id.tip_yes).performClick();
		assertFalse(tip.isShowing());
		assertTrue(TimerState.replaySession);
		assertTrue(prefs.getBoolean("replay_session", false));
		// Yes turns replay on both in TimerState and in the preferences, and records _rs as
		// already offered.
		assertEquals("_rs", prefs.getString("features_advertised", ""));

		row(openHistory(), 0).performClick();
		nextActivity();
		idleMain();
		// The second run shows no new dialog, so the latest one is still the tip from the first
		// run.
		assertSame(tip, ShadowDialog.getLatestDialog());
	}

	@Test
	public void noToTheRepeatTipAlsoRecordsIt() throws Exception {
		// Repeat is off here, so the top entry goes through the main screen, which offers the tip.
		row(openHistory(), 0).performClick();
		idleMain();
		ShadowDialog.getLatestDialog().findViewById(R.id.tip_no).performClick();
		assertFalse(TimerState.replaySession);
		assertEquals("_rs", prefs.getString("features_advertised", ""));
	}

	// ---- settings

	@Test
	public void theSettingsButtonAndMenuKeyOpenTheHeadersAndEachHeaderItsScreen() throws Exception {
		startMain();
		main.get().getActionBar().getCustomView().findViewById(R.id.custom_button_pref).performClick();
		Intent intent = nextActivity();
		assertEquals(EditPreferencesHC.class.getName(), intent.getComponent().getClassName());
		// On key-up the menu key opens the same settings activity as the button.
		main.get().onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(EditPreferencesHC.class.getName(), nextActivity().getComponent().getClassName());

		EditPreferencesHC settings = Robolectric.buildActivity(EditPreferencesHC.class, intent).setup().get();
		ListView headers = settings.getListView();
		assertEquals(6, headers.getAdapter().getCount());
		// Counting down leaves header 0's screen open last, and get(0) picks the fragment that the
		// click just put in place.
		for (int i = 5; i >= 0; i--) {
			headers.performItemClick(null, i, 0);
			settings.getFragmentManager().executePendingTransactions();
			CountdownPreferenceFragment screen = (CountdownPreferenceFragment) settings.getFragmentManager()
					.getFragments().get(0);
			// More than one row shows that the fragment loaded its preferences and not an empty
			// screen.
			assertTrue(screen.getPreferenceScreen().getRootAdapter().getCount() > 1);
		}
		// the last screen opened is the first header's, the alarm sound
		choose(((CountdownPreferenceFragment) settings.getFragmentManager().getFragments().get(0))
				.getPreferenceScreen(), "snooze_period", 3);
		// Item 3 of the snooze list sets 600000 ms, ten minutes.
		assertEquals(600000L, TimerState.snoozePeriod);
	}

	@Test
	public void eachChangeInTheSingleScreenAppliesAtOnce() throws Exception {
		startMain();
		Settings.duration = 600000;
		Settings.displayHidden = false;
		shadowOf(main.get()).clickMenuItem(R.id.menu_start);
		idleMta();
		assertNotNull(shadowOf(app).getNextStartedService());

		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Item 1 of the rate list is 60000 ms; the change stops the running countdown's service
		// and, after a second of main-looper time, starts it again.
		choose(screen, "update_rate", 1);
		assertEquals(60000, Settings.updateRate);
		assertNotNull(shadowOf(app).getNextStoppedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNotNull(shadowOf(app).getNextStartedService()); // the running countdown at the new rate

		choose(screen, "time_format", 2);
		assertEquals(2, Settings.timeFormat);
		click(screen, "use_pre_alarm");
		assertTrue(Settings.preAlarmEnabled);
		choose(screen, "pre_alarm_time", 0);
		assertEquals(60000L, Settings.preAlarmTime);
		// help_enabled toggles, so it is set on first to see the click turn it off.
		Settings.helpEnabled = true;
		click(screen, "help_enabled");
		assertFalse(Settings.helpEnabled);
		click(screen, "repeat_button_enabled");
		assertTrue(Settings.repeatEnabled);
		click(screen, "replay_session");
		assertTrue(TimerState.replaySession);

		click(screen, "alarm");
		// The alarm item starts the ringtone picker for a result, and receiveResult returns a
		// content URI as if the user had picked one.
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent()
				.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
		assertEquals(0, Settings.soundFileType); // a content address
		assertEquals(0, prefs.getInt("sound_file_type", 1));
		// the vibration's type leaves the alarm sound's settings as they are
		choose(screen, "vibration_types", 0);
		assertFalse(TimerState.vibrationEnabled);
		assertEquals(0, Settings.soundFileType);
		assertEquals(0, prefs.getInt("sound_file_type", 1));
	}

	@Test
	public void reportProblemOpensAMailDraftWithTheDetailsAndShareAppAChooser() throws Exception {
		// A mail app registered for mailto views, so the problem report resolves to an activity.
		ComponentName mail = new ComponentName("mail.example", "mail.example.Compose");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("mailto");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
		// Four days since first launch, which the details line shows as 4D.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();

		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
		click(settings.getPreferenceScreen(), "report_problem");
		idleMta();
		String draft = nextActivity().getData().toString();
		assertTrue(draft, draft.startsWith("mailto:feedback@app.example?subject="));
		// The details line holds the version, the days since first launch, the first 8 characters
		// of the install's uuid and the locale.
		assertTrue(draft, draft.contains("v1 [1+4D] " + Settings.uuid.substring(0, 8) + " en_US\n"));
		assertTrue(draft, draft.contains(Build.MANUFACTURER + ":" + Build.BRAND + "/" + Build.PRODUCT));
		assertTrue(draft, draft.contains(Settings.screenWidth + "x" + Settings.screenHeight + "/"));

		click(settings.getPreferenceScreen(), "share_app");
		Intent chooser = nextActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.telsator.countdown"));
	}

	// ---- help

	@Test
	public void theHelpButtonOpensTheHelpPageOnWifi() throws Exception {
		wifi(true);
		startMain();
		main.get().getActionBar().getCustomView().findViewById(R.id.custom_button_help).performClick();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, nextActivity()).setup().get();
		assertEquals("http://help-pages.example/guide/help.html", loadedUrl(help));
	}

	@Test
	public void withoutWifiADialogOffersToLoadTheHelpPageOfTheLanguageAnywayOrToClose() {
		wifi(false);
		Locale locale = Locale.getDefault();
		// The legacy code iw selects the -heb help page; the old default locale comes back in
		// finally, so later tests keep en_US.
		Locale.setDefault(new Locale("iw"));
		try {
			HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
			// Without wifi no web view is set up until the user answers the dialog.
			assertNull(help.helpView);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idleMain();
			assertEquals("http://help-pages.example/guide/help-heb.html", loadedUrl(help));
		} finally {
			Locale.setDefault(locale);
		}
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// The negative button closes the help screen without loading anything.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleMain();
		assertTrue(help.isFinishing());
	}

	// ---- the rating prompt

	@Test
	public void afterEightAlertsAndThreeDaysTheRatingPromptShowsAndRateOpensTheStore() throws Exception {
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
		// Dismissing one alert with this count and four days since first launch moves
		// rating_status from 0 to 1.
		TimerState.alertsCount = 9;
		dismissAnAlert();
		assertEquals(1, prefs.getInt("rating_status", 0));

		// A status of 1 makes the prompt show with the next countdown.
		Dialog prompt = startLongCountdown();
		assertTrue(prompt.isShowing());
		button(prompt, 1).performClick(); // Rate
		assertEquals(3, prefs.getInt("rating_status", 0));
		assertEquals("market://details?id=com.telsator.countdown", nextActivity().getDataString());
		assertFalse(prompt.isShowing());
	}

	@Test
	public void theRatingPromptWaitsThreeDaysAndKeepsEachAnswer() throws Exception {
		// Two days is short of the wait, so even 20 alerts leave the status at 0.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
		TimerState.alertsCount = 20;
		dismissAnAlert();
		assertEquals(0, prefs.getInt("rating_status", 0));

		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
		dismissAnAlert();
		button(promptAgain(), 3).performClick(); // Remind me
		assertEquals(2, prefs.getInt("rating_status", 0));
		Dialog prompt = promptAgain();
		// Cancelling leaves the earlier answer in place, unlike the buttons.
		prompt.cancel();
		idleMain();
		assertEquals(2, prefs.getInt("rating_status", 0));
		assertFalse(prompt.isShowing());
		button(promptAgain(), 2).performClick(); // No thanks
		assertEquals(4, prefs.getInt("rating_status", 0));
		// After No thanks, later alert counts bring no visible prompt.
		assertFalse(promptAgain().isShowing());

		prefs.edit().putInt("rating_status", 1).commit();
		// Makes startActivity throw for intents that no activity resolves, so Rate finds no store;
		// that case records status 5.
		shadowOf(app).checkActivities(true);
		button(promptAgain(), 1).performClick(); // Rate, with no store
		assertEquals(5, prefs.getInt("rating_status", 0));
	}

	// ---- the banner

	@Test
	public void nearTheEndOnWifiANewerVersionSetsTheBannerWhoseTapOpensTheStoreAndDismisses() throws Exception {
		// The update file the server hands out, and the banner image the service fetches along
		// with it.
		File root = updateFiles("up:2\n", "update_me.png");
		// Serves root on port 443; stopping it in finally frees the port even when the run throws.
		UpdateServer server = new UpdateServer(root, 443);
		try {
			wifi(true);
			nearTheEnd();
		} finally {
			server.stop();
		}
		// The image width 20 comes from the 20×10 PNG that updateFiles wrote.
		assertEquals(1, Settings.bannerType);
		assertEquals(20, Settings.bannerImage.getWidth());

		CountdownAlert alert = alertScreen();
		ImageView banner = (ImageView) alert.findViewById(R.id.alerter_banner_new);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		assertEquals("market://details?id=com.telsator.countdown", nextActivity().getDataString());
		assertTrue(alert.isFinishing());
		// The tap opens the store, closes the alert and sets the type to -2, so the next alert
		// screen hides the banner.
		assertEquals(-2, Settings.bannerType);
		assertEquals(View.GONE, alertScreen().findViewById(R.id.alerter_banner_new).getVisibility());
	}

	@Test
	public void theUpdateFileIsReadOnlyOnWifiAndAnotherAppGetsItsOwnBanner() throws Exception {
		// The dl line names another package, so its banner image is named after that package.
		File root = updateFiles("up:1\ndl:com.other.app\n", "com.other.app_adv.png");
		UpdateServer server = new UpdateServer(root, 443);
		try {
			wifi(false);
			nearTheEnd();
			// Without wifi nothing is fetched, and the type stays at the -1 set in setUp.
			assertEquals(-1, Settings.bannerType);
			wifi(true);
			nearTheEnd();
		} finally {
			server.stop();
		}
		assertEquals(2, Settings.bannerType);
		alertScreen().findViewById(R.id.alerter_banner_new).performClick();
		assertEquals("market://details?id=com.other.app", nextActivity().getDataString());
	}

	// ---- helpers

	private void startMain() {
		// Builds the main screen from a launcher intent just once per test, then idles so its
		// posted start-up work runs.
		if (main == null) {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(app, CountdownActivity.class);
			main = Robolectric.buildActivity(CountdownActivity.class, launcher).setup();
			idleMain();
		}
	}

	private HistoryActivity openHistory() {
		startMain();
		// The rollback menu item opens history; asserting the component catches any other screen
		// before it is built.
		shadowOf(main.get()).clickMenuItem(R.id.menu_rollback);
		Intent intent = nextActivity();
		assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
	}

	private static ListView list(HistoryActivity history) {
		return (ListView) history.findViewById(R.id.history_list);
	}

	private static View row(HistoryActivity history, int position) {
		// A null convertView makes the adapter build a new row on each call, so clicks go to the
		// listeners the adapter sets on that row.
		return list(history).getAdapter().getView(position, null, list(history));
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.list_item_text)).getText().toString();
	}

	private static int icon(View row) {
		// The id of the resource the drawable was created from, compared against R.drawable
		// values.
		return shadowOf(((ImageView) row.findViewById(R.id.list_item_icon)).getDrawable()).getCreatedFromResId();
	}

	private static void label(HistoryActivity history, int position, String label) {
		// A long click opens the label dialog, whose custom view is the EditText; its positive
		// button saves, and the idle runs what that posts.
		row(history, position).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(label);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMain();
	}

	private static void click(PreferenceScreen screen, String key) {
		ListAdapter items = screen.getRootAdapter();
		// There is no break, so every preference with the key is clicked; a key that matches
		// nothing clicks nothing.
		for (int i = 0; i < items.getCount(); i++) {
			if (key.equals(((Preference) items.getItem(i)).getKey()))
				screen.onItemClick(null, null, i, 0);
		}
		idleMain();
	}

	private static void choose(PreferenceScreen screen, String key, int item) {
		click(screen, key);
		// Expects the click to have opened a list dialog and picks the item at that index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idleMain();
	}

	private void dismissAnAlert() {
		// A ten-minute countdown, so the dismissal counts an alert for a full-length run.
		TimerState.totalTime = 600000;
		alertScreen().findViewById(R.id.alerter_dismiss).performClick();
	}

	/** Starts a 10-minute countdown from the main screen's menu; the prompt may come with it. */
	private Dialog startLongCountdown() {
		startMain();
		Settings.duration = 600000;
		Settings.displayHidden = false;
		shadowOf(main.get()).clickMenuItem(R.id.menu_start);
		idleMain();
		return ShadowDialog.getLatestDialog();
	}

	/** The prompt comes again on every third alert. */
	private Dialog promptAgain() {
		// Moves the count to the next value above it of the form 3k + 1: 9 → 10, 10 → 13, 11 → 13,
		// 12 → 13.
		TimerState.alertsCount += 3 - (TimerState.alertsCount + 2) % 3;
		return startLongCountdown();
	}

	private static View button(Dialog prompt, int index) {
		ViewGroup content = (ViewGroup) prompt.findViewById(android.R.id.content);
		// The prompt's buttons are children of the content frame's first child; the tests use
		// indexes 1 to 3 for Rate, No thanks and Remind me.
		return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
	}

	private CountdownAlert alertScreen() {
		// Due one second ago, so the alert screen starts as it would for a countdown that has
		// ended.
		TimerState.dueTime = System.currentTimeMillis() - 1000;
		return Robolectric.buildActivity(CountdownAlert.class).setup().get();
	}

	private File updateFiles(String updateFile, String image) throws Exception {
		File root = folder.newFolder();
		File update = new File(root, "update/v1.html");
		update.getParentFile().mkdirs();
		Files.write(update.toPath(), updateFile.getBytes(StandardCharsets.UTF_8));
		// The image folder uses the banner dimension rounded up by roundUpToSupportedSize, the
		// same size the service asks the server for.
		int width = CountdownService.roundUpToSupportedSize(
				app.getResources().getDimensionPixelSize(R.dimen.alerter_new_banner_w));
		File png = new File(root, "5472/" + width + "/" + image);
		png.getParentFile().mkdirs();
		// A blank 20×10 PNG; the banner tests check its width of 20.
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB), "png", png);
		return root;
	}

	/** Runs a countdown 150 s from its end until its ticker has passed the 100-200 s mark. */
	private void nearTheEnd() throws Exception {
		// Due 150 s from now; startCommand passes flags 0 and start id 1.
		Intent start = new Intent(app, CountdownService.class)
				.putExtra(CounterKey.due.name(), System.currentTimeMillis() + 150000);
		ServiceController<CountdownService> service = Robolectric.buildService(CountdownService.class, start)
				.create().startCommand(0, 1);
		// Polls at most 250 times, 20 ms apart, about five seconds of real time, idling the main
		// looper each pass so the ticker's posts run.
		for (int i = 0; i < 250 && !service.get().dueReached; i++) {
			Thread.sleep(20);
			idleMain();
		}
		assertTrue(service.get().dueReached);
		// Runs the work the ticker posted to the handler thread before the service is destroyed.
		idleMta();
		service.destroy();
	}

	private void wifi(boolean connected) {
		// Replaces the wifi network info with one that is connected or disconnected, which the
		// help screen and the update fetch read.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
						: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private static String loadedUrl(HelpActivity help) {
		return shadowOf((WebView) help.findViewById(R.id.help_view_place)).getLastLoadedUrl();
	}

	private Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	private static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Looper mtaLooper() throws Exception {
		// Reads the static HandlerThread that MtaAsyncHandler keeps in its private field thread,
		// and returns that thread's looper.
		Field thread = MtaAsyncHandler.class.getDeclaredField("thread");
		thread.setAccessible(true);
		return ((HandlerThread) thread.get(null)).getLooper();
	}

	private static void idleMta() throws Exception {
		shadowOf(mtaLooper()).idle();
	}
}
