// Stand-in for the host's part with SDK extensions: creates a configuration, operations or parameter class and
// fills its @Parameter fields (by @Alias or name; nested maps and lists become the field's types; @Optional
// defaults; @NullSafe), its @ParameterGroup fields, its @RefName (parameter "name"), a Route's chain (parameter
// "chain") and its @Inject services; calls an operation with its parameters as the host does (@ConfigOverride from
// the config); and runs the lifecycle (initialise, start, stop, dispose).
package stubs;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.RefName;

public class Host
{
    private final List<Object> services = new ArrayList<>();

    /** A host with the given services, a SchedulerService and a DistributedTraceContextManager. */
    public Host(Object... services)
    {
        this.services.addAll(Arrays.asList(services));
        this.services.add(new Schedulers());
        this.services.add(new Tracing());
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
                if (field.isAnnotationPresent(ParameterGroup.class))
                {
                    field.set(instance, create(field.getType(), parameters));
                }
                else if (field.isAnnotationPresent(Parameter.class))
                {
                    Object value = value(field, field.getName(), field.getGenericType(), parameters);
                    // Parameters without @Optional are not checked as required: a missing one with
                    // no default leaves the field at its Java default (a primitive gets zero or
                    // false through value), whereas Mule rejects a configuration that lacks a
                    // required parameter.
                    if (value != null)
                    {
                        field.set(instance, value);
                    }
                }
                else if (field.isAnnotationPresent(Inject.class))
                {
                    field.set(instance, service(field.getType()));
                }
                else if (field.isAnnotationPresent(RefName.class) || (field.getName().equals("chain") && parameters.get("chain") != null))
                {
                    field.set(instance, parameters.get(field.isAnnotationPresent(RefName.class) ? "name" : "chain"));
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
        if (instance instanceof Disposable)
        {
            ((Disposable) instance).dispose();
        }
    }

    /**
     * Calls the operation with the given parameters; an argument that is no parameter (the config, a connection,
     * a callback) is the first of the context objects, or of the host's services, that fits its type.
     */
    public Object call(Object operations, String operation, Map<String, ?> parameters, Object... context) throws Throwable
    {
        Method method = Arrays.stream(operations.getClass().getMethods()).filter(m -> m.getName().equals(operation)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No operation " + operation));
        java.lang.reflect.Parameter[] declared = method.getParameters();
        Object[] arguments = new Object[declared.length];
        for (int i = 0; i < declared.length; i++)
        {
            java.lang.reflect.Parameter parameter = declared[i];
            Class<?> type = parameter.getType();
            Object given = Arrays.stream(context).filter(type::isInstance).findFirst().orElse(null);
            if (given != null)
            {
                arguments[i] = given;
            }
            else if (parameter.isAnnotationPresent(ParameterGroup.class))
            {
                arguments[i] = create(type, parameters);
            }
            else if (isService(type) && !parameters.containsKey(name(parameter, parameter.getName())))
            {
                arguments[i] = service(type);
            }
            else if (parameter.isAnnotationPresent(ConfigOverride.class) && !parameters.containsKey(parameter.getName()))
            {
                arguments[i] = configValue(parameter.getName(), context);
            }
            else
            {
                arguments[i] = value(parameter, parameter.getName(), parameter.getParameterizedType(), parameters);
            }
        }
        try
        {
            return method.invoke(operations, arguments);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }

    private boolean isService(Class<?> type)
    {
        return services.stream().anyMatch(type::isInstance);
    }

    /**
     * The service of the type; a class of the extension's own that no service is gets created, injected and
     * initialised once, as the host's injector does.
     */
    private Object service(Class<?> type) throws Exception
    {
        Object service = services.stream().filter(type::isInstance).findFirst().orElse(null);
        if (service == null)
        {
            if (type.isInterface() || Modifier.isAbstract(type.getModifiers()))
            {
                throw new IllegalStateException("No service of type " + type.getName());
            }
            service = create(type, Map.of());
            services.add(service);
            if (service instanceof Initialisable)
            {
                ((Initialisable) service).initialise();
            }
        }
        return service;
    }

    /** The value of a @ConfigOverride parameter: the config's field of the same name. */
    private static Object configValue(String name, Object[] context) throws IllegalAccessException
    {
        for (Object candidate : context)
        {
            for (Class<?> c = candidate.getClass(); c != Object.class; c = c.getSuperclass())
            {
                for (Field field : c.getDeclaredFields())
                {
                    if (field.getName().equals(name))
                    {
                        field.setAccessible(true);
                        return field.get(candidate);
                    }
                }
            }
        }
        return null;
    }

    private static String name(AnnotatedElement element, String name)
    {
        Alias alias = element.getAnnotation(Alias.class);
        return alias != null ? alias.value() : name;
    }

    private Object value(AnnotatedElement element, String name, Type type, Map<String, ?> parameters)
    {
        // The key is the @Alias value when the map holds it and otherwise the Java name, so both
        // spellings are accepted here, whereas in Mule an aliased parameter is known only by its
        // alias.
        Object value = parameters.containsKey(name(element, name)) ? parameters.get(name(element, name)) : parameters.get(name);
        Optional optional = element.getAnnotation(Optional.class);
        if (value == null && optional != null && !optional.defaultValue().isEmpty())
        {
            value = optional.defaultValue();
        }
        if (value == null && element.isAnnotationPresent(NullSafe.class))
        {
            value = nullSafe(raw(type));
        }
        if (value == null && raw(type).isPrimitive())
        {
            return Array.get(Array.newInstance(raw(type), 1), 0);
        }
        try
        {
            return convert(value, type);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Cannot set parameter " + name + ": " + e.getMessage(), e);
        }
    }

    /** The empty value of a @NullSafe parameter: an empty collection or map, or a parameter object with its defaults. */
    private static Object nullSafe(Class<?> type)
    {
        if (type == List.class || type == Set.class)
        {
            return type == List.class ? List.of() : Set.of();
        }
        if (Map.class.isAssignableFrom(type) && !type.isInterface())
        {
            try
            {
                return type.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalArgumentException(e);
            }
        }
        return Map.of();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Object value, Type genericType) throws Exception
    {
        Class<?> type = raw(genericType);
        if (value instanceof List && genericType instanceof ParameterizedType)
        {
            List<Object> items = new ArrayList<>();
            for (Object item : (List<?>) value)
            {
                items.add(convert(item, ((ParameterizedType) genericType).getActualTypeArguments()[0]));
            }
            return items;
        }
        if (value instanceof Map && !Map.class.isAssignableFrom(type))
        {
            return create(type, (Map<String, ?>) value);
        }
        if (!(value instanceof String) || type == String.class || type == Object.class)
        {
            return value;
        }
        String text = (String) value;
        // Only int, long, boolean, their boxed types and enums are converted from text; any other
        // target, such as double, throws here, whereas Mule converts more simple types.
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

    private static Class<?> raw(Type type)
    {
        return type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
    }
}
