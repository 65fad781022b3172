/*
 * Tests a BigCache built by BigCacheFactory in plain mode against a local Redis on port 16379. It
 * covers strings, bytes, serialized objects, hashes, counters, expiry, raw Jedis access, the
 * app-code key prefix, hit statistics, a server that is down and rejected settings. Redis is
 * flushed and the statistics reset before each test, so every test starts with no keys and zero
 * counts. Expiries and raw keys are checked over a separate Jedis connection, which must add the
 * test_app. prefix itself.
 */
package com.calvoza.bigcache.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvoza.bigcache.BigCache;
import com.calvoza.bigcache.RedisProcess;
import com.calvoza.bigcache.SetConditionEnum;
import com.calvoza.bigcache.config.BigCacheProperty;
import com.calvoza.bigcache.stat.StatReport;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class SimpleBigCacheClientTest {

    private static final String URI = "redis://127.0.0.1:16379";
    private static RedisProcess redis;
    private static BigCache cache;

    @BeforeAll
    static void start() throws Exception {
        redis = new RedisProcess(16379);
        cache = BigCacheFactory.build(BigCacheProperty.builder().uri(URI).appCode("test_app").build());
    }

    @AfterAll
    static void stop() throws Exception {
        redis.close();
    }

    @BeforeEach
    void clean() {
        try (Jedis j = redis.jedis()) {
            j.flushAll();
        }
        cache.report(true);
    }

    private static long ttl(String key) {
        try (Jedis j = redis.jedis()) {
            // Redis TTL answers -1 for a key without expiry and -2 for a missing key.
            return j.ttl("test_app." + key);
        }
    }

    @Test
    void strings() {
        cache.setString("s", "v");
        assertEquals(Optional.of("v"), cache.getString("s"));
        cache.setString("t", "v", 100);
        assertTrue(ttl("t") > 90);

        // NOT_EXIST writes only an absent key: s keeps v while n is created.
        cache.setString("s", "new", 100, SetConditionEnum.NOT_EXIST);
        cache.setString("n", "v", 100, SetConditionEnum.NOT_EXIST);
        assertEquals("v", cache.getString("s").get());
        assertEquals("v", cache.getString("n").get());

        // EXIST writes only a present key: x stays missing, and s gets new with a 100-second TTL.
        cache.setString("x", "v", 100, SetConditionEnum.EXIST);
        cache.setString("s", "new", 100, SetConditionEnum.EXIST);
        assertFalse(cache.getString("x").isPresent());
        assertEquals("new", cache.getString("s").get());
        assertTrue(ttl("s") > 90);
    }

    @Test
    void bytesAndObjects() {
        byte[] b = {1, 0, 2};
        cache.setBytes("b", b);
        // A zero byte inside the value must survive the round trip.
        assertArrayEquals(b, cache.getBytes("b").get());

        cache.setObject("o", new Point(1, 2), 100, SetConditionEnum.NOT_EXIST);
        // The second NOT_EXIST write is ignored, so the first Point stays.
        cache.setObject("o", new Point(3, 4), 100, SetConditionEnum.NOT_EXIST);
        assertEquals(new Point(1, 2), cache.getObject("o", Point.class).get());
        assertTrue(ttl("o") > 90);
        // Reading the value as the wrong type gives an empty Optional, not an exception.
        assertFalse(cache.getObject("o", String.class).isPresent());
    }

    @Test
    void maps() {
        Map<String, String> m = new HashMap<>();
        m.put("a", "1");
        cache.setMap("m", m);
        cache.setMap("mt", m, 100);
        assertTrue(ttl("mt") > 90);

        cache.setFieldOfMap("m", "b", "2");
        // Setting a field of a missing hash creates it, TTL included.
        cache.setFieldOfMap("f", "a", "1", 100);
        assertTrue(ttl("f") > 90);
        assertEquals(Optional.of("2"), cache.getFieldOfMap("m", "b"));
        m.put("b", "2");
        assertEquals(m, cache.getMap("m"));
        // A missing hash reads as an empty map.
        assertTrue(cache.getMap("none").isEmpty());
    }

    @Test
    void countersExistAndDelete() {
        cache.incr("c");
        cache.incr("c", 5);
        cache.decr("c");
        cache.decr("c", 2);
        // 0 + 1 + 5 - 1 - 2 = 3, read back as the string 3.
        assertEquals("3", cache.getString("c").get());
        cache.append("c", "x");
        assertEquals("3x", cache.getString("c").get());

        cache.setString("d", "v");
        assertTrue(cache.exist("c"));
        assertFalse(cache.exist("none"));
        // With several keys, exist is true only when every one of them is present.
        assertTrue(cache.exist("c", "d"));
        assertFalse(cache.exist("c", "none"));
        assertFalse(cache.exist("none", "nix"));

        cache.del("c");
        assertFalse(cache.exist("c"));
        cache.setString("e", "v");
        cache.del("d", "e");
        assertFalse(cache.exist("d") || cache.exist("e"));
    }

    @Test
    void touch() {
        cache.setString("k", "v");
        cache.touch("k");
        cache.touch("p");
        assertEquals("v", cache.getString("k").get());
        // Touching the missing key p leaves p existing with no expiry, as TTL -1 shows.
        assertEquals(-1, ttl("p"));

        cache.touch("k", 100);
        assertEquals("v", cache.getString("k").get());
        assertTrue(ttl("k") > 90);
        // A TTL of 0 removes k, and the missing key q is not left behind either.
        cache.touch("k", 0);
        cache.touch("q", 0);
        assertFalse(cache.exist("k") || cache.exist("q"));
    }

    @Test
    void doInJedisAndKeyPrefix() {
        // The casts pick the Consumer or the Function overload; keys given to Jedis here get no
        // prefix.
        cache.doInJedis((Consumer<Jedis>) j -> j.set("raw", "1"));
        assertEquals("1", cache.doInJedis((Function<Jedis, String>) j -> j.get("raw")));

        cache.setString("s", "v");
        // A key that already starts with test_app. is not prefixed twice.
        cache.setString("test_app.t", "v");
        try (Jedis j = redis.jedis()) {
            assertEquals("v", j.get("test_app.s"));
            assertEquals("v", j.get("test_app.t"));
        }
    }

    @Test
    void report() {
        cache.setString("s", "v");
        cache.getString("s");
        cache.getString("s");
        cache.getString("none");
        cache.getMap("none");
        StatReport r = cache.report(true);
        // Three string reads and one map read make 4; the two reads of s are hits, so 2 of 4 gives
        // 0.50; setString is not counted.
        assertEquals(4, r.getTotal());
        assertEquals(2, r.getCount());
        assertEquals(new BigDecimal("0.50"), r.getPercent());
        // report(true) returned the counts and cleared them, so report(false) now sees 0.
        assertEquals(0, cache.report(false).getTotal());
    }

    @Test
    void serverDown() {
        // Nothing listens on 16398, yet build succeeds; the calls below then fail without
        // throwing.
        BigCache down = BigCacheFactory.build(BigCacheProperty.builder().uri("redis://127.0.0.1:16398").appCode("test_app").build());
        down.setString("s", "v");
        assertFalse(down.getString("s").isPresent());
        assertFalse(down.exist("s"));
        // Only the read is counted; the set and exist add nothing.
        assertEquals(1, down.report(false).getTotal());
    }

    @Test
    void badSettings() {
        assertAction("set an appCode", BigCacheProperty.builder().uri(URI).appCode(""));
        assertAction("appCode format must be ^[a-z][a-z_]+$", BigCacheProperty.builder().uri(URI).appCode("App1"));
        assertAction("set big.cache.uri", BigCacheProperty.builder().appCode("test_app"));
        // Each rejected setting has its own action text, which assertAction compares.
        assertAction("use a number greater than 0", BigCacheProperty.builder().uri(URI).appCode("test_app").maxPoolSize(0));

        BigCacheProperty p = BigCacheProperty.builder().uri(URI).appCode("test_app").maxPoolSize(2).minPoolSize(5).build();
        // Building lowers minPoolSize from 5 to the maxPoolSize of 2 on the property object
        // itself.
        BigCacheFactory.build(p);
        assertEquals(2, p.getMaxPoolSize());
        assertEquals(2, p.getMinPoolSize());
    }

    private static void assertAction(String action, BigCacheProperty.BigCachePropertyBuilder p) {
        BigCacheInitializeException e = assertThrows(BigCacheInitializeException.class, () -> BigCacheFactory.build(p.build()));
        assertEquals(action, e.getAction());
    }

    /**
     * equals and hashCode let a Point read back compare equal to the one written.
     */
    static class Point implements Serializable {
        final int x;
        final int y;

        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
        }

        @Override
        public int hashCode() {
            return 31 * x + y;
        }
    }
}
