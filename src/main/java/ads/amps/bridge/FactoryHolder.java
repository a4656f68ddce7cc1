package ads.amps.bridge;

import app.registry.ComponentFactory;

/**
 * Holds a kind 7 factory, for which create builds a ServiceController.
 */
public final class FactoryHolder {
    final static public ComponentFactory factory = new ComponentFactory(7);

    static public volatile FactoryHolder instance;
}
