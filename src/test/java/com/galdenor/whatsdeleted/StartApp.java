package com.galdenor.whatsdeleted;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * README's start command: opens the app in Robolectric, its host, as a user opens it from the
 * launcher. -Dclicks="Allow,Exit" takes the steps in turn, following the screens the app opens: a
 * text taps the view that shows it, "~Ann" long-presses it, "@access" turns on notification access
 * as the user does in the system settings, "@return" brings the app back to the front, "@back"
 * presses Back, "@whatsapp=Ann=hello" has WhatsApp post a notification from Ann that the app's
 * listener sees, "@storage" allows storage as the user does in the system's dialog, "@delete=PATH"
 * deletes PATH of the shared storage, "@tap=180x340" taps that point of target/screen.png and
 * "@notification" taps the newest notification. -Daccess=true turns access on before the start,
 * -Dsdcard=DIR makes the folder DIR the phone's shared storage. Each step prints what the window
 * and any dialog show and the notifications posted since the step before; the last screen is
 * written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private ActivityController<? extends Activity> controller;
    // The screens beneath the one shown, as Back returns to them.
    private final Deque<ActivityController<? extends Activity>> backStack = new ArrayDeque<>();
    private Activity activity;
    // Android keeps one instance of each service, made on its first start (or, for the listener, bind).
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    private Notification newest;
    private Bitmap frame;

    @Test
    public void start() throws Exception {
        if (System.getProperty("sdcard") != null) {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard")).toAbsolutePath());
        }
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
                    ((NotificationListenerExampleService) service(NotificationListenerExampleService.class.getName()).get())
                            .onNotificationPosted(AppHost.INSTANCE.notification("com.whatsapp", parts[1], parts[2], System.currentTimeMillis()));
                } else if (text.startsWith("@delete=")) {
                    System.out.println("deleted: " + new File(Environment.getExternalStorageDirectory(), text.substring(8)).delete());
                } else if (text.startsWith("@tap=")) {
                    // A dialog shows centred on target/screen.png.
                    String[] xy = text.substring(5).split("x");
                    View window = activity.getWindow().getDecorView();
                    View root = top();
                    AppHost.touch(root, Float.parseFloat(xy[0]) - (window.getWidth() - root.getWidth()) / 2f,
                            Float.parseFloat(xy[1]) - (window.getHeight() - root.getHeight()) / 2f, false);
                } else if (text.equals("@notification")) {
                    if (newest != null) {
                        newest.contentIntent.send();
                    }
                } else if (text.equals("@return") || text.equals("@storage")) {
                    if (text.equals("@storage")) {
                        AppHost.INSTANCE.grantStorage();
                    }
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

    // Lets time pass (the splash screen waits 600 ms), opens the app's screens and runs its services
    // that were started, and prints what shows and the notifications posted since.
    private void settle() throws ClassNotFoundException {
        pass();
        // The host hands the last started first; screens open in the order the app started them.
        Deque<Intent> starts = new ArrayDeque<>();
        for (Intent started; ; ) {
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                starts.push(started);
            }
            if ((started = starts.poll()) == null) {
                break;
            }
            ComponentName component = started.getComponent();
            if (component == null || !component.getPackageName().equals(activity.getPackageName())) {
                Intent chosen = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("opens outside the app: " + started + (chosen == null ? ""
                        : ", offering " + chosen + " with " + chosen.getParcelableExtra(Intent.EXTRA_STREAM) + ", flags 0x" + Integer.toHexString(chosen.getFlags())));
                continue;
            }
            backStack.push(controller.pause().stop());
            controller = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), started).setup();
            activity = controller.get();
            pass();
        }
        while (activity.isFinishing() && !backStack.isEmpty()) {
            controller = backStack.pop();
            activity = controller.get();
            if (!activity.isFinishing()) {
                controller.restart().start().resume();
                pass();
            }
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service(service.getComponent().getClassName()).withIntent(service).startCommand(0, ++startId);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "")
                + (activity.getTitle() == null ? "" : ", title \"" + activity.getTitle() + "\""));
        if (top() != activity.getWindow().getDecorView()) {
            System.out.println("-- dialog:");
        }
        print(top(), "  ");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (shown.add(notification)) {
                newest = notification;
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    // A second passes, the window drawn about every 16 ms as a phone draws its frames: a pager ends
    // its scroll only when it is drawn.
    private void pass() {
        for (int millis = 0; millis < 1000; millis += 16) {
            AppHost.INSTANCE.idle(16);
            View window = activity.getWindow().getDecorView();
            if (window.getWidth() > 0 && window.getHeight() > 0) {
                if (frame == null || frame.getWidth() != window.getWidth() || frame.getHeight() != window.getHeight()) {
                    frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                }
                window.draw(new Canvas(frame));
            }
        }
    }

    private ServiceController<? extends Service> service(String name) throws ClassNotFoundException {
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        }
        return services.get(name);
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
