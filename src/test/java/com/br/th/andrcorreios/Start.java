/*
 * Launches the app's launcher activity under Robolectric, after copying any files from the folder
 * given by -Dfiles into the app's storage. It then prints the activity title and every text view
 * on the screen, in layout order, as a quick view of the first screen.
 */
package com.br.th.andrcorreios;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: launches the app the way the phone's launcher does and prints what the screen shows.
 * Files in the folder given by -Dfiles are put in the app's storage first, as stored parcels.
 * Run by the README's start command; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String files = System.getProperty("files");
        if (files != null) {
            for (File file : new File(files).listFiles()) {
                Files.copy(file.toPath(), new File(context.getFilesDir(), file.getName()).toPath());
            }
        }
        // The launcher activity is looked up from the manifest, not named here, so whichever
        // activity declares MAIN/LAUNCHER is the one started.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ActivityInfo launcher = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(launcher.packageName, launcher.name);
        // setup takes the activity through create, start and resume, so the printed views are the
        // ones shown once the screen is up.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), intent).setup().get();
        System.out.println("== " + activity.getTitle() + " ==");
        for (TextView view : AppTest.texts(activity.getWindow().getDecorView())) {
            // The simple class name tells Buttons from plain TextViews in the output.
            System.out.println("[" + view.getClass().getSimpleName() + "] " + view.getText());
        }
    }
}
