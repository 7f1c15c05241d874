/*
 * Plays the game through GameHost from a step script and prints GameHost.describe() after each
 * step, so a run can be followed on the console. A kept profile is copied into the app's files
 * before launch and copied back after the last step, which carries one account across separate
 * runs.
 */
package com.seldedor.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: runs the game from MainActivity as a user would, with the steps given in the
 * system property "steps" or in the file named by "script" (one step a line or separated by ';'):
 * tap KIND, back, name TEXT, frames N, wait, leave (pause and come back). After each step it prints
 * what the user sees. The profile file is kept in "profile" between runs, as a device keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps", "");
        if (System.getProperty("script") != null) steps = Files.readString(new File(System.getProperty("script")).toPath());
        File saved = new File(System.getProperty("profile", "target/start/s2_profile.pro"));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "s2_profile.pro");
        if (saved.exists()) Files.copy(saved.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        GameHost host = new GameHost().withStore().launch();
        System.out.println("start: " + GameHost.describe());
        // Blank entries, such as a trailing ';' or an empty line, reach case "" and are skipped
        // without a printout.
        for (String step : steps.split("[;\n]")) {
            // The limit of 2 keeps any spaces inside the argument, so "name" can answer with a
            // name that has spaces.
            String[] words = step.trim().split(" ", 2);
            switch (words[0]) {
                case "tap": host.tap(Integer.parseInt(words[1])); break;
                case "back": host.back(); break;
                case "name": System.out.println("prompt: " + host.answer(words[1])); break;
                case "frames": host.frames(Integer.parseInt(words[1])); break;
                case "wait": host.settle(); break;
                // After the pause and resume, the surface is recreated and 5 frames are drawn, so
                // describe() reports the screen as it is shown again.
                case "leave": host.controller.pause(); host.controller.resume(); host.surface(); host.frames(5); break;
                case "": continue;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            System.out.println(step.trim() + ": " + GameHost.describe());
        }
        host.settle();
        // If the game has deleted its profile, the copy kept from the previous run is left
        // untouched rather than removed.
        if (file.exists()) {
            saved.getParentFile().mkdirs();
            Files.copy(file.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
