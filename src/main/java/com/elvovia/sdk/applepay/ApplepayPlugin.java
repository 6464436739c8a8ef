/*
 * Exposes the Applepay plugin to JavaScript on Android. echo sends the value through Applepay,
 * which logs it, and returns it under the same key. Each of the three payment methods rejects
 * every call as unimplemented.
 */
package com.elvovia.sdk.applepay;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Applepay")
public class ApplepayPlugin extends Plugin {

    private Applepay implementation = new Applepay();

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    @PluginMethod
    public void isAvailable(PluginCall call){
        // unimplemented rejects the call with Capacitor's unimplemented error and this message, so
        // the JavaScript promise fails rather than hanging.
        call.unimplemented("android does not support apple pay.");
    }
    @PluginMethod
    public void makePaymentRequest(PluginCall call){
        call.unimplemented("android does not support apple pay.");
    }
    @PluginMethod
    public void completeLastTransaction(PluginCall call){
        call.unimplemented("android does not support apple pay.");
    }

}
