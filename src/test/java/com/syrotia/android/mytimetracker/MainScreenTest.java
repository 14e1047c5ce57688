/*
 * Builds the main screen on a fresh database and renders its window into a PNG. It then checks the
 * visible texts and that each of the three navigation buttons starts the matching screen.
 */
package com.syrotia.android.mytimetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.syrotia.android.mytimetracker.entry.TimeTrackerViewEntriesActivity;
import com.syrotia.android.mytimetracker.reporting.TimeTrackerViewActivity;
import com.syrotia.android.mytimetracker.settings.TimeTrackerPreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command: opens the launcher and saves a picture of its screen to
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Test
    public void startsOnTheMainScreen() throws Exception {
        TestData.freshDatabase();
        // setup runs the lifecycle through resume, so showCurrent has already filled the labels
        // and status.
        TimeTrackerActivity activity = Robolectric.buildActivity(TimeTrackerActivity.class).setup().get();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; NATIVE graphics mode makes the
        // draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/main-screen.png");
        // The target directory must exist, or FileOutputStream throws and the test fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved to " + file.getAbsolutePath());

        List<String> texts = TestData.texts(screen);
        // Client, Job and Task come from the default level names, and None comes from the missing
        // CurrentTop. On failure, the collected list is the message.
        assertTrue(texts.toString(), texts.containsAll(List.of("Client", "Job", "Task", "None", "Not recording", "Start")));
        Class<?>[] ways = { TimeTrackerViewEntriesActivity.class, TimeTrackerViewActivity.class,
                TimeTrackerPreferencesActivity.class };
        int[] buttons = { R.id.entriesBtn, R.id.reportsBtn, R.id.optionsBtn };
        for (int i = 0; i < ways.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes each started intent in turn, so every click is checked
            // against its own screen.
            assertEquals(ways[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
