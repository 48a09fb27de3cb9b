package com.plugin.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Starts the host as the example does and runs script lines, keeping what the bridge prints. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostCase {
    protected HostActivity host;
    protected final List<JSONObject> out = new ArrayList<>();
    private JsBridge bridge;

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        bridge = new JsBridge(host, line -> out.add((JSONObject) JSON.parse(line, JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.mask)));
    }

    protected void run(String... lines) throws Exception {
        for (String line : lines) {
            bridge.run(line);
        }
    }

    /** The payloads printed for that call (or "central") under that key, in order. */
    protected List<Object> printed(String call, String kind) {
        return out.stream().filter(line -> call.equals(line.get("call")) && line.containsKey(kind))
                .map(line -> line.get(kind)).collect(Collectors.toList());
    }

    /** The payloads of one type ("type" field) a Java module's callback got. */
    protected List<JSONObject> events(String call, String type) {
        return printed(call, "callback").stream().map(JSONObject.class::cast)
                .filter(event -> type.equals(event.get("type"))).collect(Collectors.toList());
    }
}
