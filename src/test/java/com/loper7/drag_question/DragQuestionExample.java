package com.loper7.drag_question;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Does the uni-app host's part for one question, with Robolectric as Android: reads the plug-in
 * registration, creates the registered component on an Activity, mounts its view, calls its
 * {@code @UniJSMethod updateData} with the question in the file named by -Dquestion and prints each
 * event as the page gets it. Not in the default test run:
 * {@code mvn test -Dtest=DragQuestionExample -Dquestion=question.json}
 */
@RunWith(RobolectricTestRunner.class)
public class DragQuestionExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject plugin = JSON.parseObject(new String(activity.getAssets().open("dcloud_uniplugins.json").readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
        boolean[] shown = {false};
        UniSDKInstance instance = new UniSDKInstance(activity, (type, params) -> {
            System.out.println(type + " " + JSON.toJSONString(params));
            shown[0] |= type.equals("layoutHeightChanged");
        });
        UniComponent<?> component = (UniComponent<?>) Class.forName(plugin.getString("class"))
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(instance, null, null);
        activity.setContentView(component.getHostView());
        JSONObject question = JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("question"))), StandardCharsets.UTF_8));
        for (Method method : component.getClass().getMethods()) {
            if (method.isAnnotationPresent(UniJSMethod.class) && method.getName().equals("updateData")) {
                method.invoke(component, question);
            }
        }
        for (int i = 0; i < 1000 && !shown[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        if (!shown[0]) System.out.println("No layoutHeightChanged came within 10 s: the question shows nothing.");
    }
}
