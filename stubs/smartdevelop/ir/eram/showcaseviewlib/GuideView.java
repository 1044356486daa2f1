/*
 * Stand-in for the guide view library (not served by the registry): a small replacement written
 * for this app. It dims the screen, shows a hint bubble (title and text) below or above the target
 * view, and on the dismissing touch removes itself and tells its listener.
 */
package smartdevelop.ir.eram.showcaseviewlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

@SuppressLint("ViewConstructor")
public class GuideView extends FrameLayout {
    private final View target;
    private final LinearLayout bubble;
    private final DismissType dismissType;
    private final GuideListener listener;

    private GuideView(Builder b) {
        super(b.context);
        target = b.target;
        dismissType = b.dismissType;
        listener = b.listener;
        // The whole screen is dimmed evenly, the target included. The library instead leaves the
        // target visible in a highlighted cut-out.
        setBackgroundColor(Color.argb(160, 0, 0, 0));

        bubble = new LinearLayout(b.context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setBackgroundColor(Color.WHITE);
        bubble.setPadding(24, 16, 24, 16);
        addText(b.title, b.titleTextSize, Color.BLACK);
        addText(b.contentText, b.contentTextSize, Color.DKGRAY);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        Rect r = new Rect();
        if (target != null && target.getGlobalVisibleRect(r))
            lp.topMargin = r.bottom;
        addView(bubble, lp);
    }

    private void addText(String text, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        bubble.addView(view);
    }

    public void show() {
        ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null)
            listener.onDismiss(target);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP)
            return true;
        Rect hit = new Rect();
        boolean onTarget = target != null && target.getGlobalVisibleRect(hit) && hit.contains((int) event.getRawX(), (int) event.getRawY());
        bubble.getGlobalVisibleRect(hit);
        boolean onBubble = hit.contains((int) event.getRawX(), (int) event.getRawY());
        if (dismissType == DismissType.outside ? !onBubble : onTarget)
            dismiss();
        return true;
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String contentText;
        private View target;
        private int contentTextSize = 14;
        private int titleTextSize = 16;
        private DismissType dismissType = DismissType.targetView;
        private GuideListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setTargetView(View target) {
            this.target = target;
            return this;
        }

        public Builder setContentTextSize(int size) {
            this.contentTextSize = size;
            return this;
        }

        public Builder setTitleTextSize(int size) {
            this.titleTextSize = size;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setGuideListener(GuideListener listener) {
            this.listener = listener;
            return this;
        }

        public GuideView build() {
            return new GuideView(this);
        }
    }
}
