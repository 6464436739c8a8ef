package com.elvovia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start: runs the JS calls in the file named by -Dcalls, one a line, in an app's activity
 * (ExampleHostActivity), and prints each answer, each intent that an activity starts, and the log.
 * A WebContainerActivity that openBrowser starts is opened as Android would, and takes the next
 * lines until it finishes; its result then goes back to its opener.
 *
 *     mvn test -Dtest=Example -Dcalls=src/test/example/calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Deque<BridgeActivity> activities = new ArrayDeque<>();
        Deque<Intent> openedWith = new ArrayDeque<>();
        Map<BridgeActivity, String> answered = new LinkedHashMap<>();
        activities.push(Robolectric.buildActivity(ExampleHostActivity.class).setup().get());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            BridgeActivity top = activities.peek();
            answered.putIfAbsent(top, null);
            System.out.println("call: " + line);
            JsBridge.call(top, new JSONObject(line));
            for (Intent started; (started = shadowOf(top).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started + " " + started.getExtras());
                if (WebContainerActivity.class.getName().equals(started.getComponent().getClassName())) {
                    activities.push(Robolectric.buildActivity(WebContainerActivity.class, started).setup().get());
                    openedWith.push(started);
                }
            }
            if (top.isFinishing() && activities.size() > 1) {
                activities.pop();
                shadowOf(activities.peek()).receiveResult(openedWith.pop(), shadowOf(top).getResultCode(),
                        shadowOf(top).getResultIntent());
                JsBridge.idle();
            }
            boolean none = true;
            for (Map.Entry<BridgeActivity, String> entry : answered.entrySet()) {
                JSONObject answer = JsBridge.lastAnswer(entry.getKey());
                if (answer != null && !answer.toString().equals(entry.getValue())) {
                    System.out.println("answer: " + answer);
                    entry.setValue(answer.toString());
                    none = false;
                }
            }
            if (none) {
                System.out.println("answer: none yet");
            }
        }
    }
}
