package com.citrix.cpbm.access.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hands an object out through its interfaces only: the proxy implements every interface of the
 * object's class and its superclasses and passes each call on to the object.
 */
public final class CustomProxy implements InvocationHandler {

    private final Object target;

    private CustomProxy(Object target) {
        this.target = target;
    }

    /** A proxy of the target that implements all of the target's interfaces. */
    public static Object newInstance(Object target) {
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        // Walks up to Object so that interfaces declared only on a superclass are proxied too. The
        // set drops duplicates and keeps the order in which they were found.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> implemented : type.getInterfaces()) {
                interfaces.add(implemented);
            }
        }
        // Proxy.newProxyInstance fails unless every interface is visible from this class loader.
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
                interfaces.toArray(new Class<?>[interfaces.size()]), new CustomProxy(target));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrows what the target itself threw, so callers see its own exception rather than
            // the reflection wrapper.
            throw e.getCause();
        }
    }
}
