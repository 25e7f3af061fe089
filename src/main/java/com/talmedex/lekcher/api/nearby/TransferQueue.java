/*
 * Urns enter through addEntry or addEntries into an ordered, de-duplicated pending set. Every 200
 * ms the worker moves as many as there are free slots into activeEntries and executes the task
 * that the subclass's EntryFactory builds for each. A task leaves activeEntries either through
 * deliverEntry, which hands the data to TransferListener.createTransfer and counts it finished, or
 * through retryEntry, which requeues it until maxAttempts is reached and otherwise shuts the queue
 * down with an error. Subclasses drive both paths through deliverEntry and retryEntryById.
 */
package com.talmedex.lekcher.api.nearby;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SimpleArrayMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Runs transfers for queued resource urns on a polling worker thread. At most maxConcurrent entries
 * are active at once, keyed by urn.
 */
public abstract class TransferQueue {

    /**
     * pendingQueue, activeEntries and pendingCount are read and changed under this lock.
     */
    private final Object lock = new Object();
    private final NearbyEngine transport;
    private final SimpleArrayMap<String, QueueTask> activeEntries = new SimpleArrayMap<>();
    /**
     * Package-visible so subclasses can call it directly; it stays null until setListener is
     * called, so callers check it.
     */
    TransferListener listener;
    /**
     * A LinkedHashSet keeps insertion order and, through QueueItem.equals, drops a second item
     * with the same urn.
     */
    private LinkedHashSet<QueueItem> pendingQueue = new LinkedHashSet<>();
    /**
     * Starts at 1; advanceConcurrency raises it to at most 3, and shutdown does not lower it.
     */
    private int maxConcurrent = 1;
    /**
     * Counts urns added and not yet delivered. Retries go through enqueue and leave it unchanged,
     * because the item was counted when it was first added.
     */
    private int pendingCount;
    /**
     * Counts advanceConcurrency calls; every third call raises maxConcurrent.
     */
    private int tickCount;
    private boolean stopped;
    private int maxAttempts;
    private final WorkerThread worker;

    TransferQueue(NearbyEngine transport) {
        this(transport,30000);
    }
    /**
     * The worker starts here, and createEntryFactory is called before any subclass field
     * initialisers have run.
     */
    TransferQueue(NearbyEngine transport,int maxAttempts) {
        this.transport = transport;
        this.maxAttempts = maxAttempts;
        worker = new WorkerThread(createEntryFactory());
        worker.start();
    }

    private class WorkerThread extends Thread {
        private EntryFactory factory;

        private boolean running;

        WorkerThread(EntryFactory factory) {
            this.factory = factory;
        }

        void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            running = true;
            while (running) {
                // The queue and the active entries are read and changed under the lock, as the
                // other threads do; a task is executed outside it.
                int free = 0;
                synchronized (lock) {
                    // While fewer entries are active than the concurrency limit, start pending ones.
                    if (activeEntries.size() < maxConcurrent) {
                        // Example: with a limit of 3, one active entry and five pending, free =
                        // min(5, 3 - 1) = 2.
                        free = Math.min(pendingQueue.size(), maxConcurrent - activeEntries.size());
                    }
                }
                for (int i = 0; i < free; i++) {
                    QueueItem next;
                    synchronized (lock) {
                        Iterator<QueueItem> iterator = pendingQueue.iterator();
                        // A shutdown may have emptied the queue since free was counted.
                        if (!iterator.hasNext()) {
                            break;
                        }
                        next = iterator.next();
                        iterator.remove();
                    }
                    // The task is built outside the lock; the item has already left the pending
                    // set.
                    QueueTask task = factory.createEntry(TransferQueue.this, next);
                    // If shutdown happened meanwhile, the worker exits and the item it took is
                    // dropped.
                    if (stopped) {
                        return;
                    }
                    synchronized (lock) {
                        activeEntries.put(next.urn, task);
                    }
                    // execute runs on the worker thread, so a long execute delays the next poll.
                    task.execute();
                }
                try {
                    // Sets the polling interval. An interrupt is only printed and the loop
                    // continues.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Identity is the urn alone. Retry count, offset and chunk size are mutable state that
     * equals ignores.
     */
    public static class QueueItem {
        Endpoint endpoint;
        public final String urn;
        final boolean attachment;

        QueueItem(@NonNull String urn, boolean attachment) {
            this.urn = urn;
            this.attachment = attachment;
        }

        public static QueueItem create(@NonNull String urn, boolean attachment) {
            return new QueueItem(urn, attachment);
        }

        /**
         * retryEntry increments retryCount and resets lastOffset to 0; chunkSize defaults to
         * 102400 bytes.
         */
        int retryCount;
        int lastOffset;
        int chunkSize = 1024 * 100;



        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // The class check is exact, so an instance of a subclass never equals a QueueItem.
            if (QueueItem.class != obj.getClass()) {
                return false;
            }

            QueueItem other = (QueueItem) obj;
            return this.urn.equals(other.urn);
        }

        @Override
        public int hashCode() {
            return this.urn.hashCode();
        }

    }

    /**
     * createTransfer gets either a file or a byte array, with the other null, and its result is
     * what deliverEntry returns.
     */
    public interface TransferListener {
        void onError(int error);

        void onFinished();

        void onRetry(QueueItem item, int retryCount);

        void onQueueEmpty(TransferQueue queue);

        @Nullable
        ResourceUrn createTransfer(String endpointId, String resourceUrn, File file, byte[] data,boolean attachment);

        void onProgress(long progress, long total);
    }

    /**
     * Runs once per delivered entry; when the count reaches zero, onQueueEmpty is called while the
     * lock is still held.
     */
    private void onEntryFinished() {
        synchronized (lock) {
            if (--pendingCount == 0) {
                if (listener != null) {
                    listener.onQueueEmpty(this);
                }
            }
        }
    }

    private void notifyQueueChanged() {
    }

    /**
     * Used for retries. If an item with the same urn is already pending, the set stays unchanged.
     */
    private void enqueue(QueueItem item) {
        synchronized (lock) {
            pendingQueue.add(item);
        }
        notifyQueueChanged();
    }

    /**
     * Adding an id that is already pending leaves pendingCount as it is, since the set keeps only
     * one item.
     */
    void addEntry(String urn, boolean attachment) {
        synchronized (lock) {
            if (pendingQueue.add(QueueItem.create(urn, attachment))) {
                pendingCount++;
            }
        }
        notifyQueueChanged();
    }

    /**
     * Each ValueHolder's value is used as the urn, and every item shares the one attachment flag;
     * duplicates are skipped as in addEntry.
     */
    public void addEntries(List<ValueHolder> newQueue, boolean attachment) {
        synchronized (lock) {

            for (ValueHolder item : newQueue) {
                if (pendingQueue.add(QueueItem.create(item.value, attachment))) {
                    pendingCount++;
                }
            }
        }
        notifyQueueChanged();
    }

    /**
     * stopped is set before the lock is taken, so a worker that is building a task sees it and
     * exits. Each active task gets prepare before the map is cleared, and the listener is not
     * told. Nothing in this class sets stopped back to false.
     */
    public void shutdown() {
        this.stopped = true;
        synchronized (lock) {
            pendingQueue.clear();
            pendingCount = 0;
            tickCount = 0;
            worker.setRunning(false);
            for (int i = 0; i < activeEntries.size(); i++) {
                QueueTask task = activeEntries.get(activeEntries.keyAt(i));
                if(task != null) {
                    task.prepare();
                }
            }
            activeEntries.clear();
        }
    }

    interface EntryFactory {
        QueueTask createEntry(TransferQueue queue, QueueItem item);
    }

    /**
     * The worker calls execute, shutdown calls prepare, and deliverEntry calls cleanup when it
     * removes the task.
     */
    abstract static class QueueTask {

        private final TransferQueue owner;
        private final QueueItem item;

        QueueTask(TransferQueue owner, QueueItem item) {
            this.item = item;
            this.owner = owner;
        }

        public void prepare() {

        }


        public abstract void execute();

        QueueItem getItem() {
            return item;
        }

        TransferQueue getOwner() {
            return owner;
        }

        public void cleanup() {

        }
    }

    public abstract EntryFactory createEntryFactory();

    /**
     * Example: the third call raises the limit to 2 and the sixth to 3; after that it stays at 3.
     */
    void advanceConcurrency() {
        if (maxConcurrent < 3) {
            if (++tickCount % 3 == 0) {
                maxConcurrent++;
            }
        }
    }

    void onTransportError(String s) {
        transport.log(s);
    }

    public NearbyEngine getTransport() {
        return transport;
    }

    QueueTask getActiveEntry(String urn) {
        synchronized (lock) {
            return activeEntries.get(urn);
        }
    }

    /**
     * The item leaves activeEntries and goes back into the pending set while retryCount stays
     * below maxAttempts. Example: with maxAttempts 3, the first two retries requeue the item, and
     * the third shuts the queue down and reports error 101. A null item takes the shutdown branch
     * directly.
     */
    void retryEntry(@Nullable QueueItem item){
        if(item!=null) {
            item.retryCount++;
            item.lastOffset=0;
            synchronized (lock) {
                activeEntries.remove(item.urn);
            }
        }
        if (item!=null && item.retryCount < maxAttempts) {
            enqueue(item);
            if (listener != null) {
                listener.onRetry(item, item.retryCount);
            }
        } else {
            shutdown();
            if (listener != null) {
                listener.onError(101);
            }
        }
    }

    /**
     * Does nothing for a urn with no active task, such as one already delivered or not yet
     * started.
     */
    void retryEntryById(@Nullable String urn) {
        QueueTask task = getActiveEntry(urn);
        if (task != null) {
            retryEntry(task.getItem());
        }
    }



    /**
     * Returns null without counting anything when the urn is not active. Otherwise the task is
     * removed and cleaned up first, so an IOException while reading the stream leaves the entry
     * neither active nor counted as finished. onEntryFinished runs even when no listener is set.
     */
    @Nullable
    ResourceUrn deliverEntry(@NonNull String endpointId, @NonNull String urn, File file, InputStream inputStream, boolean attachment) throws IOException {

        QueueTask next = getActiveEntry(urn);
        if (next == null) {
            return null;
        }
        synchronized (lock) {
            activeEntries.remove(urn).cleanup();
        }

        QueueItem item = next.getItem();

        ResourceUrn resourceUrn = null;
        if (listener != null) {
            if (file != null) {
                resourceUrn = listener.createTransfer(endpointId,item.urn, file, null,attachment);
            }
            else {
                // The whole stream is read into memory before createTransfer is called.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                common.core.io.util.StreamUtils.copy(inputStream, baos);
                resourceUrn = listener.createTransfer(endpointId,item.urn, null, baos.toByteArray(),attachment);
            }
        }
        onEntryFinished();
        return resourceUrn;
    }

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }
}
