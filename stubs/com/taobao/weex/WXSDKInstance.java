// Stand-in for the uni-app host's page instance: its context, and the global events the page
// listens to.
package com.taobao.weex;

import android.content.Context;

import com.taobao.weex.bridge.JSCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WXSDKInstance {

    private final Context context;
    private final Map<String, List<JSCallback>> listeners = new ConcurrentHashMap<>();

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The page registers a listener for a global event name. */
    public void addEventListener(String eventName, JSCallback callback) {
        listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(callback);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        List<JSCallback> callbacks = listeners.get(eventName);
        if (callbacks == null) return;
        for (JSCallback callback : callbacks) {
            callback.invoke(params);
        }
    }
}
