/*
 * Pairs a dashboard group's title with its menus, which GroupAdapter reads. The list is kept as
 * passed, not copied.
 */
package in.raltevik.payment.sdk.dashboard.model;

import java.util.ArrayList;

/**
 * A titled group of dashboard menus.
 */
public class Group {

    private final String title;
    private final ArrayList<Menu> menuList;

    public Group(String title, ArrayList<Menu> menuList) {
        this.title = title;
        this.menuList = menuList;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Menu> getMenuList() {
        return menuList;
    }
}
