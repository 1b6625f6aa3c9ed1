package agent;

public final class Initializer {
    private Initializer() {
    }

    /** Creates the ServiceLocator and its providers, once. */
    public static synchronized void run() {
        // Synchronized, so two first callers cannot create two locators.
        if (ServiceLocator.getInstance() == null) {
            ServiceLocator.instance = new ServiceLocator();
        }
    }
}
