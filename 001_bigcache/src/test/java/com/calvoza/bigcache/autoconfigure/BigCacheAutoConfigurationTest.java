/*
 * Starts a Spring Boot context with no web server against a local Redis on port 16382. It checks
 * what the big.cache.* properties produce: a BigCache bean only when a URI is set, a health
 * indicator fed by the cache's hit counters, a failed startup on a malformed appCode, and
 * @MethodCache results stored in Redis with their TTL. All tests share one context, which is
 * closed after them, so keys and counters left by one test are still there for the next. The
 * default key generator is also tested directly, without Spring.
 */
package com.calvoza.bigcache.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calvoza.bigcache.BigCache;
import com.calvoza.bigcache.RedisProcess;
import com.calvoza.bigcache.autoconfigure.annotation.MethodCache;
import com.calvoza.bigcache.autoconfigure.key.CacheKeyGenerator;
import com.calvoza.bigcache.autoconfigure.key.DefaultCacheKeyGenerator;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.util.DigestUtils;

import redis.clients.jedis.Jedis;

@ExtendWith(OutputCaptureExtension.class)
class BigCacheAutoConfigurationTest {

    private static final String URI = "--big.cache.uri=redis://127.0.0.1:16382";
    private static RedisProcess redis;
    private static ConfigurableApplicationContext ctx;

    @BeforeAll
    static void start() throws Exception {
        // The RedisProcess constructor waits until the server answers a ping, so the context below
        // starts against a live Redis.
        redis = new RedisProcess(16382);
        // proxy-target-class=false makes Spring AOP wrap NamedImpl in a JDK interface proxy, which
        // methodCache relies on; Calls has no interface and is still proxied by subclass.
        ctx = run(URI, "--big.cache.app-code=boot_app", "--big.cache.enable-stat=true",
                "--big.cache.enable-method-cache=true", "--spring.aop.proxy-target-class=false");
    }

    @AfterAll
    static void stop() throws Exception {
        ctx.close();
        redis.close();
    }

    private static ConfigurableApplicationContext run(String... args) {
        // WebApplicationType.NONE keeps a web server out, so each call only builds beans from the
        // given arguments.
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run(args);
    }

    @Test
    void bigCacheBeanOnlyWithUri() {
        BigCache cache = ctx.getBean(BigCache.class);
        cache.setString("s", "v");
        assertThat(cache.getString("s")).hasValue("v");
        // Without big.cache.uri no BigCache bean exists; try-with-resources closes this second
        // context so it does not outlive the test.
        try (ConfigurableApplicationContext none = run("--big.cache.app-code=boot_app")) {
            assertThat(none.getBeansOfType(BigCache.class)).isEmpty();
        }
    }

    @Test
    void healthFollowsUse() {
        BigCache cache = ctx.getBean(BigCache.class);
        // report(true) clears counts left by other tests on the shared context, so only the two
        // reads below are counted.
        cache.report(true);
        cache.setString("h", "v");
        cache.getString("h");
        cache.getString("none");
        Map<String, Object> details = ctx.getBean("bigCacheHealth", HealthIndicator.class).health().getDetails();
        // Two reads with one hit give total 2, hit 1 and percent 1/2 written as 0.50; the set adds
        // nothing to the counts.
        assertThat(details).containsEntry("total", 2L).containsEntry("hit", 1L).containsEntry("percent", "0.50").containsKey("feq");
    }

    @Test
    void methodCache() {
        Calls calls = ctx.getBean(Calls.class);
        assertThat(calls.square(3)).isEqualTo(9L);
        assertThat(calls.square(3)).isEqualTo(9L);
        assertThat(Calls.runs).hasValue(1);
        try (Jedis j = redis.jedis()) {
            // The stored key is the appCode, _mc_, the package cut to initials, the simple class
            // name, the method and its arguments; ttl = 30 must leave 25 to 30 seconds.
            assertThat(j.ttl("boot_app._mc_.c.c.b.a.Calls#square(3)")).isBetween(25L, 30L);
        }
        // A new argument gives a new key, so the method runs again.
        calls.square(4);
        assertThat(Calls.runs).hasValue(2);

        calls.fixed();
        calls.fixed();
        assertThat(Calls.runs).hasValue(3);
        // FixedKey ignores the arguments, so the result lies under the key fixed, found here
        // through the cache's own prefix.
        assertThat(ctx.getBean(BigCache.class).exist("fixed")).isTrue();

        calls.plain();
        assertThat(calls.plain()).isNotNull();
        // Plain does not implement Serializable, and here both calls run the method; each still
        // returns a result.
        assertThat(Calls.runs).hasValue(5);

        // a JDK proxy hands the aspect the interface's method, which has no annotation
        Named named = ctx.getBean(Named.class);
        named.name("x");
        named.name("x");
        // Two calls and one run: the second answer came from the cache even through the interface
        // proxy.
        assertThat(NamedImpl.runs).hasValue(1);
    }

    @Test
    void badAppCodeFailsStartup(CapturedOutput output) {
        // Bad1 breaks ^[a-z][a-z_]+$ with an upper-case letter and a digit, so the context fails
        // and the captured output holds the failure report.
        assertThatThrownBy(() -> run(URI, "--big.cache.app-code=Bad1")).isNotNull();
        assertThat(output).contains("APPLICATION FAILED TO START", "illegal appCode format",
                "appCode format must be ^[a-z][a-z_]+$");
    }

    @Test
    void defaultKeyGeneratorRules() throws Exception {
        Method m = Object.class.getMethod("toString");
        // different arguments never share a key: commas inside a string, equal hash codes of long strings
        DefaultCacheKeyGenerator kg = new DefaultCacheKeyGenerator();
        // Joining the arguments with bare commas would give a,b,c for both calls, so the keys must
        // differ.
        assertThat(kg.generate(this, m, "a,b", "c")).isNotEqualTo(kg.generate(this, m, "a", "b,c"));
        assertThat("AaAaAaAaAaAaAaAaAa".hashCode()).isEqualTo("BBBBBBBBBBBBBBBBBB".hashCode());
        // The two strings share a hash code, so a key built from hash codes alone would clash; the
        // generator must keep them apart.
        assertThat(kg.generate(this, m, "AaAaAaAaAaAaAaAaAa")).isNotEqualTo(kg.generate(this, m, "BBBBBBBBBBBBBBBBBB"));
        String longer = "abcdefghijklmnopq";
        String key = kg.generate(this, m, Arrays.asList(1), "abcdefghijklmnop", longer,
                " ", null, 5, 'c', true, Arrays.asList(2));
        // The class name comes from the instance passed in, not from Object's Method. The
        // 16-character string stays as it is, while the 17-character one becomes HC# plus the MD5
        // hex of its UTF-8 bytes.
        assertThat(key).isEqualTo("_mc_.c.c.b.a.BigCacheAutoConfigurationTest#toString(abcdefghijklmnop,HC#"
                + DigestUtils.md5DigestAsHex(longer.getBytes(StandardCharsets.UTF_8)) + ",null,null,5,c,true,"
                + (31 * (31 + 32) + 33) + ")");
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({Calls.class, NamedImpl.class})
    static class App {
    }

    static class Calls {
        static final AtomicInteger runs = new AtomicInteger();

        /**
         * The ttl is in seconds, as the 25 to 30 range read back from Redis shows.
         */
        @MethodCache(ttl = 30)
        public Long square(long n) {
            runs.incrementAndGet();
            return n * n;
        }

        @MethodCache(keyGenerator = FixedKey.class)
        public String fixed() {
            runs.incrementAndGet();
            return "f";
        }

        @MethodCache
        public Plain plain() {
            runs.incrementAndGet();
            return new Plain();
        }
    }

    static class Plain {
    }

    public static class FixedKey implements CacheKeyGenerator {
        @Override
        public String generate(Object clazzInstance, Method targetMethod, Object... args) {
            return "fixed";
        }
    }

    public interface Named {
        String name(String s);
    }

    static class NamedImpl implements Named {
        static final AtomicInteger runs = new AtomicInteger();

        @Override
        @MethodCache
        public String name(String s) {
            runs.incrementAndGet();
            return s;
        }
    }
}
