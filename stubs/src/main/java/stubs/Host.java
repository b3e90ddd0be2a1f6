// Stand-in for the host's part with SDK extensions: creates a configuration or operations class, fills its
// @Parameter fields (by name, @Optional defaults), hands @Inject services and runs the lifecycle
// (initialise, start, stop).
package stubs;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

public class Host
{
    private final List<Object> services = new ArrayList<>();

    /** A host with the given services, and a SchedulerService, to hand to @Inject fields. */
    public Host(Object... services)
    {
        this.services.addAll(Arrays.asList(services));
        this.services.add(new Schedulers());
    }

    public <T> T create(Class<T> type, Map<String, ?> parameters) throws Exception
    {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T instance = constructor.newInstance();
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                field.setAccessible(true);
                if (field.isAnnotationPresent(Parameter.class))
                {
                    Object value = parameters.get(field.getName());
                    Optional optional = field.getAnnotation(Optional.class);
                    if (value == null && optional != null && !optional.defaultValue().isEmpty())
                    {
                        value = optional.defaultValue();
                    }
                    if (value != null)
                    {
                        field.set(instance, convert(value, field.getType()));
                    }
                }
                else if (field.isAnnotationPresent(Inject.class))
                {
                    field.set(instance, service(field.getType()));
                }
            }
        }
        return instance;
    }

    /** Creates the class as {@link #create} does, then initialises and starts it. */
    public <T> T start(Class<T> type, Map<String, ?> parameters) throws Exception
    {
        T instance = create(type, parameters);
        if (instance instanceof Initialisable)
        {
            ((Initialisable) instance).initialise();
        }
        if (instance instanceof Startable)
        {
            ((Startable) instance).start();
        }
        return instance;
    }

    public void stop(Object instance) throws Exception
    {
        if (instance instanceof Stoppable)
        {
            ((Stoppable) instance).stop();
        }
    }

    private Object service(Class<?> type)
    {
        return services.stream().filter(type::isInstance).findFirst()
                .orElseThrow(() -> new IllegalStateException("No service of type " + type.getName()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Class<?> type)
    {
        if (!(value instanceof String) || type == String.class || type == Object.class)
        {
            return value;
        }
        String text = (String) value;
        if (type == int.class || type == Integer.class)
        {
            return Integer.valueOf(text);
        }
        if (type == long.class || type == Long.class)
        {
            return Long.valueOf(text);
        }
        if (type == boolean.class || type == Boolean.class)
        {
            return Boolean.valueOf(text);
        }
        if (type.isEnum())
        {
            return Enum.valueOf((Class<Enum>) type, text);
        }
        throw new IllegalArgumentException("Cannot convert '" + text + "' to " + type.getName());
    }
}
