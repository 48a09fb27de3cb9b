package com.plugin.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The example's start: {@code ExampleMain <script>} runs the script under Robolectric. */
public class ExampleMain {

    public static void main(String[] args) {
        System.setProperty("example.script", args[0]);
        Result result = JUnitCore.runClasses(ExampleRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves its main-looper thread running
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
