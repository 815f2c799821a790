/*
 * Drives StaffQuestionView as the host would, through DragQuestionComponent on a Robolectric
 * Activity. It builds question JSON around PNG files in a temporary folder and records each fired
 * event in events. The tests then drag options with synthetic touches and pump the looper and
 * drawing until the drag settles. They check child positions against the scaled layout and check
 * answers from the last answerChanged event. show() must run first, because it sets activity and
 * view for the other helpers.
 */
package com.loper7.drag_question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * On Robolectric's 320x470 screen at density 1 a 600x300 staff shows 320x160, imageBox is 55x30
 * and lineBox 22x22; boxes are scaled by 320/600.
 */
@RunWith(RobolectricTestRunner.class)
public class DragQuestionComponentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each entry is the event type, a space, then its params as JSON, in firing order; last()
     * reads from here.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private StaffQuestionView view;

    /** The box with x of 0 ends the list: the last box is never shown. */
    private String question(String mode) throws Exception {
        // mode is pasted in raw, so any text passed must end with a comma.
        return "{" + mode + "\"image\":\"" + png(600, 300) + "\",\"boxs\":[{\"x\":100,\"y\":100},{\"x\":500,\"y\":200},{\"x\":0,\"y\":50},{\"x\":300,\"y\":100}],"
                + "\"options\":[{\"prefix\":\"A\",\"image\":\"" + png(40, 40) + "\"},{\"prefix\":\"B\",\"image\":\"" + png(40, 40) + "\"}]}";
    }

    private String png(int width, int height) throws Exception {
        File file = folder.newFile();
        // Only the size matters; the picture is all black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    /** The host's part: the component on an Activity, its view mounted, the question handed on. */
    private void show(String question) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DragQuestionComponent component = new DragQuestionComponent(
                new UniSDKInstance(activity, (type, params) -> events.add(type + " " + JSON.toJSONString(params))), null, null);
        view = component.getHostView();
        activity.setContentView(view);
        component.updateData(JSON.parseObject(question));
        load();
    }

    /** Waits for Glide and the layout until the height is reported. */
    private void load() throws Exception {
        // At most 300 rounds of about 10 ms each, so a question that never lays out stops waiting
        // after roughly 3 s.
        for (int i = 0; i < 300 && last("layoutHeightChanged") == null; i++) {
            Thread.sleep(10);
            frame();
        }
    }

    /** ViewDragHelper settles only from computeScroll(), which runs when the view is drawn. */
    private void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's current size, so layout must already have happened.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void drag(String tag, int dx, int dy) {
        View child = view.findViewWithTag(tag);
        // Touches 5 px inside the child's top-left, in the staff view's coordinates, since events
        // go straight to it.
        float x = child.getLeft() + 5, y = child.getTop() + 5;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // About a second of frames lets a settle animation finish before positions are read.
        for (int i = 0; i < 60; i++) frame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void assertAt(String tag, int left, int top) {
        View child = view.findViewWithTag(tag);
        assertEquals(tag, left + "," + top, child.getLeft() + "," + child.getTop());
    }

    private String last(String type) {
        String found = null;
        // Keeps overwriting found, so the latest matching event wins; the "type " prefix is cut
        // off.
        for (String event : events) if (event.startsWith(type + " ")) found = event.substring(type.length() + 1);
        return found;
    }

    /** The answers of the last answerChanged event, as the page gets them. */
    private void assertAnswers(String answers) {
        assertEquals("{\"detail\":{\"answers\":[" + answers + "]}}", last("answerChanged"));
    }

    @Test
    public void showsTheQuestion() throws Exception {
        show(question(""));
        // 100 × 320 / 600 is 53.3, truncated to 53; box 1 gives 266 and 106 the same way.
        assertAt("point_0", 53, 53);
        assertAt("point_1", 266, 106);
        assertNull(view.findViewWithTag("point_2"));
        assertAt("option_0", 97, 192);
        assertAt("option_1", 168, 192);
        // 222 equals the option row's top, 192, plus imageBox's 30; in line mode, 214 is 192 plus
        // lineBox's 22.
        assertEquals("{\"detail\":{\"height\":222}}", last("layoutHeightChanged"));
        // A second question takes the place of the first: its boxes, options and answers alone.
        // A picture still loading when the next question comes is dropped.
        events.clear();
        view.bindData("{\"image\":\"" + png(300, 600) + "\"}");
        view.bindData(question("\"isLine\":true,"));
        load();
        for (int i = 0; i < 30; i++) frame();
        assertEquals("{\"detail\":{\"height\":214}}", last("layoutHeightChanged"));
        // 160 is 300 × 320 / 600 from the second question's 600x300 image; the dropped 300x600 one
        // would give 640.
        assertEquals(160, view.findViewWithTag("iv_staff").getHeight());
        // The staff, points 0 and 1 and options A and B; boxes after the x of 0 add nothing.
        assertEquals(5, view.getChildCount());
        drag("option_0", -75, -137);
        assertAt("option_0", 46, 53);
        assertAnswers("\"A\",\"\"");
    }

    @Test
    public void dataThatParsesToNothingLeavesTheViewUntouched() throws Exception {
        show(question(""));
        int children = view.getChildCount();
        // Both the empty string and null must leave the shown question and its answers in place.
        view.bindData("");
        view.bindData(null);
        frame();
        assertEquals(children, view.getChildCount());
        drag("option_0", -40, -135);
        assertAnswers("\"A\",\"\"");
    }

    @Test
    public void dragsAnOptionOntoABoxOrBack() throws Exception {
        show(question(""));
        drag("option_0", -40, -135);
        assertAt("option_0", 53, 53);
        assertAnswers("\"A\",\"\"");
        // isScroll goes true while a drag is under way and back to false once it ends.
        assertTrue(events.contains("scrollChanged {\"detail\":{\"isScroll\":true}}"));
        assertEquals("{\"detail\":{\"isScroll\":false}}", last("scrollChanged"));
        // Lands at 57,57 on box 0, which A already holds, so B goes back to its start.
        drag("option_1", -111, -135);
        assertAt("option_1", 168, 192);
        // From 53,53 the drop at 153,53 hits no box, so A returns to 97,192 and box 0 empties.
        drag("option_0", 100, 0);
        assertAt("option_0", 97, 192);
        assertAnswers("\"\",\"\"");
        drag("option_0", -44, -139);
        assertAt("option_0", 53, 53);
        assertAnswers("\"A\",\"\"");
    }

    @Test
    public void repeatFillsBoxesWithCopies() throws Exception {
        show(question("\"repeat\":true,"));
        // From 97,192 this lands at 268,108, over box 1 at 266,106; with repeat, A stays in its
        // row and a copy fills the box.
        drag("option_0", 171, -84);
        drag("option_0", -40, -135);
        assertAt("option_0", 97, 192);
        assertAnswers("\"A\",\"A\"");
        // Both copies carry the tag option_copy_0, and the one on box 1 is found first. Dragging
        // it down clears box 1, and the lookup then finds the copy left on box 0.
        drag("option_copy_0", 0, 100);
        assertAt("option_copy_0", 53, 53);
        assertAnswers("\"A\",\"\"");
    }

    @Test
    public void lineModeSettlesRedPointsLeftOfTheBox() throws Exception {
        show(question("\"isLine\":true,"));
        assertEquals(7, view.findViewWithTag("point_0").getWidth());
        assertEquals("{\"detail\":{\"height\":214}}", last("layoutHeightChanged"));
        drag("option_0", -75, -137);
        // 46 is box 0's left, 53, less the red point's width of 7.
        assertAt("option_0", 46, 53);
        assertAnswers("\"A\",\"\"");
        // Lands at 55,55 on the occupied box 0, so B returns to its start.
        drag("option_1", -113, -137);
        assertAt("option_1", 168, 192);
        assertAnswers("\"A\",\"\"");
    }
}
