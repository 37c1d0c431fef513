package com.alvator.arch.ioc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal IoC container mapping a key type to an instance, or to a class
 * that is created on first use
 */
public class Container {

    /**
     * Registrations in the order they were first made; a value is either the
     * instance or the class still to be created.
     */
    private final Map<Class<?>, Object> m_Entries = new LinkedHashMap<Class<?>, Object>();

    /**
     * Registers an instance under a key, replacing any earlier registration
     * 
     * @param <T> key type
     * @param key key type
     * @param instance registered instance
     */
    public synchronized <T> void register(Class<T> key, T instance) {
        m_Entries.put(key, instance);
    }

    /**
     * Registers a class under a key; one instance is created through its
     * public no-argument constructor when first asked for
     * 
     * @param <T> key type
     * @param key key type
     * @param cls implementation class
     */
    public synchronized <T> void register(Class<T> key, Class<? extends T> cls) {
        m_Entries.put(key, new Pending(cls));
    }

    /**
     * Gets the instance registered under the key
     * 
     * @param <T> return type
     * @param key key type
     * @return registered instance, or null when nothing is registered
     */
    public synchronized <T> T get(Class<T> key) {
        return key.cast(resolve(key));
    }

    /**
     * Finds every registered instance of the given type, whatever its key
     * 
     * @param <T> return type
     * @param cls search type
     * @return instances in registration order, empty when none
     */
    public synchronized <T> List<T> getAll(Class<T> cls) {
        List<T> ret = new ArrayList<T>();
        for (Class<?> key : new ArrayList<Class<?>>(m_Entries.keySet())) {
            Object value = m_Entries.get(key);
            boolean matches = value instanceof Pending ? cls
                    .isAssignableFrom(((Pending) value).m_Class) : cls.isInstance(value);
            if (matches) {
                T instance = cls.cast(resolve(key));
                // One instance registered under several keys is listed once.
                if (!containsSame(ret, instance)) {
                    ret.add(instance);
                }
            }
        }
        return ret;
    }

    private Object resolve(Class<?> key) {
        Object value = m_Entries.get(key);
        if (value instanceof Pending) {
            Class<?> cls = ((Pending) value).m_Class;
            try {
                value = cls.getConstructor().newInstance();
            } catch (Exception ex) {
                throw new IllegalStateException("Can't create " + cls.getName() + " : " + ex, ex);
            }
            m_Entries.put(key, value);
        }
        return value;
    }

    private static boolean containsSame(List<?> list, Object instance) {
        for (Object o : list) {
            if (o == instance) {
                return true;
            }
        }
        return false;
    }

    /**
     * A class registration whose instance is not created yet
     */
    private static class Pending {
        private final Class<?> m_Class;

        Pending(Class<?> cls) {
            m_Class = cls;
        }
    }
}
