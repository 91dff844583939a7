package co.dalrizo.fox.model;

/**
 * What the install is sent with. The app's package goes with every request (NetworkUtils).
 */
public class InstallInfo {

    /**
     * Seconds InstallWaiter waits for the referrer before the install is sent.
     */
    public int timeout;

    public String versionName;
    public int versionCode;
    public long firstInstallTime;
}
