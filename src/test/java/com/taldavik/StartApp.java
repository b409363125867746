package com.taldavik;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.core.StartupActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: `mvn -q test -Dtest=StartApp -Dapp=<variant>` builds com.taldavik.<variant>.Main as a
 * launcher would, lets the startup chain run (the main looper idles while time passes, until the
 * chain reaches 100 and the login has run), then prints what shows and writes a PNG of the window
 * to target/screens/<variant>.png. Everything else is the program's own classes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String app = System.getProperty("app", "pos");
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName("com.taldavik." + app + ".Main");
        Activity activity = Robolectric.buildActivity(main).setup().get();
        run(activity);
        show(app, activity);
    }

    /** Idles the main looper while real time passes, so the startup timer and its threads run. */
    public static void run(Activity activity) throws InterruptedException {
        StartupActivity startup = (StartupActivity) activity;
        long end = System.currentTimeMillis() + 60000;
        int settled = 0;
        while (System.currentTimeMillis() < end && settled < 20) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (startup.timeStart >= 100)
                settled++;
        }
    }

    private static void show(String app, Activity activity) throws Exception {
        System.out.println("activity: " + activity.getClass().getName() + "  title: " + activity.getTitle());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = activity.getWindow().getDecorView();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
            root = dialog.getWindow().getDecorView();
            print(root, "  ", true);
        }
        System.out.println("buttons:");
        print(activity.getWindow().getDecorView(), "  ", false);
        System.out.println("screen: " + png(root, app).getPath());
    }

    /** Writes a PNG of the view laid out on a 1080x1920 screen to target/screens/<name>.png (needs GraphicsMode NATIVE). */
    public static File png(View root, String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    // The visible buttons as [text]; with texts, the other texts as they read.
    private static void print(View view, String indent, boolean texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof Button) {
            CharSequence text = ((Button) view).getText();
            if (text.length() > 0)
                System.out.println(indent + "[" + text + "]");
        } else if (texts && view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0)
                System.out.println(indent + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent, texts);
    }
}
