package co.dalrizo.placeholder;

/**
 * Hook run on activation; does nothing.
 */
public enum SdkInitializer {
    INSTANCE;

    public void initialize() { }
}
