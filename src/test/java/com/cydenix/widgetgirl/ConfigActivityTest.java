/*
 * Robolectric tests of ConfigActivity in its two roles. Opened with a configure intent for a new
 * widget, it stores the checked radio button's position under WIDGET_APP plus the widget id, adds
 * a tap action to the widget's image and returns RESULT_OK. Opened again with a choice already
 * stored, it starts the matching app intent and finishes at once. Helpers build the configure
 * intent, drive the radio group and its button, and read the widget's views through the shadow
 * AppWidgetManager that setUp fetches for each test.
 */
package com.cydenix.widgetgirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The config screen as the home screen opens it: on placing a widget, and on a tap on it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

	private Application app;
	private ShadowAppWidgetManager widgets;
	private SharedPreferences sp;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The same preferences file ConfigActivity writes choices to, so tests can seed choices
		// and read them back.
		sp = app.getSharedPreferences(ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE);
	}

	/**
	 * The intent the home screen sends to configure a widget; the id extra tells ConfigActivity
	 * which widget it serves.
	 */
	private Intent configure(int widgetID) {
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, ConfigActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
	}

	/** Opens the screen for the widget, checks the choice (0: none) and presses the button. */
	private Activity choose(int widgetID, int choice) {
		Activity activity = Robolectric.buildActivity(ConfigActivity.class, configure(widgetID))
				.setup().get();
		RadioGroup rg = activity.findViewById(R.id.rgColor);
		// With choice 0 nothing is checked, and the choice test expects that to be stored as 0.
		if (choice != 0) rg.check(choice);
		// The button is reached as a sibling of the radio group, so every Button child of the
		// group's parent gets clicked.
		ViewGroup screen = (ViewGroup) rg.getParent();
		for (int i = 0; i < screen.getChildCount(); i++) {
			if (screen.getChildAt(i) instanceof Button) screen.getChildAt(i).performClick();
		}
		return activity;
	}

	private View tapTarget(int widgetID) {
		// The image view as the shadow manager last inflated it from the widget's RemoteViews; a
		// click listener on it stands for the tap action ConfigActivity set.
		return widgets.getViewFor(widgetID).findViewById(R.id.iv);
	}

	private Intent open(int choice) {
		// Seeds a choice for widget 7, which need not exist; with a choice stored, the screen
		// finishes without input, and the intent it started is returned, or null if it started
		// none.
		sp.edit().putInt(ConfigActivity.WIDGET_APP + 7, choice).commit();
		Activity activity = Robolectric.buildActivity(ConfigActivity.class, configure(7)).setup().get();
		assertTrue(activity.isFinishing());
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void configuringPlacedWidgetStoresChoiceAndAddsTapAction() {
		int widgetID = widgets.createWidget(claswidget.class, R.layout.widget);
		Activity activity = Robolectric.buildActivity(ConfigActivity.class, configure(widgetID))
				.setup().get();
		RadioGroup rg = activity.findViewById(R.id.rgColor);
		// The labels in order; a button's position counted from 1 is the number stored for it.
		String[] choices = { "Ничего", "Батарея", "Будильник", "Диктофон", "Календарь" };
		assertEquals(choices.length, rg.getChildCount());
		for (int i = 0; i < choices.length; i++) {
			assertEquals(choices[i], ((RadioButton) rg.getChildAt(i)).getText().toString());
		}

		activity = choose(widgetID, R.id.alarm);

		// Alarm is the third button, so its stored number is 3.
		assertEquals(3, sp.getInt(ConfigActivity.WIDGET_APP + widgetID, -1));
		assertTrue(tapTarget(widgetID).hasOnClickListeners());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(widgetID, shadowOf(activity).getResultIntent()
				.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void eachChoiceStoresItsNumberAndOnlyTwoToFiveGetATapAction() {
		// Index 0 checks no button; for the rest the index equals the button's position from 1,
		// for example R.id.dikt stores 4.
		int[] choices = { 0, R.id.none, R.id.bat, R.id.alarm, R.id.dikt, R.id.kalend };
		for (int index = 0; index < choices.length; index++) {
			int widgetID = widgets.createWidget(claswidget.class, R.layout.widget);
			choose(widgetID, choices[index]);
			assertEquals(index, sp.getInt(ConfigActivity.WIDGET_APP + widgetID, -1));
			// Unchecked (0) and none (1) get no tap listener; 2 to 5 do.
			assertEquals("choice " + index, index > 1, tapTarget(widgetID).hasOnClickListeners());
		}
	}

	@Test
	public void openingWithoutValidWidgetIdClosesCancelled() {
		// Without the id extra the activity has no widget to serve and closes with
		// RESULT_CANCELED.
		Intent noId = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app,
				ConfigActivity.class);
		Activity activity = Robolectric.buildActivity(ConfigActivity.class, noId).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void tappingWidgetOpensChosenApp() {
		int widgetID = widgets.createWidget(claswidget.class, R.layout.widget);
		choose(widgetID, R.id.alarm);

		tapTarget(widgetID).performClick();
		// The click fires a pending intent, which is delivered only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(ConfigActivity.class.getName(), tap.getComponent().getClassName());
		// Replays the tap intent into a new ConfigActivity, which reads the stored 3 and starts
		// the alarm intent.
		Activity activity = Robolectric.buildActivity(ConfigActivity.class, tap).setup().get();

		Intent alarm = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
		assertEquals("New Alarm", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recorderCalendarAndNoneOpenTheirOwn() {
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, open(4).getAction());
		Intent event = open(5);
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		// Choice 1 means nothing to open, so no intent is started.
		assertNull(open(1));
	}

	@Test
	public void choiceWithNoAppToOpenToastsInsteadOfCrashing() {
		// Makes starting an intent that no activity resolves fail, so choices 3 to 5 must each
		// fall back to the toast.
		shadowOf(app).checkActivities(true);
		for (int choice = 3; choice <= 5; choice++) {
			open(choice);
			assertEquals("не поддерживается", ShadowToast.getTextOfLatestToast());
		}
		// One toast per choice, three in all.
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void batteryUsageOpensOnlyWhenResolvedElseToasts() {
		// The battery choice starts nothing and toasts here even without checkActivities, because
		// no activity resolves its intent.
		assertNull(open(2));
		assertEquals("не поддерживается", ShadowToast.getTextOfLatestToast());

		Intent usage = new Intent("android.intent.action.POWER_USAGE_SUMMARY");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.settings";
		info.activityInfo.name = "com.android.settings.PowerUsageSummary";
		// Registers a settings activity for the power usage intent so that it resolves.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(usage, info);
		assertEquals(usage.getAction(), open(2).getAction());
		// The count stays 1, because the second open launched the intent and showed no toast.
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
