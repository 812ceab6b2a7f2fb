/*
 * Stand-in for the absent maker's library class ExtendedModelMBean, written from its callers in
 * this project: a model MBean whose management interface is read off the managed object.
 */
package com.hp.mw.jmx.modelmbean;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.Descriptor;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.InvalidTargetObjectTypeException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

/**
 * A {@link RequiredModelMBean} managing the given object. Every public instance method of the
 * object's class (those of Object aside) is an operation, called through the class or, when that
 * is not public, through a public supertype declaring it; each bean property (getX/isX, setX) is
 * an attribute X read and written through those methods, never cached. A String set on an
 * attribute of another type (the MBean browser sends what was typed) is converted first.
 */
public class ExtendedModelMBean extends RequiredModelMBean {

    private final Class<?> m_type;

    public ExtendedModelMBean(Object resource)
            throws MBeanException, InstanceNotFoundException, InvalidTargetObjectTypeException {
        super(createInfo(resource.getClass()));
        m_type = resource.getClass();
        setManagedResource(resource, "ObjectReference");
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
            InvalidAttributeValueException, MBeanException, ReflectionException {
        if (attribute.getValue() instanceof String) {
            ModelMBeanAttributeInfo info = ((ModelMBeanInfo) getMBeanInfo()).getAttribute(attribute.getName());
            if (info != null && !info.getType().equals(String.class.getName()))
                attribute = new Attribute(attribute.getName(), fromString(info.getType(), (String) attribute.getValue()));
        }
        super.setAttribute(attribute);
    }

    /**
     * Returns the first non-null result, in name order, of the public static methods of the named
     * type that take one String and return that type (e.g. LogLevel.getByName, Integer.valueOf);
     * the text itself when there is none.
     */
    private Object fromString(String typeName, String text) {
        try {
            Class<?> type = Class.forName(typeName, false, m_type.getClassLoader());
            Method[] methods = type.getMethods();
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method method : methods) {
                if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == type
                        && Arrays.equals(method.getParameterTypes(), new Class<?>[] {String.class})) {
                    try {
                        Object value = method.invoke(null, text);
                        if (value != null)
                            return value;
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        // not this method's form; try the next
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // a primitive or unknown type: passed on as it is
        }
        return text;
    }

    private static ModelMBeanInfo createInfo(Class<?> type) {
        Method[] methods = type.getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::toGenericString));

        List<ModelMBeanOperationInfo> operations = new ArrayList<>();
        Map<String, Method> getters = new TreeMap<>();
        Map<String, List<Method>> setters = new TreeMap<>();
        for (Method method : methods) {
            Class<?> owner = publicOwner(type, method);
            if (method.getDeclaringClass() == Object.class || method.isBridge()
                    || Modifier.isStatic(method.getModifiers()) || owner == null)
                continue;
            ModelMBeanOperationInfo operation = new ModelMBeanOperationInfo(method.getName(), method);
            if (owner != type) {
                Descriptor descriptor = operation.getDescriptor();
                descriptor.setField("class", owner.getName());
                operation.setDescriptor(descriptor);
            }
            operations.add(operation);

            String name = method.getName();
            int params = method.getParameterCount();
            Class<?> result = method.getReturnType();
            if (params == 0 && name.length() > 3 && name.startsWith("get") && result != void.class)
                getters.putIfAbsent(name.substring(3), method);
            else if (params == 0 && name.length() > 2 && name.startsWith("is") && result == boolean.class)
                getters.putIfAbsent(name.substring(2), method);
            else if (params == 1 && name.length() > 3 && name.startsWith("set") && result == void.class)
                setters.computeIfAbsent(name.substring(3), k -> new ArrayList<>()).add(method);
        }

        Map<String, ModelMBeanAttributeInfo> attributes = new TreeMap<>();
        for (Map.Entry<String, Method> entry : getters.entrySet()) {
            Method getter = entry.getValue();
            Method setter = null;
            for (Method candidate : setters.getOrDefault(entry.getKey(), new ArrayList<>()))
                if (candidate.getParameterTypes()[0] == getter.getReturnType())
                    setter = candidate;
            attributes.put(entry.getKey(), createAttribute(entry.getKey(), getter.getReturnType(), getter, setter));
        }
        for (Map.Entry<String, List<Method>> entry : setters.entrySet()) {
            Method setter = entry.getValue().get(0);
            if (!attributes.containsKey(entry.getKey()))
                attributes.put(entry.getKey(), createAttribute(entry.getKey(), setter.getParameterTypes()[0], null, setter));
        }

        return new ModelMBeanInfoSupport(type.getName(), type.getName(),
                attributes.values().toArray(new ModelMBeanAttributeInfo[0]), new ModelMBeanConstructorInfo[0],
                operations.toArray(new ModelMBeanOperationInfo[0]), new ModelMBeanNotificationInfo[0]);
    }

    /**
     * Returns the public class or interface, the type itself or one of its supertypes, through
     * which the method can be called; null when there is none.
     */
    private static Class<?> publicOwner(Class<?> type, Method method) {
        if (type == null)
            return null;
        try {
            if (Modifier.isPublic(type.getModifiers())
                    && (type.getEnclosingClass() == null || publicOwner(type.getEnclosingClass(), null) != null))
                return method == null || type.getMethod(method.getName(), method.getParameterTypes()) != null ? type : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
        for (Class<?> face : type.getInterfaces()) {
            Class<?> owner = publicOwner(face, method);
            if (owner != null)
                return owner;
        }
        return publicOwner(type.getSuperclass(), method);
    }

    private static ModelMBeanAttributeInfo createAttribute(String name, Class<?> type, Method getter, Method setter) {
        Descriptor descriptor = new DescriptorSupport();
        descriptor.setField("name", name);
        descriptor.setField("descriptorType", "attribute");
        descriptor.setField("currencyTimeLimit", "-1");
        if (getter != null)
            descriptor.setField("getMethod", getter.getName());
        if (setter != null)
            descriptor.setField("setMethod", setter.getName());
        return new ModelMBeanAttributeInfo(name, type.getName(), name, getter != null, setter != null,
                getter != null && getter.getName().startsWith("is"), descriptor);
    }
}
