/*
 * Bridges JavaScript calls to the Facebook App Events logger on Android. initSdk must run first:
 * it builds the AppEventsLogger from the plugin context and sets the flag that every log method
 * checks, rejecting the call when it is unset. Each log method validates its own arguments and
 * turns optional JSON params into an Android Bundle through convertJsonToBundle. It then picks the
 * logger overload that matches which of amount and params were given, and resolves with no data.
 */
package com.elvovia.sdk.facebook.analytics;

import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "FacebookAnalytics")
public class FacebookAnalyticsPlugin extends Plugin {

    /**
     * Set only by initSdk and never cleared. Every log method checks it because logger stays null
     * until initSdk has run.
     */
    private boolean isInited = false;
    private AppEventsLogger logger;

    @Override
    public void load() {
        super.load();
    }

    @PluginMethod
    public void initSdk(PluginCall call) {
        // Each call builds a new logger and replaces the previous one, so later events go through
        // the newest logger.
        logger = AppEventsLogger.newLogger(getContext());
        isInited = true;
        call.resolve();
    }

    /**
     * Copies each top-level key into a Bundle according to its value type, recursing for nested
     * objects and for arrays of objects. Null or empty input returns an empty Bundle. Values of
     * any other type, such as JSON null or an array whose first element is a boolean or a long,
     * match no branch and are left out.
     */
    public static Bundle convertJsonToBundle(JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        if (null != jsonObject && 0 != jsonObject.length()) {
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
                String key = iter.next();
                // a failing key is skipped, the rest are still converted
                try {
                    Object object = jsonObject.get(key);

                    if (null == object) {
                        continue;
                    }

                    if (object instanceof String) {
                        bundle.putString(key, (String) object);
                    }
                    else if (object instanceof Boolean) {
                        bundle.putBoolean(key, (Boolean) object);
                    }
                    else if (object instanceof Integer) {
                        bundle.putInt(key, (Integer) object);
                    }
                    else if (object instanceof Long) {
                        bundle.putLong(key, (Long) object);
                    }
                    else if (object instanceof Float) {
                        bundle.putFloat(key, (Float) object);
                    }
                    else if (object instanceof Double) {
                        bundle.putDouble(key, (Double) object);
                    }
                    else if(object instanceof JSONObject) {
                        bundle.putBundle(key, convertJsonToBundle((JSONObject) object));
                    }

                    else if (object instanceof JSONArray) {
                        JSONArray array = (JSONArray) object;

                        // Only the first element decides how the whole array is stored, and an
                        // empty array is skipped.
                        Object first = (0 == array.length()) ? null : array.get(0);

                        if (null == first)
                            continue;

                        if (first instanceof JSONObject) {
                            Bundle[] array_bundles = new Bundle[array.length()];

                            // If a later element is not a JSONObject, getJSONObject throws and the
                            // catch below drops this whole key. Keys already put stay in the
                            // Bundle.
                            for (int i = 0; i < array.length(); i++) {
                                array_bundles[i] = convertJsonToBundle(array.getJSONObject(i));
                            }

                            bundle.putParcelableArray(key, array_bundles);
                        }
                        else if (first instanceof String) {
                            String[] array_strings = new String[array.length()];

                            for (int i = 0; i < array.length(); i++) {
                                array_strings[i] = array.getString(i);
                            }

                            bundle.putStringArray(key, array_strings);
                        }
                        else if (first instanceof Integer || first instanceof Float || first instanceof Double) {

                            // Numeric arrays are narrowed to float, so [1, 2.5] becomes {1.0f,
                            // 2.5f} and a double keeps only float precision. A later non-number
                            // element fails the Number cast, which drops the key.
                            float[] array_numbers = new float[array.length()];

                            for (int i = 0; i < array.length(); i++) {
                                array_numbers[i] = ((Number) array.get(i)).floatValue();
                            }

                            bundle.putFloatArray(key, array_numbers);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return bundle;

    }

    @PluginMethod
    public void logEvent(PluginCall call) {
        if (!isInited) {
            call.reject("Please call initSdk first");
            return;
        }

        // The empty default means a missing eventName gets the same rejection as an empty one.
        String eventName = call.getString("eventName", "");
        if (eventName.isEmpty()) {
            call.reject("Missing eventName argument");
            return;
        }

        // Both values are optional, and null marks one as absent.
        JSObject parameters = call.getObject("params", null);
        Double valueToSum = call.getDouble("valueToSum", null);
        
        // valueToSum is passed on with or without params.
        if (parameters != null) {
            Bundle bundle = convertJsonToBundle(parameters);
            if (valueToSum != null) {
                logger.logEvent(eventName, valueToSum, bundle);
            } else {
                logger.logEvent(eventName, bundle);
            }
        } else if (valueToSum != null) {
            logger.logEvent(eventName, valueToSum);
        } else {
            logger.logEvent(eventName);
        }
        call.resolve();
    }

    @PluginMethod
    public void logPurchase(PluginCall call) {
        if (!isInited) {
            call.reject("Please call initSdk first");
            return;
        }

        // amount is required. Currency and params are checked or defaulted only after it is
        // present.
        Double amount = call.getDouble("amount", null);
        if (amount == null) {
            call.reject("Must provide an amount");
            return;
        }

        String currencyString = call.getString("currency", "");
        // params defaults to an empty object, so the length check below picks the overload without
        // a Bundle when none were sent.
        JSObject parameters = call.getObject("params", new JSObject());

        // currency must be an ISO 4217 code such as "USD". A missing or unknown code is rejected.
        Currency currency;
        try {
            currency = Currency.getInstance(currencyString);
        } catch (IllegalArgumentException e) {
            call.reject("Must provide a valid currency");
            return;
        }

        if (parameters.length() > 0) {
            Bundle bundle = convertJsonToBundle(parameters);
            // BigDecimal.valueOf goes through Double.toString, so 9.99 arrives as 9.99 rather than
            // as the exact binary expansion of the double.
            logger.logPurchase(BigDecimal.valueOf(amount), currency, bundle);
        } else {
            logger.logPurchase(BigDecimal.valueOf(amount), currency);
        }
        call.resolve();
    }

    @PluginMethod
    public void logAddPaymentInfo(PluginCall call)  {
        if (!isInited) {
            call.reject("Please call initSdk first");
            return;
        }


        // A missing success rejects the call. Otherwise any integer is passed through under the
        // SDK's success parameter.
        Integer success = call.getInt("success");
        if (success == null) {
            call.reject("Must provide success");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, success);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, bundle);
        call.resolve();
    }

    @PluginMethod
    public void logAddToCart(PluginCall call)  {
        if (!isInited) {
            call.reject("Please call initSdk first");
            return;
        }

        Double amount = call.getDouble("amount", null);
        if (amount == null) {
            call.reject("Must provide an amount");
            return;
        }
        // currency has no default and is sent as a plain string parameter. amount becomes the
        // event's value to sum.
        String currency = call.getString("currency");

        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, amount, bundle);
        call.resolve();
    }

    @PluginMethod
    public void logCompleteRegistration(PluginCall call)  {
        if (!isInited) {
            call.reject("Please call initSdk first");
            return;
        }

        JSObject parameters = call.getObject("params", new JSObject());
        // The event is logged without a Bundle when params is empty or was not sent.
        if (parameters.length() > 0) {
            Bundle bundle = convertJsonToBundle(parameters);
            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, bundle);
        } else {
            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
        }
        
        call.resolve();
    }

    @PluginMethod
    public void logInitiatedCheckout(PluginCall call)  {
        if (!isInited) {
            call.reject("Please call initSdk first");
            return;
        }

        Double amount = call.getDouble("amount", null);
        if (amount == null) {
            call.reject("Must provide an amount");
            return;
        }

        JSObject parameters = call.getObject("params", new JSObject());
        if (parameters.length() > 0) {
            Bundle bundle = convertJsonToBundle(parameters);
            // amount is logged as the event's value to sum, with or without the params Bundle.
            logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, amount, bundle);
        } else {
            logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, amount);
        }
        
        call.resolve();
    }
}
