/*
 * Turns each script line into either a reflective call on a plug-in module or a Phone action, then
 * drains the main looper so posted work runs before the next line. A module call finds its class
 * through HostActivity.module or, failing that, a UTS IndexKt class. It picks the public method by
 * name and fills the parameters from the JSON array, printing callbacks and the host. Every return
 * value, exception and callback goes through print, the one place that writes a JSON line to the
 * output, and Phone reports through the same print.
 */
package com.plugin.example;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import org.robolectric.shadows.ShadowLooper;

import java.beans.Introspector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Consumer;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uts.UTSArray;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;

/**
 * The JavaScript bridge's part: runs script lines such as {@code LocationAliveModule.wgs84ToGcj02 [39.909, 116.397]}
 * or {@code simplePhotopicker.chooseSystemMediaByJs [{"count": 2}]}, and prints every return value and callback
 * payload as one JSON line naming the call. Lines without a dot are the phone's part (see {@link Phone}).
 */
public class JsBridge {
    private final HostActivity host;
    private final Consumer<String> out;
    private final Phone phone;

    public JsBridge(HostActivity host, Consumer<String> out) {
        this.host = host;
        this.out = out;
        this.phone = new Phone(host, this::print);
    }

    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        // Splits at the first run of whitespace only, so the JSON or phone arguments in rest keep
        // their own spaces.
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        if (parts[0].contains(".")) {
            call(parts[0], rest.isEmpty() ? new JSONArray() : JSON.parseArray(rest));
        } else {
            phone.run(parts[0], rest);
        }
        // Idling before afterLine lets handlers posted during the line run first, so notifications
        // sent from posted work are printed for this line.
        ShadowLooper.idleMainLooper();
        phone.afterLine();
    }

    private void call(String name, JSONArray args) throws Exception {
        String moduleName = name.substring(0, name.indexOf('.'));
        String methodName = name.substring(name.indexOf('.') + 1);
        UniModule module = host.module(moduleName);
        // With no registered Java module the name is taken as a UTS plug-in, whose functions are
        // static methods of uts.sdk.modules.<name>.IndexKt; Class.forName throws if no such class
        // exists.
        Class<?> type = module != null ? module.getClass() : Class.forName("uts.sdk.modules." + moduleName + ".IndexKt");
        Method method = null;
        // For a Java module only UniJSMethod methods count; for UTS, only static methods ending in
        // ByJs. If several methods share the name, the last one getMethods lists is used.
        for (Method m : type.getMethods()) {
            boolean callable = module != null ? m.isAnnotationPresent(UniJSMethod.class)
                    : Modifier.isStatic(m.getModifiers()) && m.getName().endsWith("ByJs");
            if (callable && m.getName().equals(methodName)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("JavaScript cannot call " + name);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        // Callback and Context parameters are filled without using up JSON arguments, so for
        // f(UniJSCallback, int) the JSON [5] goes to the int; parameters left over after the JSON
        // runs out get null, converted to the parameter type.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                values[i] = uniCallback(name);
            } else if (Context.class.isAssignableFrom(types[i])) {
                values[i] = host;
            } else {
                values[i] = convert(next < args.size() ? args.get(next++) : null, types[i], name);
            }
        }
        try {
            // For static UTS functions invoke ignores the receiver, so the null module is not a
            // problem.
            Object result = method.invoke(module, values);
            if (method.getReturnType() != void.class) {
                print(name, "return", result);
            }
        } catch (InvocationTargetException e) {
            print(name, "exception", String.valueOf(e.getCause()));
        }
    }

    /**
     * Options classes are built setter by setter, JSON arrays for a UTSArray are copied with their
     * elements unconverted, and anything else goes to fastjson's TypeUtils.cast, e.g. the JSON
     * number 2 for an int parameter.
     */
    private Object convert(Object arg, Class<?> type, String call) throws Exception {
        if (arg instanceof JSONObject && UTSJSONObject.class.isAssignableFrom(type)) {
            return utsOptions((JSONObject) arg, type, call);
        }
        if (arg instanceof JSONArray && type == UTSArray.class) {
            UTSArray<Object> array = new UTSArray<>();
            array.addAll((JSONArray) arg);
            return array;
        }
        return TypeUtils.cast(arg, type, ParserConfig.getGlobalInstance());
    }

    /** A UTS options object: its callback fields print, the others take the JSON values. */
    private Object utsOptions(JSONObject json, Class<?> type, String call) throws Exception {
        // The options class needs a public no-argument constructor.
        Object options = type.getConstructor().newInstance();
        for (Method setter : type.getMethods()) {
            if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1) {
                continue;
            }
            // setCount gives the key count. Every UTSCallback setter gets a printing callback
            // whether or not the JSON names it, so each callback prints under its own key.
            String key = Introspector.decapitalize(setter.getName().substring(3));
            Class<?> parameter = setter.getParameterTypes()[0];
            if (parameter == UTSCallback.class) {
                setter.invoke(options, new UTSCallback() {
                    @Override
                    public Object invoke(Object... args) {
                        // No arguments print null, one prints as itself, and more print as an
                        // array.
                        print(call, key, args.length == 0 ? null : args.length == 1 ? args[0] : args);
                        return null;
                    }
                });
            } else if (json.containsKey(key)) {
                // Nested values go back through convert, so an options object inside another is
                // built the same way.
                setter.invoke(options, convert(json.get(key), parameter, call));
            }
        }
        return options;
    }

    private UniJSCallback uniCallback(String call) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print(call, "callback", data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Prints exactly as invoke does, so a kept-alive callback that fires repeatedly
                // gives one line per call.
                print(call, "callback", data);
            }
        };
    }

    /**
     * Synchronized so that lines printed from different threads do not interleave. The ordered
     * JSONObject puts call before the payload key, and WriteMapNullValue keeps a null payload in
     * the line instead of dropping the key.
     */
    private synchronized void print(String call, String kind, Object payload) {
        JSONObject line = new JSONObject(true);
        line.put("call", call);
        line.put(kind, payload);
        out.accept(JSON.toJSONString(line, SerializerFeature.WriteMapNullValue));
    }
}
