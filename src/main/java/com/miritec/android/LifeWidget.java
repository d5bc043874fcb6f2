package com.miritec.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.TitleDrawable;
import com.miritec.android.ui.WidgetActionActivity;
import com.miritec.android.ui.checkin.PreCheckinAlert;
import com.miritec.android.ui.family.AddFamilyActivity;
import com.miritec.android.ui.family.FamilyPhotoCache;
import com.miritec.android.ui.reg.LoginActivity;
import com.miritec.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LifeWidget extends AppWidgetProvider {
  private static final String LOG_TAG = "LifeWidget";

  /**
   * The system calls this for the first and each scheduled update. An unauthorized user gets the
   * sign-in layout; otherwise a family request that syncs first is started for the given ids.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    super.onUpdate(context, appWidgetManager, appWidgetIds);

    if (!Life360Service.isAuthorized(context)) {
      showLoginView(context, appWidgetIds);
    } else {
      startUpdating(context, appWidgetIds, true);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    Log.e(LOG_TAG, "onReceive: " + intent.getAction() + " " + intent.getData());
    if (UPDATE_ACTION.equals(intent.getAction())) {
      Log.e(LOG_TAG, "has 2: " + intent.hasExtra("com.miritec.service.FAMILY"));
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      ComponentName comp = new ComponentName(context, LifeWidget.class);
      // Every widget of this provider is redrawn from one result, not only the widget that asked.
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(comp);

      if (!Life360Service.isAuthorized(context)) {
        showLoginView(context, appWidgetIds);
      } else if (intent.hasExtra("com.miritec.service.FAMILY")) {
        for (int appWidgetId : appWidgetIds) {
          // Each widget gets its own RemoteViews, because the row click intents and the paging
          // URIs differ by widget id.
          RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.lifewidget);
          remote.setInt(R.id.progress, "setVisibility", View.GONE);
          remote.setInt(R.id.row_signin, "setVisibility", View.GONE);
          remote.setInt(R.id.btn_refresh, "setVisibility", View.VISIBLE);
          remote.setInt(R.id.txt_last_update, "setVisibility", View.VISIBLE);
          remote.setInt(R.id.row_add_member, "setVisibility", View.GONE);
          remote.setInt(R.id.row_member1, "setVisibility", View.GONE);
          remote.setInt(R.id.row_member2, "setVisibility", View.GONE);

          ArrayList<FamilyMember> family = intent.getParcelableArrayListExtra("com.miritec.service.FAMILY");
          String activeId = intent.getStringExtra("com.miritec.service.ACTIVE_ID");

          // Check-in and panic both open PreCheckinAlert with request code 0. Their different
          // actions keep the two PendingIntents distinct, so FLAG_UPDATE_CURRENT does not
          // overwrite the S status type with H or the reverse.
          Intent checkinIntent = new Intent(CHECKIN_ACTION, null, context, PreCheckinAlert.class);
          checkinIntent.putExtra("com.life369.ui.STATUS_TYPE", "S");
          PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, checkinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          remote.setOnClickPendingIntent(R.id.btn_checkin, pendingIntent);

          Intent panicIntent = new Intent(PANIC_ACTION, null, context, PreCheckinAlert.class);
          panicIntent.putExtra("com.life369.ui.STATUS_TYPE", "H");
          pendingIntent = PendingIntent.getActivity(context, 0, panicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          remote.setOnClickPendingIntent(R.id.btn_panic, pendingIntent);

          // These are parallel arrays: index r holds the view ids of visible row r, so rowCount
          // selects the row being filled.
          int[] rowIds = new int[] {
              R.id.row_member1,
              R.id.row_member2
          };
          int[] addressIds1 = new int[] {
              R.id.txt_member1_address1,
              R.id.txt_member2_address1
          };
          int[] addressIds2 = new int[] {
              R.id.txt_member1_address2,
              R.id.txt_member2_address2
          };
          int[] lastUpdateIds = new int[] {
              R.id.txt_member1_when,
              R.id.txt_member2_when
          };
          int[] avatarIds = new int[] {
              R.id.img_member1_avatar,
              R.id.img_member2_avatar
          };
          FamilyPhotoCache cache = new FamilyPhotoCache();
          int rowCount = 0;
          SharedPreferences widgetPrefs = context.getSharedPreferences(WIDGET_PREFS_PREFIX + appWidgetId,
              Context.MODE_PRIVATE);
          // This is 0 for a widget that has never been paged.
          final int startIndex = widgetPrefs.getInt(PREF_START_INDEX, 0);
          if (family != null) {
            // The iterator counts only members other than the active user, so start indexes refer
            // to the list without the current user.
            FamilyMemberIterator it = new FamilyMemberIterator(widgetPrefs, family, activeId);
            // Skip members up to the start index
            for (rowCount = 0; rowCount < startIndex && it.hasNext(); rowCount++) {
              // Example: a startIndex of 2 uses up the first two members, so the rows below show
              // the third and the fourth. With fewer members than startIndex, the iterator is left
              // empty and no rows are shown.
              it.next();
            }
            // Show a max of 2 members
            for (rowCount = 0; rowCount < rowIds.length && it.hasNext(); rowCount++) {
              // After this loop, rowCount holds the number of rows filled, from 0 to 2. That count
              // later decides whether the add-member row appears.
              FamilyMember member = it.next();
              remote.setInt(rowIds[rowCount], "setVisibility", View.VISIBLE);
              if (member.getLocation() != null) {
                // Location accuracy is given in meters, and 3.28 converts it to feet. For example,
                // 10 m gives 32.8, which rounds to 33.
                int accuracy = Math.round(member.getLocation().getAccuracy() * 3.28f);
                remote.setCharSequence(addressIds1[rowCount], "setText", member.getAddress1());
                remote.setCharSequence(addressIds2[rowCount], "setText", member.getAddress2());
                // This shows the time of the member's last location update in 12-hour form, for
                // example 3:07 PM.
                SimpleDateFormat format = new SimpleDateFormat("h:mm aa");
                Date date = new Date(member.getLastLocationUpdate());
                remote.setCharSequence(lastUpdateIds[rowCount], "setText", "Within " + Utils.formatAccuracy(accuracy) + " @ " + format.format(date));
              } else {
                // The row's texts are cleared, as the widget keeps those of the member shown before.
                remote.setCharSequence(addressIds1[rowCount], "setText", "");
                remote.setCharSequence(addressIds2[rowCount], "setText", "");
                remote.setCharSequence(lastUpdateIds[rowCount], "setText", "");
              }

              Bitmap photo = cache.getFamilyPhoto(context, member.uid);
              if (photo == null) {
                // With no cached photo, a placeholder is built as a 40dp square, for example 80x80
                // px at density 2.0. It is the member_photo drawable with the first name drawn
                // over it in 10dp black sans-serif text.
                int photoWidth = (int) Math.ceil(40 * context.getResources().getDisplayMetrics().density);
                int photoHeight = (int) Math.ceil(40 * context.getResources().getDisplayMetrics().density);
                photo = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(photo);
                Paint textPaint = new Paint();
                textPaint.setColor(Color.BLACK);
                textPaint.setTextSize(10 * context.getResources().getDisplayMetrics().density);
                textPaint.setTypeface(Typeface.SANS_SERIF);
                textPaint.setAntiAlias(true);
                Drawable d = context.getResources().getDrawable(R.drawable.member_photo);
                d.setBounds(0, 0, photoWidth, photoHeight);
                d.draw(canvas);
                TitleDrawable textDrawable = new TitleDrawable(member.firstName, textPaint);
                textDrawable.setBounds(0, 0, photoWidth, photoHeight);
                textDrawable.draw(canvas);
                remote.setImageViewBitmap(avatarIds[rowCount], photo);
              } else {
                remote.setImageViewBitmap(avatarIds[rowCount], photo);
              }

              Intent rowIntent = new Intent(context, WidgetActionActivity.class);
              rowIntent.putExtra("com.miritec.ui.USER_ID", member.uid);
              rowIntent.putExtra("com.miritec.ui.FIRST_NAME", member.firstName);
              // Distinct request code per widget row so each row keeps its own extras
              PendingIntent rowPendingIntent = PendingIntent.getActivity(context, appWidgetId * rowIds.length + rowCount, rowIntent, PendingIntent.FLAG_UPDATE_CURRENT);
              remote.setOnClickPendingIntent(rowIds[rowCount], rowPendingIntent);
            }
            // If hasNext is still true after the loop, at least one member lies past this page.
            // Paging moves by 2, the row count: from start 2, next stores 4 and prev stores 0.
            if (it.hasNext()) {
              // The widget id in the URI keeps each widget's paging PendingIntent distinct despite
              // request code 0. It also tells onReceive which widget's prefs to change.
              final Uri uri = Uri.parse("life360://widget/nextPage/" + appWidgetId);
              Intent nextIntent = new Intent(SET_ACTION, uri);
              nextIntent.putExtra(PREF_START_INDEX, startIndex + 2);
              PendingIntent pendingLaunch = PendingIntent.getBroadcast(context, 0, nextIntent,
                  PendingIntent.FLAG_UPDATE_CURRENT);
              remote.setOnClickPendingIntent(R.id.btn_next, pendingLaunch);
              remote.setBoolean(R.id.btn_next, "setEnabled", true);
            } else {
              remote.setBoolean(R.id.btn_next, "setEnabled", false);
            }

            // Prev is enabled on every page after the first, and onReceive clamps a negative start
            // to 0.
            if (startIndex > 0) {
              final Uri uri = Uri.parse("life360://widget/prevPage/" + appWidgetId);
              Intent prevIntent = new Intent(SET_ACTION, uri);
              prevIntent.putExtra(PREF_START_INDEX, startIndex - 2);
              PendingIntent pendingLaunch = PendingIntent.getBroadcast(context, 0, prevIntent,
                  PendingIntent.FLAG_UPDATE_CURRENT);
              remote.setOnClickPendingIntent(R.id.btn_prev, pendingLaunch);
              remote.setBoolean(R.id.btn_prev, "setEnabled", true);
            } else {
              remote.setBoolean(R.id.btn_prev, "setEnabled", false);
            }
          }

          // The add-member row is shown when this page has fewer than two rows. That includes a
          // null FAMILY list, where rowCount stays 0.
          if (rowCount < 2) {
            remote.setInt(R.id.row_add_member, "setVisibility", View.VISIBLE);
            Intent addIntent = new Intent(context, AddFamilyActivity.class);
            pendingIntent = PendingIntent.getActivity(context, 0, addIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remote.setOnClickPendingIntent(R.id.btn_add, pendingIntent);
          }

          Date date = new Date();
          SimpleDateFormat format = new SimpleDateFormat("h:mm aa");
          // The time is lowercased, for example "Last sync: 3:07 pm".
          remote.setCharSequence(R.id.txt_last_update, "setText", "Last sync: " + format.format(date).toLowerCase());

          // Refresh comes back through onReceive as START_UPDATE_ACTION, which syncs before
          // fetching the family.
          Intent resultIntent = new Intent(START_UPDATE_ACTION);
          pendingIntent = PendingIntent.getBroadcast(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          remote.setOnClickPendingIntent(R.id.btn_refresh, pendingIntent);

          Intent startIntent = new Intent(context, MainActivity.class);
          pendingIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          remote.setOnClickPendingIntent(R.id.btn_logo, pendingIntent);

          appWidgetManager.updateAppWidget(appWidgetId, remote);
        }
      }
    } else if (START_UPDATE_ACTION.equals(intent.getAction())) {
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      ComponentName comp = new ComponentName(context, LifeWidget.class);
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(comp);

      startUpdating(context, appWidgetIds, true);
    } else if (intent.getData() != null
        && intent.getData().getScheme().equals("life360")
        && intent.getData().getHost().equals("widget")) {
      List<String> segment = intent.getData().getPathSegments();
      if (segment.size() == 2
          && (segment.get(0).equals("prevPage") || segment.get(0).equals("nextPage"))) {
        try {
          // A non-numeric id is logged, and the page is left unchanged.
          int appWidgetId = Integer.parseInt(segment.get(1));
          SharedPreferences widgetPrefs = context.getSharedPreferences(WIDGET_PREFS_PREFIX + appWidgetId,
              Context.MODE_PRIVATE);
          if (widgetPrefs != null) {
            SharedPreferences.Editor edit = widgetPrefs.edit();
            // The new start is read from the PREF_START_INDEX extra set on the paging intent; a
            // missing extra means page 0.
            edit.putInt(PREF_START_INDEX, Math.max(0, intent.getIntExtra(PREF_START_INDEX, 0)));
            edit.commit();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName comp = new ComponentName(context, LifeWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(comp);

            // Every widget is redrawn without syncing, so the page change skips the "Syncing..."
            // step.
            startUpdating(context, appWidgetIds, false);
          }
        } catch (NumberFormatException e) {
          Log.e(LOG_TAG, "Invalid app ID", e);
        }
      }
    }
  }

  /**
   * Draws the sign-in state with one RemoteViews for all the given ids. The member, add-member and
   * progress rows are removed. Refresh and last-sync are hidden but keep their space, and the
   * sign-in button opens LoginActivity.
   */
  private void showLoginView(Context context, int[] appWidgetIds) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

    RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.lifewidget);
    remote.setInt(R.id.progress, "setVisibility", View.GONE);
    remote.setInt(R.id.row_signin, "setVisibility", View.VISIBLE);
    remote.setInt(R.id.btn_refresh, "setVisibility", View.INVISIBLE);
    remote.setInt(R.id.txt_last_update, "setVisibility", View.INVISIBLE);
    remote.setInt(R.id.row_add_member, "setVisibility", View.GONE);
    remote.setInt(R.id.row_member1, "setVisibility", View.GONE);
    remote.setInt(R.id.row_member2, "setVisibility", View.GONE);

    Intent signinIntent;
    signinIntent = new Intent(context, LoginActivity.class);
    PendingIntent pendingSignin = PendingIntent.getActivity(context, 0, signinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    remote.setOnClickPendingIntent(R.id.btn_signin, pendingSignin);

    Log.e(LOG_TAG, "Updating widget manager");

    appWidgetManager.updateAppWidget(appWidgetIds, remote);

  }

  /**
   * Asks the app's GET_FAMILY service for the family. The service receives a PendingIntent that
   * broadcasts UPDATE_ACTION, and that broadcast brings the result back to onReceive.
   */
  private void startUpdating(Context context, int[] appWidgetIds, boolean syncFirst) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

    // When syncFirst is set, the widgets first show "Syncing..." in the last-update text; page
    // changes pass false and skip this.
    if (syncFirst) {
      RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.lifewidget);
      remote.setCharSequence(R.id.txt_last_update, "setText", "Syncing...");
      appWidgetManager.updateAppWidget(appWidgetIds, remote);
    }

    Intent intent = new Intent(context.getPackageName() + ".service.GET_FAMILY");
    intent.putExtra("com.miritec.service.SYNC_FIRST", syncFirst);
    Intent resultIntent = new Intent(UPDATE_ACTION);
    // FLAG_CANCEL_CURRENT drops any earlier listener PendingIntent, so each request gets a new
    // one.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    intent.putExtra("com.miritec.service.LISTENER_INTENT", pendingIntent);
    context.startService(intent);
  }

  /**
   * Iterates over the family members, skipping the active user.
   */
  private static class FamilyMemberIterator implements Iterator<FamilyMember> {
    private List<FamilyMember> family;
    private String activeUserId;
    private FamilyMember nextMember;
    private SharedPreferences prefs;
    private int index = 0;

    /**
     * The list is copied because next() removes items from it, which leaves the caller's list as
     * it was. The priming call to next() stages the first member, so hasNext answers correctly
     * before any real call to next().
     */
    public FamilyMemberIterator(SharedPreferences prefs, List<FamilyMember> family, String activeUserId) {
      this.prefs = prefs;
      this.family = new ArrayList<FamilyMember>(family);
      this.activeUserId = activeUserId;

      // Find the next visitable member
      next();
    }

    @Override
    public boolean hasNext() {
      return nextMember != null;
    }

    /**
     * Returns the staged member and then stages the next one. Head entries whose uid matches the
     * active user are dropped, and the first other entry is taken and removed. Example with [A
     * active, B, C]: the constructor stages B, next() returns B and stages C, then returns C and
     * stages null, which ends the iteration.
     */
    @Override
    public FamilyMember next() {
      FamilyMember member = nextMember;

      nextMember = null;
      while (nextMember == null && !family.isEmpty()) {
        nextMember = family.get(0);
        // TextUtils.equals treats two nulls as equal, so with a null active id, members with a
        // null uid are skipped as well.
        if (TextUtils.equals(nextMember.uid, activeUserId)) {
          family.remove(nextMember);
          nextMember = null;
        }
      }
      family.remove(nextMember);

      index++;

      return member;
    }

    @Override
    public void remove() {
    }
  }

  /**
   * Each widget has its own prefs file name; for example, com.miritec.widget.list.7 holds the
   * start index of widget 7.
   */
  public static final String WIDGET_PREFS_PREFIX = "com.miritec.widget.list.";
  public static final String CHECKIN_ACTION = "com.miritec.widget.CHECK_IN_ACTION";
  public static final String PANIC_ACTION = "com.miritec.widget.PANIC_ACTION";
  public static final String START_UPDATE_ACTION = "com.miritec.widget.START_UPDATE_ACTION";
  public static final String UPDATE_ACTION = "com.miritec.widget.UPDATE_FAMILY";
  public static final String SET_ACTION = "com.ife360.widget.SET_ACTION";
  private static final String PREF_START_INDEX = "com.miritec.widget.START_INDEX";
}
