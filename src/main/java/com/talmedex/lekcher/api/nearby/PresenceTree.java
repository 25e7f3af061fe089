/*
 * Tracks nearby endpoints as a two-level tree: presenters keyed by session name, each holding the
 * ids of its file-server children, plus a parking set for file servers whose presenter is not yet
 * known. addEndpoint types a raw id and name and passes the endpoint to register, which settles
 * clashes by device and by name, links or parks file servers, and links parked ones once their
 * presenter arrives. Each registration and removal is logged as a text tree.
 */
package com.talmedex.lekcher.api.nearby;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PresenceTree {

    /**
     * Guards changes to the maps; synchronized is reentrant, so register can call itself for
     * orphans while it holds the lock.
     */
    private final Object lock = new Object();
    /**
     * Session name to the id of the presenter endpoint that currently holds that name.
     */
    private HashMap<String, String> sessionIds = new HashMap();
    /**
     * Every known endpoint by id, presenters and file servers alike, including LOST ones that are
     * only marked.
     */
    private HashMap<String, Endpoint> endpoints = new HashMap();
    /**
     * File servers whose label matched no stored endpoint id when they registered.
     */
    private HashSet<Endpoint> orphans = new HashSet();
    /**
     * Device id to the presenter name last accepted for that device, so each device keeps one
     * presenter name.
     */
    private HashMap<Integer, String> presenterByKey = new HashMap();

    /**
     * Drops each child id of the presenter from the endpoint map, then empties its child set; the
     * presenter's own entry stays.
     */
    private void removeFiles(Endpoint sl) {
        Set<String> children = sl.getChildIds();

        String endpointId;
        for (Iterator i = children.iterator(); i.hasNext(); this.endpoints.remove(endpointId)) {
            endpointId = (String) i.next();
        }

        sl.getChildIds().clear();
    }

    /**
     * Writes each session with its presenter and the children still stored, then a list of all
     * endpoints numbered from 0, to the debug log; child ids that are no longer in the map are
     * skipped.
     */
    private void dumpTree() {
        StringBuilder sb = new StringBuilder();
        sb.append("...");
        sb.append("\n");
        sb.append("\n");
        sb.append("PRESENCE TREE");
        sb.append("\n");
        sb.append(" |");
        sb.append("\n");
        Iterator entries = this.sessionIds.entrySet().iterator();

        String key;
        while (entries.hasNext()) {
            Map.Entry kvp = (Map.Entry) entries.next();
            key = (String) kvp.getValue();
            Endpoint presenter = this.endpoints.get(key);
            sb.append(" ├──SESSION_ID:" + kvp.getKey());
            sb.append("\n");
            sb.append(" |  |");
            sb.append("\n");
            sb.append(" |  └─PRESENTER:" + presenter.toString());
            sb.append("\n");
            Iterator childIterator = presenter.getChildIds().iterator();

            while (childIterator.hasNext()) {
                String fsi = (String) childIterator.next();
                Endpoint fs = this.endpoints.get(fsi);
                if (fs != null) {
                    sb.append(" |  |  |");
                    sb.append("\n");
                    sb.append(" |  |  └─FILE_SERVER:" + fs.toString());
                    sb.append("\n");
                }
            }

            sb.append(" |  |");
            sb.append("\n");
        }

        sb.append("\n");
        sb.append("----------------------------------------");
        sb.append("\n");
        sb.append("All Endpoints");
        sb.append("\n");
        Collection<Endpoint> all = this.endpoints.values();
        int i = 0;

        for (Iterator iterator = all.iterator(); iterator.hasNext(); ++i) {
            Endpoint e = (Endpoint) iterator.next();
            key = e.describe();
            sb.append(i + ") -> " + key);
            sb.append("\n");
        }

        sb.append("...");
        sb.append("\n");
        Log.d("NearbyPresence", sb.toString());
    }

    /**
     * An endpoint name starting with "#fs" marks a file server; every other name is a presenter.
     */
    private Endpoint.EndpointType typeOf(String endpointName) {
        return endpointName.startsWith("#fs") ? Endpoint.EndpointType.FILE_SERVER : Endpoint.EndpointType.PRESENTER;
    }

    /**
     * Adds one endpoint and reports the outcome. A presenter goes through the device and name
     * clash checks below, and then parked file servers are retried. A file server is always stored
     * and marked DISCOVERED, but it only becomes a child when it is accepted.
     */
    @NonNull
    private PresenceTree.RegisterResult register(Endpoint adapter, Endpoint endpoint) {
        synchronized (this.lock) {

            PresenceTree.RegisterResult res = new PresenceTree.RegisterResult();
            // A non-presenter whose name differs from the adapter's is turned away: accepted stays
            // false, endpoint stays null and nothing is stored. A null adapter skips this check.
            if (endpoint.getType() != Endpoint.EndpointType.PRESENTER && adapter != null && !endpoint.getName().equals(adapter.getName())) {
                return res;
            }

            if (endpoint.getType() == Endpoint.EndpointType.PRESENTER) {
                String previous = this.presenterByKey.get(endpoint.getDeviceId());
                if (previous != null && !previous.equals(endpoint.getName())) {
                    // The lexically greater name wins on one device. With "A1" stored and "B2"
                    // new, "A1".compareTo("B2") < 0, so A1 is dropped; with "C" stored and "B"
                    // new, the new one is rejected.
                    boolean dropPresenter = previous.compareTo(endpoint.getName()) < 0;

                    if (!dropPresenter) {
                        res.accepted = false;
                        return res;
                    }

                    // The losing name's session mapping goes and its endpoint is reported in
                    // dropped; its entry in the endpoint map is left in place.
                    String droppedEndpointId = this.sessionIds.remove(previous);
                    Endpoint droppedEndpoint = this.endpoints.get(droppedEndpointId);
                    if (droppedEndpoint != null) {
                        res.dropped.add(droppedEndpoint);
                    }
                }

                // If the name is already registered, a different id means a new endpoint took it
                // over, so the old one's file servers are discarded. The same id means it was
                // found again, so the stored object keeps its children and is used in place of the
                // new one.
                String existingId = this.sessionIds.get(endpoint.getName());
                if (existingId != null) {
                    Endpoint existing = this.endpoints.get(existingId);
                    if (existing != null) {
                        if (!existingId.equals(endpoint.getId())) {
                            this.removeFiles(existing);
                        }
                        else {
                            endpoint = existing;
                        }
                    }
                }

                // These writes make the endpoint current for its name and device, and revive it if
                // it had been marked LOST.
                this.sessionIds.put(endpoint.getName(), endpoint.getId());
                this.presenterByKey.put(endpoint.getDeviceId(), endpoint.getName());
                endpoint.setStatus(Endpoint.EndpointStatus.DISCOVERED);
                this.endpoints.put(endpoint.getId(), endpoint);

                Endpoint orphan;
                // Re-registers every orphan whose presenter is now known. Orphans still without a
                // matching presenter stay parked until their own presenter appears.
                for (Iterator iterator = this.orphans.iterator(); iterator.hasNext(); ) {
                    orphan = (Endpoint) iterator.next();
                    if (this.endpoints.containsKey(orphan.getLabel())) {
                        iterator.remove();
                        this.register(adapter, orphan);
                    }
                }
            }
            else {
                // The label is used as a key into the endpoint map, so a file server's label must
                // equal its presenter's endpoint id; it is linked only if their names also match.
                String l = endpoint.getLabel();
                Endpoint sl = this.endpoints.get(l);
                if (sl != null) {
                    if (sl.getName().equals(endpoint.getName())) {
                        sl.addChild(endpoint);
                    }
                }
                else {
                    // The endpoint is parked but is still stored below, so a lookup by id finds it
                    // before it is linked.
                    this.orphans.add(endpoint);
                }

                endpoint.setStatus(Endpoint.EndpointStatus.DISCOVERED);
                this.endpoints.put(endpoint.getId(), endpoint);
            }

            this.dumpTree();
            res.accepted = true;
            res.endpoint = endpoint;
            return res;
        }
    }

    public void clear() {
        this.endpoints.clear();
        this.sessionIds.clear();
        this.orphans.clear();
        this.presenterByKey.clear();
    }

    Endpoint getEndpoint(String endpointId) {
        synchronized (this.lock) {
            return this.endpoints.get(endpointId);
        }
    }

    /**
     * With DiscoveryManager.enabled, or when the stored endpoint is not a presenter, the list
     * holds only the lookup result for that id. Otherwise it holds the presenter's stored children
     * that are DISCOVERED, with the presenter added last when debug is set or no child qualifies;
     * for example, with two children of which one is LOST, the result is [child] without debug and
     * [child, presenter] with it.
     */
    List<Endpoint> getConnections(Endpoint endpoint, boolean debug) {
        Endpoint presenter = this.endpoints.get(endpoint.getId());
        if (DiscoveryManager.enabled) {
            return Collections.singletonList(presenter);
        }
        else if (presenter != null && presenter.isPresenter()) {
            Set<String> peers = presenter.getChildIds();
            List<Endpoint> result = new ArrayList(peers.size() + 1);
            Collections.sort(result, (a, b) -> {
                return -a.getUpdatedAt().compareTo(b.getUpdatedAt());
            });

            for (String childId : peers) {
                if (this.endpoints.containsKey(childId)) {
                    Endpoint child = this.endpoints.get(childId);
                    if (child.isDiscovered()) {
                        result.add(child);
                    }
                }
            }

            if (debug || result.isEmpty()) {
                result.add(presenter);
            }

            return result;
        }
        else {
            return Collections.singletonList(presenter);
        }
    }

    /**
     * With DiscoveryManager.enabled, only a presenter whose name still has a session counts.
     * Otherwise an endpoint counts when its id is a registered presenter id or is among that
     * presenter's child ids; the match is by id, not by object.
     */
    boolean hasConnection(@NonNull Endpoint endpoint) {
        if (DiscoveryManager.enabled) {
            return endpoint.isPresenter() && this.sessionIds.containsKey(endpoint.getName());
        }
        else {
            for (String p : this.sessionIds.values()) {
                if (endpoint.getId().equals(p)) {
                    return true;
                }

                for (String childId : this.endpoints.get(p).getChildIds()) {
                    if (childId.equals(endpoint.getId())) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * The inner do-while skips endpoints of other types; discoveredOnly also drops those that are
     * not DISCOVERED. The order follows the map's iteration.
     */
    List<Endpoint> listByType(Endpoint.EndpointType type, boolean discoveredOnly) {
        List<Endpoint> items = new ArrayList();
        Iterator iterator = this.endpoints.values().iterator();

        while (true) {
            Endpoint e;
            do {
                if (!iterator.hasNext()) {
                    return items;
                }

                e = (Endpoint) iterator.next();
            } while (e.getType() != type);

            if (!discoveredOnly || discoveredOnly && e.isDiscovered()) {
                items.add(e);
            }
        }
    }

    /**
     * Callers must check accepted, since a rejected endpoint is not stored and the result's
     * endpoint is then null.
     */
    @Nullable
    PresenceTree.RegisterResult addEndpoint(Endpoint adapter, String endpointId, String endpointName) {
        Endpoint.EndpointType type = this.typeOf(endpointName);
        Endpoint endpoint = new Endpoint(endpointId, endpointName, type);
        return this.register(adapter, endpoint);
    }

    /**
     * Only the status changes; ids, sessions and child links remain, so a later register can
     * revive an endpoint.
     */
    void markAllLost() {
        synchronized (this.lock) {
            Iterator iterator = this.endpoints.values().iterator();

            while (iterator.hasNext()) {
                Endpoint e = (Endpoint) iterator.next();
                e.setStatus(Endpoint.EndpointStatus.LOST);
            }

        }
    }

    /**
     * Returns null for an unknown id. When DiscoveryManager.debugLogging is set, the endpoint is
     * deleted, and a presenter also loses its session and its file servers; otherwise it is only
     * marked LOST.
     */
    Endpoint removeEndpoint(String endpointId) {
        synchronized (this.lock) {
            Endpoint endpoint = this.endpoints.get(endpointId);
            if (endpoint == null) {
                return null;
            }

            if (DiscoveryManager.debugLogging) {
                if (endpoint.isPresenter()) {
                    this.sessionIds.remove(endpoint.getName());
                    this.removeFiles(endpoint);
                }

                this.endpoints.remove(endpoint.getId());
            }
            else {
                endpoint.setStatus(Endpoint.EndpointStatus.LOST);
            }

            this.dumpTree();
            return endpoint;
        }
    }

    /**
     * endpoint is the stored object, which is the earlier one when a presenter is found again;
     * dropped collects presenters pushed out on the same device.
     */
    public static class RegisterResult {

        public Endpoint endpoint;
        public boolean replaced;
        public boolean accepted;
        public HashSet<Endpoint> dropped = new HashSet();
        public PresentationException error;
    }
}
