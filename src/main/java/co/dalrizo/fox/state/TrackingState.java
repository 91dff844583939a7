package co.dalrizo.fox.state;

/**
 * Kill switches for the trackers. Nothing turns them on, so every kind of tracking stays enabled.
 */
public enum TrackingState {
    INSTANCE;

    public boolean isInstallDisabled() {
        return false;
    }

    public boolean isDeeplinkDisabled() {
        return false;
    }

    public boolean isSessionDisabled() {
        return false;
    }
}
