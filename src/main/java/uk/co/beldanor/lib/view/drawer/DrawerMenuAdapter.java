/*
 * Turns each DrawerMenuItem into a drawer row. getView reuses a recycled row or inflates
 * new_drawer_list_item, then gives the row the item's id and sets its icon. It shows the text only
 * when the item has a text id, and shows the badge view only for the item flagged to show the
 * booking count.
 */
package uk.co.beldanor.lib.view.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uk.co.beldanor.lib.R;

public class DrawerMenuAdapter extends ArrayAdapter<DrawerMenuItem> {
    private LayoutInflater mInflater;

    public DrawerMenuAdapter(Context context, int resource,
                             List<DrawerMenuItem> objects) {
        // A text view id of 0 is passed because getView binds every row itself instead of using
        // ArrayAdapter's default binding.
        super(context, resource, 0, objects);
        init(context, resource);
    }

    private void init(Context context, int resource) {
        mInflater = (LayoutInflater)
                context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;

        // A recycled row keeps the visibility and content from its last item, so every part below
        // is set again for each position.
        if (itemView == null) {
            itemView = mInflater.inflate(R.layout.new_drawer_list_item,
                    parent,
                    false
            );
        }
        assert itemView != null;

        DrawerMenuItem drawerMenuItem = getItem(position);

        // The row's view id becomes the item's id, such as R.id.nav_home from DrawerList.
        itemView.setId(drawerMenuItem.getId());

        ImageView imgIcon =
                (ImageView) itemView.findViewById(R.id.iconMini);
        if (drawerMenuItem != null) {
            imgIcon.setImageResource(drawerMenuItem.getDrawableId());
        }

        TextView textView = (TextView) itemView.findViewById(R.id.text);
        if (drawerMenuItem != null) {
            // Break lines have text id 0, so their text view is removed from the layout with GONE.
            if (drawerMenuItem.hasText()) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(drawerMenuItem.getText());
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        // Rows for items without the badge flag hide the badge view; the badge item shows it again
        // on a recycled row.
        if (!drawerMenuItem.isIsShowsBookingCountBadge()) {
            View badge = itemView.findViewById(R.id.badge);
            if (badge != null) {
                assert badge.getParent() != null;
                badge.setVisibility(View.GONE);
            }
        } else {
            itemView.findViewById(R.id.badge).setVisibility(View.VISIBLE);
        }

        return itemView;
    }
}
