package com.calvoza.bigcache;

import com.calvoza.bigcache.config.BigCacheProperty;
import com.calvoza.bigcache.stat.StatReport;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Jedis;

/**
 * Facade over a Redis connection; every key handed to it is namespaced with appCode() through
 * buildKey before reaching the server.
 */
public interface BigCache {

    /**
     * Separator placed between the app code and each key part by buildKey.
     */
    String DEFAULT_KEY_SEP = ".";
    /**
     * Charset used by str2bytes for turning strings into the bytes sent to Redis.
     */
    Charset CS_UTF_8 = Charset.forName("UTF-8");
    /**
     * Shape expected of an app code: a lowercase letter, then one or more lowercase letters or
     * underscores, so "a" alone does not match but "ab" and "my_app" do.
     */
    Pattern APP_CODE_REGEX = Pattern.compile("^[a-z][a-z_]+$");
    /**
     * A one-character string holding the NUL char, so it is not empty and counts as a real value.
     */
    String PLACEHOLDER = String.valueOf('\0');

    /**
     * set string value to cache, default not expired
     *
     * @param key   key
     * @param value string value
     */
    void setString(String key, String value);

    /**
     * set string value to cache, expired with given seconds
     * <p><b>0</b> means expire immediately</>
     *
     * @param key     key
     * @param value   string value
     * @param seconds seconds to expired @see {@link TimeUnit#SECONDS}
     */
    void setString(String key, String value, int seconds);

    /**
     * set string value to cache, expired with given seconds with set condition
     * <p><b>0</b> means expire immediately</>
     *
     * @param key       key
     * @param value     string value
     * @param seconds   seconds to expired @see {@link TimeUnit#SECONDS}
     * @param condition {@link SetConditionEnum}
     */
    void setString(String key, String value, int seconds, SetConditionEnum condition);

    /**
     * set string bytes array
     *
     * @param key   key
     * @param value bytes
     */
    void setBytes(String key, byte[] value);

    /**
     * set string bytes array to cache, expired with given seconds
     * <p><b>0</b> means expire immediately</>
     *
     * @param key     key
     * @param value   bytes array
     * @param seconds seconds to expired @see {@link TimeUnit#SECONDS}
     */
    void setBytes(String key, byte[] value, int seconds);

    /**
     * set string bytes array to cache, expired with given seconds with set condition
     * <p><b>0</b> means expire immediately</>
     *
     * @param key       key
     * @param value     bytes array
     * @param seconds   seconds to expired @see {@link TimeUnit#SECONDS}
     * @param condition {@link SetConditionEnum}
     */
    void setBytes(String key, byte[] value, int seconds, SetConditionEnum condition);

    /**
     * set object  to cache, non-expired, object serialized by fast-serialization
     *
     * @param key   key
     * @param value object
     */
    void setObject(String key, Serializable value);

    /**
     * set object to cache, expired with given seconds, object serialized by fast-serialization
     * <p><b>0</b> means expire immediately</>
     *
     * @param key     key
     * @param value   object
     * @param seconds seconds to expired @see {@link TimeUnit#SECONDS}
     */
    void setObject(String key, Serializable value, int seconds);

    /**
     * set object to cache, expired with given seconds, object serialized by fast-serialization with set condition
     * <p><b>0</b> means expire immediately</>
     *
     * @param key       key
     * @param value     object
     * @param seconds   seconds to expired @see {@link TimeUnit#SECONDS}
     * @param condition {@link SetConditionEnum}
     */
    void setObject(String key, Serializable value, int seconds, SetConditionEnum condition);

    /**
     * set string map to cache
     *
     * @param key   key
     * @param value map
     */
    void setMap(String key, Map<String, String> value);

    /**
     * set string map to cache, expired with given seconds
     * <p><b>0</b> means expire immediately</>
     *
     * @param key     key
     * @param value   map
     * @param seconds seconds to expired @see {@link TimeUnit#SECONDS}
     */
    void setMap(String key, Map<String, String> value, int seconds);

    /**
     * set kv to redis map, redis map will expire as a whole, expired with given seconds
     * <p><b>0</b> means expire immediately</>
     *
     * @param key     key
     * @param field   field
     * @param value   value
     * @param seconds seconds to expired @see {@link TimeUnit#SECONDS}
     */
    void setFieldOfMap(String key, String field, String value, int seconds);

    /**
     * set kv to redis map, redis map will expire as a whole, expired with redis existing value
     *
     * @param key   key
     * @param field field
     * @param value value
     */
    void setFieldOfMap(String key, String field, String value);

    /**
     * get String from cache
     *
     * @param key key
     * @return return {@link String}, else return {@link java.util.Optional#empty()}
     */
    Optional<String> getString(String key);

    /**
     * get bytes from cache
     *
     * @param key key
     * @return return byte[], else return {@link java.util.Optional#empty()}
     */
    Optional<byte[]> getBytes(String key);

    /**
     * get Object from cache
     *
     * @param key key
     * @return return Object, else return {@link java.util.Optional#empty()}
     */
    <T> Optional<T> getObject(String key, Class<T> type);

    /**
     * get a field value from a cached redis map
     *
     * @param key   key
     * @param field field
     * @return field of {@link java.util.Optional#empty()}
     */
    Optional<String> getFieldOfMap(String key, String field);

    /**
     * get a map<String, String>
     *
     * @param key key
     * @return map<string, string> or null if key not exist
     */
    Map<String, String> getMap(String key);

    /**
     * touch-it to keep expired or expire with given seconds
     * <p><b>0</b> means expire immediately</>
     *
     * @param key     key
     * @param seconds seconds to expire, 0 or negative number will let key expired right now
     */
    void touch(String key, int seconds);

    /**
     * touch-it is alive, after given seconds expire it
     *
     * @param key key
     */
    void touch(String key);

    /**
     * remove a key from cache
     *
     * @param key key
     */
    void del(String key);

    /**
     * remove multi keys from cache
     *
     * @param keys keys
     */
    void del(String... keys);

    /**
     * decrease by delta
     *
     * @param key   key
     * @param delta delta
     * @throws BigCacheException when cached value is NOT a integer
     */
    void decr(String key, int delta);

    /**
     * decrease by 1
     *
     * @param key key
     * @throws BigCacheException when cached value is NOT a integer
     */
    void decr(String key);

    /**
     * increase by delta
     *
     * @param key   key
     * @param delta delta
     * @throws BigCacheException when cached value is NOT a integer
     */
    void incr(String key, int delta);

    /**
     * increase by 1
     *
     * @param key key
     * @throws BigCacheException when cached value is NOT a integer
     */
    void incr(String key);


    /**
     * append a string to the cached string value
     *
     * @param key    key
     * @param suffix suffix will be append to the cached string, if it exists
     */
    void append(String key, String suffix);

    /**
     * check a key exists
     *
     * @param key key
     * @return true means exist else not exist
     */
    boolean exist(String key);

    /**
     * check keys exist
     *
     * @param keys keys
     * @return true means exist else not exist
     */
    boolean exist(String... keys);

    /**
     * for no return function
     *
     * @param consumer lambda function
     */
    void doInJedis(Consumer<Jedis> consumer);

    /**
     * for return functions
     *
     * @param func lambda function
     * @param <T>  lambda function
     * @return return whatever
     */
    <T> T doInJedis(Function<Jedis, T> func);

    /**
     * an info object to show details
     *
     * @return a {@link BigCacheProperty} object
     */
    BigCacheProperty getProperties();

    /**
     * internal method that used to build key for cache
     *
     * @param key key
     * @return real key will be built
     */
    default String buildKey(String... key) {
        // Example: appCode "shop" with parts "user" and "42" gives "shop.user.42"; with no parts
        // the result is just "shop".
        StringJoiner sj = new StringJoiner(BigCache.DEFAULT_KEY_SEP);
        sj.add(this.appCode());
        // Parts are added in argument order and none are escaped, so a part that itself contains
        // "." cannot be told apart from two parts.
        Stream.of(key).forEach(sj::add);
        return sj.toString();
    }

    /**
     * get app-code
     *
     * @return app-code
     */
    String appCode();

    /**
     * statics info of currently instance
     * @param detail <code>true</code> to show the key details, <code>false</code> to skip key detail info
     * @return {@link StatReport}
     */
    StatReport report(Boolean detail);
    
    /**
     * Empty and null strings both map to null rather than to a zero-length array, so callers must
     * handle null.
     */
    default byte[] str2bytes(final String str) {
        if (StringUtils.isNotEmpty(str)) {
            return str.getBytes(CS_UTF_8);
        }
        return null;
    }
}
