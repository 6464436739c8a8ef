/*
 * Native bridge for a Capacitor web app: it returns session data supplied by the host, launches
 * WebContainerActivity, and wraps several Android intents and system services. Static fields hold
 * state shared by every plugin instance and the host code. member, deeplink and the debug and
 * production flags are set by static setters or by openBrowser and read back by the getters.
 * getFinishData parks a kept-alive call that finish or dismiss later resolve with closedData
 * before closing the activity. Calendar and payment flows hand control to another activity and
 * answer the JavaScript call from a permission or activity callback.
 */
package com.elvovia.sdk.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;

import com.elvovia.sdk.WebContainerActivity;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups READ_CALENDAR and WRITE_CALENDAR under one alias, so one state check and one request
 * cover both.
 */
@CapacitorPlugin(
        name = "Core",
        permissions = {
                @Permission(
                        alias = CorePlugin.CALENDAR_PERMISSION,
                        strings = {
                                Manifest.permission.READ_CALENDAR,
                                Manifest.permission.WRITE_CALENDAR
                        }
                )
        }
)
public class CorePlugin extends Plugin {

    // Public and static, so it is shared process-wide, and openBrowser overwrites it from each
    // call's debug flag.
    public static boolean DEBUG = false;
    // Defaults to true. It is changed by its static setter and by every openBrowser call, and
    // reported by getIsProductionEnvironment.
    private static boolean ENVIRONMENT_PRODUCTION = true;

    // openBrowser starts the activity through the host activity directly, so the result arrives
    // under this code in that activity, not in a plugin callback.
    public static final int REQUEST_CODE_OPEN_URL = 100001;
    public static CoreListener coreListener;
    static final String CALENDAR_PERMISSION = "calendarPermission";

    // Prints only while DEBUG is true, and writes to standard output rather than the Android log.
    private void debug(Object object) {
        if (DEBUG) {
            System.out.println(object);
        }
    }

    public interface CoreListener {
        boolean isInterceptedUrl(String url, WebView webView, Activity activity);
    }

    // This empty override runs nothing on start and does not call the base implementation.
    @Override
    protected void handleOnStart() {
    }

    // Maps supplied by the host code. They stay null until their setter runs and are handed to
    // JavaScript as JSON objects.
    private static Map member;
    private static Map deeplink;

    public static void setMember(Map map) {
        member = map;
    }

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    public static void setDeeplink(Map map) {
        deeplink = map;
    }

    public static void setENVIRONMENT_PRODUCTION(boolean p) {
        ENVIRONMENT_PRODUCTION = p;
    }

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");
        debug("CorePlugin echo:" + value);

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    @PluginMethod
    public void getMember(PluginCall call) {
        debug("CorePlugin getMember:" + member);
        JSObject ret = new JSObject();
        // new JSONObject(map) converts the map's entries; when no map was set, null is put in
        // place of an object.
        ret.put("member", member == null ? null : new JSONObject(member));
        call.resolve(ret);
    }

    @PluginMethod
    public void getDeeplink(PluginCall call) {
        debug("CorePlugin getDeeplink:" + deeplink);
        JSObject ret = new JSObject();
        ret.put("deeplink", deeplink == null ? null : new JSONObject(deeplink));
        call.resolve(ret);
    }

    @PluginMethod
    public void getIsProductionEnvironment(PluginCall call) {
        debug("CorePlugin getIsProductionEnvironment:" + ENVIRONMENT_PRODUCTION);
        JSObject ret = new JSObject();
        // The result key is isPrd, not the field name.
        ret.put("isPrd", ENVIRONMENT_PRODUCTION);
        call.resolve(ret);
    }

    // Static so it outlives the plugin instance that stored it. It holds the latest call from
    // getFinishData, and a newer getFinishData call replaces it.
    private static PluginCall dismissCall;

    @PluginMethod
    public void finish(PluginCall call) {
        JSObject closedData = call.getObject("closedData", null);
        if (closedData != null) {
            Intent resultData = new Intent();
            resultData.putExtra("closedData", closedData.toString());
            // The result is set before finish so that whoever started this activity receives
            // RESULT_OK with closedData as a JSON string extra.
            getActivity().setResult(Activity.RESULT_OK, resultData);
            try {
                if (dismissCall != null) {
                    JSObject ret = new JSObject();
                    ret.put("closedData", closedData);
                    // The stored call is kept alive and not cleared here, so a later finish or
                    // dismiss can resolve it again.
                    dismissCall.resolve(ret);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (getActivity() != null)
            getActivity().finish();
    }

    // Takes the same steps as finish: closedData, if given, goes into the activity result and to
    // the stored getFinishData call, and then the activity is finished.
    @PluginMethod
    public void dismiss(PluginCall call) {
        JSObject closedData = call.getObject("closedData", null);
        if (closedData != null) {
            Intent resultData = new Intent();
            resultData.putExtra("closedData", closedData.toString());
            getActivity().setResult(Activity.RESULT_OK, resultData);
            try {
                if (dismissCall != null) {
                    JSObject ret = new JSObject();
                    ret.put("closedData", closedData);
                    dismissCall.resolve(ret);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (getActivity() != null)
            getActivity().finish();
    }

    @PluginMethod
    public void getFinishData(PluginCall dismissCall) {
        // Stores the call instead of resolving it. setKeepAlive keeps it open so finish or dismiss
        // can resolve it later.
        CorePlugin.dismissCall = dismissCall;
        dismissCall.setKeepAlive(true);

    }

    // With retainUntilConsumed set to true, events sent before any listener is registered are held
    // and delivered once a listener is added.
    private void emitEvents(String eventname, JSObject outputs) {
        notifyListeners(eventname, outputs, true);
    }

    @PluginMethod
    public void openBrowser(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            call.reject("missing the url");
            return;
        }
        JSObject options = call.getObject("options", null);
        JSObject member = call.getObject("member", null);
        JSObject deeplink = call.getObject("deeplink", null);
        // Defaults are clearCache false, production true and debug false. The production and debug
        // values also overwrite the static fields for the whole process.
        boolean clearCache = call.getBoolean("clearCache", false);
        boolean productionEnv = call.getBoolean("ENVIRONMENT_PRODUCTION", true);
        setENVIRONMENT_PRODUCTION(productionEnv);
        DEBUG = call.getBoolean("debug", false);

        // Only top-level keys are copied into plain maps, which the Intent carries as Serializable
        // extras. A key whose get fails is skipped.
        Map mapMember = new HashMap();
        Map mapDeeplink = new HashMap();

        if (member != null) {
            Iterator<String> iterator = member.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    mapMember.put(key, member.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (deeplink != null) {
            Iterator<String> iterator = deeplink.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    mapDeeplink.put(key, deeplink.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Activity activity = getActivity();
        Intent intent = new Intent(activity, WebContainerActivity.class);
        // Each array extra is added only when the caller sent it, as a list converted from the
        // JSON array. If the conversion fails, that extra is left out.
        JSArray externalProtocols = call.getArray("externalProtocols");
        if (externalProtocols != null) {
            try {
                intent.putExtra("externalProtocols", (Serializable) externalProtocols.toList());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSArray excludedUniversalLinks = call.getArray("excludedUniversalLinks");
        if (excludedUniversalLinks != null) {
            try {
                intent.putExtra("excludedUniversalLinks", (Serializable) excludedUniversalLinks.toList());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        intent.putExtra("url", url);
        intent.putExtra("clearCache", clearCache);
        intent.putExtra("member", (Serializable) mapMember);
        intent.putExtra("deeplink", (Serializable) mapDeeplink);
        intent.putExtra("ENVIRONMENT_PRODUCTION", productionEnv);

        // The call resolves with success true right away, before the opened page closes; its
        // result goes to the host activity under REQUEST_CODE_OPEN_URL.
        activity.startActivityForResult(intent, REQUEST_CODE_OPEN_URL);

        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        String sUrl = call.getString("url");
        if (sUrl == null) {
            call.reject("missing the url");
            return;
        }
        // An implicit ACTION_VIEW intent lets the system pick the app for the URI's scheme; for
        // example, an https link opens a browser. open true is reported as soon as startActivity
        // returns.
        Intent mIntent = new Intent();
        mIntent.setAction(Intent.ACTION_VIEW);
        mIntent.setData(Uri.parse(sUrl));
        getActivity().startActivity(mIntent);
        JSObject ret = new JSObject();
        ret.put("open", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void isInstalledApp(PluginCall call) {

        String sKey = call.getString("key");

        Activity activity = getActivity();

        if (sKey == null) {
            call.reject("key is missing or is invaild key");
            return;
        }

        try {
            JSObject json = new JSObject();

            PackageManager pm = activity.getPackageManager();
            // Flags 0 asks for basic package info only. On recent Android versions the list holds
            // only packages visible to this app.
            List<PackageInfo> list = pm.getInstalledPackages(0);

            json.put("install", false);
            if (list != null && sKey != null) {
                // Package names are compared case-insensitively with an English locale, so
                // Com.Example.App matches com.example.app. install stays false unless some listed
                // package equals the key.
                String sKeyLowerCase = sKey.toLowerCase(Locale.ENGLISH);
                for (int n = 0; n < list.size(); n++) {
                    String sPackageName = list.get(n).packageName;
                    String sPackageNameLowerCase = sPackageName.toLowerCase(Locale.ENGLISH);
                    if (sPackageNameLowerCase.equals(sKeyLowerCase)) {
                        json.put("install", true);
                    }
                }
            }
            call.resolve(json);
        } catch (Exception e) {
            // Any failure while listing packages rejects with the same message as a missing key.
            e.printStackTrace();
            call.reject("key is missing or is invaild key");
        }

    }

    @PluginMethod
    public void checkNotificationPermissions(PluginCall call) {

        // The answer comes from whether notifications are enabled for this app, reported as
        // granted or denied, and no runtime permission is requested.
        boolean notificationsEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();

        JSObject permission = new JSObject();

        try {
            if (notificationsEnabled) {
                permission.put("display", "granted");
            } else {
                permission.put("display", "denied");
            }
        } catch (Exception e) {
            permission.put("display", "denied");
            e.printStackTrace();
        }


        call.resolve(permission);

    }


    // Opens the system calendar editor prefilled from the call, where the user saves or cancels.
    // title is the only required field, and the event is always marked as having an alarm.
    private void presentCalendar(PluginCall call) {

        String title = call.getString("title");
        Long beginTime = call.getLong("beginTime");
        Long endTime = call.getLong("endTime");
        String location = call.getString("location");
        String notes = call.getString("notes");
        boolean isAllDay = call.getBoolean("isAllDay", false);

        if (title == null) {
            call.reject("missing title");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_EDIT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.HAS_ALARM, 1);

        if (!isAllDay) {
            if (beginTime != null) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);
            }
            if (endTime != null) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
            }
        } else {
            intent.putExtra(CalendarContract.Events.ALL_DAY, true);
            if (beginTime != null) {
                // Adding the local offset turns local midnight into UTC midnight of the same date.
                // In a UTC+8 zone the offset is 28,800,000 ms, so local 00:00, which is 16:00 UTC
                // of the previous day, becomes 00:00 UTC and the all-day event keeps its local
                // date.
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime + TimeZone.getDefault().getOffset(beginTime));
            }
            if (endTime != null) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime + TimeZone.getDefault().getOffset(endTime));
            }
            // The UTC zone pairs with the shifted times above so the all-day event is read in UTC.
            intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        }
        if (location != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        }
        if (notes != null) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, notes);
        }
        // The callback name must match presentCalendarResult, because Capacitor finds the callback
        // method by this string.
        startActivityForResult(call, intent, "presentCalendarResult");
    }

    // Returns quietly when the bridge no longer holds the saved call. Otherwise it resolves with
    // the editor's raw result code, and notPermission false marks that the permission path
    // succeeded.
    @ActivityCallback
    private void presentCalendarResult(PluginCall call, ActivityResult activityResult) {
        if (call == null) {
            return;
        }
        JSObject ret = new JSObject();
        ret.put("notPermission", false);
        ret.put("resultCode", activityResult.getResultCode());
        call.resolve(ret);
    }

    @PluginMethod
    public void addCalendar(PluginCall call) {
        // Both calendar permissions must be granted. If not, a permission request runs and the
        // call continues in calendarPermsCallback.
        if (getPermissionState(CALENDAR_PERMISSION) != PermissionState.GRANTED) {
            requestPermissionForAlias(CALENDAR_PERMISSION, call, "calendarPermsCallback");
        } else {
            presentCalendar(call);
        }
    }

    @PermissionCallback
    private void calendarPermsCallback(PluginCall call) {
        // check if user granted calendar permission
        if (getPermissionState(CALENDAR_PERMISSION) == PermissionState.GRANTED) {
            presentCalendar(call);
        } else {
            // A denial resolves instead of rejecting, with notPermission true so JavaScript can
            // tell it apart from an editor result.
            JSObject ret = new JSObject();
            ret.put("notPermission", true);
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void setTextZoom(PluginCall call) {

        // value is a scale factor: 1.25 becomes Math.round(125.0) = 125 percent text zoom.
        Float value = call.getFloat("value");
        if (value == null) {
            call.reject("missing value");
            return;
        }

        if (getBridge() != null) {
            try {
                // WebView settings are changed in a task posted to the main thread. The call
                // resolves before that task runs, and without a bridge it resolves with nothing
                // changed.
                new Handler(getContext().getMainLooper()).post(() -> {
                    getBridge().getWebView().getSettings().setTextZoom(Math.round(value * 100));
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        call.resolve();

    }

    @PluginMethod
    public void readClipboard(PluginCall call) {
        JSObject json = new JSObject();

        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence text = null;
            // Only the first clip item is read. A clip that is not plain text is coerced to text,
            // so a URI item yields its string form.
            boolean hasText = clipboard.hasPrimaryClip();
            if (hasText) {
                boolean isPlainText = clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                if (isPlainText) {
                    text = clipboard.getPrimaryClip().getItemAt(0).getText();
                } else {
                    text = clipboard.getPrimaryClip().getItemAt(0).coerceToText(getContext()).toString();
                }
            }
            if (text != null) {
                json.put("value", text.toString());
            } else {
                json.put("value", "");
            }
            String type = "text/plain";
            // For a data URI the type is taken from between the first colon and the first
            // semicolon, so data:image/png;base64,... gives image/png. Text that is exactly data:
            // has nothing after the colon, so the index fails and the catch below runs.
            if (text != null && text.toString().startsWith("data:")) {
                type = text.toString().split(";")[0].split(":")[1];
            }

            json.put("type", type);
        } catch (Exception e) {
            // Any failure yields an empty value and an empty type and still resolves, rather than
            // rejecting.
            json.put("value", "");
            json.put("type", "");
            e.printStackTrace();
        }

        call.resolve(json);
    }


    // Sends paymentRequestUrl as the url extra of an intent whose action is typeIdentifier, and
    // shows a chooser with the given title so the user picks which app handles it.
    @PluginMethod
    public void makeHKFPSPayment(PluginCall call) {
        String paymentRequestUrl = call.getString("paymentRequestUrl", "");
        if (paymentRequestUrl.isEmpty()) {
            call.reject("missing paymentRequestUrl");
            return;
        }
        // The action falls back to this fixed string when the caller sends no typeIdentifier.
        String typeIdentifier = call.getString("typeIdentifier", "hk.com.hkicl");
        String title = call.getString("title", "");
        Intent paymentIntent = new Intent();
        paymentIntent.setAction(typeIdentifier);
        paymentIntent.putExtra("url", paymentRequestUrl);
        // The chooser starts on the UI thread, and the call stays pending until
        // hkfpsExcuteCallback resolves it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent chooserIntent = Intent.createChooser(paymentIntent, title);
                startActivityForResult(call, chooserIntent, "hkfpsExcuteCallback");
            }
        });

    }

    // result is true for RESULT_OK, false for RESULT_CANCELED and absent for any other code.
    // intent, when present, is the returned Intent's toString description, not its extras.
    @ActivityCallback
    private void hkfpsExcuteCallback(PluginCall call, ActivityResult activityResult) {
        int resultCode = activityResult.getResultCode();
        Intent data = activityResult.getData();
        JSObject json = new JSObject();
        if (data != null) {
            json.put("intent", data.toString());
        }
        if (resultCode == Activity.RESULT_OK) {
            json.put("result", true);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            json.put("result", false);
        }
        call.resolve(json);


    }

}
