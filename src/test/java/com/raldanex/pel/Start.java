/*
 * main runs the single test in Host through JUnitCore, prints each failure's trace to standard
 * error and exits with 0 only when the run succeeded. The test lays the decor view out at a fixed
 * 480x800 before drawing, so the PNG always has that size.
 */
package com.raldanex.pel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as the launcher would: creates, starts and resumes
 * ActivityMain, lets its main looper run, renders the window to target/screen.png and prints the
 * selected tab and the Connect tab's list titles. Run with the README's start command.
 */
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void start() throws Exception {
            // setup() takes the activity through create, start and resume; idling the main looper
            // then runs what those steps posted.
            ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
            ShadowLooper.idleMainLooper();

            View root = activity.getWindow().getDecorView();
            // Measure and layout are done by hand with exact specs, because the view would
            // otherwise have no size to draw into.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist; otherwise FileOutputStream throws and the
            // test fails.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            System.out.println("Selected tab: " + activity.getSupportActionBar().getSelectedNavigationIndex()
                    + " (" + activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getClass().getSimpleName() + ")");
            printTitles(activity.findViewById(android.R.id.content));
            System.out.println("Rendered target/screen.png");
        }

        private static void printTitles(View view) {
            // Only shown views with the title id are printed, in depth-first order, so titles on
            // hidden views are left out.
            if (view.getId() == R.id.text_view_title && view.isShown()) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTitles(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
