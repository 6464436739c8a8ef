/*
 * Drives each Core plugin method from an app's host activity through JsBridge, and checks both
 * what it answers and what it starts. A call that waits on another activity or on a permission
 * returns null from call at first. The test then feeds the result back through Robolectric's
 * shadow, runs the loopers with JsBridge.idle and reads the late answer with lastAnswer.
 * Rejections are read through rejection.
 */
package com.elvovia.sdk;

import static com.elvovia.sdk.JsBridge.call;
import static com.elvovia.sdk.JsBridge.rejection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CorePluginTest {

    /**
     * Both calendar permissions together; the denial test answers with one result per entry, so
     * its result array has two entries to match.
     */
    private static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private ExampleHostActivity host;

    @Before
    public void setUp() {
        // A new host is built before each test, so no pending call or started intent carries over
        // from another test.
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
    }

    /**
     * Gives the data of an answer that arrives at once; a null answer or a rejection has no data,
     * so the test fails here.
     */
    private JSONObject data(String method, String options) throws Exception {
        return call(host, "Core", method, options).getJSONObject("data");
    }

    @Test
    public void echoAnswersTheValue() throws Exception {
        assertEquals("hi", data("echo", "{\"value\":\"hi\"}").getString("value"));
    }

    @Test
    public void openExternalUrlStartsAViewIntent() throws Exception {
        assertTrue(data("openExternalUrl", "{\"url\":\"https://example.com/a\"}").getBoolean("open"));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/a", started.getDataString());
        // Without a url the call is rejected and starts nothing.
        assertEquals("missing the url", rejection(call(host, "Core", "openExternalUrl", "{}")));
    }

    @Test
    public void isInstalledAppMatchesPackageNamesInAnyCase() throws Exception {
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.example.Wallet";
        shadowOf(host.getPackageManager()).installPackage(wallet);
        // The installed name com.example.Wallet matches the key COM.EXAMPLE.wallet, so the match
        // ignores case; a package that is not installed answers false.
        assertTrue(data("isInstalledApp", "{\"key\":\"COM.EXAMPLE.wallet\"}").getBoolean("install"));
        assertFalse(data("isInstalledApp", "{\"key\":\"com.example.bank\"}").getBoolean("install"));
        assertEquals("key is missing or is invaild key", rejection(call(host, "Core", "isInstalledApp", "{}")));
    }

    @Test
    public void checkNotificationPermissionsFollowsTheAppsSwitch() throws Exception {
        NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // The display answer follows the notification manager's enabled switch, which is turned on
        // here and then off.
        shadowOf(notifications).setNotificationsEnabled(true);
        assertEquals("granted", data("checkNotificationPermissions", "{}").getString("display"));
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals("denied", data("checkNotificationPermissions", "{}").getString("display"));
    }

    @Test
    public void addCalendarWithPermissionOpensTheEventEditorAndAnswersItsResult() throws Exception {
        // With both permissions granted up front, the call goes straight to the event editor.
        shadowOf(host.getApplication()).grantPermissions(CALENDAR);
        // Null means no answer yet: the call waits for the editor's result.
        assertNull(call(host, "Core", "addCalendar", "{\"title\":\"Launch\",\"beginTime\":1700000000000,"
                + "\"endTime\":1700003600000,\"location\":\"Hall A\",\"notes\":\"Bring badge\"}"));
        Intent event = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Launch", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1700000000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1700003600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Hall A", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("Bring badge", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // isAllDay was not given, so no ALL_DAY extra is set and both times pass unchanged.
        assertFalse(event.hasExtra(CalendarContract.Events.ALL_DAY));
        // A cancelled editor still leads to an answer, with notPermission false and the result
        // code; idle runs the queued work that sends it.
        shadowOf(host).receiveResult(event, Activity.RESULT_CANCELED, null);
        JsBridge.idle();
        JSONObject answer = JsBridge.lastAnswer(host).getJSONObject("data");
        assertFalse(answer.getBoolean("notPermission"));
        assertEquals(Activity.RESULT_CANCELED, answer.getInt("resultCode"));

        // an all-day event's times are moved by the local offset
        TimeZone saved = TimeZone.getDefault();
        // Hong Kong is eight hours ahead of UTC, so both times move by 28,800,000 ms:
        // 1700000000000 becomes 1700028800000, and 1700086400000 becomes 1700115200000.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        try {
            call(host, "Core", "addCalendar", "{\"title\":\"Holiday\",\"isAllDay\":true,"
                    + "\"beginTime\":1700000000000,\"endTime\":1700086400000}");
        } finally {
            // Restored in finally so the changed default zone cannot leak into later tests; the
            // intent is already built, so reading it afterwards still shows the shifted times.
            TimeZone.setDefault(saved);
        }
        event = shadowOf(host).getNextStartedActivityForResult().intent;
        assertTrue(event.getBooleanExtra(CalendarContract.Events.ALL_DAY, false));
        assertEquals(1700028800000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1700115200000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void addCalendarAsksForThePermissionAndAnswersADenial() throws Exception {
        // No permission is granted, so the call asks for it and has no answer yet.
        assertNull(call(host, "Core", "addCalendar", "{\"title\":\"Launch\"}"));
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // Both permissions are reported denied through the activity's permission callback, which
        // leads to an answer with notPermission true.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        JsBridge.idle();
        assertTrue(JsBridge.lastAnswer(host).getJSONObject("data").getBoolean("notPermission"));

        shadowOf(host.getApplication()).grantPermissions(CALENDAR);
        // Once the permissions are granted, a call without a title is rejected at once instead of
        // waiting on a permission request.
        assertEquals("missing title", rejection(call(host, "Core", "addCalendar", "{}")));
    }

    @Test
    public void setTextZoomScalesTheWebViewsText() throws Exception {
        // The value is a scale factor: 1.25 becomes a text zoom of 125 percent.
        call(host, "Core", "setTextZoom", "{\"value\":1.25}");
        assertEquals(125, host.getBridge().getWebView().getSettings().getTextZoom());
        assertEquals("missing value", rejection(call(host, "Core", "setTextZoom", "{}")));
    }

    @Test
    public void readClipboardGivesTheTextAndItsType() throws Exception {
        // An empty clipboard answers an empty string instead of a rejection.
        assertEquals("", data("readClipboard", "{}").getString("value"));
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "hello"));
        JSONObject text = data("readClipboard", "{}");
        assertEquals("hello", text.getString("value"));
        assertEquals("text/plain", text.getString("type"));
        // The type of a data URL comes from its media type, image/png here, not text/plain.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "data:image/png;base64,iVBORw0KGgo="));
        assertEquals("image/png", data("readClipboard", "{}").getString("type"));
    }

    @Test
    public void makeHKFPSPaymentOpensAChooserAndAnswersItsResult() throws Exception {
        // typeIdentifier becomes the target intent's action, and paymentRequestUrl becomes its url
        // extra.
        String options = "{\"paymentRequestUrl\":\"https://pay.example.com/r/1\",\"typeIdentifier\":\"hk.com.hkicl\"}";
        assertNull(call(host, "Core", "makeHKFPSPayment", options));
        // The target is wrapped in a chooser that is started for a result, so the call has no
        // answer until that result comes back.
        Intent chooser = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hk.com.hkicl", target.getAction());
        assertEquals("https://pay.example.com/r/1", target.getStringExtra("url"));
        // RESULT_OK answers result true.
        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, null);
        JsBridge.idle();
        assertTrue(JsBridge.lastAnswer(host).getJSONObject("data").getBoolean("result"));

        call(host, "Core", "makeHKFPSPayment", options);
        // A second call that is cancelled answers result false.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        JsBridge.idle();
        assertFalse(JsBridge.lastAnswer(host).getJSONObject("data").getBoolean("result"));

        assertEquals("missing paymentRequestUrl", rejection(call(host, "Core", "makeHKFPSPayment", "{}")));
    }
}
