/*
 * Watches Redis Sentinel for master failovers and points a SentinelBigCacheClient at each new
 * master. The constructor probes the comma-separated sentinel URIs in order and keeps a connection
 * to the first one that reports the master's address, or throws if none does. watch() builds an
 * instance on the caller's thread and submits it to one scheduler thread shared by every instance.
 * There, call() subscribes to the switch-master channel. Each message naming this master becomes a
 * redis URI passed to client.config.
 */
package com.calvoza.bigcache.config.sentinel;

import com.calvoza.bigcache.client.BigCacheInitializeException;
import com.calvoza.bigcache.client.SentinelBigCacheClient;
import com.calvoza.bigcache.config.BigCacheProperty;
import com.calvoza.bigcache.config.BigCacheURIScheme;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class SentinelDog implements Callable<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SentinelDog.class);
    /**
     * Single thread that runs every submitted watcher and the one-second resubscriptions after a
     * lost connection.
     */
    private static final ScheduledExecutorService SENTINEL_DOG_KENNEL = Executors.newSingleThreadScheduledExecutor();
    private final BigCacheProperty properties;
    /**
     * Set only in the constructor, to the one probed connection that answered; call() reuses it
     * for the subscription.
     */
    private Jedis sentinelServer;
    private final SentinelBigCacheClient client;

    private SentinelDog(BigCacheProperty prop, SentinelBigCacheClient client) {
        this.client = client;
        this.properties = prop;
        LOGGER.debug("trying to get master[{}] address with sentinel {}", properties.getMasterName(), prop.getUri());
        String sentienlServers = properties.getUri();
        // Entries are trimmed, so spaces after commas are allowed; entries whose scheme is not
        // SENTINEL (compared case-insensitively) are skipped.
        String[] ss = sentienlServers.split(",");
        for (String sentienlServerUri : ss) {
            URI u = URI.create(sentienlServerUri.trim());
            if (!BigCacheURIScheme.SENTINEL.toString().equalsIgnoreCase(u.getScheme())) {
                continue;
            }
            Jedis jedis = new Jedis(u.getHost(), u.getPort());
            try {
                List<String> masterIpResp = jedis.sentinelGetMasterAddrByName(properties.getMasterName());
                // A two-element reply (host and port) marks the sentinel usable; the loop stops at
                // the first such sentinel.
                if (masterIpResp != null && masterIpResp.size() == 2) {
                    this.sentinelServer = jedis;
                    // The name is the app code plus "_sentinel_dog", so this connection can be
                    // told apart on the sentinel.
                    sentinelServer.clientSetname(prop.getAppCode()+"_sentinel_dog");
                    break;
                }
            } catch (Throwable e) {
                // Any failure on one sentinel is logged and the loop moves on to the next entry.
                LOGGER.error("use address {} get-master-addr-by-name error!!!", prop.getUri(),
                        e);
                // ignore the exception
            } finally {
                // Closes every probed connection except the one kept in sentinelServer.
                if (jedis != this.sentinelServer) {
                    jedis.close();
                }
            }
        }
        // Reached when no entry answered, so watch() throws before anything is submitted.
        if (this.sentinelServer == null) {
            throw new BigCacheInitializeException("can not create a sentinel server connection",
                    " please check your sentinel uri!!!");
        }
    }

    @Override
    public String call() throws Exception {
        if (this.sentinelServer != null) {
        	LOGGER.debug("subscribe sentinel server {}:{}",this.sentinelServer.getClient().getHost(),this.sentinelServer.getClient().getPort());
            try {
                // subscribe blocks this scheduler thread while the subscription lasts, and
                // onMessage runs on that same thread.
                this.sentinelServer.subscribe(new JedisPubSub() {
                    @Override
                    public void onMessage(String channel, String message) {
                         LOGGER.debug("switch_master message coming, ch:{}, msg:{}", channel,
                                message);
                        // Messages for other masters or with too few fields give an empty result
                        // and are only logged.
                        Optional<String> op = parseMasterSwitchMsg(properties.getMasterName(), message);
                        if (op.isPresent()) {
                            client.config(URI.create(op.get()));
                        } else {
                            LOGGER.error("can not retrive a illegal message [{}] when event {} occoured",
                                    message, SentinelEvent.p_switch_master);
                        }
                    }
                }, SentinelEvent.p_switch_master.toString());
            } catch (JedisConnectionException e) {
                // The Sentinel went away: subscribe again a second later, so that later failovers
                // are still followed.
                LOGGER.error("lost the subscription to sentinel server, subscribing again", e);
                this.sentinelServer.disconnect();
                // Reschedules this same instance, so the next call() subscribes again with the
                // same connection object.
                SENTINEL_DOG_KENNEL.schedule(this, 1, TimeUnit.SECONDS);
            }
        }
        // The result is always null; Callable is used only so the instance can be submitted and
        // scheduled.
        return null;
    }

    private Optional<String> parseMasterSwitchMsg(String masterName, String message) {
        // message : <master-name> <old-ip> <old-port> <new-ip> <new-port>
        // for example
        String sp = null;

        String[] ps = message.split(" ");
        if (ps.length >= 5 && masterName.equals(ps[0])) {
            // *** uri example: redis://redishost:6793/0
            sp = BigCacheURIScheme.REDIS + "://" + ps[3] + ":" + ps[4] + "/0";
        }

        return Optional.ofNullable(sp);
    }

    public static void watch(BigCacheProperty prop, SentinelBigCacheClient client) {
        SENTINEL_DOG_KENNEL.submit(new SentinelDog(prop, client));
    }
}
