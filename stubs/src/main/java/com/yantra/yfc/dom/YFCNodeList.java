package com.yantra.yfc.dom;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host platform's typed node list.
 */
public class YFCNodeList<T> implements Iterable<T> {

	private final List<T> items;

	YFCNodeList(List<T> items) {
		this.items = items;
	}

	public int getLength() {
		return items.size();
	}

	public T item(int index) {
		return items.get(index);
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}
}
