/*
 * A popup menu of caller-defined rows, built and shown at once by the constructor below an anchor
 * view. The constructor sizes the popup from the item heights, limited by the space around the
 * anchor, and shifts it horizontally according to a gravity. Rows are drawn by a RecyclerView. Its
 * adapter uses each item's layout id as the view type, inflates that layout and gives every row a
 * dark ButtonDrawable background. A tap on a row dismisses the popup and then calls that item's
 * onItemClick.
 */
package welreren.pnlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;

public class DropDownMenu {
    private Context context;
    private PopupWindow popupWindow;
    private ArrayList<? extends MenuItem> items;

    /**
     * Each item supplies its row layout, its row height in pixels, how to fill the inflated view
     * and what a tap does. Items with the same layout id share view holders.
     */
    public static abstract class MenuItem {
        private int layoutId;

        public MenuItem(int layoutId) {
            this.layoutId = layoutId;
        }

        int getLayoutId() {
            return layoutId;
        }

        public abstract void bindTo(View view);

        public abstract int getHeight();

        public abstract void onItemClick(View view);
    }

    @SuppressLint("RtlHardcoded")
    public DropDownMenu(Context context, ArrayList<? extends MenuItem> items, View anchor, int gravity) {
        this.context = context;
        this.items = items;

        if (items.isEmpty()) {
            return;
        }

        int[] coords = {0, 0};
        anchor.getLocationOnScreen(coords);
        int top = coords[1];
        // Space below the anchor, in pixels: screen height minus the anchor's top minus its
        // height.
        int bot = ((OverlayService)context).getScreenHeight() - top - anchor.getHeight();

        Resources res = context.getResources();
        int menuWidth = res.getDimensionPixelSize(R.dimen.minimal_width);
        int heightHint = items.get(0).getHeight();
        if (items.size() > 1) {
            heightHint += items.get(1).getHeight();
        }

        // Too little room below the anchor for two items: use the space above it
        if (bot < heightHint) {
            // This works out to the anchor's top, the space above it. For example, on a 1000 px
            // screen an anchor at top 900 with height 50 leaves 50 px below; if two items need 120
            // px, the limit becomes 900.
            bot = ((OverlayService)context).getScreenHeight() - bot - anchor.getHeight();
        }

        int menuHeight = 0;
        // Adds up item heights and stops at the available space, so the popup scrolls when the
        // items do not fit.
        for (MenuItem item : items) {
            menuHeight += item.getHeight();
            if (menuHeight > bot) {
                menuHeight = bot;
                break;
            }
        }

        int dispX = 0;
        // Offsets are relative to the anchor's left edge. For a 300 px anchor and a 200 px menu,
        // centering gives 50 and RIGHT gives 100, aligning the right edges. Other values keep 0,
        // which aligns the left edges. END also reaches the RIGHT case, because the mask drops its
        // relative-direction bit.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                dispX = (anchor.getWidth() - menuWidth) / 2;
                break;

            case Gravity.RIGHT:
                dispX = anchor.getWidth() - menuWidth;
                break;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.drop_down_menu, null);
        RecyclerView recycler = (RecyclerView)rootView.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recycler.setAdapter(new MenuAdapter());

        popupWindow = new PopupWindow(rootView, menuWidth, menuHeight);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // Focusable lets the popup take key and touch focus, while INPUT_METHOD_NOT_NEEDED keeps
        // it away from the keyboard.
        popupWindow.setFocusable(true);
        popupWindow.setClippingEnabled(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.showAsDropDown(anchor, dispX, 0);
    }

    class MenuViewHolder extends RecyclerView.ViewHolder {
        MenuViewHolder(View view) {
            super(view);
        }
    }

    private class MenuAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The layout resource id doubles as the view type, so createHolder can inflate it
            // directly.
            return items.get(position).getLayoutId();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MenuViewHolder) holder, position);
        }

        public void bindItem(final MenuViewHolder holder, final int position) {
            MenuItem item = items.get(position);

            // Rows are inflated with no parent, so their XML layout params are lost and are set
            // here from the item's height.
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, item.getHeight()));

            // A fresh drawable on each bind; setStyles also sets a pressed color, which gives the
            // row pressed feedback.
            ButtonDrawable buttonDrawable = new ButtonDrawable(context);
            buttonDrawable.setStyles(ButtonDrawable.ButtonStyle.DARK);
            buttonDrawable.attachTo(holder.itemView);

            item.bindTo(holder.itemView);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    // Looks up the holder's current position at tap time instead of the position
                    // captured when the row was bound.
                    items.get(holder.getAdapterPosition()).onItemClick(view);
                }
            });
        }

        /**
         * The viewType is the item's layout id, from getItemViewType.
         */
        public MenuViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(viewType, null);
            return new MenuViewHolder(view);
        }
    }

}
