package com.galdenor.whatsdeleted;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdenor.whatsdeleted.activity.SplashScreenActivity;
import com.galdenor.whatsdeleted.notification.NotificationListenerExampleService;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * README's start command: opens the app in Robolectric, its host, as a user opens it from the
 * launcher. -Dclicks="Allow,Exit" takes the steps in turn, following the screens the app opens: a
 * text taps the view that shows it, "~Ann" long-presses it, "@access" turns on notification access
 * as the user does in the system settings, "@return" brings the app back to the front, "@back"
 * presses Back, "@whatsapp=Ann=hello" has WhatsApp post a notification from Ann that the app's
 * listener sees. -Daccess=true turns access on before the start. Each step prints what the window
 * and any dialog show; the last screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private ActivityController<? extends Activity> controller;
    // The screens beneath the one shown, as Back returns to them.
    private final Deque<ActivityController<? extends Activity>> backStack = new ArrayDeque<>();
    private Activity activity;
    private NotificationListenerExampleService listener;

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        if (Boolean.getBoolean("access")) {
            AppHost.grantAccess();
        }
        controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        activity = controller.get();
        settle();
        for (String text : System.getProperty("clicks", "").split(",")) {
            if (text.isEmpty()) {
                continue;
            } else if (text.startsWith("@")) {
                System.out.println("> " + text);
                if (text.equals("@access")) {
                    AppHost.grantAccess();
                } else if (text.startsWith("@whatsapp=")) {
                    String[] parts = text.split("=", 3);
                    if (listener == null) {
                        listener = Robolectric.buildService(NotificationListenerExampleService.class).create().get();
                    }
                    listener.onNotificationPosted(AppHost.INSTANCE.notification("com.whatsapp", parts[1], parts[2], System.currentTimeMillis()));
                } else if (text.equals("@return")) {
                    controller.pause().stop().restart().start().resume();
                } else {
                    activity.onBackPressed();
                }
                settle();
                continue;
            }
            boolean longPress = text.startsWith("~");
            View target = find(top(), longPress ? text.substring(1) : text);
            System.out.println("> " + (longPress ? "long-press" : "tap") + " \"" + text + "\"" + (target == null ? ": not shown" : ""));
            if (target != null) {
                AppHost.tap(target, longPress);
                settle();
            }
        }
        Bitmap screen = Bitmap.createBitmap(activity.getWindow().getDecorView().getWidth(), activity.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        activity.getWindow().getDecorView().draw(canvas);
        if (top() != activity.getWindow().getDecorView()) {
            canvas.translate((screen.getWidth() - top().getWidth()) / 2f, (screen.getHeight() - top().getHeight()) / 2f);
            top().draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    // Lets time pass (the splash screen waits 600 ms), opens the app's screens that were started and
    // prints what shows.
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName component = started.getComponent();
            if (component == null || !component.getPackageName().equals(activity.getPackageName())) {
                System.out.println("opens outside the app: " + started);
                continue;
            }
            backStack.push(controller.pause().stop());
            try {
                controller = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), started).setup();
                activity = controller.get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        while (activity.isFinishing() && !backStack.isEmpty()) {
            controller = backStack.pop();
            activity = controller.get();
            if (!activity.isFinishing()) {
                controller.restart().start().resume();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        }
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "")
                + (activity.getTitle() == null ? "" : ", title \"" + activity.getTitle() + "\""));
        if (top() != activity.getWindow().getDecorView()) {
            System.out.println("-- dialog:");
        }
        print(top(), "  ");
    }

    private View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
