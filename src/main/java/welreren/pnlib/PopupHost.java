/*
 * Gives PopupBuilder the anchor view and its size, an inflater, and hooks to register and dismiss
 * the current popup.
 */
package welreren.pnlib;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

public interface PopupHost {
    void dismissPopup();
    void onPopupCreated(PopupWindow window);
    LayoutInflater getInflater();
    int getAnchorWidth();
    int getAnchorHeight();
    View getAnchorView();
}
