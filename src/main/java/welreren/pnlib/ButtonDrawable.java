/*
 * A layered button background whose layers, in order, are a solid fill, a corner marker, a
 * highlight and a stroke outline. The first three layers start as a shared do-nothing placeholder,
 * and the marker and highlight are loaded only when first shown. Each button keeps a normal and a
 * pressed color. applyColor is the single place where a color reaches the fill, and it is also
 * where a process-wide alpha is applied to disabled, unpressed buttons. applyGlobalAlpha changes
 * that alpha and repaints every colored button background in a view tree.
 */
package welreren.pnlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class ButtonDrawable extends LayerDrawable {

    /**
     * One shared transparent instance fills every unused layer, and solid still being this
     * instance means no color has been applied yet.
     */
    private static final EmptyDrawable EMPTY_DRAWABLE = new EmptyDrawable();

    /**
     * Shared by all instances; only disabled, unpressed buttons use it, as the top byte of their
     * fill color.
     */
    private static int globalAlpha = 0xFF;

    public enum ButtonStyle
    {
        NORMAL,
        LIGHT,
        DARK,
        RED,
        YELLOW,
        GREEN,
        BLUE
    }

    private Context context;
    private Drawable solid;
    private Drawable stroke;
    private Drawable marker;
    private Drawable highlight;
    private int color;
    private int normalColor;
    private int pressedColor;
    private boolean hasPressedColor;
    private boolean pressed;
    private boolean enabled = true;
    private boolean markerVisible;
    private boolean highlightVisible;
    /**
     * True while solid and stroke have been made fully transparent for a global alpha of zero, so
     * their alpha is only reset when the state flips.
     */
    private boolean alphaZero = false;

    public ButtonDrawable(Context context)
    {
        super(new Drawable[] {EMPTY_DRAWABLE, EMPTY_DRAWABLE, EMPTY_DRAWABLE,
                ContextCompat.getDrawable(context, R.drawable.calc_button_background_stroke)});
        this.context = context;
        solid = EMPTY_DRAWABLE;
        // Index 3 is the stroke layer loaded in the constructor call above.
        stroke = getDrawable(3);

        setId(0, R.id.solid);
        setId(1, R.id.marker);
        setId(2, R.id.highlight);
        setId(3, R.id.stroke);
    }

    public static int getGlobalAlpha()
    {
        return globalAlpha;
    }

    static void setGlobalAlpha(int alpha)
    {
        globalAlpha = alpha;
    }

    /**
     * Repaints only when the value actually changes; buttons created later pick it up on their
     * next applyColor.
     */
    public static void applyGlobalAlpha(int alpha, View root)
    {
        if (globalAlpha != alpha)
        {
            globalAlpha = alpha;
            refreshTree(root);
        }
    }

    /**
     * Recursion stops at a view whose background is a ButtonDrawable, so children of such a view
     * are not visited. Buttons that never received a color are skipped.
     */
    private static void refreshTree(View root)
    {
        Drawable bkgndDrawable = root.getBackground();
        if (bkgndDrawable instanceof ButtonDrawable)
        {
            ButtonDrawable buttonDrawable = (ButtonDrawable) bkgndDrawable;
            if (buttonDrawable.solid != EMPTY_DRAWABLE)
            {
                // The stored color already has its alpha byte rewritten, which is harmless because
                // applyColor replaces that byte again.
                buttonDrawable.applyColor(buttonDrawable.color);
                buttonDrawable.invalidateSelf();
            }
        }
        else if (root instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); ++i)
            {
                refreshTree(group.getChildAt(i));
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void applyColor(int newColor)
    {
        if (solid == EMPTY_DRAWABLE)
        {
            solid = ContextCompat.getDrawable(context, R.drawable.calc_button_background_solid);
            setDrawableByLayerId(R.id.solid, solid);
        }

        // Disabled, unpressed buttons take their alpha from the global setting
        if (!enabled && !pressed)
        {
            if (globalAlpha == 0)
            {
                if (!alphaZero)
                {
                    solid.setAlpha(0);
                    stroke.setAlpha(0);
                    alphaZero = true;
                }
                // The color keeps its RGB but gets alpha zero, and the stroke is hidden through
                // setAlpha because it has no color of its own here.
                newColor &= 0x00FFFFFF;
            }
            else
            {
                if (alphaZero)
                {
                    solid.setAlpha(0xFF);
                    stroke.setAlpha(0xFF);
                    alphaZero = false;
                }
                newColor &= 0x00FFFFFF;
                newColor |= globalAlpha << 24;
            }
        }
        else if (alphaZero)
        {
            solid.setAlpha(0xFF);
            stroke.setAlpha(0xFF);
            alphaZero = false;
        }

        // Skips setColor when the effective color is unchanged, which makes repeated refreshes
        // cheap.
        if (color != newColor)
        {
            color = newColor;
            ((GradientDrawable) solid).setColor(newColor);
        }
    }

    /**
     * Uses setBackground on Jelly Bean and newer, and the deprecated setter before that.
     */
    public void attachTo(View view)
    {
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.JELLY_BEAN)
        {
            view.setBackground(this);
        }
        else
        {
            view.setBackgroundDrawable(this);
        }
    }

    public void setStyle(ButtonStyle style)
    {
        int id;
        switch (style)
        {
            case LIGHT:
                id = R.color.button_background_light;
                break;

            case DARK:
                id = R.color.button_background_dark;
                break;

            case RED:
                id = R.color.button_background_red;
                break;

            case YELLOW:
                id = R.color.button_background_yellow;
                break;

            case GREEN:
                id = R.color.button_background_green;
                break;

            case BLUE:
                id = R.color.button_background_blue;
                break;

            // NORMAL and any other value fall through to the normal color.
            default:
                id = R.color.button_background_normal;
                break;
        }

        setNormalColor(ContextCompat.getColor(context, id));
    }
    
    /**
     * Re-applies whichever color matches the current pressed state, so the global alpha rule
     * switches on or off immediately.
     */
    public void setEnabled(boolean enabled)
    {
        if (this.enabled != enabled)
        {
            this.enabled = enabled;
            applyColor(pressed ? pressedColor : normalColor);
        }
    }
    
    /**
     * While pressed, only the value is stored; onStateChange applies it on release.
     */
    public void setNormalColor(int color)
    {
        normalColor = color;
        if (!pressed)
        {
            applyColor(color);
        }
    }

    public void setPressedStyle(ButtonStyle style)
    {
        int id;
        switch (style)
        {
            case LIGHT:
                id = R.color.button_background_light_pressed;
                break;

            case DARK:
                id = R.color.button_background_dark_pressed;
                break;

            case RED:
                id = R.color.button_background_red_pressed;
                break;

            case YELLOW:
                id = R.color.button_background_yellow_pressed;
                break;

            case GREEN:
                id = R.color.button_background_green_pressed;
                break;

            case BLUE:
                id = R.color.button_background_blue_pressed;
                break;

            default:
                id = R.color.button_background_normal_pressed;
                break;
        }

        setPressedColor(ContextCompat.getColor(context, id));
    }
    
    /**
     * Hiding before the marker has ever been loaded is a no-op, because markerVisible starts
     * false.
     */
    public void setMarkerVisible(boolean visible)
    {
        if (visible && marker == null)
        {
            marker = ContextCompat.getDrawable(context, R.drawable.ic_marker);
            ((BitmapDrawable)marker).setGravity(Gravity.BOTTOM | Gravity.END);
            setDrawableByLayerId(R.id.marker, marker);
        }

        if (markerVisible != visible)
        {
            markerVisible = visible;
            marker.setVisible(visible, false);
        }
    }
    
    /**
     * The first call enables pressed-state tracking in onStateChange.
     */
    public void setPressedColor(int color)
    {
        pressedColor = color;
        hasPressedColor = true;
        if (pressed)
        {
            applyColor(color);
        }
    }

    public void setStyles(ButtonStyle style)
    {
        setStyle(style);
        setPressedStyle(style);
    }

    /**
     * The highlight is shown or hidden through its alpha rather than removed. Hiding it before it
     * has ever been loaded does nothing.
     */
    public void setHighlightVisible(boolean visible)
    {
        if (visible && highlight == null)
        {
            highlight = ContextCompat.getDrawable(context, R.drawable.calc_button_highlight);
            setDrawableByLayerId(R.id.highlight, highlight);
            // The layer is added after this drawable may already have bounds, so it is sized by
            // hand to match.
            highlight.setBounds(getBounds());
            // Marks the fresh highlight as visible so the toggle below does not run for it.
            highlightVisible = true;
        }

        if (highlightVisible != visible)
        {
            highlightVisible = visible;
            highlight.setAlpha(visible ? 0xFF : 0x00);
            invalidateSelf();
        }
    }

    @Override
    public boolean isStateful()
    {
        return true;
    }
    
    @Override
    protected boolean onStateChange(int[] stateSet)
    {
        boolean changed = hasPressedColor;
        if (changed)
        {
            boolean newPressed = false;
            for (int state : stateSet)
            {
                if (state == android.R.attr.state_pressed)
                {
                    newPressed = true;
                }
            }

            if (pressed != newPressed)
            {
                pressed = newPressed;
                applyColor(newPressed ? pressedColor : normalColor);
                invalidateSelf();
            }
            else
            {
                changed = super.onStateChange(stateSet);
            }
        }
        return changed;
    }

    /**
     * Draws nothing and ignores alpha and filters, so a placeholder layer adds no pixels.
     */
    private static class EmptyDrawable extends Drawable
    {
        @Override
        public void draw(Canvas canvas)
        {
        }

        @Override
        public void setAlpha(int alpha)
        {
        }

        @Override
        public void setColorFilter(ColorFilter cf)
        {
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSPARENT;
        }
    }

}
