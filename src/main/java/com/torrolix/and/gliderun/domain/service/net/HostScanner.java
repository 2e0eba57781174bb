package com.torrolix.and.gliderun.domain.service.net;

import com.torrolix.and.util.Logs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Probes TCP reachability of many hosts in parallel.
 */
public class HostScanner {
    private static final String TAG = "c";

    public static int defaultTimeoutMs = 10000;

    /**
     * Returns the hosts that accepted a connection within timeoutMs. Duplicates collapse and order
     * is not kept.
     */
    public static Set<String> scanHosts(Collection<String> hosts, final int port, final int timeoutMs) {
        Set<String> result = new HashSet<String>();

        // An empty collection returns before any threads are created.
        if (hosts.size() == 0) {
            return result;
        }

        int notConnected = 0;

        // At most 20 probes run at once, so 254 hosts at 10000 ms can take up to 13 rounds, about
        // 130 s.
        ExecutorService executor = Executors.newFixedThreadPool(20);

        List<Future<String>> futures = new ArrayList<Future<String>>();

        for (final String host : hosts) {
            final Callable<String> task = new Callable<String>() {
                public String call() {
                    return probe();
                }

                private String probe() {
                    try {
                        Socket so = new Socket();
                        so.connect(new InetSocketAddress(host, port), timeoutMs);
                        so.close();

                        // A connected host returns its name, and a timeout returns an empty
                        // string. Any other failure returns null and is left out of both the
                        // result and the count.
                        return host;
                    } catch (SocketTimeoutException e) {
                        // Connection can't be reached in the specified timeout
                        return "";
                    } catch (Exception e) {
                    }

                    return null;
                }
            };

            futures.add(executor.submit(task));
        }

        // Queued tasks still run after shutdown, and get below blocks on each one in submission
        // order.
        executor.shutdown();

        for (Future<String> f : futures) {
            try {
                String host = f.get();
                if (host != null) {
                    if (host.length() > 0) {
                        result.add(host);
                    } else {
                        notConnected++;
                    }
                }
            } catch (Exception e) {
                Logs.logFormattedError(TAG, "scanParallel ", e);
            }
        }

        return result;
    }

    /**
     * Returns the first site-local address that is neither loopback nor link-local, or null if no
     * interface has one.
     */
    public static InetAddress findLocalAddress() throws SocketException {
        for (Enumeration<NetworkInterface> n = NetworkInterface.getNetworkInterfaces(); n.hasMoreElements(); ) {
            for (Enumeration<InetAddress> addresses = n.nextElement().getInetAddresses(); addresses.hasMoreElements();) {
                InetAddress ia = addresses.nextElement();

                if (!ia.isLoopbackAddress() && !ia.isLinkLocalAddress() && ia.isSiteLocalAddress()) {
                    return ia;
                }
            }
        }

        Object[] obs = {NetworkInterface.getNetworkInterfaces()};

        return null;
    }
}
