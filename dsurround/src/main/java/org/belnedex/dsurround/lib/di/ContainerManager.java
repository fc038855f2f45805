package org.belnedex.dsurround.lib.di;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/// The mod's service container. The start registers the services; [#resolve] hands out
/// a registered instance, builds a [Cacheable] class once, and builds any other class
/// anew, each by its public constructor with the parameters resolved in turn.
public final class ContainerManager {

    /**
     * Keyed by the type asked for. Holds both registered instances and built Cacheable ones, and
     * is guarded by the class lock.
     */
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>();

    private ContainerManager() {
    }

    /// Makes `instance` the one that [#resolve] gives for `type`.
    public static synchronized <T> T registerSingleton(final Class<? super T> type, final T instance) {
        // Registering replaces any earlier instance for the type.
        INSTANCES.put(type, instance);
        return instance;
    }

    /// Builds `type` and registers it as the instance of its own type.
    public static synchronized <T> T registerSingleton(final Class<T> type) {
        return registerSingleton(type, build(type));
    }

    public static synchronized <T> T resolve(final Class<T> type) {
        // A stored instance is returned even for a class that is not Cacheable.
        final Object instance = INSTANCES.get(type);
        if (instance != null)
            return type.cast(instance);
        final T built = build(type);
        // Other classes are not stored, so each resolve builds a new one.
        if (type.isAnnotationPresent(Cacheable.class))
            INSTANCES.put(type, built);
        return built;
    }

    /// An interface whose instance is resolved on first use and kept, for the fields set
    /// before the start has registered the services.
    public static <T> T memoize(final Class<T> type) {
        final Object[] held = new Object[1];
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            // The first call of any method resolves the instance, toString and equals included;
            // later calls reuse it.
            if (held[0] == null)
                held[0] = resolve(type);
            try {
                return method.invoke(held[0], args);
            } catch (final InvocationTargetException e) {
                // The method's own exception is rethrown, not the reflection wrapper.
                throw e.getCause();
            }
        }));
    }

    private static <T> T build(final Class<T> type) {
        final Constructor<?>[] constructors = type.getConstructors();
        // Exactly one public constructor is required, so the choice of constructor is never
        // ambiguous.
        if (constructors.length != 1)
            throw new IllegalStateException("Unable to resolve " + type.getName() + ": it needs one public constructor or a registered instance");
        final Constructor<?> constructor = constructors[0];
        final Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++)
            args[i] = resolve(constructor.getParameterTypes()[i]);
        try {
            return type.cast(constructor.newInstance(args));
        } catch (final InvocationTargetException e) {
            // The constructor's own failure is kept as the cause.
            throw new IllegalStateException("Unable to build " + type.getName(), e.getCause());
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to build " + type.getName(), e);
        }
    }
}
