package com.calvoza.bigcache.autoconfigure.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.util.Assert;

public final class Types {

    /**
     * Holds 17 classes: each of the eight primitives, its wrapper, and String.
     */
    private static final Set<Class<?>> TYPES_SET = new HashSet<>(17);

    static {
        TYPES_SET.add(byte.class);
        TYPES_SET.add(Byte.class);
        TYPES_SET.add(short.class);
        TYPES_SET.add(Short.class);
        TYPES_SET.add(int.class);
        TYPES_SET.add(Integer.class);
        TYPES_SET.add(Long.class);
        TYPES_SET.add(long.class);
        TYPES_SET.add(Float.class);
        TYPES_SET.add(float.class);
        TYPES_SET.add(Double.class);
        TYPES_SET.add(double.class);
        TYPES_SET.add(Boolean.class);
        TYPES_SET.add(boolean.class);
        TYPES_SET.add(String.class);
        TYPES_SET.add(Character.class);
        TYPES_SET.add(char.class);
    }

    private Types() {}

    /**
     * 是否基本类型, 包括基本类型包装类型及字符串
     *
     * @param clazz 判断的对象类型
     * @return 是或否
     */
    public static boolean isPrimitiveOrBoxed(Class<?> clazz) {

        // Exact class match only; subclasses and arrays are not counted.
        return TYPES_SET.contains(clazz);
    }

    /**
     * 判断类 clazz 是否实现了接口 interfClazz
     *
     * @param clazz       要判别的类
     * @param interfClazz 接口 class
     * @return 是或否
     */
    public static boolean hasInterface(Class<?> clazz, Class<?> interfClazz) {

        // Interfaces declared on clazz, inherited from its superclasses or extended by them all count.
        return interfClazz.isAssignableFrom(clazz);
    }

    /**
     * 获取 clazz 的缩短全类名, 即 abc.cde.ef.GF 的为 a.c.e.GF
     *
     * @param lowerCase true 表示包名小写, 否则不转换
     * @return 缩短的全类名
     */
    public static String shortName(Class<?> clazz, boolean lowerCase) {

        Assert.notNull(clazz, "class is null");

        // getPackage() is null for default-package or array classes, which makes this throw.
        String p = clazz.getPackage().getName();
        String clazzName = clazz.getSimpleName();

        if (lowerCase) {
            p = p.toLowerCase();
        }

        // Each package segment shrinks to its first letter, e.g. com.calvoza.bigcache.Foo becomes
        // "c.c.b.Foo"; different packages can collide.
        return Stream.of(p.split("\\."))
                .map(v -> String.valueOf(v.charAt(0)))
                .collect(Collectors.joining("."))
                + "." + clazzName;
    }

    /**
     * 获取 clazz 的缩短全类名, 即 abc.cde.ef.GF 的为 a.c.e.GF
     *
     * @return 缩短的全类名, 包名统一小写
     */
    public static String shortName(Class<?> clazz) {
        return shortName(clazz, true);
    }
}
