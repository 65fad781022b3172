/*
 * Stores and reads Redis values for one application: each call namespaces the key with the app
 * code, borrows a connection from a shared JedisPool, runs one command or one MULTI/EXEC, and
 * hands the connection back through try-with-resources. A JedisException from borrowing or from
 * the command is logged and swallowed, so writes quietly do nothing and reads fall back to an
 * empty Optional, false, an empty map or null. Objects pass through the FST configuration into
 * bytes and then go through the byte methods. The get methods tell a StatRecorder whether a value
 * came back, and report exposes those figures. Construction validates the properties before
 * anything reads them.
 */
package com.calvoza.bigcache.client;

import com.calvoza.bigcache.BigCache;
import com.calvoza.bigcache.ExpiredUnitEnum;
import com.calvoza.bigcache.SetConditionEnum;
import com.calvoza.bigcache.config.BigCacheProperty;
import com.calvoza.bigcache.stat.StatRecorder;
import com.calvoza.bigcache.stat.StatReport;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.nustaq.serialization.FSTConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisException;

public class SimpleBigCacheClient implements BigCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleBigCacheClient.class);

    /**
     * One FST configuration shared by every object read and write; setObject and getObject both
     * use it.
     */
    protected final FSTConfiguration fst;
    /**
     * Stays null after the two-argument constructor; only the properties constructor assigns it
     * here, and every cache method needs it set before the first call.
     */
    protected JedisPool pool = null;
    protected final BigCacheProperty properties;
    private final String appCode;
    /**
     * Receives one boolean per lookup, true when a value was found, and is built with the
     * enableStat flag from the properties.
     */
    protected final StatRecorder stat;

    /**
     * The five placeholders are filled in this order: active, idle, waiters, max wait and mean
     * wait.
     */
    private static final String POOL_REPORT_TPL = "NumActive:{},NumIdle:{},NumWaiters:{},MaxBorrowWaitTime:{},MeanBorrowWaitTime:{}";

    /**
     * Validation runs before any field is assigned, so invalid properties throw before appCode or
     * the recorder exist; this path does not create a pool.
     */
    protected SimpleBigCacheClient(FSTConfiguration fst, BigCacheProperty properties) {
        checkProperties(properties);
        this.properties = properties;
        this.appCode = this.properties.getAppCode();
        this.fst = fst;
        this.stat = new StatRecorder(properties.getEnableStat());
    }

    protected SimpleBigCacheClient(BigCacheProperty properties) {
        // Delegates first so that checkProperties, and any lowering of min to max, has already run
        // before the pool settings are read below.
        this(FSTConfiguration.createDefaultConfiguration(), properties);
        GenericObjectPoolConfig pc = new JedisPoolConfig();
        // Pool sizes map to idle limits only; the maximum total is left at the JedisPoolConfig
        // default.
        pc.setMaxIdle(properties.getMaxPoolSize());
        pc.setMinIdle(properties.getMinPoolSize());
        URI uri = URI.create(this.properties.getUri());
        String clientName = properties.getAppCode() + "_simplebigcacheclient";
        // connection timeout is in milliseconds
        this.pool = new JedisPool(pc, uri.getHost(), uri.getPort(), Protocol.DEFAULT_TIMEOUT, properties.getAuth(), Protocol.DEFAULT_DATABASE, clientName);
    }

    private void checkProperties(BigCacheProperty properties) {
        // The empty check comes first because isEmpty also covers null, which would otherwise
        // reach the regex matcher as a NullPointerException.
        if (StringUtils.isEmpty(properties.getAppCode())) {
            throw new BigCacheInitializeException("not set appCode of BigCacheProperty!", "set an appCode");
        }
        if (!APP_CODE_REGEX.matcher(properties.getAppCode()).matches()) {
            throw new BigCacheInitializeException("illegal appCode format", "appCode format must be " + APP_CODE_REGEX.pattern());
        }
        if (StringUtils.isEmpty(properties.getUri())) {
            throw new BigCacheInitializeException("not set uri of BigCacheProperty!", "set big.cache.uri");
        }
        // Zero is rejected for both sizes, so a pool with no connections cannot be configured.
        if (properties.getMaxPoolSize() <= 0) {
            throw new BigCacheInitializeException("max pool size must be greater than 0", "use a number greater than 0");
        }
        if (properties.getMinPoolSize() <= 0) {
            throw new BigCacheInitializeException("min pool size must be greater than 0", "use a number greater than 0");
        }
        // A max below min is resolved by lowering min to the max value. This mutates the shared
        // properties object before the pool reads it.
        if (properties.getMaxPoolSize() < properties.getMinPoolSize()) {
            LOGGER.warn("because max pool size was less than min pool size, so i will set min = max");
            properties.setMinPoolSize(properties.getMaxPoolSize());
        }
    }

    @Override
    public BigCacheProperty getProperties() {
        return properties;
    }

    @Override
    public String appCode() {
        return this.appCode;
    }

    /**
     * Throws the JedisException when no connection can be borrowed or auth fails, after logging it
     * together with a snapshot of the pool state; the cache methods catch it.
     */
    protected Jedis acquireJedis() {
        // Kept outside the try so the catch can tell whether a connection was already borrowed
        // before the failure.
        Jedis j = null;
        try {
            j = pool.getResource();
            // When an auth value is set, each borrowed connection sends AUTH again before use.
            if (StringUtils.isNotEmpty(properties.getAuth())) {
                j.auth(properties.getAuth());
            }
        } catch (Exception e) {
            LOGGER.error("can't acquire redis connection from jedis pool, maybe: {}", jedisPoolDebugInfo(), e);
            if (j != null) {
                // Closing a pooled connection returns it to the pool, so a failed AUTH does not
                // use up a pool slot.
                j.close();
            }
            // Rethrown unchanged; callers catch only JedisException, so any other runtime
            // exception here reaches the caller.
            throw e;
        }
        return j;
    }

    private String jedisPoolDebugInfo() {
        if (pool == null) {
            return "jedis connection pool has not initialized";
        } else if (!pool.isClosed()) {
            return MessageFormatter.arrayFormat(POOL_REPORT_TPL, new Object[]{pool.getNumActive(), pool.getNumIdle(),
                    pool.getNumWaiters(), pool.getMaxBorrowWaitTimeMillis(), pool.getMeanBorrowWaitTimeMillis()}).getMessage();
        } else {
            return "jedis connection pool was closed";
        }
    }

    @Override
    public void setString(String key, String value) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            j.set(realKey, value);
        } catch (JedisException e) {
            LOGGER.error("Occured error when set string  [ {} ]", key, e);
        }
    }

    @Override
    public void setString(String key, String value, int expired) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            // SETEX takes seconds, and Redis rejects a zero or negative time, which ends up logged
            // here with nothing written.
            j.setex(realKey, expired, value);
        } catch (JedisException e) {
            LOGGER.error("Occured error when set string and ttl  [ {},{} ]", key, expired, e);
        }
    }

    @Override
    public void setBytes(String key, byte[] value) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            j.set(str2bytes(realKey), value);
        } catch (JedisException e) {
            LOGGER.error("Occured error when set bytes  [ {} ]", key, e);
        }
    }

    @Override
    public void touch(String key, int expired) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            // SET NX and EXPIRE run in one MULTI/EXEC, so the placeholder and its TTL are applied
            // together. EXPIRE is always queued, which resets the TTL even when the key already
            // existed; 0 or a negative number lets the key expire right now.
            Transaction tx = j.multi();
            // The condition value is the string for the NOT_EXIST condition of SetConditionEnum.
            tx.set(realKey, PLACEHOLDER, SetConditionEnum.NOT_EXIST.value);
            tx.expire(realKey, expired);
            tx.exec();
        } catch (JedisException e) {
            LOGGER.error("Occured error when touch  [ {},{} ]", key, expired, e);
        }
    }

    @Override
    public void touch(String key) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            // Without a TTL this creates the placeholder only when the key is missing; an existing
            // value and its TTL are left as they are.
            j.set(realKey, PLACEHOLDER, SetConditionEnum.NOT_EXIST.value);
        } catch (JedisException e) {
            LOGGER.error("Occured error when touch  [ {} ]", key, e);
        }
    }

    @Override
    public void del(String key) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            j.del(realKey);
        } catch (JedisException e) {
            LOGGER.error("Occured error when delete  [ {} ]", key, e);
        }
    }

    @Override
    public void del(String... keys) {
        String[] realKeys = normKeys(keys);
        try (Jedis j = acquireJedis()) {
            // All normalized keys go in one DEL command, so a single connection serves the whole
            // batch.
            j.del(realKeys);
        } catch (JedisException e) {
            LOGGER.error("Occured error when delete  [ {} ]", StringUtils.join(keys, ","), e);
        }
    }

    @Override
    public void decr(String key, int step) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            // Redis fails when the stored value is not an integer; the error is logged and the new
            // value is not returned.
            j.decrBy(realKey, step);
        } catch (JedisException e) {
            LOGGER.error("Occured error when decr  [ {} ,{}]", key, step, e);
        }
    }

    @Override
    public void decr(String key) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            j.decr(realKey);
        } catch (JedisException e) {
            LOGGER.error("Occured error when decr 1  [ {} ]", key, e);
        }
    }

    @Override
    public void incr(String key, int step) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            j.incrBy(realKey, step);
        } catch (JedisException e) {
            LOGGER.error("Occured error when incr  [ {},{} ]", key, step, e);
        }
    }

    @Override
    public void incr(String key) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            j.incr(realKey);
        } catch (JedisException e) {
            LOGGER.error("Occured error when incr 1  [ {} ]", key, e);
        }
    }

    @Override
    public void append(String key, String value) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            // APPEND creates the key with this value when it does not exist yet.
            j.append(realKey, value);
        } catch (JedisException e) {
            LOGGER.error("Occured error when append string  [ {} ]", key, e);
        }
    }

    @Override
    public void setBytes(String key, byte[] value, int expired) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            // Same as the string form, but key and value travel as bytes, so binary data is stored
            // unchanged.
            j.setex(str2bytes(realKey), expired, value);
        } catch (JedisException e) {
            LOGGER.error("Occured error when set bytes and ttl  [ {},{} ]", key, expired, e);
        }
    }

    @Override
    public Optional<byte[]> getBytes(String key) {
        String realKey = normKey(key);
        // Set before the try so a failed borrow or command still returns empty and is counted as a
        // miss.
        Optional<byte[]> ret = Optional.empty();
        try (Jedis j = acquireJedis()) {
            ret = Optional.ofNullable(j.get(str2bytes(realKey)));
        } catch (JedisException e) {
            LOGGER.error("Occured error when get bytes value [ {} ]", key, e);
        }
        stat.tell(ret.isPresent());
        return ret;
    }

    @Override
    public Optional<String> getString(String key) {
        String realKey = normKey(key);
        Optional<String> ret = Optional.empty();
        try (Jedis j = acquireJedis()) {
            ret = Optional.ofNullable(j.get(realKey));
        } catch (JedisException e) {
            LOGGER.error("Occured error when get string value [ {} ]", key, e);
        }
        stat.tell(ret.isPresent());
        return ret;
    }

    @Override
    public boolean exist(String key) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            // Any JedisException maps to false, so a connection failure looks the same as a
            // missing key.
            return j.exists(realKey);
        } catch (JedisException e) {
            LOGGER.error("Occured error when exist  [ {} ]", key, e);
            return false;
        }
    }

    @Override
    public boolean exist(String... keys) {
        String[] realKeys = normKeys(keys);
        try (Jedis j = acquireJedis()) {
            // EXISTS counts each listed key that exists, so the result is true only when every key
            // exists; for keys a and b with only a present, 1 is not 2 and the result is false.
            return j.exists(realKeys) == realKeys.length;
        } catch (JedisException e) {
            LOGGER.error("Occured error when exists  [ {} ]", StringUtils.join(keys, ","), e);
            return false;
        }
    }


    @Override
    public void doInJedis(Consumer<Jedis> callback) {
        // The connection is closed when the callback returns, so the callback must not keep the
        // Jedis instance.
        try (Jedis j = acquireJedis()) {
            callback.accept(j);
        } catch (JedisException e) {
            LOGGER.error("Occured error when doInJedis", e);
        }
    }

    @Override
    public <T> T doInJedis(Function<Jedis, T> callback) {
        try (Jedis j = acquireJedis()) {
            // Only JedisException is caught; other exceptions thrown by the callback propagate,
            // and the connection is still closed.
            return callback.apply(j);
        } catch (JedisException e) {
            LOGGER.error("Occured error when doInJedis", e);
        }
        return null;
    }

    @Override
    public void setObject(String key, Serializable obj) {
        // Serialization happens before any connection is borrowed, so a failure inside FST is
        // thrown to the caller rather than logged.
        setBytes(key, fst.asByteArray(obj));
    }

    @Override
    public void setObject(String key, Serializable obj, int expired) {
        setBytes(key, fst.asByteArray(obj), expired);
    }

    @Override
    public <T> Optional<T> getObject(String key, Class<T> clazz) {
        Optional<byte[]> o = getBytes(key);
        Optional<T> opt = Optional.empty();
        if (o.isPresent()) {
            try {
                // A stored value of another type fails in clazz.cast; that RuntimeException is
                // caught with decode errors, logged, and the result stays empty.
                opt = Optional.ofNullable(clazz.cast(fst.asObject(o.get())));
            } catch (RuntimeException e) {
                LOGGER.error("Occured error when getObject  [ {},{} ]", key, clazz.getName(), e);
            }
        }
        stat.tell(opt.isPresent());
        return opt;
    }

    @Override
    public void setString(String key, String value, int expired, SetConditionEnum cond) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            // One SET carries the condition and an expiry in seconds, so value and TTL are written
            // atomically; when the condition fails nothing changes.
            j.set(realKey, value, cond.value, ExpiredUnitEnum.SECONDS.value, expired);
        } catch (JedisException e) {
            LOGGER.error("Occured error when set string + ttl + condition [ {},{},{} ]", key, expired, cond.value, e);
        }
    }

    @Override
    public void setBytes(String key, byte[] value, int expired, SetConditionEnum cond) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            // Binary form of the conditional set: the condition and unit strings are also
            // converted with str2bytes to match the byte overload.
            j.set(str2bytes(realKey), value, str2bytes(cond.value), str2bytes(ExpiredUnitEnum.SECONDS.value), expired);
        } catch (JedisException e) {
            LOGGER.error("Occured error when set bytes + ttl + condition [ {},{},{} ]", key, expired, cond.value, e);
        }
    }

    @Override
    public void setObject(String key, Serializable obj, int expired, SetConditionEnum cond) {
        setBytes(key, fst.asByteArray(obj), expired, cond);
    }

    @Override
    public void setMap(String key, Map<String, String> fields) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            // HMSET adds or overwrites the given fields and keeps any other fields already in the
            // hash.
            j.hmset(realKey, fields);
        } catch (JedisException e) {
            LOGGER.error("Occured error when set map [ {} ]", key, e);
        }
    }

    @Override
    public Map<String, String> getMap(String key) {
        String realKey = normKey(key);
        // Starts as an empty map so that a failure returns a non-null map; a missing key also
        // yields an empty map, so both count as a miss.
        Map<String, String> ret = new HashMap<>(0);
        try (Jedis j = acquireJedis()) {
            ret = j.hgetAll(realKey);
        } catch (JedisException e) {
            LOGGER.error("Occured error when get map [ {} ]", key, e);
        }
        stat.tell(!ret.isEmpty());
        return ret;
    }

    @Override
    public void setFieldOfMap(String key, String field, String value) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            j.hset(realKey, field, value);
        } catch (JedisException e) {
            LOGGER.error("Occured error when set  field of map [ {}, {} ]", key, field, e);
        }
    }

    @Override
    public Optional<String> getFieldOfMap(String key, String field) {
        String realKey = normKey(key);
        Optional<String> ret = Optional.empty();
        try (Jedis j = acquireJedis()) {
            ret = Optional.ofNullable(j.hget(realKey, field));
        } catch (JedisException e) {
            LOGGER.error("Occured error when get field of map[ {}, {} ]", key, field, e);
        }
        stat.tell(ret.isPresent());
        return ret;
    }

    @Override
    public void setMap(String key, Map<String, String> fields, int expired) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            // HMSET and EXPIRE run together in MULTI/EXEC; the TTL applies to the whole hash and
            // is reset on each call.
            Transaction tx = j.multi();
            tx.hmset(realKey, fields);
            tx.expire(realKey, expired);
            tx.exec();
        } catch (JedisException e) {
            LOGGER.error("Occured error when set map and ttl [ {} ]", key, e);
        }
    }

    @Override
    public void setFieldOfMap(String key, String field, String value, int expired) {
        String realKey = normKey(key);
        try (Jedis j = acquireJedis()) {
            Transaction tx = j.multi();
            tx.hset(realKey, field, value);
            // The TTL covers the whole hash, not the single field, so writing any field extends
            // every field's lifetime.
            tx.expire(realKey, expired);
            tx.exec();
        } catch (JedisException e) {
            LOGGER.error("Occured error when set field of map and ttl [ {} , {}]", key, field, e);
        }
    }

    @Override
    public StatReport report(Boolean reset) {
        // The reset flag is passed unchanged to the recorder.
        return stat.report(reset);
    }

    /**
     * Keys are namespaced by the app code so that several apps can share one server. For example,
     * with appCode "app", the key "user" becomes "app.user", while "app.user" is kept as it is.
     * Any key that already starts with "appCode." is left unchanged, so normalizing twice gives
     * the same key. A null key throws NullPointerException here, before any connection is taken.
     */
    private String normKey(String key) {
        if (key.startsWith(appCode + ".")) {
            return key;
        } else {
            return appCode + "." + key;
        }
    }

    private String[] normKeys(String... keys) {
        // Order is preserved, so realKeys[i] always matches keys[i].
        return Stream.of(keys).map(this::normKey).toArray(String[]::new);
    }

}
