/*
 * Runs a floating window over other apps through WindowManager and keeps it alive as a foreground
 * service with an ongoing notification. Subclasses build the content in createView and persist
 * their own state. This class owns the geometry: applyLayout clamps the saved position and size to
 * the measured screen, and the result is pushed with updateViewLayout after each drag, resize,
 * collapse or configuration change. onCreate prepares the window parameters, notification and
 * screen metrics and migrates old preferences; the first onStartCommand restores the saved layout,
 * attaches the view and goes foreground; onDestroy writes everything back to the same preferences
 * file.
 */
package welreren.pnlib;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public abstract class OverlayService extends Service implements ResizeOverlay.OnApplyListener {
    /**
     * startForeground and updateNotification both use this id, so they post the same notification.
     */
    private static final int NOTIFICATION_ID = 21;

    /**
     * Refreshed from the default display in updateScreenMetrics.
     */
    public DisplayMetrics metrics = new DisplayMetrics();
    public WindowManager windowManager;
    public View overlayView;
    /**
     * Resize helper that reports new geometry through onApply; it is detached on configuration
     * change and on destroy.
     */
    protected ResizeOverlay controller;
    public WindowManager.LayoutParams layoutParams;

    /**
     * -1 never matches a real orientation, so the first updateScreenMetrics always loads the
     * screen size.
     */
    private int orientation = -1;
    /**
     * Usable area for the current orientation: either saved from an earlier measurement, or the
     * display metrics until the watcher view measures it.
     */
    protected int screenWidth;
    protected int screenHeight;
    private int minWidth;
    private int minHeight;

    protected boolean fullScreen;
    /**
     * User geometry for windowed mode; applyLayout clamps it and copies it into layoutParams.
     */
    private int posX;
    private int posY;
    private int width;
    private int height;
    /**
     * Window height while collapsed, taken from getCollapsedHeight; a value of zero or less means
     * a collapsed state is not restored on start.
     */
    private int hiddenHeight;
    protected boolean contentHidden;

    /**
     * Created in onCreate; updateNotification relies on it.
     */
    private NotificationCompat.Builder notificationBuilder;
    protected boolean started;
    private String notificationTitle;
    private String notificationText;

    /**
     * Raw screen coordinates of the last processed touch point; once dragging begins these are no
     * longer the down point.
     */
    private float touchStartX;
    private float touchStartY;
    private boolean dragging;

    /**
     * Same file name and mode as every other preference access in this class, so subclasses read
     * and write the values this class stores.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                context.getString(R.string.app_name),
                Context.MODE_PRIVATE
        );
    }

    /**
     * Receives View.GONE when content is collapsed and View.VISIBLE when it is shown again.
     */
    public abstract void setRowsVisibility(int visibility);
    /**
     * attachView calls this with null; the returned view becomes the overlay window.
     */
    public abstract View createView(View view);

    public abstract void saveState(SharedPreferences.Editor ed);
    /**
     * Called after attachView, so the view from createView already exists.
     */
    public abstract void loadState(SharedPreferences preferences);

    private void migratePreferences() {
        SharedPreferences prefs = getSharedPreferences(
                getString(R.string.app_name),
                Context.MODE_PRIVATE);
        // Runs once: after the conversion VERSION_CODE is set to 40, so later starts skip the
        // block.
        int version = prefs.getInt("VERSION_CODE", 0);
        if (version < 40) {
            SharedPreferences.Editor ed = prefs.edit();

            String key = "bOpaque";
            if (prefs.contains(key)) {
                boolean opaque = prefs.getBoolean(key, true);
                // The old opaque flag becomes an alpha: true gives 255, false gives 127.
                ed.putInt("pref_alpha", opaque ? 255 : 127).remove(key);
            }

            // Up to five legacy integer actions are rewritten, under new keys, as the string form
            // of their CalcAction.
            for (int i = 0; i < 5; i++) {
                key = "aUserAction" + i;
                if (prefs.contains(key)) {
                    CalcAction action = actionFromCode(prefs.getInt(key, 0));
                    ed.remove(key).putString("user_action_" + i, action.toString());
                }
            }

            // Keys with no replacement are dropped.
            ed.remove("iMemAction").remove("iEquAction").remove("iOP").remove("iLED");
            // apply writes to disk asynchronously, but later reads of these preferences in this
            // process already see the new values.
            ed.putInt("VERSION_CODE", 40).apply();
        }
    }

    // Maps a stored legacy action code to its action
    public static CalcAction actionFromCode(int action) {
        switch (action) {
            case welreren.pncalc.free.R.dimen.abc_action_bar_subtitle_top_margin_material:  return CalcAction.OPEN_PARENTHESIS;
            case welreren.pncalc.free.R.dimen.abc_action_button_min_height_material:  return CalcAction.EQUAL_SIGN;
            case welreren.pncalc.free.R.dimen.abc_action_button_min_width_material:  return CalcAction.CLOSE_PARENTHESIS;
            case welreren.pncalc.free.R.dimen.abc_action_button_min_width_overflow_material:  return CalcAction.PERCENT;
            case welreren.pncalc.free.R.dimen.abc_button_inset_horizontal_material:  return CalcAction.TRIM;
            case welreren.pncalc.free.R.dimen.abc_button_inset_vertical_material:  return CalcAction.ROUND;
            case welreren.pncalc.free.R.dimen.abc_button_padding_horizontal_material:  return CalcAction.EXP_2;
            case welreren.pncalc.free.R.dimen.abc_button_padding_vertical_material:  return CalcAction.SQRT;
            case welreren.pncalc.free.R.dimen.abc_cascading_menus_min_smallest_width:  return CalcAction.PI;
            case welreren.pncalc.free.R.dimen.abc_control_corner_material:  return CalcAction.ONE_OVER;
            case welreren.pncalc.free.R.dimen.abc_control_inset_material:  return CalcAction.FACTORIAL;
            case welreren.pncalc.free.R.dimen.abc_control_padding_material:  return CalcAction.EXP_3;
            case welreren.pncalc.free.R.dimen.abc_dialog_list_padding_bottom_no_buttons:  return CalcAction.CBRT;
            case welreren.pncalc.free.R.dimen.abc_dialog_list_padding_top_no_title:  return CalcAction.SIN;
            case welreren.pncalc.free.R.dimen.abc_dialog_padding_material:  return CalcAction.ASIN;
            case welreren.pncalc.free.R.dimen.abc_dialog_padding_top_material:  return CalcAction.SINH;
            case welreren.pncalc.free.R.dimen.abc_dialog_title_divider_material:  return CalcAction.EXP_X;
            case welreren.pncalc.free.R.dimen.abc_disabled_alpha_material_dark:  return CalcAction.LN;
            case welreren.pncalc.free.R.dimen.abc_disabled_alpha_material_light:  return CalcAction.COS;
            case welreren.pncalc.free.R.dimen.abc_dropdownitem_icon_width:  return CalcAction.ACOS;
            case welreren.pncalc.free.R.dimen.abc_dropdownitem_text_padding_left:  return CalcAction.COSH;
            case welreren.pncalc.free.R.dimen.abc_dropdownitem_text_padding_right:  return CalcAction.EXP_10;
            case welreren.pncalc.free.R.dimen.abc_edit_text_inset_bottom_material:  return CalcAction.LOG;
            case welreren.pncalc.free.R.dimen.abc_edit_text_inset_horizontal_material:  return CalcAction.TAN;
            case welreren.pncalc.free.R.dimen.abc_edit_text_inset_top_material:  return CalcAction.ATAN;
            case welreren.pncalc.free.R.dimen.abc_floating_window_z:  return CalcAction.TANH;
            case welreren.pncalc.free.R.dimen.abc_list_item_padding_horizontal_material:  return CalcAction.EXP_Y;
            case welreren.pncalc.free.R.dimen.abc_panel_menu_list_width:  return CalcAction.ROOT;
        }
        // Codes not listed map to NO_ACTION.
        return CalcAction.NO_ACTION;
    }

    /**
     * Stores a measured usable size per orientation under keys such as pref_screen1_width
     * (Configuration.ORIENTATION_PORTRAIT is 1), then re-clamps the window to that size.
     */
    public void saveSize(int width, int height) {
        Configuration configuration = getResources().getConfiguration();
        String key = "pref_screen" + configuration.orientation;
        getSharedPreferences(
                getResources().getString(R.string.app_name),
                MODE_PRIVATE
        ).edit().putInt(key + "_width", width).putInt(key + "_height", height).apply();
        screenWidth = width;
        screenHeight = height;
        applyLayout();
        // Covers the case where no overlay is attached yet, such as the watcher added during
        // onCreate reporting its size.
        if (overlayView != null)
            windowManager.updateViewLayout(overlayView, layoutParams);
    }

    /**
     * Takes the geometry requested by the resize controller; applyLayout may shrink or move it to
     * keep it on screen.
     */
    @Override
    public void onApply(WindowManager.LayoutParams params) {
        posX = params.x;
        posY = params.y;
        width = params.width;
        height = params.height;
        applyLayout();
        windowManager.updateViewLayout(overlayView, layoutParams);
    }

    /**
     * A null argument keeps the current title or text; the stored strings are saved in onDestroy
     * so the notification text survives restarts.
     */
    public void updateNotification(String title, String text) {
        if (title != null) {
            notificationTitle = title;
            notificationBuilder.setContentTitle(title);
        }
        if (text != null) {
            notificationText = text;
            notificationBuilder.setContentText(text);
        }
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        //noinspection ConstantConditions
        nm.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * In windowed mode any drag moves the window; in full-screen mode only collapsed content can
     * be dragged, and only vertically. Returns false in every branch, so the touched view still
     * receives the event.
     */
    public boolean onTouchDrag(MotionEvent event) {
        boolean handled = false;
        if (fullScreen) {
            if (contentHidden) {
                handled = onVerticalDrag(event);
            }
        }
        else {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float x = event.getRawX(), y = event.getRawY();
                    // 20-pixel slop from the down point. With the finger down at (100,100), a move
                    // to (110,105) is 11.2 away and is ignored; a move to (115,115) is 21.2 away,
                    // starts the drag and shifts the window by 15 on each axis.
                    if (dragging || Math.hypot(x - touchStartX, y - touchStartY) >= 20) {
                        dragging = true;
                        posX = (int) (layoutParams.x + (x - touchStartX));
                        posY = (int) (layoutParams.y + (y - touchStartY));
                        // Restarting from the current point makes each later move add only its
                        // delta since the previous one.
                        touchStartX = x;
                        touchStartY = y;
                        applyLayout();
                        windowManager.updateViewLayout(overlayView, layoutParams);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    // Turning the release into a cancel keeps child views from treating the end of
                    // a drag as a click.
                    if (dragging) event.setAction(MotionEvent.ACTION_CANCEL);
                    break;
            }
            overlayView.clearFocus();
        }
        return handled;
    }

    public boolean onVerticalDrag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float y = event.getRawY();
                if (dragging || Math.abs(y - touchStartY) >= 20) {
                    dragging = true;
                    // layoutParams.y is moved directly, without clamping; the next applyLayout in
                    // full-screen mode brings it back inside the screen.
                    layoutParams.y += (int) (y - touchStartY);
                    touchStartY = y;
                    windowManager.updateViewLayout(overlayView, layoutParams);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (dragging) event.setAction(MotionEvent.ACTION_CANCEL);
                break;
        }
        overlayView.clearFocus();
        return false;
    }

    /**
     * Subclasses attach these to their views: touches feed the drag logic, and clicks collapse or
     * expand the content.
     */
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return OverlayService.this.onTouchDrag(event);
        }
    };

    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OverlayService.this.toggleContentHidden();
        }
    };

    /**
     * Height the window takes when collapsed; toggleContentHidden reads it before the rows are
     * hidden.
     */
    abstract int getCollapsedHeight();

    // Full-screen view used once to measure the usable screen area
    class LayoutWatcherView extends View {
        public LayoutWatcherView(Context context) {
            super(context);
        }

        /**
         * After its first layout the view removes itself and reports its bounds, so it measures
         * once per orientation that has no stored size.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            windowManager.removeView(this);
            saveSize(right - left, bottom - top);
        }
    }

    /**
     * Minimum sizes are re-read on every call because dimension resources can differ by
     * configuration; the screen size is reloaded only when the orientation changes.
     */
    private void updateScreenMetrics(Configuration newConfig) {
        windowManager.getDefaultDisplay().getMetrics(metrics);
        Resources res = getResources();
        minWidth = res.getDimensionPixelSize(R.dimen.minimal_width);
        minHeight = res.getDimensionPixelSize(R.dimen.minimal_height);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            SharedPreferences prefs = getSharedPreferences(
                    res.getString(R.string.app_name), Context.MODE_PRIVATE
            );
            String key = "pref_screen" + orientation;
            // A stored measurement for this orientation wins. Otherwise display metrics are used
            // for now, and a watcher window measures the real area, which saveSize later stores.
            if (prefs.contains(key + "_height")) {
                screenWidth = prefs.getInt(key + "_width", metrics.widthPixels);
                screenHeight = prefs.getInt(key + "_height", metrics.heightPixels);
            }
            else {
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;
                // Copies layoutParams, so layoutParams must already be set, as it is in onCreate.
                addLayoutWatcher(layoutParams);
            }
        }
    }

    private void addLayoutWatcher(WindowManager.LayoutParams params) {
        View watcherView = new LayoutWatcherView(this);
        watcherView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams watcherParams = new WindowManager.LayoutParams();
        // Reuses the overlay's type, flags and gravity but fills the screen, so its layout bounds
        // equal the space an overlay can occupy.
        watcherParams.copyFrom(params);
        watcherParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        watcherParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowManager.addView(watcherView, watcherParams);
    }

    /**
     * Removes any existing overlay first so only one view is attached; applyLayout runs before
     * addView so the window appears with clamped geometry.
     */
    protected void attachView() {
        if (overlayView != null) {
            windowManager.removeView(overlayView);
        }
        overlayView = createView(null);
        applyLayout();
        windowManager.addView(overlayView, layoutParams);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any resize controller is detached before the screen size changes.
        if (controller != null) controller.detach();
        updateScreenMetrics(newConfig);
        applyLayout();
        // Needs overlayView to be attached, as it is after the first onStartCommand.
        windowManager.updateViewLayout(overlayView, layoutParams);
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // TYPE_PHONE draws above other apps; FLAG_NOT_TOUCH_MODAL passes touches outside the
        // window to whatever lies beneath, and FLAG_WATCH_OUTSIDE_TOUCH still reports them as
        // ACTION_OUTSIDE.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );
        // FLAG_NOT_FOCUSABLE is not among the flags above, so the XOR sets it and the window does
        // not take key focus.
        layoutParams.flags ^= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Top-left gravity makes x and y plain offsets from the screen corner, matching the
        // clamping in applyLayout.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        notificationTitle = getString(R.string.app_name);
        notificationText = getString(R.string.launched);
        notificationBuilder = new NotificationCompat.Builder(this);

        // Tapping the notification starts this service with action show. Once the view exists,
        // onStartCommand ignores any start with a non-null action, whereas a start with no action
        // stops the service.
        notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(PendingIntent.getService(this, 0,
                        new Intent(this, getClass()).setAction("show"), PendingIntent.FLAG_UPDATE_CURRENT)
                );

        // Screen metrics and the migration are both done before onStartCommand reads the
        // preferences.
        updateScreenMetrics(getResources().getConfiguration());
        migratePreferences();
    }

    @Override
    public void onDestroy() {
        // State is saved only while an overlay is attached; without one the service just stops.
        if (overlayView != null) {
            SharedPreferences.Editor ed = getSharedPreferences(
                    getResources().getString(R.string.app_name), MODE_PRIVATE
            ).edit();
            ed.putBoolean("bFullScreen", fullScreen);
            ed.putBoolean("bHideContent", contentHidden);
            ed.putInt("layoutX", posX);
            ed.putInt("layoutY", posY);
            ed.putInt("layoutWidth", width);
            ed.putInt("layoutHeight", height);
            ed.putInt("hiddenHeight", hiddenHeight);
            ed.putString("notificationTitle", notificationTitle);
            ed.putString("notificationText", notificationText);
            ed.putInt("pref_alpha", ButtonDrawable.getGlobalAlpha());
            // Subclass state goes into the same editor, so one apply writes it together with the
            // geometry.
            saveState(ed);
            ed.apply();

            if (controller != null) controller.detach();
            windowManager.removeView(overlayView);
            // false keeps the notification; it is then reposted with the last title and text, and
            // its tap intent starts the service again.
            stopForeground(false);
            if (started) updateNotification(null, null);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first start restores the overlay; later starts stop the service only when the intent
        // has no action.
        if (overlayView == null) {
            SharedPreferences prefs = getPreferences(this);
            started = true;
            fullScreen = prefs.getBoolean("bFullScreen", false);
            posX = prefs.getInt("layoutX", 0);
            posY = prefs.getInt("layoutY", 0);
            width = prefs.getInt("layoutWidth", 0);
            height = prefs.getInt("layoutHeight", 0);
            contentHidden = prefs.getBoolean("bHideContent", false);
            hiddenHeight = prefs.getInt("hiddenHeight", 0);
            // Without a known collapsed height the content is shown expanded.
            if (hiddenHeight <= 0) contentHidden = false;
            ButtonDrawable.setGlobalAlpha(prefs.getInt("pref_alpha", 255));
            // Zero means no saved size, so the preferred dimensions are used; applyLayout then
            // clamps them.
            if (width == 0) width = getResources().getDimensionPixelSize(R.dimen.preferred_width);
            if (height == 0) height = getResources().getDimensionPixelSize(R.dimen.preferred_height);
            // The view must exist before loadState and setRowsVisibility work on it.
            attachView();
            loadState(prefs);
            if (contentHidden) setRowsVisibility(View.GONE);
            notificationTitle = prefs.getString("notificationTitle", notificationTitle);
            notificationBuilder.setContentTitle(notificationTitle);
            notificationText = prefs.getString("notificationText", notificationText);
            notificationBuilder.setContentText(notificationText);
            startForeground(NOTIFICATION_ID, notificationBuilder.build());
        }
        else if (intent.getAction() == null) {
            stopSelf();
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Clamps the size first, then the position against the clamped size. On a 1080-wide screen, a
     * width of 1200 becomes 1080 and posX 500 becomes 0. Because the checks are if/else, a width
     * over the screen is cut to the screen even when that is below minWidth.
     */
    protected void applyLayout() {
        if (fullScreen) {
            // Full screen: the window spans the screen and only its y offset moves, kept within 0
            // and the screen height minus the current content height.
            int h = screenHeight - (contentHidden ? hiddenHeight : height);
            if (layoutParams.y < 0) layoutParams.y = 0;
            else if (layoutParams.y > h) layoutParams.y = h;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        else {
            if (width > screenWidth) width = screenWidth;
            else if (width < minWidth) width = minWidth;
            if (height > screenHeight) height = screenHeight;
            else if (height < minHeight) height = minHeight;
            if (posX > screenWidth - width) posX = screenWidth - width;
            else if (posX < 0) posX = 0;
            int h = screenHeight - (contentHidden ? hiddenHeight : height);
            if (posY > h) posY = h;
            else if (posY < 0) posY = 0;
            layoutParams.x = posX;
            layoutParams.y = posY;
            layoutParams.width = width;
            layoutParams.height = height;
        }
        // While collapsed, hiddenHeight overrides the window height in both modes, and height
        // itself is kept for expanding again.
        if (contentHidden && hiddenHeight > 0) {
            layoutParams.height = hiddenHeight;
        }
    }

    public boolean toggleContentHidden() {
        if (contentHidden) {
            contentHidden = false;
            setRowsVisibility(View.VISIBLE);
        }
        else {
            contentHidden = true;
            // Measured while the rows are still visible, before they are hidden.
            hiddenHeight = getCollapsedHeight();
            setRowsVisibility(View.GONE);
        }
        applyLayout();
        windowManager.updateViewLayout(overlayView, layoutParams);
        return contentHidden;
    }

    /**
     * Ignores collapsing and returns the expanded height.
     */
    public int getVisibleHeight() {
        return fullScreen ? screenHeight : height;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
