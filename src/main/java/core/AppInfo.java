package core;

/**
 * The running app: its key stands in the app's manifest meta-data under {@link #name}.
 */
public class AppInfo {

    public static final AppInfo current = new AppInfo("APP_KEY");

    public final String name;

    private AppInfo(String name) {
        this.name = name;
    }
}
