package com.yy.mobile.util.taskexecutor;

import java.lang.reflect.Field;

public class ReflectionHelper {
    /**
     * The value of the named field declared by the object's class or one of its superclasses, or
     * null when it can't be read.
     */
    public static Object getFieldValue(Object object, String fieldName) {
        for (Class<?> clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
