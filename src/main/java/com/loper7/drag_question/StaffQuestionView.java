/*
 * Shows a staff image with red marks at the answer boxes from StaffData, and below it a row of
 * options the user drags onto the marks. bindData parses the JSON and bindStaff rebuilds every
 * child. Once the image is loaded and laid out, marks and options are added and the height
 * callback fires. A ViewDragHelper moves options; on release an option snaps onto a free matching
 * mark or goes home, or in repeat mode leaves a copy at the mark and goes home. changeAnswer then
 * rebuilds answers from view positions and reports them when they change.
 */
package com.loper7.drag_question;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.customview.widget.ViewDragHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class StaffQuestionView extends FrameLayout {

    /**
     * Set once in init from getContext and used to build every child view and Glide request.
     */
    private Context context;
    /**
     * The image at its source size, which convertCoordinates needs to scale box points to the
     * displayed size.
     */
    private Bitmap staffBitmap;
    private StaffData data;
    private ImageView ivStaff;
    /**
     * Reset by bindStaff and set once marks and options are added, so the layout post adds them
     * only once per question.
     */
    private boolean isLoaded = false;
    /**
     * True from the first clamp of a drag until 500 ms after release; while true, tryCaptureView
     * refuses every child.
     */
    private boolean isScrolling = false;
    private boolean isDragging = false;
    private boolean isReleased = false;
    /**
     * Home positions of the options, read by index in onViewReleased. Entry i is taken as option
     * i's home, so the layout posts must run in option order.
     */
    private List<StaffData.BoxPoint> optionInitPoints = new ArrayList<>();
    /**
     * Mark views, added only after each is laid out so their positions are real when drops are
     * matched.
     */
    private List<View> boxViews = new ArrayList<>();
    private List<View> optionViews = new ArrayList<>();
    /**
     * Copies left at marks in repeat mode; they count toward answers and occupancy instead of the
     * originals.
     */
    private List<View> optionCopyViews = new ArrayList<>();
    /**
     * One entry per mark, holding the matched option's prefix or "" when empty. The same list
     * object is passed to the answer callback.
     */
    private List<String> answers = new ArrayList<>();
    /**
     * x is the option width and y its height. init replaces both dp defaults with sizes based on
     * the screen width.
     */
    private StaffData.BoxPoint imageBox = new StaffData.BoxPoint(dp2px(80), dp2px(60));
    private StaffData.BoxPoint lineBox = new StaffData.BoxPoint(dp2px(48), dp2px(32));

    public StaffQuestionView(Context context) {
        super(context);
        init();
    }

    public StaffQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StaffQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public StaffQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        this.context = getContext();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // On a 1080 px wide screen width = 186, so image options are 186×103 and line options are
        // 74×74.
        int width = (int) (wm.getDefaultDisplay().getWidth() / 5.8);
        imageBox = new StaffData.BoxPoint(width, (int) (width / 1.8));
        lineBox = new StaffData.BoxPoint((int) (width / 2.5), (int) (width / 2.5));
    }

    public void bindData(String dataJSON) {
        Log.e("ok", "bindData: " + dataJSON);
        // Gson throws on malformed JSON, and nothing here catches it.
        StaffData parsed = new Gson().fromJson(dataJSON, StaffData.class);
        // A null parse result leaves the view, and the question its drags rest on, untouched.
        if (parsed == null) return;
        data = parsed;
        bindStaff();
    }

    private HeightChangedCallback heightChangedCallback;

    public void setHeightChangedCallback(HeightChangedCallback heightChangedCallback) {
        this.heightChangedCallback = heightChangedCallback;
    }

    private AnswerChangedCallback answerChangedCallback;

    public void setAnswerChangedCallback(AnswerChangedCallback answerChangedCallback) {
        this.answerChangedCallback = answerChangedCallback;
    }

    private ScrollChangedCallback scrollChangedCallback;

    public void setScrollChangedCallback(ScrollChangedCallback scrollChangedCallback) {
        this.scrollChangedCallback = scrollChangedCallback;
    }

    private void bindStaff() {
        // A new question replaces the views and state of the one before it, and a picture of that
        // one still loading is dropped: its target writes to the ivStaff field.
        if (ivStaff != null) Glide.with(context).clear(ivStaff);
        removeAllViews();
        boxViews.clear();
        optionViews.clear();
        optionCopyViews.clear();
        optionInitPoints.clear();
        lastAnswer.clear();
        isLoaded = false;
        ivStaff = new ImageView(context);
        ivStaff.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ivStaff.setAdjustViewBounds(true);
        ivStaff.setTag("iv_staff");
        addView(ivStaff);
        // Loading at source size keeps staffBitmap in the pixels the box points are given in.
        Glide.with(context).asBitmap().load(data.image).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(new ImageViewTarget<Bitmap>(ivStaff) {
            @Override
            protected void setResource(Bitmap bitmap) {
                staffBitmap = bitmap;
                ivStaff.setImageBitmap(staffBitmap);
                // The post waits until ivStaff has been laid out with the new bitmap. The height
                // check and isLoaded stop marks from being placed against a zero height or added
                // again.
                ivStaff.post(() -> {
                    if (!isLoaded && ivStaff.getHeight() > 0) {
                        addStrokes(data.boxs);
                        addOptions(data.options);
                        isLoaded = true;
                        // Options sit 32dp below the image, so the reported height adds one option
                        // row of its mode's height. At density 3 with a 400 px image in line mode:
                        // 400 + 96 + 74 = 570.
                        int height = ivStaff.getHeight() + dp2px(32);
                        if (heightChangedCallback != null)
                            heightChangedCallback.onChanged(height + (data.isLine ? lineBox.y : imageBox.y));
                    }
                });
            }
        });
    }

    /**
     * 添加答案标准 即红色短线
     *
     * @param strokes 题目笔画坐标
     */
    private void addStrokes(List<StaffData.BoxPoint> strokes) {
        // With no boxes, answers is left as it was and no marks are added.
        if (strokes == null || strokes.isEmpty()) return;
        answers.clear();
        for (int i = 0; i < strokes.size(); i++) {
            StaffData.BoxPoint boxPoint = strokes.get(i);
            // A zero x or y ends the loop, so that box and every box after it get no mark.
            if (boxPoint.x == 0 || boxPoint.y == 0) return;
            // Points are scaled before use, so marks follow the image as it is displayed.
            boxPoint = convertCoordinates(boxPoint);
            View strokeLine = new View(context);
            LayoutParams layoutParams;
            if (data.isLine) {
                // A line mark is a third of an option's width, e.g. 24×74 for a 74 px lineBox.
                layoutParams = new LayoutParams(lineBox.x / 3, lineBox.y);
            } else {
                layoutParams = new LayoutParams(imageBox.x, imageBox.y);
            }
            layoutParams.setMargins(boxPoint.x, boxPoint.y, 0, 0);
            strokeLine.setLayoutParams(layoutParams);
            strokeLine.setTag("point_" + i);
            strokeLine.setBackgroundResource(R.drawable.shape_red_line);
            addView(strokeLine);
            // The view joins boxViews only after layout; until then a drop cannot match it.
            strokeLine.post(() -> boxViews.add(strokeLine));
            // answers gets one empty slot per mark added, before any option is placed.
            answers.add("");
        }

    }

    /**
     * 添加谱号
     *
     * @param options 谱号图片地址
     */
    private void addOptions(List<StaffData.Options> options) {
        if (options == null || options.isEmpty()) return;
        for (int i = 0; i < options.size(); i++) {
            ImageView option = new ImageView(context);
            LayoutParams layoutParams;
            if (data.isLine) {
                layoutParams = new LayoutParams(lineBox.x, lineBox.y);
            } else {
                Log.e("ok", "addOptions: layoutParams" + imageBox.y);
                layoutParams = new LayoutParams(imageBox.x, imageBox.y);
            }
            // Every option shares this top, which puts the row 32dp below the image's bottom edge.
            int topHeight = ivStaff.getHeight() + dp2px(32);

            // This lays the options out as a centred row with 16dp gaps. At density 3 with 3
            // options 186 px wide on 1080 px, rowWidth = 750 and rowLeft = 165; option 1 gets
            // left 282 + 165 = 447. If the row is wider than the screen, rowLeft goes negative.
            int offset = i == 0 ? dp2px(16) : layoutParams.width * i + dp2px(16) * (i + 1);
            int rowWidth = layoutParams.width * options.size() + dp2px(16) * (options.size() + 1);
            int rowLeft = (getContext().getResources().getDisplayMetrics().widthPixels - rowWidth) / 2;
            int left = offset + rowLeft;// 当前View应该所处在的left位置
            layoutParams.setMargins(left, topHeight, 0, 0);
            option.setLayoutParams(layoutParams);
            option.setTag("option_" + i);
            addView(option);

            // In line mode every option shows the same red point drawable rather than its own
            // image.
            if (data.isLine) {
                option.setPadding(dp2px(0), dp2px(0), dp2px(0), dp2px(4));
                option.setImageResource(R.drawable.shape_red_point);
            } else {
                option.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(context).load(options.get(i).image).into(option);
                option.setPadding(dp2px(0), dp2px(1), dp2px(0), dp2px(0));
            }

            // Recorded after layout so the home is where the margins actually put the option.
            option.post(() -> optionInitPoints.add(new StaffData.BoxPoint(option.getLeft(), option.getTop())));
            optionViews.add(option);
        }
    }

    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        return viewDragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the rest of the gesture coming here, so the helper sees the moves
        // and the release.
        viewDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // While a settle animation runs, each frame moves the view, redraws and re-reads the
        // answers.
        if (viewDragHelper.continueSettling(true)) {
            invalidate();
            changeAnswer();
        }
    }

    /**
     * Sensitivity 1f keeps the normal touch slop before a drag starts.
     */
    private ViewDragHelper viewDragHelper = ViewDragHelper.create(this, 1f, getViewDragHelperCallback());

    private ViewDragHelper.Callback getViewDragHelperCallback() {
        return new ViewDragHelper.Callback() {
            @Override
            public void onViewDragStateChanged(int state) {
                // A drop that needs no settling, or removes a copy, answers here as well.
                if (state == ViewDragHelper.STATE_IDLE) changeAnswer();
            }

            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Each child added here gets a tag (iv_staff, point_, option_ or option_copy_), so
                // getTag() is not null for them.
                Log.e("ok", "tryCaptureView ");
                // Copies tagged "option_copy_" also match, so they can be dragged. On release
                // their tag does not parse, and the copy is removed with its answer. Nothing can
                // be captured for 500 ms after a release.
                return child.getTag().toString().startsWith("option_") && !isScrolling;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                Log.e("ok", "clampViewPositionHorizontal");
                // This stops an enclosing scroller from taking over the drag once it has moved.
                getParent().requestDisallowInterceptTouchEvent(true);
                isScrolling = true;
                isDragging = true;
                // The callback fires on every horizontal move of a drag, not only at its start.
                if (scrollChangedCallback != null) scrollChangedCallback.onChanged(true);
                final int leftBound = getPaddingLeft();
                // The right bound subtracts the left padding again, keeping equal margins. At
                // width 1080, child 186 and padding 0, left is kept within 0 to 894.
                final int rightBound = getWidth() - child.getWidth() - leftBound;

                return Math.min(Math.max(left, leftBound), rightBound);
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                Log.e("ok", "clampViewPositionVertical");
                isScrolling = true;
                final int topBound = getPaddingTop();
                // Bottom bound mirrors the right bound: the top is kept within the padding on both
                // sides.
                final int bottomBound = getHeight() - child.getHeight() - topBound;

                return Math.min(Math.max(top, topBound), bottomBound);
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                super.onViewReleased(releasedChild, xvel, yvel);
                Log.e("ok", "onViewReleased");

                getParent().requestDisallowInterceptTouchEvent(false);
                isReleased = true;
                isDragging = false;
                if (scrollChangedCallback != null) scrollChangedCallback.onChanged(false);
                // Until this runs, a new drag cannot start; the handler runs it on the thread that
                // created the view.
                handler.postDelayed(() -> isScrolling = false, 500);

                int index = -1;
                try {
                    String tag = releasedChild.getTag().toString().replace("option_", "");
                    index = Integer.parseInt(tag);
                } catch (Exception ignore) {
                }
                // A dragged-off copy is removed with no settle, and changeAnswer from STATE_IDLE
                // drops its answer.
                if (index == -1) {
                    optionCopyViews.remove(releasedChild);
                    removeView(releasedChild);
                    return;
                }
                // A drop on no mark, or on a taken mark, settles back to the home recorded for
                // this option index.
                View boxPoint = getMatchBoxPoint(releasedChild);
                // 没有匹配到题目 回到初始位置
                if (boxPoint == null || boxHasOption(boxPoint, releasedChild)) {
                    viewDragHelper.settleCapturedViewAt(optionInitPoints.get(index).x, optionInitPoints.get(index).y);
                    invalidate();
                    return;
                }

                // 调整位置
                if (!data.repeat) {
                    if (data.isLine) {
                        // Settling a third of lineBox left centres the option on the mark: for
                        // lineBox 74, the option's centre is at mark left + 13 and the mark's
                        // centre at + 12.
                        viewDragHelper.settleCapturedViewAt(boxPoint.getLeft() - lineBox.x / 3, boxPoint.getTop());
                    } else {
                        viewDragHelper.settleCapturedViewAt(boxPoint.getLeft(), boxPoint.getTop());
                    }
                    invalidate();
                } else {
                    if (data.repeat) {
                        // The copy is placed by margins at the same left that boxHasOption and
                        // changeAnswer compare against. The dragged original then goes home so it
                        // can be used again.
                        ImageView imageView = new ImageView(context);
                        FrameLayout.LayoutParams layoutParams;
                        if (data.isLine) {
                            layoutParams = new FrameLayout.LayoutParams(lineBox.x, lineBox.y);
                        } else {
                            layoutParams = new FrameLayout.LayoutParams(imageBox.x, imageBox.y);
                        }
                        // 只有短线模式需要向左偏移
                        layoutParams.setMargins(boxPoint.getLeft() - (data.isLine ? lineBox.x / 3 : 0), boxPoint.getTop(), 0, 0);
                        imageView.setLayoutParams(layoutParams);
                        imageView.setPadding(dp2px(2), dp2px(2), dp2px(2), dp2px(2));
                        // The index in this tag is what changeAnswer reads to find the copy's
                        // prefix.
                        imageView.setTag("option_copy_" + index);
                        addView(imageView);

                        if (data.isLine) {
                            imageView.setImageResource(R.drawable.shape_red_point);
                            if (data.repeat) {
                                imageView.setPadding(dp2px(2), dp2px(0), dp2px(2), dp2px(10));
                            }
                        } else {
                            Glide.with(context).load(data.options.get(index).image).into(imageView);
                        }

                        optionCopyViews.add(imageView);
                        // 回归原位
                        viewDragHelper.settleCapturedViewAt(optionInitPoints.get(index).x, optionInitPoints.get(index).y);
                    }
                }
            }
        };
    }

    /**
     * 根据当前位置 匹配一个标准答案位置
     */
    private View getMatchBoxPoint(View view) {
        // The first mark in list order that is close enough wins; with no marks laid out, the
        // result is null.
        for (View boxView : boxViews) {
            // Top-left corners are compared within half the option's size, e.g. within 93 px
            // horizontally for a 186 px option.
            if (Math.abs(boxView.getLeft() - view.getLeft()) < view.getWidth() / 2 && Math.abs(boxView.getTop() - view.getY()) < view.getHeight() / 2) {
                return boxView;
            }
        }
        return null;
    }

    /**
     * Options settle lineBox.x / 3 left of a box in line mode. The dropped option itself is not
     * counted.
     */
    private boolean boxHasOption(View boxPoint, View dropped) {
        int left = boxPoint.getLeft() - (data.isLine ? lineBox.x / 3 : 0);
        // In repeat mode only copies occupy marks, since each original settles back home on
        // release.
        if (data.repeat) {
            for (View copyView : optionCopyViews) {
                if (copyView.getLeft() == left && copyView.getTop() == boxPoint.getTop())
                    return true;
            }
        } else {
            for (View optionView : optionViews) {
                if (optionView != dropped && optionView.getLeft() == left && optionView.getTop() == boxPoint.getTop())
                    return true;
            }
        }
        return false;
    }

    // 判断答案是否被修改
    private List<String> lastAnswer = new ArrayList<>();

    private void changeAnswer() {
        // Answers are rebuilt from scratch on each call, so their size follows boxViews.
        answers.clear();
        if (data.repeat) {
            for (View boxView : boxViews) {
                answers.add("");
                for (View copyView : optionCopyViews) {
                    boolean match;
                    if (data.isLine) {
                        // In line mode a left from a third of lineBox left of the mark up to the
                        // mark matches, ±1dp. For a mark at 300 with lineBox 74 at density 3, that
                        // is 273 to 303, with top within 3 px.
                        match = copyView.getLeft() >= boxView.getLeft() - lineBox.x / 3 - dp2px(1) && copyView.getLeft() <= boxView.getLeft() + dp2px(1) && copyView.getTop() >= boxView.getTop() - dp2px(1) && copyView.getTop() <= boxView.getTop() + dp2px(1);
                    } else {
                        match = copyView.getLeft() >= boxView.getLeft() - dp2px(1) && copyView.getLeft() <= boxView.getLeft() + dp2px(1) && copyView.getTop() >= boxView.getTop() - dp2px(1) && copyView.getTop() <= boxView.getTop() + dp2px(1);
                    }
                    if (match) {
                        int boxIndex = -1;
                        try {
                            String tag = boxView.getTag().toString().replace("point_", "");
                            boxIndex = Integer.parseInt(tag);
                        } catch (Exception ignore) {
                        }

                        int optionIndex = -1;
                        try {
                            String tag = copyView.getTag().toString().replace("option_copy_", "");
                            optionIndex = Integer.parseInt(tag);
                        } catch (Exception ignore) {
                        }
                        if (boxIndex != -1 && optionIndex != -1) {
                            answers.set(boxIndex, data.options.get(optionIndex).prefix);
                        }
                    }
                }
            }
        } else {
            for (View boxView : boxViews) {
                answers.add("");
                for (View optionView : optionViews) {
                    boolean match;
                    if (data.isLine) {
                        match = optionView.getLeft() >= boxView.getLeft() - lineBox.x / 3 - dp2px(1) && optionView.getLeft() <= boxView.getLeft() + dp2px(1) && optionView.getTop() >= boxView.getTop() - dp2px(1) && optionView.getTop() <= boxView.getTop() + dp2px(1);
                    } else {
                        match = optionView.getLeft() >= boxView.getLeft() - dp2px(1) && optionView.getLeft() <= boxView.getLeft() + dp2px(1) && optionView.getTop() >= boxView.getTop() - dp2px(1) && optionView.getTop() <= boxView.getTop() + dp2px(1);
                    }
                    if (match) {
                        int boxIndex = -1;
                        try {
                            String tag = boxView.getTag().toString().replace("point_", "");
                            boxIndex = Integer.parseInt(tag);
                        } catch (Exception ignore) {
                        }

                        int optionIndex = -1;
                        try {
                            String tag = optionView.getTag().toString().replace("option_", "");
                            optionIndex = Integer.parseInt(tag);
                        } catch (Exception ignore) {
                        }
                        if (boxIndex != -1 && optionIndex != -1) {
                            answers.set(boxIndex, data.options.get(optionIndex).prefix);
                        }
                    }
                }
            }
        }
        // During a settle this runs every frame, but the callback fires only when the answers
        // differ from the last reported ones. Since bindStaff clears lastAnswer, the first check
        // after a new question with marks always reports.
        if (answerChangedCallback != null && !lastAnswer.equals(answers)) {
            answerChangedCallback.onChanged(answers);
            lastAnswer.clear();
            lastAnswer.addAll(answers);
        }
    }

    /**
     * 坐标换算
     * 按图片显示尺寸与原图尺寸的比例换算
     */
    private StaffData.BoxPoint convertCoordinates(StaffData.BoxPoint boxPoint) {
        // Without a bitmap the coordinates are used as given. Otherwise they are scaled by
        // displayed size over source size in float, e.g. 1080/2000 × 500 = 270.
        if (staffBitmap == null) return boxPoint;
        StaffData.BoxPoint newBoxPoint = new StaffData.BoxPoint();
        newBoxPoint.x = (int) ((float) ivStaff.getWidth() / staffBitmap.getWidth() * boxPoint.x);
        newBoxPoint.y = (int) ((float) ivStaff.getHeight() / staffBitmap.getHeight() * boxPoint.y);
        return newBoxPoint;
    }

    /**
     * Created with no looper given, so it posts to the thread that built the view.
     */
    private Handler handler = new Handler();

    /**
     * Gets image height plus 32dp plus one option height, i.e. the space the view needs.
     */
    public interface HeightChangedCallback {
        void onChanged(int height);
    }

    /**
     * Gets the live answers list, which later checks clear and refill.
     */
    public interface AnswerChangedCallback {
        void onChanged(List<String> answers);
    }

    /**
     * Gets true on each drag move and false on release.
     */
    public interface ScrollChangedCallback {
        void onChanged(boolean isScroll);
    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. 1dp at
     * density 2.625 gives 3.
     */
    private int dp2px(int dp) {
        return (int) (dp * this.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
