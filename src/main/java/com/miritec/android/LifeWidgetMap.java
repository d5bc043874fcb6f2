/*
 * Runs a widget that shows one family member on a street map. Each widget's member is chosen by a
 * user id stored in that widget's own SharedPreferences file. onUpdate asks the GET_FAMILY service
 * for the family only if some widget has such an id, and names UPDATE_ACTION as the reply
 * broadcast. On that broadcast, each widget fetches a static map centered on its member's location
 * on a background thread. It then draws the member at the center and adds a refresh button that
 * repeats the service request.
 */
package com.miritec.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;
import android.widget.RemoteViews;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.map.FamilyMemberDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class LifeWidgetMap extends AppWidgetProvider {

  public static final String MAP_WIDGET_PREFS_PREFIX = "com.miritec.widget.map.";

  public static final String USER_ID_PREF = "com.miritec.ui.USER_ID";

  private static final String LOG_TAG = "LifeWidgetMap";

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // The search stops at the first widget with a stored user id, because widgets without one need
    // no family data.
    boolean hasAssociatedWidgets = false;
    for (int appWidgetId : appWidgetIds) {
      SharedPreferences prefs = context.getSharedPreferences(MAP_WIDGET_PREFS_PREFIX + appWidgetId, Context.MODE_PRIVATE);
      String userId = prefs.getString(USER_ID_PREF, null);
      if (userId != null) {
        hasAssociatedWidgets = true;
        break;
      }
    }

    if (hasAssociatedWidgets) {
      Intent resultIntent = new Intent(LifeWidget.UPDATE_ACTION);
      // The reply comes back as LifeWidget.UPDATE_ACTION, which is the action that onReceive below
      // renders.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  
      Intent intent = new Intent(context.getPackageName() + ".service.GET_FAMILY");
      intent.putExtra("com.miritec.service.LISTENER_INTENT", pendingIntent);
      context.startService(intent);
    }

    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    if (LifeWidget.UPDATE_ACTION.equals(intent.getAction())) {
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      ComponentName comp = new ComponentName(context, LifeWidgetMap.class);
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(comp);

      // A missing FAMILY extra leaves every widget unchanged.
      List<FamilyMember> family = intent.getParcelableArrayListExtra("com.miritec.service.FAMILY");
      FamilyPhotoCache familyCache = new FamilyPhotoCache();
      for (int appWidgetId : appWidgetIds) {
        RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.lifewidget_map);
        Log.e(LOG_TAG, "App ID: " + appWidgetId);
        SharedPreferences prefs = context.getSharedPreferences(MAP_WIDGET_PREFS_PREFIX + appWidgetId, Context.MODE_PRIVATE);
        String userId = prefs.getString(USER_ID_PREF, null);
        Log.e(LOG_TAG, "User ID: " + userId);
        // A widget is skipped and keeps its last image if it has no stored user id, if its member
        // is not in the family, or if the member has no location.
        if (userId != null && family != null) {
          FamilyMember member = null;
          for (FamilyMember m : family) {
            if (userId.equals(m.uid)) {
              member = m;
              break;
            }
          }
          Log.e(LOG_TAG, "Member found");
          if (member != null) {
            Location location = member.getLocation();
            if (location != null) {
              Log.e(LOG_TAG, "Location found");
              // The map size is 150dp converted to pixels and truncated, for example 225x225 at
              // density 1.5.
              int bmapWidth = (int) (150 * context.getResources().getDisplayMetrics().density);
              int bmapHeight = (int) (150 * context.getResources().getDisplayMetrics().density);
              final FamilyMember shown = member;
              // The map is downloaded off the main thread, which a receiver must not block.
              new Thread(new Runnable() {
                public void run() {
                  try {
                    // Requests a zoom-16 static map centered on the member's latitude and
                    // longitude. An IOException is logged, and the widget keeps its old image.
                    InputStream streamIn = new URL("http://maps.googleapis.com/maps/api/staticmap?sensor=false&zoom=16&center="
                        + location.getLatitude() + "," + location.getLongitude() + "&size=" + bmapWidth + "x" + bmapHeight).openStream();
                    Bitmap map = BitmapFactory.decodeStream(streamIn);
                    streamIn.close();
                    Bitmap mapWithMember = FamilyMemberDrawable.drawMemberAtCenter(context, map, familyCache, shown);
                    remote.setImageViewBitmap(R.id.img_map, mapWithMember);
  
                    // Add the refresh action
                    Intent resultIntent = new Intent(LifeWidget.UPDATE_ACTION);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
                    Intent updateIntent = new Intent(context.getPackageName() + ".service.GET_FAMILY");
                    updateIntent.putExtra("com.miritec.service.LISTENER_INTENT", pendingIntent);
                    // Refresh starts the service directly rather than sending a broadcast, and it
                    // names the same UPDATE_ACTION reply.
                    PendingIntent refreshIntent = PendingIntent.getService(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    remote.setOnClickPendingIntent(R.id.btn_refresh, refreshIntent);

                    Log.e(LOG_TAG, "Update: ");
                    appWidgetManager.updateAppWidget(appWidgetId, remote);
                  } catch (IOException e) {
                    Log.e(LOG_TAG, "Couldn't update widget", e);
                    return;
                  }
                }
              }).start();
            }
          }
        }
      }
    }
  }
}
