/*
 * Renders the dashboard in a RecyclerView, one row per Group: its title, a strip of menu views
 * and, for each menu the Action reports as clicked, that menu's options below. The adapter keeps
 * no data of its own. It asks the Action for the group list on every count and bind, asks which
 * menu is clicked, and sends menu and option clicks back to it. The Action therefore owns the
 * selection state, and the adapter must be notified after that state changes to rebind and show
 * the new options.
 */
package in.raltevik.payment.sdk.dashboard.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.raltevik.payment.sdk.R;
import in.raltevik.payment.sdk.dashboard.model.Group;
import in.raltevik.payment.sdk.dashboard.model.Menu;
import in.raltevik.payment.sdk.dashboard.model.Option;

import java.util.List;

/**
 * The dashboard: one row per group with its title and menus, and under them the options of the
 * group's clicked menu. The data and every click go through the Action.
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {

    public interface Action {
        List<Group> groupList();

        void onMenuClicked(Menu menu);

        void onOptionClicked(Option option);

        boolean isClickedMenu(Menu menu);

        void onBindCompleted();
    }

    private final Action action;

    public GroupAdapter(Action action) {
        this.action = action;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dashboard_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Group group = action.groupList().get(position);
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        holder.title.setText(group.getTitle());

        // Both containers are emptied first because a recycled row still holds the views of the
        // group it showed before. Without this, menus and options would pile up on each bind.
        holder.menus.removeAllViews();
        holder.options.removeAllViews();
        for (Menu menu : group.getMenuList()) {
            // Asked once per menu; the answer sets the activated look and decides whether that
            // menu's options are inflated.
            boolean clicked = action.isClickedMenu(menu);
            View menuView = inflater.inflate(R.layout.item_dashboard_menu, holder.menus, false);
            ((ImageView) menuView.findViewById(R.id.menu_icon)).setImageResource(menu.getIcon());
            ((TextView) menuView.findViewById(R.id.menu_title)).setText(menu.getTitle());
            menuView.setActivated(clicked);
            menuView.setOnClickListener(v -> action.onMenuClicked(menu));
            holder.menus.addView(menuView);

            // Options of every clicked menu in the group go into the one options container in menu
            // order, so two clicked menus show both lists.
            if (clicked) {
                for (Option option : menu.getOptionList()) {
                    View optionView = inflater.inflate(R.layout.item_dashboard_option, holder.options, false);
                    ((ImageView) optionView.findViewById(R.id.option_icon)).setImageResource(option.getIcon());
                    ((TextView) optionView.findViewById(R.id.option_title)).setText(option.getTitle());
                    optionView.setOnClickListener(v -> action.onOptionClicked(option));
                    holder.options.addView(optionView);
                }
            }
        }
        // The options area is hidden when no option view was added, including when a clicked menu
        // has an empty option list.
        holder.options.setVisibility(holder.options.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        // Fires onBindCompleted when the last group binds. With 3 groups, for example, it fires on
        // binding position 2, and again each time that row is rebound.
        if (position == getItemCount() - 1) {
            action.onBindCompleted();
        }
    }

    @Override
    public int getItemCount() {
        return action.groupList().size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        LinearLayout menus;
        LinearLayout options;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.group_title);
            menus = itemView.findViewById(R.id.group_menus);
            options = itemView.findViewById(R.id.group_options);
        }
    }
}
