package com.qihoo.kidwatch.logger;

import java.util.LinkedList;

/**
 * Bounded FIFO for messages that wait while no logger service is bound. When the bound is reached
 * the oldest entry is dropped, so the newest wait. Callers' threads offer while the manager's
 * handler thread polls, so every method is synchronized.
 */
public class LinkedListCache<T> {

	private final LinkedList<T> mList = new LinkedList<T>();
	private final int mMaxSize;

	public LinkedListCache(int maxSize) {
		mMaxSize = maxSize;
	}

	public synchronized void offer(T item) {
		if (mList.size() >= mMaxSize) {
			mList.poll();
		}
		mList.offer(item);
	}

	public synchronized T poll() {
		return mList.poll();
	}

	public synchronized boolean isEmpty() {
		return mList.isEmpty();
	}

	public synchronized void clear() {
		mList.clear();
	}
}
