/*
 * Shows a list of MenuItem options in a PopupWindow below an anchor view and reports the id of the
 * option that is tapped. The items live in one list shared with a MenuItemAdapter; addItem and
 * updateItem change that list, and only updateItem refreshes the adapter. Each call to show
 * inflates new content, sizes the window from screen metrics and dismisses it after a selection. A
 * listener must be set before any option is tapped, because the click handler calls it without a
 * null check.
 */
package pelvoria.app.promicrophone;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

public class OptionMenuPopup {
    private Context context;
    private ArrayList<MenuItem> items;
    private MenuItemAdapter adapter = null;
    private PopupWindow popupWindow = null;
    private ListView listView;
    private OnOptionSelectedListener optionListener;

    public OptionMenuPopup(Context context) {
        this.context = context;
        items = new ArrayList<>();
        if (adapter == null) {
            adapter = new MenuItemAdapter(this.context, R.layout.item_menu, items);
        }
        popupWindow = new PopupWindow(this.context);
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }

    public void updateItem(MenuItem item) {
        // Only the first item with a matching id is updated; if no id matches, nothing changes and
        // no refresh happens.
        for (MenuItem menuItem : items) {
            if (menuItem.getId() == item.getId()) {
                menuItem.setText(item.getText());
                refresh();
                break;
            }
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.optionListener = listener;
    }

    public void show(View anchor) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(R.layout.layout_menu_option, null, true);
        listView = customView.findViewById(R.id.lvOption);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                optionListener.onOptionSelected(items.get(i).getId());
                popupWindow.dismiss();
            }
        });

        listView.setAdapter(adapter);
        popupWindow.setContentView(customView);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        // This converts 205 dp to pixels, so at density 2.0 the height is 410 px.
        int listHeight = (int) (context.getResources().getDisplayMetrics().density * 205.0f);
        popupWindow.setHeight(listHeight);
        // The width is the screen width divided by 1.3 and truncated, so a screen 1080 px wide
        // gives 830.
        popupWindow.setWidth((int) (context.getResources().getDisplayMetrics().widthPixels / 1.3f));

        popupWindow.setBackgroundDrawable(
                new BitmapDrawable(context.getResources(), ""));
        // The x offset moves the popup left so that its right edge falls one fifth of the anchor's
        // width past the anchor's left edge: width 830 and anchor width 100 give -(830 - 20) =
        // -810.
        popupWindow.showAsDropDown(anchor, -(popupWindow.getWidth() - anchor.getWidth() / 5), 0);
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public interface OnOptionSelectedListener {
        public void onOptionSelected(int optionId);
    }
}
