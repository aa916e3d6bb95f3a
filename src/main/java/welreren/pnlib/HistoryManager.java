package welreren.pnlib;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * a manager of history
 */
public class HistoryManager {
    private final CalculatorBase calculator;
    private int maxSize;

    private ArrayList<DropDownMenu.MenuItem> items;
    private final int itemHeight;
    private final int displaySize;
    private final Drawable bookmarkIcon;
    private final Drawable bookmarkBorderIcon;
    private boolean compact;

    public HistoryManager(final CalculatorBase calc, int limit) {
        this.calculator = calc;
        Resources resources = calc.getResources();
        this.itemHeight = resources.getDimensionPixelSize(R.dimen.history_item_height);
        this.displaySize = resources.getInteger(R.integer.display_size);
        int menuIconAlpha = resources.getInteger(R.integer.menu_icon_alpha);

        this.bookmarkIcon = ContextCompat.getDrawable(calc, R.drawable.ic_bookmark_white_24dp);
        this.bookmarkIcon.setAlpha(menuIconAlpha);
        this.bookmarkBorderIcon = ContextCompat.getDrawable(calc, R.drawable.ic_bookmark_border_white_24dp);
        this.bookmarkBorderIcon.setAlpha(menuIconAlpha);

        maxSize = limit;
        items = new ArrayList<>();
    }

    /**
     * insert an item at the top of the list.
     * when the list is full, the oldest non-bookmarked item is removed first.
     * @param item the item to add
     * @return the item, or null if the list is full and every item is bookmarked
     */
    private HistoryItem insertItem(HistoryItem item){
        if (items.size() >= maxSize) {
            // New items go in at index 0, so scanning from the end finds the oldest unbookmarked
            // entry. Bookmarked entries are never evicted.
            for (int i = items.size() - 1; i >= 0; i--) {
                final DropDownMenu.MenuItem otherItem = items.get(i);
                if (otherItem instanceof HistoryItem) {
                    if (!((HistoryItem)otherItem).bookmarked) {
                        items.remove(i);
                        items.add(0, item);
                        return item;
                    }
                }
            }

            // Every entry is bookmarked, so the new item is dropped. setValue accepts the
            // resulting null.
            return null;
        }
        else {
            items.add(0, item);
            return item;
        }
    }

    /**
     * This tolerates null, so the result of addValue can be passed straight in even when the item
     * was dropped.
     */
    public static void setValue(HistoryItem entry, Decimal value){
        if (entry != null)
            entry.value = value;
    }

    /**
     * serialize the current history to string
     * @param onlyBookmarked      true if only bookmarked items are saved
     * @return                    the history string
     */
    public String serialize(boolean onlyBookmarked){
        StringBuilder sb = new StringBuilder();
        for (DropDownMenu.MenuItem item : items) {
            if (item instanceof HistoryItem) {
                HistoryItem hist = (HistoryItem) item;
                if (hist.bookmarked || !onlyBookmarked) {
                    // Each entry is written as value:title:flag; and load only keeps pieces that
                    // split on ':' into exactly three fields.
                    sb.append(hist.value).append(':').append(hist.title).append(':').append(hist.bookmarked ? '1' : '0').append(';');
                }
            }
        }
        return sb.toString();
    }

    public HistoryItem addValue(Decimal value, String title){
        return insertItem(new HistoryItem(value, title, false));
    }

    void showPopup(View anchorView, int gravity) {
        new DropDownMenu(calculator, items, anchorView, gravity);
    }

    /**
     * load a previously saved history
     * @param history the string returned by {@link #serialize(boolean)}
     */
    public void load(String history){
        // Saved entries are newest first, so the running index keeps that order and puts them
        // above any items already in the list. An empty string yields one empty piece, which the
        // length check skips.
        String[] saved = history.split(";");
        int index = 0;
        HistoryItem item;
        for (String str : saved){
            String[] strs = str.split(":");
            if (strs.length==3){
                // Only "1" marks an entry as bookmarked; any other flag text loads as not
                // bookmarked.
                item = new HistoryItem(Decimal.parse(strs[0]), strs[1],  "1".equals(strs[2]));
                items.add(index++, item);
            }
            // The size check runs after each insert, so loading stops as soon as the list reaches
            // maxSize.
            if (items.size() >= maxSize)
                break;
        }
    }

    boolean isEmpty() {
        // In compact mode a single item still counts as empty.
        return compact ? items.size()<2 : items.isEmpty();
    }

    public class HistoryItem extends DropDownMenu.MenuItem {
        Decimal value;
        String title;
        boolean bookmarked;

        HistoryItem(Decimal value, String title, boolean bookmarked) {
            super(R.layout.history_item);
            this.value = value;
            this.title = title;
            this.bookmarked = bookmarked;
        }

        @Override
        public int getHeight() {
            return itemHeight;
        }

        @Override
        public void onItemClick(View view) {
            calculator.setDisplayValue(value);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void bindTo(View view) {
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageDrawable(bookmarked ? bookmarkIcon : bookmarkBorderIcon);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // The toggle changes this item in place, which affects both eviction in
                    // insertItem and serialize(true).
                    bookmarked = !bookmarked;
                    ((ImageView) view).setImageDrawable(bookmarked ? bookmarkIcon : bookmarkBorderIcon);
                }
            });

            ((TextView) view.findViewById(R.id.title)).setText(value.toFormattedString(displaySize));
            ((TextView) view.findViewById(R.id.text)).setText(title);
        }

        public Decimal getValue(){
            return value;
        }

    }


}
