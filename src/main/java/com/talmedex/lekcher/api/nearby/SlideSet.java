/*
 * Keeps a presentation's resources in a synchronized map sorted by integer position, together with
 * a page count and an optional Slide state. Positions are keys, not list indexes: add appends
 * after the highest key, put and addFirst write a given key, and removals can leave gaps.
 */
package com.talmedex.lekcher.api.nearby;

import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class SlideSet {
	private final Presentation presentation;
	private final SortedMap<Integer, ResourceUrn> items;
	private int pageCount;
	private @Nullable Slide state;

	public SlideSet(Presentation presentation, int pageCount, @Nullable Slide state) {
		this.presentation = presentation;
		this.pageCount = pageCount;
		this.state = state;
		this.items = Collections.synchronizedSortedMap(new TreeMap<Integer,ResourceUrn>());
	}

	/**
	 * Returns the removed item's place in key order, not its key. With keys 0, 2 and 5, removing
	 * the item at key 5 returns 2, and -1 means no resource had the id.
	 */
	private int removeById(long resourceId) {
		int n;
		int idx = -1, i = 0;
		for (Map.Entry<Integer, ResourceUrn> e : items.entrySet()) {
			if (e.getValue().getResourceId() == resourceId) {
				idx = e.getKey();
				break;
			}
			++i;
		}
		if (idx > -1) {
			items.remove(idx);
			n = i;
		} else n = -1;
		return n;
	}

	/**
	 * Uses the key after the last one, so after a removal no existing item is overwritten.
	 */
	int add(ResourceUrn resource) {
		if(resource==null) return -1;
		// An empty set gives key 0, and keys 0 and 3 give 4.
		int key = getLastIndex() + 1;
		items.put(key, resource);
		return key;
	}

	void put(int position, ResourceUrn resource) {
		if(resource==null) return;
		items.put(position, resource);
	}

	public int getPageCount() {
		return pageCount;
	}

	public Presentation getPresentation() {
		return presentation;
	}

	public @Nullable Slide getState() {
		return state;
	}

	ResourceUrn findById(long id) {
		ResourceUrn result = null;
		for (ResourceUrn resource : this.items.values()) {
			if (resource.getResourceId() == id) {
				result = resource;
				break;
			}
		}
		return result;
	}

	public Collection<ResourceUrn> getItems() {
		return items.values();
	}

	int getLastIndex() {
		return items.isEmpty() ? -1 : items.lastKey();
	}

	public ResourceUrn first() {
		// Looks up key 0 only, so a set whose key 0 was removed returns null even if other items
		// remain.
		return items.isEmpty() ? null : items.get(0);
	}

	int removeItem(ResourceUrn item) {
		return this.removeById(item.getResourceId());
	}

	protected void setState(@Nullable Slide state) {
		this.state = state;
	}

	void addFirst(ResourceUrn urn) {
		// Overwrites any item already at key 0.
		items.put(0, urn);
	}
}
