package com.xiaomi.music.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates plugin components by name, through the factory registered under that name.
 */
public class PluginConnector {

    public interface Factory {
        /**
         * A new component, made with the argument given to getComponent.
         */
        PluginComponent create(Object arg);
    }

    private final Map<String, Factory> mFactories = new HashMap<String, Factory>();

    public synchronized void register(String name, Factory factory) {
        mFactories.put(name, factory);
    }

    /**
     * Throws IllegalArgumentException when no factory is registered under the name, or when the
     * component made does not carry that name.
     */
    public synchronized PluginComponent getComponent(String name, Object arg) {
        Factory factory = mFactories.get(name);
        if (factory == null) {
            throw new IllegalArgumentException("no plugin component, name=" + name);
        }
        PluginComponent component = factory.create(arg);
        if (!name.equals(component.getName())) {
            throw new IllegalArgumentException("plugin component " + component.getName()
                    + " registered as " + name);
        }
        return component;
    }
}
