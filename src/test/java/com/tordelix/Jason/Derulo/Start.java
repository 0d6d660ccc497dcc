/*
 * Finds the package's launcher activity, runs it through its lifecycle under Robolectric, and
 * writes its action bar title, options menu titles and view tree to standard output. The test
 * asserts nothing, so it passes unless a step throws.
 */
package com.tordelix.Jason.Derulo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android's launcher does, with Robolectric as the host, and prints what
 * is on screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Uses the first match and throws if the package declares no launcher activity.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo;
        Class<? extends Activity> launcher = Class.forName(info.name).asSubclass(Activity.class);
        // setup() carries the activity through to resumed and visible, so the menu and the
        // laid-out views exist before they are read.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();

        System.out.println("launcher: " + info.name);
        // Needs an AppCompatActivity with an action bar; otherwise the cast or the null bar
        // throws.
        System.out.println("action bar title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu item: " + menu.getItem(i).getTitle());
        }
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    /**
     * Walks depth-first, indenting each level two more spaces, so a grandchild of content prints
     * under four spaces.
     */
    private static void print(View view, String indent) {
        // Any visibility other than VISIBLE, meaning INVISIBLE or GONE, is marked hidden.
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
