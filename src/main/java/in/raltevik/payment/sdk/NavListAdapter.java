/*
 * Turns a list of row maps into list rows. getView reuses a recycled row or inflates
 * item_nav_list, then shows the map's "image" as a drawable resource when it is an Integer, and
 * its "text" as a string.
 */
package in.raltevik.payment.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the account screen's list. Each row map holds "id", "image" (a drawable id) and "text".
 */
public class NavListAdapter extends BaseAdapter {

    /**
     * The caller's list is kept by reference and indexed by position, so getItemId is simply the
     * position.
     */
    ArrayList<HashMap<String, Object>> listItems;
    Context mContext;

    public NavListAdapter(ArrayList<HashMap<String, Object>> listItems, Context mContext) {
        this.listItems = listItems;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row, so a new one is inflated only when none is
        // offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_nav_list, parent, false);
        }
        HashMap<String, Object> item = getItem(position);
        ImageView image = convertView.findViewById(R.id.nav_item_image);
        TextView text = convertView.findViewById(R.id.nav_item_text);
        Object imageRes = item.get("image");
        // A missing or non-Integer "image" clears the icon, so a recycled row keeps no earlier
        // row's picture.
        if (imageRes instanceof Integer) {
            image.setImageResource((Integer) imageRes);
        } else {
            image.setImageDrawable(null);
        }
        // String.valueOf shows a missing "text" as "null" instead of throwing.
        text.setText(String.valueOf(item.get("text")));
        return convertView;
    }
}
