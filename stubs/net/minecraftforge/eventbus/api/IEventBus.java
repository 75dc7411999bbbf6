// Stand-in for Forge's event bus (stubs/): calls each listener whose event type accepts the event posted.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

public interface IEventBus {
    static IEventBus create() {
        return new IEventBus() {
            private final List<Map.Entry<Class<?>, Consumer<Event>>> listeners = new CopyOnWriteArrayList<>();

            @Override
            public void register(Object target) {
                boolean statics = target instanceof Class;
                for (Method method : (statics ? (Class<?>) target : target.getClass()).getMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()) == statics) {
                        // The parameter count is not checked, unlike Forge, which rejects such
                        // subscribers.
                        listeners.add(Map.entry(method.getParameterTypes()[0], event -> {
                            try {
                                method.invoke(statics ? null : target, event);
                            } catch (IllegalAccessException | InvocationTargetException e) {
                                throw new RuntimeException(e);
                            }
                        }));
                    }
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T extends Event> void addListener(Consumer<T> listener) {
                listeners.add(Map.entry(TypeResolver.resolveRawArguments(Consumer.class, listener.getClass())[0], (Consumer<Event>) listener));
            }

            @Override
            public boolean post(Event event) {
                // Runs matching listeners in registration order, even after cancellation; Forge
                // sorts them by priority and skips cancelled events for listeners without
                // receiveCanceled.
                for (Map.Entry<Class<?>, Consumer<Event>> listener : listeners) {
                    if (listener.getKey().isInstance(event)) {
                        listener.getValue().accept(event);
                    }
                }
                return event.isCanceled();
            }
        };
    }

    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    boolean post(Event event);
}
