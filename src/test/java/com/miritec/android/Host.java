package com.miritec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import server.AppServer;

/**
 * The host's part that Robolectric leaves out: the server stand-in is started, the app's
 * bindService and startService calls reach its real service, and the media store lists the
 * device's notification sounds.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<? extends Life360Service> service;
    public final Life360ServiceInterface binder;
    /**
     * Start ids count from 1 within this host, rising with each onStartCommand.
     */
    private int startId;
    /**
     * A concurrent queue, since startService may be called off the main thread while the main
     * looper drains it.
     */
    private final Queue<Intent> started = new ConcurrentLinkedQueue<Intent>();
    /** The test's host, which ShadowImplicitServiceContext hands each started service intent to. */
    private static Host current;
    private final Map<Activity, ActivityController<? extends Activity>> activities = new HashMap<Activity, ActivityController<? extends Activity>>();

    /** The device's notification sounds: id, title and file, as the media store lists them. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor sounds = new MatrixCursor(projection);
            // Two sounds, ids 7 and 9. With selection args only the one whose id is args[0] is
            // kept, so a lookup by id gives one row or none.
            for (String[] sound : new String[][] {{"7", "Chime", "/system/media/chime.ogg"}, {"9", "Bell", "/system/media/bell.ogg"}}) {
                if (args != null && !sound[0].equals(args[0])) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Columns are filled by name: any ending in _id gets the id, title the title,
                    // every other column the file path.
                    row[i] = projection[i].endsWith("_id") ? sound[0] : projection[i].equals("title") ? sound[1] : sound[2];
                }
                sounds.addRow(row);
            }
            return sounds;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    public Host() throws Exception {
        AppServer.start();
        // Registered under the media store's authority, so the app's media store queries reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Intent bind = new Intent(Life360Service.getServiceFullName(app));
        // One service instance, created once; bindService then returns its binder, so bound calls
        // and started intents reach the same service.
        service = Robolectric.buildService(com.miritec.android.safetymapa.service.Life360Service.class, bind).create();
        binder = Life360ServiceInterface.Stub.asInterface(service.get().onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, com.miritec.android.safetymapa.service.Life360Service.class), binder.asBinder());
        // The latest host takes the started intents; start drops them once the test's application
        // has changed.
        current = this;
    }

    /** Signs Ann Lee up with this email through the service, as the sign-up screen does; returns her id. */
    public String signUp(String email) throws Exception {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("name", "Ann Lee");
        return binder.sendCreate(email, "secret", values);
    }

    /**
     * Hands the service an intent the app started, as ShadowImplicitServiceContext passes it on:
     * when the main looper next runs, in the order started, as Android does within moments (ahead
     * of a frame, which Robolectric draws far slower than a phone).
     */
    static void start(Intent intent) {
        Host host = current;
        // Only actions beginning with "<package>.service." go to the service; other intents stay
        // as Robolectric records them.
        if (host != null && host.app == RuntimeEnvironment.getApplication()
                && intent.getAction() != null && intent.getAction().startsWith(host.app.getPackageName() + ".service.")) {
            host.started.add(intent);
            // Several starts before the drain runs are all delivered by the first post, in order;
            // later posts find the queue empty.
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
                for (Intent i; (i = host.started.poll()) != null; ) {
                    host.service.get().onStartCommand(i, 0, ++host.startId);
                }
            });
        }
    }

    /** Runs the main looper, with what the app started, until nothing is left. */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until the condition holds, for at most 30 seconds of background work (the app's clock stands still). */
    public void runUntil(BooleanSupplier condition) {
        // Timed by the wall clock, polling every 50 ms. On timeout it returns without failing, so
        // the caller's assertions decide.
        long end = System.currentTimeMillis() + 30000;
        for (run(); !condition.getAsBoolean() && System.currentTimeMillis() < end; run()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public Activity launch(Intent intent) {
        try {
            // The intent needs an explicit component naming the activity class.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // Kept so follow can hand a singleTop screen its new intent.
            activities.put(controller.get(), controller);
            run();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Opens the screen that the given one started last, or null. A singleTop screen that starts
     * itself gets the intent through onNewIntent instead, and what it starts then is followed.
     */
    public Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Only a screen this host launched can take onNewIntent; otherwise a screen starting
        // itself is launched anew.
        if (next != null && next.getComponent().equals(from.getComponentName()) && activities.containsKey(from)) {
            try {
                if (app.getPackageManager().getActivityInfo(from.getComponentName(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                    activities.get(from).newIntent(next);
                    run();
                    // Follows what the screen started from onNewIntent; if nothing, the screen
                    // itself is where it ends.
                    Activity then = follow(from);
                    return then == null ? from : then;
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return next == null ? null : launch(next);
    }

    /** Plays the screen's view animations as the host's frames do: the clock moves on and the window is drawn at each frame's time. */
    public void frames(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        // The root must be laid out: a zero width or height makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // One frame per 16 ms: 100 ms gives frames at 16 to 112 ms, seven in all.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Views take animation time from the attach info's drawing time; setting it to the
            // moved clock makes each draw step the animations.
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(canvas);
        }
        run();
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        // Listed only if shown, which needs every ancestor visible, and not empty; parents come
        // before their children, depth first.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static void screenshot(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality of 100 does not change it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
