/*
 * Builds a method-cache key of the form _mc_.<short class name>#<method>(<args>). Simple arguments
 * appear as text, and all other arguments collapse into one trailing hash. For example, target
 * com.calvoza.demo.UserService with method find and args ("a,b", 42, null) gives
 * _mc_.c.c.d.UserService#find(a\,b,42,null).
 */
package com.calvoza.bigcache.autoconfigure.key;

import com.calvoza.bigcache.autoconfigure.utils.Types;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.DigestUtils;

/**
 * 注意: 若目标类的方法参数对象空间较大时, 强烈建议重写提供 CacheKeyGenerator 实现, 省空间
 * KEY=_mc_.{Class ShortName}#{methodName}(params collection)
 */
public class DefaultCacheKeyGenerator implements CacheKeyGenerator {

    /**
     * Trimmed strings up to this length go into the key with "\" and "," escaped; longer ones are
     * replaced by their MD5 digest.
     */
    public static final int MAX_STRING_PARAM_LENGTH = 16;

    @Override
    public String generate(Object clazzInstance, Method targetMethod, Object... args) {

        StringBuilder sb = new StringBuilder();

        sb.append(KEY_PREFIX);
        sb.append(".");
        // The target instance's runtime class is shortened, with its package reduced to lowercased
        // initials.
        sb.append(Types.shortName(clazzInstance.getClass()));
        sb.append("#");
        sb.append(targetMethod.getName());
        sb.append("(");

        List<Object> nonSimpleParams = new ArrayList<>();
        StringJoiner sj = new StringJoiner(",");

        for (Object p : args) {

            // Null arguments and blank strings both become the token null, so they produce the
            // same key.
            if (p == null) {
                sj.add("null");
                continue;
            }

            Class<?> clazz = p.getClass();

            // Checked before isPrimitiveOrBoxed, which also accepts String, so that strings get
            // trimming, escaping and hashing.
            if (String.class.equals(clazz)) {

                String v = StringUtils.trimToNull((String) p);

                if (v != null) {

                    if (v.length() <= MAX_STRING_PARAM_LENGTH) {
                        sj.add(v.replace("\\", "\\\\").replace(",", "\\,"));
                    } else {
                        // Example: a 20-character string becomes HC# followed by its 32-character
                        // hex MD5 digest, which keeps the key short.
                        sj.add("HC#" + DigestUtils.md5DigestAsHex(v.getBytes(StandardCharsets.UTF_8)));
                    }
                } else {
                    sj.add("null");
                }
            } else if (Types.isPrimitiveOrBoxed(clazz)) {
                sj.add(String.valueOf(p));
            } else {
                // 自定义对象
                nonSimpleParams.add(p);
            }
        }

        if (!nonSimpleParams.isEmpty()) {
            // All non-simple arguments share one deepHashCode placed last. Their positions among
            // the simple arguments are lost, and the key depends on their hashCode
            // implementations.
            sj.add(String.valueOf(Arrays.deepHashCode(nonSimpleParams.toArray(new Object[nonSimpleParams.size()]))));
        }

        sb.append(sj.toString());
        sb.append(")");

        return sb.toString();
    }
}
