/*
 * Builds one fully set-up host activity under Robolectric, then feeds every line of the script
 * file to a single JsBridge in order, so modules, peers and grants set up by earlier lines stay in
 * place for later ones.
 */
package com.plugin.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/** Starts the host under Robolectric and runs the script named by the system property example.script. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        JsBridge bridge = new JsBridge(host, System.out::println);
        for (String line : Files.readAllLines(Path.of(System.getProperty("example.script")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                // Blank and comment lines are still passed to run, which skips them; only the
                // other lines are echoed.
                System.out.println("> " + line);
            }
            bridge.run(line);
        }
    }
}
