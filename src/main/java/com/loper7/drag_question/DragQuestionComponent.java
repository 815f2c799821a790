/*
 * Exposes a StaffQuestionView to uni-app as a component. Its three view callbacks become the
 * events layoutHeightChanged, answerChanged and scrollChanged. Each event carries its value under
 * a "detail" key and is also logged as JSON. updateData, callable from script, hands the given
 * object to the view as a JSON string. It works on the host view that initComponentHostView built,
 * so it relies on that view existing first.
 */
package com.loper7.drag_question;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.HashMap;
import java.util.Map;

public class DragQuestionComponent extends UniComponent<StaffQuestionView> {

    public DragQuestionComponent(UniSDKInstance instance, AbsVContainer parent, int index, AbsComponentData basicComponentData) {
        super(instance, parent, index, basicComponentData);
    }

    public DragQuestionComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected StaffQuestionView initComponentHostView(Context context) {
        // The callbacks are set before the view is returned, so events fired during the first
        // bindData already reach script.
        StaffQuestionView root = new StaffQuestionView(context);

        // 题目高度改变事件
        root.setHeightChangedCallback(height -> {
            // The payload takes the shape {"detail":{"height":570}}, with the view's own height
            // value.
            Map<String, Object> params = new HashMap<>();
            params.put("height", height);
            Map<String, Object> data = new HashMap<>();
            data.put("detail", params);
            fireEvent("layoutHeightChanged", data);
            Log.e("eachen", "layoutHeightChanged:" + JSON.toJSONString(data));
        });
        // 题目答案改变事件
        root.setAnswerChangedCallback(answers -> {
            Map<String, Object> params = new HashMap<>();
            // answers is the view's own list, which it clears and refills on every later answer
            // check rather than copying.
            params.put("answers", answers);
            Map<String, Object> data = new HashMap<>();
            data.put("detail", params);
            fireEvent("answerChanged", data);
            Log.e("eachen", "answerChanged:" + JSON.toJSONString(data));
        });
        // 题目是否在滚动事件
        root.setScrollChangedCallback(scrolling -> {
            Map<String, Object> params = new HashMap<>();
            params.put("isScroll", scrolling);
            Map<String, Object> data = new HashMap<>();
            data.put("detail", params);
            fireEvent("scrollChanged", data);
            Log.e("eachen", "scrollChanged:" + JSON.toJSONString(data));
        });
        return root;
    }

    /**
     * The object is turned back into a string because the view parses it with Gson into StaffData.
     */
    @UniJSMethod
    public void updateData(JSONObject data) {
        // 更新组件数据
        getHostView().bindData(data.toJSONString());
    }
}
