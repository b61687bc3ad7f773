/*
 * Robolectric tests of the claswidget provider and its UpdateService. An update broadcast starts
 * the service, and the started service reacts to battery, screen and minute-tick broadcasts. Each
 * redraw sets every widget's battery and clock slots to digit drawables, which the tests read back
 * by resource id. The provider keeps its state in static fields, so setUp resets them before each
 * test. The send helper idles the main looper after each broadcast so that receivers run before
 * the assertions.
 */
package com.cydenix.widgetgirl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget provider and its UpdateService, driven by the broadcasts Android sends them. */
@RunWith(RobolectricTestRunner.class)
public class claswidgetTest {

	/**
	 * Digit drawables indexed by value, so T[7] is the image for 7; used to build the expected
	 * clock images.
	 */
	private static final int[] T = { R.drawable.t0, R.drawable.t1, R.drawable.t2, R.drawable.t3,
			R.drawable.t4, R.drawable.t5, R.drawable.t6, R.drawable.t7, R.drawable.t8, R.drawable.t9 };

	private Application app;
	private AppWidgetManager manager;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		// The provider keeps its state in static fields, which outlive one test.
		claswidget.batteryLevel = 0;
		claswidget.previousBatteryLevel = -1;
		claswidget.hour = -1;
		claswidget.minute = -1;
		// screenOn is reset to true so that a screen-off left by another test cannot suppress
		// redraws.
		claswidget.screenOn = true;
		app = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(app);
		widgets = shadowOf(manager);
	}

	private void send(Intent intent) {
		// Broadcasts are delivered on the main looper; idling it runs every receiver before the
		// test asserts.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent toProvider(String action) {
		// The explicit component routes the broadcast to the provider alone.
		return new Intent(action).setComponent(new ComponentName(app, claswidget.class));
	}

	private void sendLevel(int level) {
		// Only the level extra is sent, and the tests expect it to be drawn directly as digits.
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
	}

	private void startService() {
		// Creates the service and delivers one start command, which makes it start reacting to
		// broadcasts; the service is left running.
		Robolectric.buildService(claswidget.UpdateService.class, new Intent(app,
				claswidget.UpdateService.class)).create().startCommand(0, 1);
	}

	private int shows(int widgetID, int slot) {
		ImageView view = widgets.getViewFor(widgetID).findViewById(slot);
		// The resource id the slot's drawable was created from, read through the shadow Drawable.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private int[] level(int widgetID) {
		// Hundreds, tens and units slots of the level; 57 is drawn as pp, b5, b7.
		return new int[] { shows(widgetID, R.id.b0), shows(widgetID, R.id.b1), shows(widgetID, R.id.b2) };
	}

	private int[] time(int widgetID) {
		// Hour digits in t1 and t2, minute digits in t4 and t5.
		return new int[] { shows(widgetID, R.id.t1), shows(widgetID, R.id.t2), shows(widgetID, R.id.t4),
				shows(widgetID, R.id.t5) };
	}

	private static int[] time(Calendar c) {
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		// A zero hour tens digit is drawn blank (pp), while the minute tens digit is always drawn;
		// 9:05 gives pp, t9, t0, t5.
		return new int[] { hour < 10 ? R.drawable.pp : T[hour / 10], T[hour % 10], T[minute / 10],
				T[minute % 10] };
	}

	/** The time comes from the real clock, whose minute may turn during the redraw. */
	private static void assertShowsTime(Calendar before, int[] drawn) {
		// Read after the redraw; if the minute turned meanwhile, the drawn digits match this time
		// and not the one taken before.
		Calendar after = Calendar.getInstance();
		assertTrue(Arrays.toString(drawn), Arrays.equals(time(before), drawn)
				|| Arrays.equals(time(after), drawn));
	}

	@Test
	public void updateBroadcastStartsUpdateService() {
		send(toProvider(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1 }));
		assertEquals(new ComponentName(app, claswidget.UpdateService.class),
				shadowOf(app).getNextStartedService().getComponent());
	}

	@Test
	public void batteryLevelRedrawsEveryWidgetWithTimeAndLevel() {
		int first = widgets.createWidget(claswidget.class, R.layout.widget);
		int second = widgets.createWidget(claswidget.class, R.layout.widget);
		startService();
		Calendar before = Calendar.getInstance();

		sendLevel(57);

		for (int widgetID : new int[] { first, second }) {
			// 57 has no hundreds digit, so the first slot is blank.
			assertArrayEquals(new int[] { R.drawable.pp, R.drawable.b5, R.drawable.b7 }, level(widgetID));
			assertShowsTime(before, time(widgetID));
		}
	}

	@Test
	public void levelsUnderTenAndFullHaveTheirOwnSlots() {
		int widgetID = widgets.createWidget(claswidget.class, R.layout.widget);
		startService();

		sendLevel(7);
		// Below ten both the hundreds and tens slots are blank; 100 fills all three.
		assertArrayEquals(new int[] { R.drawable.pp, R.drawable.pp, R.drawable.b7 }, level(widgetID));

		sendLevel(100);
		assertArrayEquals(new int[] { R.drawable.b1, R.drawable.b0, R.drawable.b0 }, level(widgetID));
	}

	@Test
	public void screenOffStopsRedrawsButKeepsLevelAndScreenOnRedraws() {
		int widgetID = widgets.createWidget(claswidget.class, R.layout.widget);
		startService();
		sendLevel(57);

		send(new Intent(Intent.ACTION_SCREEN_OFF));
		sendLevel(20);
		// With the screen off the new level is stored but not drawn: the tens slot still shows 5
		// from 57.
		assertEquals(R.drawable.b5, shows(widgetID, R.id.b1));
		assertEquals(20, claswidget.batteryLevel);

		send(new Intent(Intent.ACTION_SCREEN_ON));
		// Turning the screen on redraws the stored 20 as blank, 2, 0.
		assertArrayEquals(new int[] { R.drawable.pp, R.drawable.b2, R.drawable.b0 }, level(widgetID));
	}

	@Test
	public void minuteTickRedrawsTime() {
		int widgetID = widgets.createWidget(claswidget.class, R.layout.widget);
		startService();
		// The layout's hour slot starts at t0, which a redraw never shows there.
		assertEquals(R.drawable.t0, shows(widgetID, R.id.t1));
		Calendar before = Calendar.getInstance();

		send(new Intent(Intent.ACTION_TIME_TICK));

		assertShowsTime(before, time(widgetID));
	}

	@Test
	public void repeatedStartsKeepOneReceiverSoATickRedrawsOnce() {
		ServiceController<claswidget.UpdateService> service = Robolectric.buildService(
				claswidget.UpdateService.class).create().startCommand(0, 1).startCommand(0, 2);
		// Clears earlier broadcasts so that only those caused by the tick are counted.
		shadowOf(app).clearBroadcastIntents();

		send(new Intent(Intent.ACTION_TIME_TICK));

		// A single UPDATE_ALL_WIDGETS broadcast shows the second start did not register a second
		// tick receiver.
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> claswidget.UPDATE_ALL_WIDGETS.equals(i.getAction())).count());
		service.destroy();
		// Destroying the service unregisters the tick receiver.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).isEmpty());
	}

	@Test
	public void hourTensZeroShowsBlankButMinuteTensZeroShowsDigit() {
		int widgetID = widgets.createWidget(claswidget.class, R.layout.widget);
		// Sets the time directly and calls updateWidget, so the result does not depend on the real
		// clock.
		claswidget.hour = 9;
		claswidget.minute = 5;
		SharedPreferences sp = app.getSharedPreferences(ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE);

		claswidget.updateWidget(app, manager, sp, widgetID);

		assertArrayEquals(new int[] { R.drawable.pp, R.drawable.t9, R.drawable.t0, R.drawable.t5 },
				time(widgetID));
	}

	@Test
	public void deletingWidgetRemovesOnlyItsChoice() {
		SharedPreferences sp = app.getSharedPreferences(ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE);
		// Seeds choices for widgets 1 and 2 so the test can check that deleting 1 leaves 2's
		// choice alone.
		sp.edit().putInt(ConfigActivity.WIDGET_APP + 1, 3).putInt(ConfigActivity.WIDGET_APP + 2, 4).commit();

		send(toProvider(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));

		assertFalse(sp.contains(ConfigActivity.WIDGET_APP + 1));
		assertEquals(4, sp.getInt(ConfigActivity.WIDGET_APP + 2, -1));
	}
}
