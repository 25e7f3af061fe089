// A stand-in for Google Nearby Connections, loopback only: one TCP connection to another run, and its frames.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Frames: a type byte, then its fields. Payloads are written in the order sent by one writer
 * thread; a file goes as FILE (id, size), CHUNKs (id, bytes) and END (id). The reader thread turns
 * frames into callbacks on the main looper.
 */
final class LoopbackLink {

    static final int REQUEST = 'R';
    private static final int ACCEPT = 'A';
    private static final int REJECT = 'J';
    private static final int BYTES = 'B';
    private static final int FILE = 'F';
    private static final int CHUNK = 'C';
    private static final int END = 'E';
    private static final int CANCEL = 'X';
    private static final int DISCONNECT = 'D';
    private static final int CHUNK_SIZE = 64 * 1024;

    private interface Write {
        void run() throws IOException;
    }

    private static final class Incoming {
        final java.io.File file;
        final OutputStream out;
        final long size;
        long done;

        Incoming(java.io.File file, long size) throws IOException {
            this.file = file;
            this.out = new FileOutputStream(file);
            this.size = size;
        }

        void discard() {
            ConnectionsClient.closeQuietly(out);
            file.delete();
        }
    }

    final String remoteId;
    private final ConnectionsClient client;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final ConnectionLifecycleCallback lifecycle;
    private final ExecutorService writer = Executors.newSingleThreadExecutor(ConnectionsClient::daemon);
    private final Map<Long, Incoming> incoming = new ConcurrentHashMap<>();
    private final Set<Long> outgoing = ConcurrentHashMap.newKeySet();
    private final Set<Long> cancelled = ConcurrentHashMap.newKeySet();
    private volatile PayloadCallback payloads;
    private volatile boolean closing;
    private boolean localAccepted;
    private boolean remoteAccepted;
    private boolean resolved;

    LoopbackLink(ConnectionsClient client, Socket socket, DataInputStream in, DataOutputStream out,
                 String remoteId, ConnectionLifecycleCallback lifecycle) {
        this.client = client;
        this.socket = socket;
        this.in = in;
        this.out = out;
        this.remoteId = remoteId;
        this.lifecycle = lifecycle;
    }

    void readLoop() {
        try {
            // A DISCONNECT frame or the end of the stream ends the loop, and dropped then reports
            // onDisconnected or a failed result to this side's callback.
            for (int frame = in.read(); frame != -1 && frame != DISCONNECT; frame = in.read()) {
                if (frame == ACCEPT) {
                    settle(false, true);
                } else if (frame == REJECT) {
                    resolve(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
                } else if (frame == BYTES) {
                    long id = in.readLong();
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    received(new Payload(id, Payload.Type.BYTES, bytes, null));
                    update(id, PayloadTransferUpdate.Status.SUCCESS, bytes.length, bytes.length);
                } else if (frame == FILE) {
                    long id = in.readLong();
                    long size = in.readLong();
                    java.io.File file = client.inboxFile(id);
                    incoming.put(id, new Incoming(file, size));
                    received(new Payload(id, Payload.Type.FILE, null, file));
                    update(id, PayloadTransferUpdate.Status.IN_PROGRESS, size, 0);
                } else if (frame == CHUNK) {
                    long id = in.readLong();
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    Incoming file = incoming.get(id);
                    // Chunks for a payload this side cancelled are not written: abandon discards
                    // the partial file and reports CANCELED once, and later chunks for that id are
                    // skipped because it is no longer in incoming.
                    if (file == null || cancelled.contains(id) && abandon(id)) continue;
                    file.out.write(bytes);
                    file.done += bytes.length;
                    update(id, PayloadTransferUpdate.Status.IN_PROGRESS, file.size, file.done);
                } else if (frame == END) {
                    long id = in.readLong();
                    Incoming file = incoming.get(id);
                    if (file == null || cancelled.contains(id) && abandon(id)) continue;
                    incoming.remove(id);
                    file.out.close();
                    update(id, PayloadTransferUpdate.Status.SUCCESS, file.size, file.done);
                } else if (frame == CANCEL) {
                    long id = in.readLong();
                    // A CANCEL from the receiver marks an outgoing file, so the writer stops
                    // before its next chunk; a CANCEL from the sender discards the partial
                    // incoming file.
                    if (!abandon(id) && outgoing.contains(id)) cancelled.add(id);
                } else {
                    throw new IOException("unknown frame " + frame);
                }
            }
        } catch (IOException e) {
            // the other run went away
        } finally {
            dropped();
        }
    }

    /** Drops a file being received, cancelled by either side. */
    private boolean abandon(long id) {
        Incoming file = incoming.remove(id);
        if (file == null) return false;
        cancelled.remove(id);
        file.discard();
        update(id, PayloadTransferUpdate.Status.CANCELED, file.size, file.done);
        return true;
    }

    private void dropped() {
        client.forget(this);
        for (Long id : incoming.keySet()) {
            Incoming file = incoming.remove(id);
            if (file == null) continue;
            file.discard();
            update(id, PayloadTransferUpdate.Status.FAILURE, file.size, file.done);
        }
        boolean local = closing;
        closing = true;
        boolean wasResolved;
        boolean wasConnected;
        synchronized (this) {
            wasResolved = resolved;
            wasConnected = localAccepted && remoteAccepted;
            resolved = true;
        }
        if (!local && wasConnected) {
            client.post(() -> lifecycle.onDisconnected(remoteId));
        } else if (!local && !wasResolved) {
            client.post(() -> lifecycle.onConnectionResult(remoteId,
                    new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_ERROR))));
        }
        ConnectionsClient.closeQuietly(socket);
        writer.shutdown();
    }

    void accept(PayloadCallback callback) {
        payloads = callback;
        write(() -> out.writeByte(ACCEPT));
        settle(true, false);
    }

    void reject() {
        write(() -> out.writeByte(REJECT));
        resolve(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
        close();
    }

    synchronized boolean isConnected() {
        return localAccepted && remoteAccepted && !closing;
    }

    private void settle(boolean local, boolean remote) {
        synchronized (this) {
            localAccepted |= local;
            remoteAccepted |= remote;
            if (!localAccepted || !remoteAccepted || resolved) return;
            resolved = true;
        }
        client.post(() -> lifecycle.onConnectionResult(remoteId,
                new ConnectionResolution(new Status(CommonStatusCodes.SUCCESS))));
    }

    private void resolve(int code) {
        synchronized (this) {
            if (resolved) return;
            resolved = true;
        }
        client.post(() -> lifecycle.onConnectionResult(remoteId, new ConnectionResolution(new Status(code))));
    }

    /** Tells the other side, then closes; this side hears nothing more. */
    void close() {
        closing = true;
        write(() -> out.writeByte(DISCONNECT));
        write(socket::close);
        writer.shutdown();
    }

    void send(Payload payload) {
        long id = payload.getId();
        outgoing.add(id);
        write(() -> {
            // Any payload that is not BYTES is read as a file, so the library's stream payloads
            // have no frame here; bytes payloads go whole with no size cap, unlike the library,
            // which limits them to MAX_BYTES_DATA_SIZE.
            long size = payload.getType() == Payload.Type.BYTES ? payload.asBytes().length
                    : payload.asFile().asJavaFile().length();
            long done = 0;
            try {
                if (cancelled.remove(id)) {
                    update(id, PayloadTransferUpdate.Status.CANCELED, size, 0);
                } else if (payload.getType() == Payload.Type.BYTES) {
                    out.writeByte(BYTES);
                    out.writeLong(id);
                    out.writeInt((int) size);
                    out.write(payload.asBytes());
                    out.flush();
                    update(id, PayloadTransferUpdate.Status.SUCCESS, size, size);
                } else {
                    out.writeByte(FILE);
                    out.writeLong(id);
                    out.writeLong(size);
                    out.flush();
                    update(id, PayloadTransferUpdate.Status.IN_PROGRESS, size, 0);
                    try (InputStream file = new FileInputStream(payload.asFile().asJavaFile())) {
                        byte[] buffer = new byte[CHUNK_SIZE];
                        for (int n; (n = file.read(buffer)) > 0; ) {
                            if (closing) throw new IOException("disconnected");
                            if (cancelled.remove(id)) {
                                out.writeByte(CANCEL);
                                out.writeLong(id);
                                update(id, PayloadTransferUpdate.Status.CANCELED, size, done);
                                return;
                            }
                            out.writeByte(CHUNK);
                            out.writeLong(id);
                            out.writeInt(n);
                            out.write(buffer, 0, n);
                            out.flush();
                            done += n;
                            update(id, PayloadTransferUpdate.Status.IN_PROGRESS, size, done);
                        }
                    }
                    out.writeByte(END);
                    out.writeLong(id);
                    out.flush();
                    update(id, PayloadTransferUpdate.Status.SUCCESS, size, done);
                }
            } catch (IOException e) {
                update(id, PayloadTransferUpdate.Status.FAILURE, size, done);
                throw e;
            } finally {
                outgoing.remove(id);
                cancelled.remove(id);
            }
        });
    }

    /** Cancels a payload of this link that is still being sent or received. */
    void cancel(long id) {
        if (outgoing.contains(id)) cancelled.add(id);
        if (incoming.containsKey(id)) {
            cancelled.add(id);
            write(() -> {
                out.writeByte(CANCEL);
                out.writeLong(id);
            });
        }
    }

    private void write(Write w) {
        try {
            writer.execute(() -> {
                try {
                    w.run();
                    out.flush();
                } catch (IOException e) {
                    ConnectionsClient.closeQuietly(socket);
                }
            });
        } catch (RejectedExecutionException closed) {
            // the link is closed already
        }
    }

    private void received(Payload payload) {
        client.post(() -> {
            // Payloads that arrive before acceptConnection has supplied a callback are dropped
            // without notice.
            PayloadCallback callback = payloads;
            if (callback != null) callback.onPayloadReceived(remoteId, payload);
        });
    }

    private void update(long id, int status, long total, long done) {
        PayloadTransferUpdate u = new PayloadTransferUpdate(id, status, total, done);
        client.post(() -> {
            PayloadCallback callback = payloads;
            if (callback != null) callback.onPayloadTransferUpdate(remoteId, u);
        });
    }
}
