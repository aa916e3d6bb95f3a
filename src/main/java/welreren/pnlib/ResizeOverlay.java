/*
 * Shows an overlay window over a target window so the user can move it by dragging, resize it with
 * three handles, or snap it to the minimal, preferred or initial size. attach copies the target's
 * layout params into a working copy and adds the overlay with them. Drags and buttons edit that
 * copy: during a drag only the overlay is relaid out, and the target follows when the gesture ends
 * or a size button is pressed. The apply button detaches the overlay and hands the working params
 * to the listener.
 */
package welreren.pnlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

class ResizeOverlay implements View.OnClickListener, View.OnTouchListener {
    private int minWidth;
    private int minHeight;

    private int preferredWidth;
    private int preferredHeight;

    private WindowManager windowManager;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private WindowManager.LayoutParams layoutParams;
    private View resizeView;

    private OnApplyListener listener;

    private View targetView;
    private View initialButton;
    /**
     * the params passed to attach, which the initial-size button restores; they are stored as
     * given, so later changes the caller makes to that object show up here too.
     */
    private WindowManager.LayoutParams initialParams;

    /**
     * raw screen coordinates of the last handled touch point, shared by the move and resize
     * handlers; each ACTION_MOVE resets them, so every step applies only the delta since the
     * previous event.
     */
    private float downX;
    private float downY;
    /**
     * whether the current gesture changed the params; ACTION_UP pushes them to the target only
     * when this is set.
     */
    private boolean resized;
    /**
     * guards addView and removeView so that repeated attach or detach calls add or remove the
     * overlay once.
     */
    private boolean attached;

    interface OnApplyListener {
        void onApply(WindowManager.LayoutParams params);
    }

    @SuppressLint("InflateParams")
    ResizeOverlay(Context context) {
        Resources resources = context.getResources();
        minWidth = resources.getDimensionPixelSize(R.dimen.minimal_width);
        minHeight = resources.getDimensionPixelSize(R.dimen.minimal_height);
        preferredWidth = resources.getDimensionPixelSize(R.dimen.preferred_width);
        preferredHeight = resources.getDimensionPixelSize(R.dimen.preferred_height);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        // pixel bounds used by every clamp below; setScreenSize can replace them later.
        screenHeight = metrics.heightPixels;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // inflated without a parent, hence the lint suppression; the view is added straight to the
        // window manager in attach.
        resizeView = inflater.inflate(R.layout.resize, null);
        // the root gets move handling, while the three handles reach the resize handler because
        // onTouch routes any view other than resizeView there.
        resizeView.setOnTouchListener(this);
        resizeView.findViewById(R.id.resize_x).setOnTouchListener(this);
        resizeView.findViewById(R.id.resize_y).setOnTouchListener(this);
        resizeView.findViewById(R.id.resize_xy).setOnTouchListener(this);
        resizeView.findViewById(R.id.button_minimal_size).setOnClickListener(this);
        resizeView.findViewById(R.id.button_default_size).setOnClickListener(this);
        resizeView.findViewById(R.id.button_apply).setOnClickListener(this);
        // kept so it can be enabled after any size change and disabled again once the initial size
        // is restored.
        this.initialButton = resizeView.findViewById(R.id.button_initial_size);
        this.initialButton.setOnClickListener(this);

        this.layoutParams = new WindowManager.LayoutParams();

        this.attached = false;
    }

    void detach() {
        if (attached) {
            windowManager.removeView(resizeView);
            attached = false;
        }
    }

    void setScreenSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    void attach(View targetView, WindowManager.LayoutParams params) {
        this.targetView = targetView;
        this.initialParams = params;
        // copied so that drags edit only the working params and the caller's object stays as it
        // was.
        layoutParams.copyFrom(params);

        // a second attach while attached swaps the target and params but does not relayout the
        // overlay until the next drag or button press.
        if (!attached) {
            windowManager.addView(resizeView, layoutParams);
            attached = true;
        }
    }

    void setListener(OnApplyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.button_minimal_size) {
            layoutParams.width = minWidth;
            layoutParams.height = minHeight;
            clampSize();

            // the same params go to both windows so the overlay stays exactly over the target.
            windowManager.updateViewLayout(targetView, layoutParams);
            windowManager.updateViewLayout(resizeView, layoutParams);
            initialButton.setEnabled(true);

        } else if (id == R.id.button_default_size) {
            layoutParams.width = preferredWidth;
            layoutParams.height = preferredHeight;
            clampSize();

            windowManager.updateViewLayout(targetView, layoutParams);
            windowManager.updateViewLayout(resizeView, layoutParams);
            initialButton.setEnabled(true);

        } else if (id == R.id.button_initial_size) {
            // restores position as well as size; clampSize still runs in case the screen size
            // changed since attach.
            layoutParams.copyFrom(initialParams);
            clampSize();

            windowManager.updateViewLayout(targetView, layoutParams);
            windowManager.updateViewLayout(resizeView, layoutParams);
            initialButton.setEnabled(false);

        } else if (id == R.id.button_apply) {
            // the overlay is removed before the listener runs; the listener must have been set
            // before apply is pressed.
            detach();
            listener.onApply(layoutParams);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return ( view != resizeView ? handleResizeTouch(view, event) : handleMoveTouch(view, event) );
    }

    private boolean handleMoveTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                resized = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // e.g. x 100 and width 300 on a 1080 wide screen, dragged right by 800, gives x
                // 900, which is clamped to 1080 - 300 = 780; the zero checks run last, so a window
                // wider than the screen ends at x 0.
                layoutParams.x += (int)dx;
                layoutParams.y += (int)dy;
                if (layoutParams.x > screenWidth - layoutParams.width)
                    layoutParams.x = screenWidth - layoutParams.width;
                if (layoutParams.y > screenHeight - layoutParams.height)
                    layoutParams.y = screenHeight - layoutParams.height;
                if (layoutParams.x < 0) layoutParams.x = 0;
                if (layoutParams.y < 0) layoutParams.y = 0;
                // the anchor moves with each step because the int casts above drop fractions of a
                // pixel on every step.
                downX = event.getRawX();
                downY = event.getRawY();
                windowManager.updateViewLayout(resizeView, layoutParams);
                resized = true;
                return true;

            case MotionEvent.ACTION_UP:
                if (resized) {
                    windowManager.updateViewLayout(targetView, layoutParams);
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                return true;
        }
        return true;
    }

    /**
     * width first rises to the minimum, then x shifts left so the window fits, then x is floored
     * at 0, then width shrinks if it still overflows. E.g. screen 1080, x 50, width 1200: x
     * becomes -120, then 0, then width becomes 1080; the same steps apply to height.
     */
    private void clampSize() {
        if (layoutParams.width < minWidth) layoutParams.width = minWidth;
        if (layoutParams.x > screenWidth - layoutParams.width) layoutParams.x = screenWidth - layoutParams.width;
        if (layoutParams.x < 0) layoutParams.x = 0;
        if (layoutParams.width > screenWidth - layoutParams.x) layoutParams.width = screenWidth - layoutParams.x;

        if (layoutParams.height < minHeight) layoutParams.height = minHeight;
        if (layoutParams.y > screenHeight - layoutParams.height) layoutParams.y = screenHeight - layoutParams.height;
        if (layoutParams.y < 0) layoutParams.y = 0;
        if (layoutParams.height > screenHeight - layoutParams.y) layoutParams.height = screenHeight - layoutParams.y;
    }

    private boolean handleResizeTouch(View view, MotionEvent event) {
        int id = view.getId();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ((ImageView)view).setImageResource(R.drawable.resize_pressed);
                downX = event.getRawX();
                downY = event.getRawY();
                resized = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                float x = event.getRawX();
                float y = event.getRawY();

                if (id == R.id.resize_x || id == R.id.resize_xy) {
                    // the float delta is truncated into the int width; x stays fixed, so only the
                    // right edge moves. The else-if means that if the minimum exceeds the space
                    // left of the screen edge, the width stays at the minimum. E.g. screen 1080, x
                    // 600, width 400, drag +200: 600 is over 480, so the width becomes 480.
                    layoutParams.width += (x - downX);
                    if (layoutParams.width < minWidth) {
                        layoutParams.width = minWidth;
                    }
                    else if (layoutParams.width > screenWidth - layoutParams.x) {
                        layoutParams.width = screenWidth - layoutParams.x;
                    }
                    downX = x;
                    resized = true;
                }
                if (id == R.id.resize_y || id == R.id.resize_xy) {
                    layoutParams.height += (y - downY);
                    if (layoutParams.height < minHeight) {
                        layoutParams.height = minHeight;
                    }
                    else if (layoutParams.height > screenHeight - layoutParams.y) {
                        layoutParams.height = screenHeight - layoutParams.y;
                    }
                    downY = y;
                    resized = true;
                }

                // always true for the three handles, since each of them matches at least one of
                // the branches above.
                if (resized) {
                    windowManager.updateViewLayout(resizeView, layoutParams);
                }
                return true;

            case MotionEvent.ACTION_UP:
                ((ImageView)view).setImageResource(R.drawable.resize_normal);
                if (resized) {
                    windowManager.updateViewLayout(targetView, layoutParams);
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    initialButton.setEnabled(true);
                }
                return true;
        }
        return true;
    }
}
