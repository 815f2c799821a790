package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for the uni-app host's page instance, which can't be had here: it sits on the page's
 * Activity, gives its context to the components, and hands each event that they fire to the page.
 */
public class UniSDKInstance {
    private final Context context;
    private final BiConsumer<String, Map<String, Object>> eventHandler;

    /**
     * @param eventHandler the page's handler: it gets the event's type and its data.
     */
    public UniSDKInstance(Context context, BiConsumer<String, Map<String, Object>> eventHandler) {
        this.context = context;
        this.eventHandler = eventHandler;
    }

    public Context getContext() {
        return context;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        eventHandler.accept(type, params);
    }
}
