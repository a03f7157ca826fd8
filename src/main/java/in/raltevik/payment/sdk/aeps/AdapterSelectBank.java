/*
 * Shows AepsBankData entries in a RecyclerView. Each row gets the bank's name, a logo drawn by
 * loadLogo, and a click that passes the bound AepsBankData to the OnBankSelected listener given at
 * construction. loadLogo is package-visible, so AdapterCustomSpinner draws its logos the same way.
 */
package in.raltevik.payment.sdk.aeps;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import in.raltevik.payment.sdk.R;

import java.util.List;

/**
 * The AEPS bank list: logo and name per bank. A tap hands that bank to the listener.
 */
public class AdapterSelectBank extends RecyclerView.Adapter<AdapterSelectBank.ViewHolder> {

    public interface OnBankSelected {
        void onBankSelected(AepsBankData data);
    }

    Context mContext;
    List<AepsBankData> banks;
    OnBankSelected listener;

    public AdapterSelectBank(Context mContext, List<AepsBankData> banks, OnBankSelected listener) {
        this.mContext = mContext;
        this.banks = banks;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_aeps_bank, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AepsBankData data = banks.get(position);
        holder.name.setText(data.bankName);
        loadLogo(data.bankLogo, holder.logo);
        // The lambda captures this row's data, and a recycled holder gets a fresh listener on each
        // bind, so a click never reports the bank the row showed before.
        holder.itemView.setOnClickListener(v -> listener.onBankSelected(data));
    }

    @Override
    public int getItemCount() {
        return banks.size();
    }

    /**
     * A bank without a logo address shows no logo.
     */
    static void loadLogo(String url, ImageView logo) {
        // Clearing the drawable matters for recycled holders: without it a bank with no logo would
        // keep the previous bank's image. Non-empty URLs are handed to Picasso, which fills the
        // view asynchronously.
        if (TextUtils.isEmpty(url)) {
            logo.setImageDrawable(null);
        } else {
            Picasso.get().load(url).into(logo);
        }
    }

    /**
     * Finds the two child views once, when the row is created, so binds don't search the row
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.bank_logo);
            name = itemView.findViewById(R.id.bank_name);
        }
    }
}
