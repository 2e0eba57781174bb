/*
 * Starts the app the way a launcher does and reports the first screen. start() installs the
 * Android host, resolves the manifest's launcher activity and builds it, then pumps the main
 * looper for about two seconds so background work can post its results. It prints whether the
 * process was asked to be killed, the action bar title, the drawer rows and the visible texts, and
 * lays out any shown dialog before printing it. Finally it draws the window into a PNG file.
 * printListItems finds the drawer list and prints each of its rows through printTexts, which walks
 * visible views.
 */
package com.torrolix.and.gliderun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: Robolectric as Android's host creates GliderunApplication, starts the launcher activity
 * from the manifest's launcher intent, lets the main looper settle, prints what the first screen
 * shows and saves a picture of the window. Run by `mvn -B -Pstart test` (not part of the tests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = GliderunApplication.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The host must be in place before the activity exists, so the certificate, the app's
        // service binders and the billing binding are ready when onCreate runs.
        AndroidHost.install();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Takes the first launcher activity found; if the manifest declares none, get(0) throws
        // and the run stops here.
        String name = found.get(0).activityInfo.name;
        // An explicit component makes the intent handed to the activity match the one a launcher
        // would deliver.
        launcher.setClassName(packageName, name);
        System.out.println("== start: " + name);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // The first screen settles when the work it started in the background has been delivered.
        for (int i = 0; i < 40; i++) {
            // Forty rounds of 50 ms give background threads about two seconds of real time, and
            // each idle() runs whatever they posted to the main looper in the meantime.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Robolectric records a kill request instead of ending the JVM, so the run can report it
        // and carry on.
        if (ShadowProcess.wasKilled(Process.myPid())) {
            System.out.println("== signature check fired: the app asked Android to kill its process (the host's"
                    + " certificate is not the maker's); the host goes on");
        }
        // An AppCompat activity shows its title in the support action bar; otherwise, or when
        // there is none, the activity's own title is used.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("== action bar title: " + title);

        View root = activity.getWindow().getDecorView();
        System.out.println("== drawer items:");
        printListItems(root);
        System.out.println("== texts on screen:");
        printTexts(root, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog:");
                View decor = dialog.getWindow().getDecorView();
                // The dialog's window is not laid out with the activity's, so it is measured at
                // most as large as the activity window and placed at its origin.
                decor.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
                decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
                printTexts(decor, "  ");
            }
        }

        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The start.png system property overrides the output path; the default is resolved against
        // the working directory and made absolute for the printed line.
        File file = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture of the window: " + file);
    }

    /**
     * Depth-first search that stops at the list whose id resource is named navigation_drawer;
     * views without an id are skipped so no resource name is looked up for NO_ID. Each row is
     * built fresh from the adapter with no view to reuse, so rows scrolled out of sight are
     * printed too.
     */
    private static void printListItems(View view) {
        if (view instanceof AbsListView && view.getId() != View.NO_ID
                && "navigation_drawer".equals(view.getResources().getResourceEntryName(view.getId()))) {
            Adapter adapter = ((AbsListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                printTexts(adapter.getView(i, null, (ViewGroup) view), "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printListItems(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printTexts(View view, String indent) {
        // A view that is invisible or gone hides its whole subtree, so nothing below it is
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their non-empty text is printed; every
        // line gets the same indent whatever its depth.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
