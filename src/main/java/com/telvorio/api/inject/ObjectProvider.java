/*
 * Creates objects through reflection, using each class's public no-argument constructor. A static
 * map can substitute another class for the one requested, and one static callback sees every new
 * object before it is returned. The map and the callback are shared by every provider, so
 * injectClass and setOnNewInstance calls affect all later newInstance calls.
 */
package com.telvorio.api.inject;

import java.util.HashMap;

public class ObjectProvider<T> {
    static HashMap<Class, Class> injectMap = new HashMap<>();
    static OnNewInstance onNewInstance = null;

    public static void injectClass(Class toInject, Class injectClass) {
        injectMap.put(toInject, injectClass);
    }

    public static void setOnNewInstance(OnNewInstance onInstance) {
        ObjectProvider.onNewInstance = onInstance;
    }

    public T newInstance(Class<T> clazz) {
        T obj;
        Class classToInstantiate = clazz;
        if (injectMap.containsKey(clazz)) {
            classToInstantiate = injectMap.get(clazz);
        }
        try {
            // Class.newInstance needs an accessible no-argument constructor; the two failure cases
            // below become unchecked RuntimeExceptions.
            obj = (T) classToInstantiate.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Empty constructor does not exist.");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Empty constructor is not public.");
        }

        // Callback after instantiating object. Useful for doing injection on newly instantiated
        // object.
        if (onNewInstance != null) {
            onNewInstance.onNewInstance(obj);
        }

        return obj;
    }

    public interface OnNewInstance {
        public void onNewInstance(Object obj);
    }
}
