/*
 * Holds a dashboard menu's id, its icon, its title and the options GroupAdapter lists under it
 * once the menu is clicked. The icon is a drawable resource id, since GroupAdapter passes it to
 * setImageResource. The option list is the caller's ArrayList, kept as passed.
 */
package in.raltevik.payment.sdk.dashboard.model;

import java.util.ArrayList;

/**
 * A dashboard menu (e.g. POS, AEPS): icon, title and the options it opens into.
 */
public class Menu {

    private final String id;
    private final int icon;
    private final String title;
    private final ArrayList<Option> optionList;

    public Menu(String id, int icon, String title, ArrayList<Option> optionList) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.optionList = optionList;
    }

    public String getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Option> getOptionList() {
        return optionList;
    }
}
