package in.raltevik.payment.sdk.dashboard.model;

/**
 * One choice of a dashboard menu; its id names the transaction DashboardHandler starts.
 */
public class Option {

    private final int icon;
    private final String id;
    private final String title;

    public Option(int icon, String id, String title) {
        this.icon = icon;
        this.id = id;
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
