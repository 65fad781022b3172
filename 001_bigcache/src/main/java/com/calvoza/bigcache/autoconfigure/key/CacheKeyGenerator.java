package com.calvoza.bigcache.autoconfigure.key;

import java.lang.reflect.Method;

public interface CacheKeyGenerator {

    /**
     * Every key from the default generator begins with this prefix, separating method-cache keys
     * from other entries.
     */
    String KEY_PREFIX = "_mc_";

    /**
     * 根据相关参数生成用于缓存的 key, 生成的值越省空间效果越明显
     *
     * @param clazzInstance 目标类对象
     * @param targetMethod  目标类方法
     * @param args          目标类方法参数
     * @return 生成的 key
     */
    String generate(Object clazzInstance, Method targetMethod, Object... args);
}
