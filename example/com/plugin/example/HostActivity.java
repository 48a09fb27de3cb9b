package com.plugin.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.plugin.dcbluetooth.ClientModule;
import com.plugin.dcbluetooth.ServerModule;
import com.ralvodex.nativeLocation.LocationAliveModule;

import java.util.LinkedHashMap;
import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uts.UTSAndroid;

/**
 * The uni-app host's part: the activity that loads the plug-ins and hands Android's results on to them.
 */
public class HostActivity extends Activity {
    private static final Map<String, Class<? extends UniModule>> REGISTERED = Map.of(
            "ClientModule", ClientModule.class, "ServerModule", ServerModule.class, "LocationAliveModule", LocationAliveModule.class);
    /** The Java modules created so far, by the name JavaScript calls them by. */
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    private UniSDKInstance instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new UniSDKInstance(this);
        UTSAndroid.INSTANCE.setUniActivity(this);
    }

    /** The module of that name, created on its first call as uni-app does, or null for none. */
    public UniModule module(String name) throws ReflectiveOperationException {
        if (!modules.containsKey(name) && REGISTERED.containsKey(name)) {
            UniModule module = REGISTERED.get(name).getConstructor().newInstance();
            module.mUniSDKInstance = instance;
            modules.put(name, module);
        }
        return modules.get(name);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (UniModule module : modules.values()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        UTSAndroid.INSTANCE.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UTSAndroid.INSTANCE.onActivityResult(requestCode, resultCode, data);
    }
}
