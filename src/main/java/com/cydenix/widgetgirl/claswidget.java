/*
 * Draws a home-screen clock with a battery percentage from digit images and keeps every instance
 * current. onUpdate starts UpdateService, whose runtime receiver hears battery, screen on/off and
 * minute-tick broadcasts and sends UPDATE_ALL_WIDGETS back to this provider. onReceive then reads
 * the current time and calls updateWidget for each instance. The static fields batteryLevel, hour,
 * minute and screenOn are the state shared by the service's receiver, onReceive and the digit
 * setters within one process. Redraws stop while the screen is off and resume with one catch-up
 * redraw on screen on, and onDeleted drops each removed widget's stored choice.
 */
package com.cydenix.widgetgirl;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.BatteryManager;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.adsdk.AdController;

import java.util.Calendar;

public class claswidget extends AppWidgetProvider {

	static final String LOG_TAG = "myLogs";
	static final String ACTION_CHANGE = "change_count";
	/**
	 * Custom action the service sends to this provider to request a redraw of all instances.
	 */
	static final String UPDATE_ALL_WIDGETS="update_all_widgets";
	
	/**
	 * Last battery level reported by the service's receiver and read by setBatteryDigits; it is 0
	 * until the first battery broadcast arrives.
	 */
	static int batteryLevel=0;
	/**
	 * Starts at -1 so that the first real level always counts as a change and triggers a redraw.
	 */
	static int previousBatteryLevel=-1;
	/**
	 * Hour and minute stay -1 until the first UPDATE_ALL_WIDGETS; a redraw before that gives
	 * hour/10 = 0 and hour%10 = -1, so the units switch matches no case and makes no image call
	 * for that slot.
	 */
	static int hour=-1;
	static int minute=-1;
	/**
	 * Cleared and set by the service's receiver on screen off and on; while it is false, onReceive
	 * skips redraws and the receiver sends no battery or tick updates.
	 */
	static boolean screenOn=true;
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// startService on an already running service delivers the intent again, so each onUpdate
		// reruns UpdateService.onStart.
		Intent i = new Intent(context, UpdateService.class);
		context.startService(i);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		// очищаем все значения
		SharedPreferences sp = context.getSharedPreferences(
				ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE);
		Editor editor = sp.edit();

		// Only the choice keys of the removed IDs are deleted; the entries of other widgets stay.
		for (int widgetID : appWidgetIds) {
			editor.remove(ConfigActivity.WIDGET_APP + widgetID);
		}
		editor.commit();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class turns the standard widget broadcasts into onUpdate, onDeleted and the
		// other callbacks; the custom action then falls through to the check below.
		super.onReceive(context, intent);
		
		if(screenOn && intent.getAction().equalsIgnoreCase(UPDATE_ALL_WIDGETS)){
			
			Calendar c = Calendar.getInstance();
					
			// HOUR_OF_DAY runs from 0 to 23, so the tens digit in setTimeDigits is 0, 1 or 2.
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
		
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
	                getClass().getName());

	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

	        // IDs of every placed instance of this provider; an empty array makes the loop do
	        // nothing.
	        int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
	        
	        SharedPreferences sp = context.getSharedPreferences(
					ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE);
			
	        for (int appWidgetID : ids) {

				// обновляем виджет
	            updateWidget(context, appWidgetManager, sp, appWidgetID);
	            
	        }
		}
	}
	
	/**
	 * Builds a fresh RemoteViews from the widget layout each time, sets all time and battery
	 * images from the static fields and pushes it, replacing the whole previous view.
	 * ConfigActivity also calls it right after a choice is saved.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			SharedPreferences sp, int widgetID) {
		
		// получаем вью
		RemoteViews widgetView = new RemoteViews(context.getPackageName(),
				R.layout.widget);

		setTimeDigits(widgetView);
		setBatteryDigits(widgetView);
		
		int index = sp.getInt(ConfigActivity.WIDGET_APP + widgetID, 0);
		
			// Choices 2 to 5 get a tap action that reopens ConfigActivity, which then launches the
			// stored target; 0 and 1 get none.
			if (index>1) {
			Intent configIntent = new Intent(context, ConfigActivity.class);

			configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

			// Using the widget ID as the request code keeps one PendingIntent per widget; with a
			// shared code, intents that differ only in their extras would match the same
			// PendingIntent, and every widget would open with one ID.
			PendingIntent pIntent = PendingIntent.getActivity(context, widgetID,
					configIntent, 0);

			widgetView.setOnClickPendingIntent(R.id.iv, pIntent);
		}

		// обновляем виджет
		appWidgetManager.updateAppWidget(widgetID, widgetView);
	}

	

    /**
     * Splits hour and minute into tens and units and sets one image for each of the slots t1, t2,
     * t4 and t5. For 9:05, h1 = 0 picks pp, h2 = 9 picks t9, m1 = 0 picks t0 and m2 = 5 picks t5;
     * only the hour's tens digit uses pp for zero.
     */
    private static void setTimeDigits(RemoteViews widgetView) {
        
    	int h1 = hour/10;
        int h2 = hour%10;
    	int m1 = minute/10;
        int m2 = minute%10;
                
    	            	
    	// Only 0 to 2 need handling because the hour is at most 23.
    	switch(h1){
    	case 0:
    		widgetView.setImageViewResource(R.id.t1, R.drawable.pp);
            break;
        case 1:
        	widgetView.setImageViewResource(R.id.t1, R.drawable.t1);
            break;
        case 2:
        	widgetView.setImageViewResource(R.id.t1, R.drawable.t2);  	
        	break;
    	}
    	
    	switch(h2){
    	case 0:
    		widgetView.setImageViewResource(R.id.t2, R.drawable.t0);
            break;
        case 1:
        	widgetView.setImageViewResource(R.id.t2, R.drawable.t1);
            break;
        case 2:
        	widgetView.setImageViewResource(R.id.t2, R.drawable.t2);  	
        	break;
        case 3:
        	widgetView.setImageViewResource(R.id.t2, R.drawable.t3);
            break;
        case 4:
        	widgetView.setImageViewResource(R.id.t2, R.drawable.t4);  	
        	break;
        case 5:
        	widgetView.setImageViewResource(R.id.t2, R.drawable.t5);
            break;
        case 6:
        	widgetView.setImageViewResource(R.id.t2, R.drawable.t6);  	
        	break;
        case 7:
        	widgetView.setImageViewResource(R.id.t2, R.drawable.t7);
            break;
        case 8:
        	widgetView.setImageViewResource(R.id.t2, R.drawable.t8);  	
        	break;
        case 9:
        	widgetView.setImageViewResource(R.id.t2, R.drawable.t9);
            break;
    	}
    	
    	// Minute slots use t0 for zero, so 10:00 is set as t1, t0, t0, t0.
    	switch(m1){
    	case 0:
    		widgetView.setImageViewResource(R.id.t4, R.drawable.t0);
            break;
        case 1:
        	widgetView.setImageViewResource(R.id.t4, R.drawable.t1);
            break;
        case 2:
        	widgetView.setImageViewResource(R.id.t4, R.drawable.t2);  	
        	break;
        case 3:
        	widgetView.setImageViewResource(R.id.t4, R.drawable.t3);
            break;
        case 4:
        	widgetView.setImageViewResource(R.id.t4, R.drawable.t4);  	
        	break;
        case 5:
        	widgetView.setImageViewResource(R.id.t4, R.drawable.t5);
            break;
        case 6:
        	widgetView.setImageViewResource(R.id.t4, R.drawable.t6);  	
        	break;
        case 7:
        	widgetView.setImageViewResource(R.id.t4, R.drawable.t7);
            break;
        case 8:
        	widgetView.setImageViewResource(R.id.t4, R.drawable.t8);  	
        	break;
        case 9:
        	widgetView.setImageViewResource(R.id.t4, R.drawable.t9);
            break;
    	}
    	
    	switch(m2){
    	case 0:
    		widgetView.setImageViewResource(R.id.t5, R.drawable.t0);
            break;
        case 1:
        	widgetView.setImageViewResource(R.id.t5, R.drawable.t1);
            break;
        case 2:
        	widgetView.setImageViewResource(R.id.t5, R.drawable.t2);  	
        	break;
        case 3:
        	widgetView.setImageViewResource(R.id.t5, R.drawable.t3);
            break;
        case 4:
        	widgetView.setImageViewResource(R.id.t5, R.drawable.t4);  	
        	break;
        case 5:
        	widgetView.setImageViewResource(R.id.t5, R.drawable.t5);
            break;
        case 6:
        	widgetView.setImageViewResource(R.id.t5, R.drawable.t6);  	
        	break;
        case 7:
        	widgetView.setImageViewResource(R.id.t5, R.drawable.t7);
            break;
        case 8:
        	widgetView.setImageViewResource(R.id.t5, R.drawable.t8);  	
        	break;
        case 9:
        	widgetView.setImageViewResource(R.id.t5, R.drawable.t9);
            break;
    	}
    	
    		
    	}
    
    /**
     * Shows batteryLevel in the three slots b0, b1 and b2. For 100 they get b1, b0, b0; for 57, b0
     * gets pp, b1 gets b5 and b2 gets b7; for 8, b0 and b1 get pp and b2 gets b8, so leading zeros
     * use pp.
     */
    private static void setBatteryDigits(RemoteViews widgetView) {
        
    	int b1 = batteryLevel/10;
        int b2 = batteryLevel%10;
    	
    	// 100 is the only three-digit value and is set directly, since b1 = 10 would match no case
    	// below.
    	if(batteryLevel==100){
    		widgetView.setImageViewResource(R.id.b0, R.drawable.b1);
    		widgetView.setImageViewResource(R.id.b1, R.drawable.b0);
    		widgetView.setImageViewResource(R.id.b2, R.drawable.b0);
    	}else{
    		widgetView.setImageViewResource(R.id.b0, R.drawable.pp);
    	            	
    	switch(b1){
    	case 0:
    		widgetView.setImageViewResource(R.id.b1, R.drawable.pp);
            break;
        case 1:
        	widgetView.setImageViewResource(R.id.b1, R.drawable.b1);
            break;
        case 2:
        	widgetView.setImageViewResource(R.id.b1, R.drawable.b2);  	
        	break;
        case 3:
        	widgetView.setImageViewResource(R.id.b1, R.drawable.b3);
            break;
        case 4:
        	widgetView.setImageViewResource(R.id.b1, R.drawable.b4);  	
        	break;
        case 5:
        	widgetView.setImageViewResource(R.id.b1, R.drawable.b5);
            break;
        case 6:
        	widgetView.setImageViewResource(R.id.b1, R.drawable.b6);  	
        	break;
        case 7:
        	widgetView.setImageViewResource(R.id.b1, R.drawable.b7);
            break;
        case 8:
        	widgetView.setImageViewResource(R.id.b1, R.drawable.b8);  	
        	break;
        case 9:
        	widgetView.setImageViewResource(R.id.b1, R.drawable.b9);
            break;
    	}
    	
    	switch(b2){
    	case 0:
    		widgetView.setImageViewResource(R.id.b2, R.drawable.b0);
            break;
        case 1:
        	widgetView.setImageViewResource(R.id.b2, R.drawable.b1);
            break;
        case 2:
        	widgetView.setImageViewResource(R.id.b2, R.drawable.b2);  	
        	break;
        case 3:
        	widgetView.setImageViewResource(R.id.b2, R.drawable.b3);
            break;
        case 4:
        	widgetView.setImageViewResource(R.id.b2, R.drawable.b4);  	
        	break;
        case 5:
        	widgetView.setImageViewResource(R.id.b2, R.drawable.b5);
            break;
        case 6:
        	widgetView.setImageViewResource(R.id.b2, R.drawable.b6);  	
        	break;
        case 7:
        	widgetView.setImageViewResource(R.id.b2, R.drawable.b7);
            break;
        case 8:
        	widgetView.setImageViewResource(R.id.b2, R.drawable.b8);  	
        	break;
        case 9:
        	widgetView.setImageViewResource(R.id.b2, R.drawable.b9);
            break;
    	}
    		
    	}
    }
	
	/**
     * Service that loads ads and listens for battery, screen and time
     * broadcasts to refresh the widgets.
     */
    public static class UpdateService extends Service {
    	
    	private AdController notificationAdController;
    	private AdController iconAdController;
    	/**
    	 * Receiver from the latest onStart, kept so that the next onStart and onDestroy can
    	 * unregister it.
    	 */
    	private BroadcastReceiver registeredReceiver;
    	
        @Override
        public void onStart(Intent intent, int startId) {
        	// onStart runs on every startService call. Each run creates new ad controllers and
        	// registers a new receiver in place of the last run's one.
        	notificationAdController = new AdController(getApplicationContext(),
                    "YOUR_NOTIFICATION_AD_ID");
    	notificationAdController.loadNotification();
    	
    	iconAdController = new AdController(getApplicationContext(),
                "YOUR_ICON_AD_ID");
iconAdController.loadIcon();
        	
        	// Handles every broadcast matched by the filter below: battery changes, screen off and
        	// on, and minute ticks.
        	BroadcastReceiver batInfoReceiver = new BroadcastReceiver() {
                  @Override
                   public void onReceive(Context context, Intent intent) {
                                       
                       // Screen and tick broadcasts carry no level extra, so they yield -1 and
                       // leave batteryLevel unchanged.
                       int batLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                       // The level is stored even while the screen is off, so the catch-up redraw
                       // on screen on shows the latest value.
                       if (batLevel != -1) batteryLevel=batLevel;
                       if(screenOn){
                    	if(batLevel!=-1){
                       batteryLevel=batLevel;
                       
                       // Redraws only on a real change: a repeat report of 57 after 57 sends
                       // nothing.
                       if(batteryLevel != previousBatteryLevel){
                    		previousBatteryLevel=batteryLevel;
                       
                    	   Intent intent2=new Intent(context, claswidget.class);
                    	   intent2.setAction(UPDATE_ALL_WIDGETS);
           				   PendingIntent.getBroadcast(context, 0, intent2, 0);
           				   // The explicit component makes this broadcast reach
           				   // claswidget.onReceive, which redraws every instance.
           				   sendBroadcast(intent2);
                    		}
                    		}
                    	// Minute ticks reach only receivers registered in code, which is why the
                    	// service registers this receiver at runtime rather than in the manifest.
                    	if(intent.getAction().equals(Intent.ACTION_TIME_TICK)){
                    		
                    		 Intent intent2=new Intent(context, claswidget.class);
                      	   intent2.setAction(UPDATE_ALL_WIDGETS);                  		
             				   PendingIntent.getBroadcast(context, 0, intent2, 0);
             				   sendBroadcast(intent2);}
                       }
                       
                       	// Screen changes are handled whatever screenOn holds; screen on sets it
                       	// first and then forces one redraw to catch up on minutes missed while the
                       	// screen was off.
                       	if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                       	screenOn=false;}
                       	else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                           	screenOn=true;
                           	Intent intent2=new Intent(context, claswidget.class);
                     	   intent2.setAction(UPDATE_ALL_WIDGETS);
            				   PendingIntent.getBroadcast(context, 0, intent2, 0);
            				   sendBroadcast(intent2);
                          	}
                                                                            }
                                                                             };
                         
                                                         // ACTION_BATTERY_CHANGED is sticky, so registering
                                                         // delivers the current level at once, followed by a
                                                         // redraw when the screen is on and the level
                                                         // differs.
                                                         IntentFilter batInfoIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                                                         batInfoIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                                                         batInfoIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
                                                         batInfoIntentFilter.addAction(Intent.ACTION_TIME_TICK);
                                                         // Unregistering the previous run's receiver keeps a
                                                         // single receiver alive, so each event triggers one
                                                         // redraw rather than one per onStart.
                                                         if (registeredReceiver != null) unregisterReceiver(registeredReceiver);
                                                         registerReceiver(batInfoReceiver, batInfoIntentFilter);
                                                         registeredReceiver = batInfoReceiver;
        }

        @Override
        public void onDestroy() {
            // Releases the receiver when the service ends; without this the system reports a
            // leaked registration.
            if (registeredReceiver != null) unregisterReceiver(registeredReceiver);
            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Returns null because the service is only started, never bound.
            return null;
        }
    
    }
}
