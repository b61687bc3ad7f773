/*
 * Serves as the widget's setup screen and also as its tap handler. It reads the widget ID from the
 * launching intent, presets a cancelled result and looks up the stored choice for that ID in the
 * shared preferences. A stored choice from 2 to 5 launches another app's screen and closes, while
 * no stored choice shows the radio-button layout. onClick saves the checked option under the
 * widget's key, redraws that widget through claswidget.updateWidget and returns an OK result. The
 * tap action that updateWidget sets for choices above 1 reopens this activity.
 */
package com.cydenix.widgetgirl;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.Toast;

public class ConfigActivity extends Activity {

	/**
	 * Preference file shared with claswidget; each widget's choice is stored under WIDGET_APP plus
	 * its ID, e.g. "widget_app_7" for widget 7.
	 */
	public static final String WIDGET_PREF = "widget_pref";
	public static final String WIDGET_APP = "widget_app_";
	public static final String WIDGET_TEXT = "widget_text_";
	final String LOG_TAG = "myLogs";
	/**
	 * Reply for the widget host; it carries the widget ID so the result is tied to the right
	 * widget.
	 */
	Intent resultValue;
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature must be requested before setContentView below, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Log.d(LOG_TAG, "onCreate config");

		// извлекаем ID конфигурируемого виджета
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// и проверяем его корректность
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		// формируем intent ответа
		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

		// отрицательный ответ
		setResult(RESULT_CANCELED, resultValue);

		SharedPreferences sp = getSharedPreferences(WIDGET_PREF,
				Context.MODE_PRIVATE);
		// The stored choice decides what a later open does. 0 means nothing stored or no button
		// checked, and shows this screen. 1 closes at once. 2 to 5 open battery usage, a new
		// alarm, the sound recorder or a new calendar event, and then close; when no app opens
		// it, a toast says so.
		int index = sp.getInt(WIDGET_APP + widgetID, 0);
		if (index == 1)
			finish();

		if (index == 2) {
			Intent intentBatteryUsage = new Intent(
					"android.intent.action.POWER_USAGE_SUMMARY");
			// resolveActivity returns null when no installed app handles the action, so the toast
			// is shown instead of starting it; the other branches catch ActivityNotFoundException
			// for the same case.
			ResolveInfo resolveInfo = getPackageManager().resolveActivity(intentBatteryUsage, 0);
			if (resolveInfo == null) Toast.makeText(getApplicationContext(), "не поддерживается",
					Toast.LENGTH_LONG).show();
			else startActivity(intentBatteryUsage);
			finish();
		}

		if (index == 3) {
			Intent i = new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(
					AlarmClock.EXTRA_MESSAGE, "New Alarm");
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), "не поддерживается",
						Toast.LENGTH_LONG).show();
			}
			finish();
		}

		if (index == 4) {
			Intent i = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), "не поддерживается",
						Toast.LENGTH_LONG).show();
			}
			finish();
		}

		if (index == 5) {
			// Inserts a calendar event whose start time is the current moment in epoch
			// milliseconds.
			Intent i = new Intent(Intent.ACTION_INSERT)
				    .setType("vnd.android.cursor.item/event")
				    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, System.currentTimeMillis());
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), "не поддерживается",
						Toast.LENGTH_LONG).show();
			}
			finish();
		}

		setContentView(R.layout.config);
	}

	public void onClick(View v) {
		RadioGroup rg = findViewById(R.id.rgColor);
		// Stays 0 when no radio button is checked; storing 0 makes the next open show this screen
		// again.
		int index = 0;
		// определяем выбранный вариант
		switch (rg.getCheckedRadioButtonId()) {
		case R.id.none:
			index = 1;
			break;
		case R.id.bat:
			index = 2;
			break;
		case R.id.alarm:
			index = 3;
			break;
		case R.id.dikt:
			index = 4;
			break;
		case R.id.kalend:
			index = 5;
			break;
		}

		SharedPreferences sp = getSharedPreferences(WIDGET_PREF,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Choice 1 is stored, but updateWidget treats it like 0, so that widget gets no tap
		// action.
		editor.putInt(WIDGET_APP + widgetID, index);

		// commit finishes the write before updateWidget below reads the same preferences.
		editor.commit();

		// получаем экземпляр AppWidgetManager
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(ConfigActivity.this);

		// обновляем виджет
		claswidget.updateWidget(this, appWidgetManager, sp, widgetID);

		// положительный ответ
		setResult(RESULT_OK, resultValue);
		// RESULT_OK replaces the cancelled result set in onCreate, so the host keeps the newly
		// added widget.
		finish();
	}
}
