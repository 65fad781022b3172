package com.calvoza.bigcache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * Test helper: runs Debian's redis-server (or a Sentinel, given a config file and --sentinel) on a
 * loopback port of the tests' own, and stops it on close. Its log goes to target/redis-PORT.log.
 */
public class RedisProcess implements AutoCloseable {

    public final int port;
    private final Process process;

    public RedisProcess(int port, String... args) throws Exception {
        this.port = port;
        List<String> cmd = new ArrayList<>();
        cmd.add("redis-server");
        cmd.addAll(Arrays.asList(args));
        // Extra args come first so that a config file path is redis-server's first argument.
        // Persistence is switched off and the working directory is target.
        cmd.addAll(Arrays.asList("--port", String.valueOf(port), "--bind", "127.0.0.1", "--save", "", "--appendonly", "no", "--dir", new File("target").getAbsolutePath()));
        this.process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File("target", "redis-" + port + ".log")).start();
        // Polls up to 100 times, 100 ms apart, so about 10 seconds.
        for (int i = 0; i < 100; i++) {
            try (Jedis j = jedis()) {
                j.ping();
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // Stops the process before failing so it is not left running.
        close();
        throw new IllegalStateException("redis-server did not answer on port " + port);
    }

    public Jedis jedis() {
        return new Jedis("127.0.0.1", port);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
