package com.calvoza.bigcache.example;

import com.calvoza.bigcache.BigCache;
import com.calvoza.bigcache.autoconfigure.annotation.MethodCache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example application: a BigCache bean, its health details and a @MethodCache method, all from
 * big.cache.* properties.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    private final BigCache bigCache;
    private final Squares squares;

    public ExampleApplication(BigCache bigCache, Squares squares) {
        this.bigCache = bigCache;
        this.squares = squares;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The square comes from the method cache for 60 seconds; runs tells how often it was computed.
     */
    @GetMapping("/square/{n}")
    public Map<String, Object> square(@PathVariable long n) {
        Map<String, Object> ret = new LinkedHashMap<>();
        // A repeated n within 60 seconds returns the cached square and leaves runs unchanged.
        ret.put("square", squares.square(n));
        ret.put("runs", squares.runs());
        return ret;
    }

    /**
     * Counts the visits in Redis through the injected BigCache.
     */
    @GetMapping("/visits")
    public String visits() {
        // incr creates the key at 1 when it is missing.
        bigCache.incr("visits");
        // "0" is shown when the read comes back empty, for example when Redis cannot be reached.
        return bigCache.getString("visits").orElse("0");
    }

    @Component
    public static class Squares {

        private final AtomicLong runs = new AtomicLong();

        @MethodCache(ttl = 60)
        public Long square(long n) {
            // Counts only real computations, not cache hits.
            runs.incrementAndGet();
            return n * n;
        }

        public long runs() {
            return runs.get();
        }
    }
}
