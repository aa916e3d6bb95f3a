/*
 * Builds and shows a focusable PopupWindow dropped from the host's anchor view, sized as fractions
 * of the anchor. Construction dismisses the host's current popup, and setView must be called
 * before show. show adds an optional ButtonDrawable background, defaults the size to the anchor's,
 * hands the window to the host and then displays it.
 */
package welreren.pnlib;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

public class PopupBuilder {
    private PopupHost host;
    private View contentView;
    private ButtonDrawable.ButtonStyle backgroundStyle;
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    private boolean hasCustomSize;
    private boolean hasOffset;

    PopupBuilder(PopupHost host) {
        this.host = host;
        // Closes any open popup before a new one is built.
        host.dismissPopup();
    }

    public View getView() {
        return contentView;
    }

    /**
     * Fractions of the anchor size; 0.5 and 0.5 on a 400 by 300 anchor give 200 by 150.
     */
    PopupBuilder setRelativeSize(float fractionX, float fractionY) {
        width = (int)(host.getAnchorWidth() * fractionX);
        height = (int)(host.getAnchorHeight() * fractionY);
        hasCustomSize = true;
        return this;
    }

    public PopupBuilder setView(int resId) {
        // Inflated with no parent, so the popup size comes from the window rather than from the
        // layout's root attributes.
        contentView = host.getInflater().inflate(resId, null);
        return this;
    }

    public PopupBuilder setBackgroundStyle(ButtonDrawable.ButtonStyle style) {
        backgroundStyle = style;
        return this;
    }

    PopupBuilder setRelativeOffset(float fractionX, float fractionY) {
        offsetX = (int)(host.getAnchorWidth() * fractionX);
        offsetY = (int)(host.getAnchorHeight() * fractionY);
        hasOffset = true;
        return this;
    }

    public void show() {
        if (contentView == null) {
            throw new RuntimeException("PopupBuilder.setView must be called");
        }

        if (backgroundStyle != null) {
            ButtonDrawable drawable = new ButtonDrawable(contentView.getContext());
            drawable.setEnabled(true);
            drawable.setStyle(backgroundStyle);
            drawable.attachTo(contentView);
        }

        if (!hasCustomSize) {
            width = host.getAnchorWidth();
            height = host.getAnchorHeight();
        }

        PopupWindow window = new PopupWindow(contentView, width, height);

        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        window.setFocusable(true);
        window.setClippingEnabled(false);
        window.setBackgroundDrawable(new ColorDrawable());
        host.onPopupCreated(window);

        // With a custom size and no explicit offset, the offsets are half the size difference: a
        // 200 by 150 popup on a 400 by 300 anchor gets offsets 100 and 75.
        if (hasCustomSize && !hasOffset) {
            offsetX = (host.getAnchorWidth() - width) / 2;
            offsetY = (host.getAnchorHeight() - height) / 2;
        }
        window.showAsDropDown(host.getAnchorView(), offsetX, offsetY);
    }
}
