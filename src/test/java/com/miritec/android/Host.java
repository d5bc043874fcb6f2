package com.miritec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.AppServer;

/**
 * The host's part that Robolectric leaves out: the server stand-in is started, and the app's
 * bindService and startService calls reach its real service.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<? extends Life360Service> service;
    public final Life360ServiceInterface binder;
    private int startId;

    public Host() throws Exception {
        AppServer.start();
        Intent bind = new Intent(Life360Service.getServiceFullName(app));
        service = Robolectric.buildService(com.miritec.android.safetymapa.service.Life360Service.class, bind).create();
        binder = Life360ServiceInterface.Stub.asInterface(service.get().onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, com.miritec.android.safetymapa.service.Life360Service.class), binder.asBinder());
    }

    /** Runs the main looper and hands the service what the app started, until nothing is left. */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            if (i.getAction() != null && i.getAction().startsWith(app.getPackageName() + ".service.")) {
                service.withIntent(i).startCommand(0, ++startId);
            }
        }
    }

    /** Runs until the condition holds, for at most 30 seconds of background work (the app's clock stands still). */
    public void runUntil(BooleanSupplier condition) {
        run();
        for (int wait = 0; !condition.getAsBoolean() && wait < 600; wait++, run()) {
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
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            run();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Opens the screen that the given one started last, or null. */
    public Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : launch(next);
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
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
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
