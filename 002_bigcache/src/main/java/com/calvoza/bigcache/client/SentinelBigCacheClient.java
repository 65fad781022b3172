/*
 * Redis client that finds its master through Sentinel and otherwise reuses the behaviour inherited
 * from the simple client, on a pool pointed at that master. The constructor asks each sentinel URI
 * in turn for the master address and configures a pool for the first answer, or throws
 * BigCacheInitializeException if none answers. config can be called again with a new address to
 * replace the pool.
 */
package com.calvoza.bigcache.client;

import com.calvoza.bigcache.config.BigCacheProperty;
import com.calvoza.bigcache.config.BigCacheURIScheme;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.nustaq.serialization.FSTConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

public class SentinelBigCacheClient extends SimpleBigCacheClient {

    private final static Logger LOGGER = LoggerFactory.getLogger(SentinelBigCacheClient.class);

    /**
     * Fair lock guarding the pool swap in config; only tryLock is used, so a competing caller
     * never waits.
     */
    private final ReentrantLock lock = new ReentrantLock(true);

    /**
     * internal create client
     *
     * @param properties create configuration
     */
    protected SentinelBigCacheClient(final BigCacheProperty properties) {
        // The super constructor runs first with a default FST configuration, before any pool
        // exists here; config then sets the pool.
        super(FSTConfiguration.createDefaultConfiguration(), properties);
        final Optional<URI> op = getMasterAddress(properties.getMasterName(), properties.getUri());
        if (op.isPresent()) {
            config(op.get());
        } else {
            throw new BigCacheInitializeException("can not retrive master address from sentinel " +  properties.getUri(), "checkout big.cache.uri value");
        }
    }



    private Optional<URI> getMasterAddress(final String master, final String sentienlServers) {
        URI masterURI = null;
        LOGGER.debug("trying to get master[{}] with sentinel address {}", master, sentienlServers);
        String[] ss = sentienlServers.split(",");
        for (final String sentienlServerUri : ss) {
            URI uri = getMasterAddressFromSentinelServer(master, sentienlServerUri);
            if (uri != null) {
                masterURI = uri;
                break;
            }
        }
        return Optional.ofNullable(masterURI);
    }

    public static URI getMasterAddressFromSentinelServer(final String master, final String sentienlServerUri) {
        URI masterURI = null;
        URI u = URI.create(sentienlServerUri.trim());
        // Only URIs with the sentinel scheme are queried, matched ignoring case; any other scheme
        // is logged and yields null.
        if (BigCacheURIScheme.SENTINEL.toString().equalsIgnoreCase(u.getScheme())) {
            try (Jedis sentinelConn = new Jedis(u.getHost(), u.getPort())) {
                List<String> masterIpResp = sentinelConn.sentinelGetMasterAddrByName(master);
                if (masterIpResp != null && masterIpResp.size() == 2) {
                    masterURI = URI.create(BigCacheURIScheme.REDIS + "://" + masterIpResp.get(0) + ":" + masterIpResp.get(1) + "/0");
                    LOGGER.debug("successing to get master[{}] address : {}", master, masterURI);
                }
            } catch (Throwable ex) {
                LOGGER.error("use address {} get-master-addr-by-name error!!!", sentienlServerUri, ex);
            }
        } else {
            LOGGER.error("uri [{}] scheme must be sentinel", sentienlServerUri);
        }
        return masterURI;
    }

    public void config(final URI uri) {
        GenericObjectPoolConfig pc = new JedisPoolConfig();
        // Idle limits come from the properties, which default to 5 max and 1 min.
        pc.setMaxIdle(properties.getMaxPoolSize());
        pc.setMinIdle(properties.getMinPoolSize());

        String clientName = properties.getAppCode() + "_sentinelbigcacheclient";
        final JedisPool newPool = new JedisPool(pc, uri.getHost(), uri.getPort(), Protocol.DEFAULT_TIMEOUT, properties.getAuth(), Protocol.DEFAULT_DATABASE, clientName);
        // If another thread is already swapping pools, this call gives up and closes the pool it
        // built.
        if (lock.tryLock()) {
            try {
                // A missing or closed pool is simply replaced; a live one is closed and destroyed
                // before the new pool takes its place.
                if (this.pool == null || pool.isClosed()) {
                    this.pool = newPool;
                } else {
                    pool.close();
                    pool.destroy();
                    pool = newPool;
                }
            } finally {
                lock.unlock();
            }
        } else {
            newPool.close();
        }
    }
}
