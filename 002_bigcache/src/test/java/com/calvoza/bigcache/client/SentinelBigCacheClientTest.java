/*
 * Runs a Redis master on 16390, a replica on 16391 and a Sentinel on 26390, builds a BigCache in
 * SENTINEL mode and checks that it survives a Sentinel restart and a forced failover. The Sentinel
 * is stopped and started again on the same port and config file while the cache lives on. The
 * cache must then reach the promoted replica without being rebuilt. A second test shows that
 * building against a silent Sentinel fails at once.
 */
package com.calvoza.bigcache.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvoza.bigcache.BigCache;
import com.calvoza.bigcache.RedisProcess;
import com.calvoza.bigcache.config.BigCacheProperty;
import com.calvoza.bigcache.config.RedisModeEnum;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class SentinelBigCacheClientTest {

    private static BigCacheProperty sentinelProperty(String uri) {
        return BigCacheProperty.builder().mode(RedisModeEnum.SENTINEL).uri(uri).appCode("test_app").build();
    }

    /**
     * Checks done every 200 ms until it returns true or millis pass; false means the deadline
     * passed first.
     */
    private static boolean within(long millis, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Test
    void followsFailover() throws Exception {
        File conf = new File("target", "sentinel-26390.conf");
        // Quorum 1 lets this single Sentinel decide alone; 1000 ms down-after and 5000 ms failover
        // timeout keep the test short.
        Files.write(conf.toPath(), ("sentinel monitor master1 127.0.0.1 16390 1\n"
                + "sentinel down-after-milliseconds master1 1000\n"
                + "sentinel failover-timeout master1 5000\n").getBytes(StandardCharsets.UTF_8));
        try (RedisProcess master = new RedisProcess(16390);
             RedisProcess replica = new RedisProcess(16391, "--replicaof", "127.0.0.1", "16390")) {
            // The replica must have synced from the master first, or key a could be missing after
            // the failover.
            assertTrue(within(10000, () -> replica.jedis().info("replication").contains("master_link_status:up")));
            BigCache cache;
            try (RedisProcess sentinel = new RedisProcess(26390, conf.getAbsolutePath(), "--sentinel")) {
                cache = BigCacheFactory.build(sentinelProperty("sentinel://127.0.0.1:26390"));
                cache.setString("a", "1");
                assertEquals("1", cache.getString("a").get());
            }
            // the Sentinel restarts: the watcher subscribes again and still follows the failover
            try (RedisProcess sentinel = new RedisProcess(26390, conf.getAbsolutePath(), "--sentinel")) {
                // sub=1 in CLIENT LIST marks a client with one subscription, here the cache's
                // watcher subscribed again to the restarted Sentinel.
                assertTrue(within(10000, () -> sentinel.jedis().clientList().contains(" sub=1 ")));
                assertTrue(within(20000, () -> {
                    try (Jedis j = sentinel.jedis()) {
                        return "OK".equals(j.sentinelFailover("master1"));
                    } catch (RuntimeException e) {
                        return false; // the Sentinel does not know the replica yet
                    }
                }));
                Function<Jedis, Integer> port = j -> j.getClient().getPort();
                // Waits until the cache's own connection points at the former replica's port.
                assertTrue(within(20000, () -> Integer.valueOf(16391).equals(cache.doInJedis(port))));

                cache.setString("b", "2");
                // Read straight from the new master, the key carries the appCode prefix test_app.
                assertEquals("2", replica.jedis().get("test_app.b"));
                assertTrue(replica.jedis().info("replication").contains("role:master"));
                assertEquals("1", cache.getString("a").get());
                assertEquals("2", cache.getString("b").get());
            }
        }
    }

    @Test
    void sentinelNotAnswering() {
        // Nothing listens on 26399, so the factory throws while building.
        assertThrows(BigCacheInitializeException.class, () -> BigCacheFactory.build(sentinelProperty("sentinel://127.0.0.1:26399")));
    }
}
