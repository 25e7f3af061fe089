// A stand-in for Google Nearby Connections, loopback only: runs on this machine meet in a folder, talk over 127.0.0.1.
package com.google.android.gms.nearby.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Advertising writes a file "endpoint-id.ep" (name, service id, port of a loopback server socket)
 * into the rendezvous folder and keeps touching it; discovery reads the folder every half second
 * and reports files that appear, change or go stale. The folder is the system property
 * nearby.rendezvous, by default ${java.io.tmpdir}/nearby-loopback. Callbacks come on the main looper.
 */
public class ConnectionsClient {

    private static final int ALREADY_ADVERTISING = 8001;
    private static final int ALREADY_DISCOVERING = 8002;
    private static final int ALREADY_CONNECTED = 8003;
    private static final int ENDPOINT_UNKNOWN = 8011;
    /**
     * Unlike the library's radio scan, an advert here counts as present only while its file was
     * touched within STALE_MS; with a 500 ms beat, a stopped run is reported lost after missing
     * about ten beats.
     */
    private static final long BEAT_MS = 500;
    private static final long STALE_MS = 5000;
    private static final ScheduledExecutorService TICKER =
            Executors.newSingleThreadScheduledExecutor(ConnectionsClient::daemon);

    private final Handler main = new Handler(Looper.getMainLooper());
    private final File inbox;
    private final String localId;
    private final Map<String, LoopbackLink> links = new ConcurrentHashMap<>();
    private ServerSocket server;
    private File advert;
    private byte[] advertBytes;
    private volatile EndpointDiscoveryCallback discovery;
    private String discoveryService;
    private final Map<String, String> found = new HashMap<>();
    private ScheduledFuture<?> ticking;

    public ConnectionsClient(Context context) {
        inbox = new File(context.getCacheDir(), "nearby");
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        String id;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 4; i++) b.append(chars.charAt(random.nextInt(chars.length())));
            id = b.toString();
        } while (new File(rendezvous(), id + ".ep").exists());
        localId = id;
    }

    private static File rendezvous() {
        String fallback = new File(System.getProperty("java.io.tmpdir"), "nearby-loopback").getPath();
        return new File(System.getProperty("nearby.rendezvous", fallback));
    }

    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                                       AdvertisingOptions options) {
        ServerSocket socket = null;
        synchronized (this) {
            if (advert != null) return failure(ALREADY_ADVERTISING);
            try {
                // Port 0 lets the system pick a free loopback port, which goes into the advert so
                // other runs on this machine can connect; the options argument has no effect here.
                socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);
                data.writeUTF(name);
                data.writeUTF(serviceId);
                data.writeInt(socket.getLocalPort());
                advertBytes = bytes.toByteArray();
                advert = new File(rendezvous(), localId + ".ep");
                writeAdvert();
                server = socket;
            } catch (IOException e) {
                advert = null;
                closeQuietly(socket);
                return failure(ConnectionsStatusCodes.STATUS_ERROR);
            }
            schedule();
        }
        ServerSocket accepting = socket;
        daemon(() -> {
            try {
                while (true) {
                    Socket s = accepting.accept();
                    daemon(() -> serve(s, callback)).start();
                }
            } catch (IOException closed) {
                // stopAdvertising closed the server socket
            }
        }).start();
        return Tasks.forResult(null);
    }

    private void writeAdvert() throws IOException {
        File dir = advert.getParentFile();
        dir.mkdirs();
        File tmp = new File(dir, localId + ".tmp");
        Files.write(tmp.toPath(), advertBytes);
        Files.move(tmp.toPath(), advert.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        advert.deleteOnExit();
    }

    public synchronized void stopAdvertising() {
        if (advert == null) return;
        advert.delete();
        closeQuietly(server);
        advert = null;
        server = null;
        schedule();
    }

    public synchronized Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback,
                                                  DiscoveryOptions options) {
        if (discovery != null) return failure(ALREADY_DISCOVERING);
        discovery = callback;
        discoveryService = serviceId;
        found.clear();
        schedule();
        return Tasks.forResult(null);
    }

    public synchronized void stopDiscovery() {
        discovery = null;
        found.clear();
        schedule();
    }

    /** The heartbeat and the folder scan run only while advertising or discovering. */
    private void schedule() {
        boolean busy = advert != null || discovery != null;
        if (busy && ticking == null) {
            ticking = TICKER.scheduleWithFixedDelay(() -> {
                try {
                    tick();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, 0, BEAT_MS, TimeUnit.MILLISECONDS);
        } else if (!busy && ticking != null) {
            ticking.cancel(false);
            ticking = null;
        }
    }

    private synchronized void tick() {
        long now = System.currentTimeMillis();
        // setLastModified refreshes the heartbeat; when it returns false, for example because the
        // file was deleted, the advert is written again.
        if (advert != null && !advert.setLastModified(now)) {
            try {
                writeAdvert();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        EndpointDiscoveryCallback callback = discovery;
        if (callback == null) return;
        Set<String> seen = new HashSet<>();
        File[] files = rendezvous().listFiles((dir, n) -> n.endsWith(".ep"));
        for (File file : files != null ? files : new File[0]) {
            String id = file.getName().substring(0, file.getName().length() - 3);
            Advert ad = id.equals(localId) ? null : readAdvert(file, now);
            if (ad == null || !ad.serviceId.equals(discoveryService)) continue;
            seen.add(id);
            String previous = found.put(id, ad.name);
            // An advert whose name changed is reported as lost and then found again under the same
            // id.
            if (ad.name.equals(previous)) continue;
            if (previous != null) post(() -> {
                if (discovery == callback) callback.onEndpointLost(id);
            });
            post(() -> {
                if (discovery == callback) callback.onEndpointFound(id, new DiscoveredEndpointInfo(ad.serviceId, ad.name));
            });
        }
        for (Iterator<String> it = found.keySet().iterator(); it.hasNext(); ) {
            String id = it.next();
            if (seen.contains(id)) continue;
            it.remove();
            post(() -> {
                if (discovery == callback) callback.onEndpointLost(id);
            });
        }
    }

    private static final class Advert {
        String name;
        String serviceId;
        int port;
    }

    /** Null when the file is gone, unreadable or not touched for STALE_MS (its run stopped). */
    private static Advert readAdvert(File file, long now) {
        if (now - file.lastModified() > STALE_MS) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            Advert ad = new Advert();
            ad.name = in.readUTF();
            ad.serviceId = in.readUTF();
            ad.port = in.readInt();
            return ad;
        } catch (IOException e) {
            return null;
        }
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        if (links.containsKey(endpointId)) return failure(ALREADY_CONNECTED);
        File file = new File(rendezvous(), endpointId + ".ep");
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        daemon(() -> {
            Advert ad = readAdvert(file, System.currentTimeMillis());
            if (ad == null) {
                result.setException(apiException(ENDPOINT_UNKNOWN));
                return;
            }
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), ad.port), 5000);
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                out.writeByte(LoopbackLink.REQUEST);
                out.writeUTF(localId);
                out.writeUTF(name);
                out.flush();
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                result.setResult(null);
                open(socket, in, out, endpointId, ad.name, callback).readLoop();
            } catch (IOException e) {
                closeQuietly(socket);
                result.trySetException(apiException(ConnectionsStatusCodes.STATUS_ERROR));
            }
        }).start();
        return result.getTask();
    }

    /** The advertising side of a connection: reads the request, then the link's frames. */
    private void serve(Socket socket, ConnectionLifecycleCallback callback) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            if (in.read() != LoopbackLink.REQUEST) throw new IOException("not a connection request");
            String id = in.readUTF();
            String name = in.readUTF();
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            open(socket, in, out, id, name, callback).readLoop();
        } catch (IOException e) {
            closeQuietly(socket);
        }
    }

    private LoopbackLink open(Socket socket, DataInputStream in, DataOutputStream out, String remoteId,
                              String remoteName, ConnectionLifecycleCallback callback) {
        LoopbackLink link = new LoopbackLink(this, socket, in, out, remoteId, callback);
        links.put(remoteId, link);
        post(() -> callback.onConnectionInitiated(remoteId, new ConnectionInfo(remoteName)));
        return link;
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        LoopbackLink link = links.get(endpointId);
        if (link == null) return failure(ENDPOINT_UNKNOWN);
        link.accept(callback);
        return Tasks.forResult(null);
    }

    public Task<Void> rejectConnection(String endpointId) {
        LoopbackLink link = links.remove(endpointId);
        if (link == null) return failure(ENDPOINT_UNKNOWN);
        link.reject();
        return Tasks.forResult(null);
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        LoopbackLink link = links.get(endpointId);
        if (link == null || !link.isConnected()) return failure(ENDPOINT_UNKNOWN);
        link.send(payload);
        return Tasks.forResult(null);
    }

    public Task<Void> cancelPayload(long payloadId) {
        for (LoopbackLink link : links.values()) link.cancel(payloadId);
        return Tasks.forResult(null);
    }

    /** The other side hears onDisconnected; this side does not. */
    public void disconnectFromEndpoint(String endpointId) {
        LoopbackLink link = links.remove(endpointId);
        if (link != null) link.close();
    }

    public void stopAllEndpoints() {
        stopAdvertising();
        stopDiscovery();
        for (String id : new ArrayList<>(links.keySet())) disconnectFromEndpoint(id);
    }

    void forget(LoopbackLink link) {
        links.remove(link.remoteId, link);
    }

    void post(Runnable r) {
        main.post(r);
    }

    File inboxFile(long payloadId) {
        inbox.mkdirs();
        return new File(inbox, Long.toString(payloadId));
    }

    private static Task<Void> failure(int code) {
        return Tasks.forException(apiException(code));
    }

    private static ApiException apiException(int code) {
        return new ApiException(new Status(code));
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "nearby-loopback");
        t.setDaemon(true);
        return t;
    }

    static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
            // nothing left to do
        }
    }
}
