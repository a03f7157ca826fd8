/*
 * Fills a spinner with bank rows, each showing a bank's name and logo. getView inflates the same
 * row layout the RecyclerView bank list uses. It sets the name from names at the position and
 * passes the URL at the same index of logos to AdapterSelectBank.loadLogo. The item count follows
 * names alone, so logos must hold at least as many entries or getView throws an index error.
 */
package in.raltevik.payment.sdk.aeps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.raltevik.payment.sdk.R;

import java.util.ArrayList;

/**
 * Spinner rows of bank logo and name; logos and names are parallel lists. getItem gives the name.
 */
public class AdapterCustomSpinner extends BaseAdapter {

    Context mContext;
    ArrayList<String> logos;
    ArrayList<String> names;

    /**
     * Keeps references to the caller's lists rather than copies, so later changes to them show the
     * next time the spinner asks for views.
     */
    public AdapterCustomSpinner(Context mContext, ArrayList<String> logos, ArrayList<String> names) {
        this.mContext = mContext;
        this.logos = logos;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public String getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the spinner passes one, so inflation happens only for new
        // rows. Name and logo are set on every call so no stale bank remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_aeps_bank, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.bank_name)).setText(getItem(position));
        // An empty or null URL clears the image, which also wipes the logo a reused row still
        // holds from an earlier bank.
        AdapterSelectBank.loadLogo(logos.get(position), convertView.findViewById(R.id.bank_logo));
        return convertView;
    }
}
