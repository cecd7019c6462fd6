/*
 * Binds a list of MenuItem objects to rows of the item_menu layout, showing each item's text in
 * one TextView. Rows are recycled through a holder stored in the view tag, so findViewById runs
 * only when a row is first inflated.
 */
package pelvoria.app.promicrophone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuItemAdapter extends ArrayAdapter<MenuItem> {
    Context context;
    ArrayList<MenuItem> items;

    public MenuItemAdapter(Context context, int resourceId, ArrayList<MenuItem> items) {
        super(context, resourceId, items);

        this.context = context;
        // The same list object goes to the superclass, so its count and the lookup in getView stay
        // in step when the owner changes the list.
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_menu, null, true);
            viewHolder = new ViewHolder();
            viewHolder.titleView = convertView.findViewById(R.id.tv_item_menu);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MenuItem item = items.get(position);
        viewHolder.titleView.setText(item.getText());

        return convertView;
    }

    static class ViewHolder {
        TextView titleView;
    }
}
