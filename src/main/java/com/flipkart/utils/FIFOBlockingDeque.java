package com.flipkart.utils;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Despite the name, offer pushes at the head and workers take from the head, so the newest task
 * runs first.
 */
public class FIFOBlockingDeque<T> extends LinkedBlockingDeque<T> {

	private static final long serialVersionUID = 4L;

	/**
	 * 
	 * Inserts the element at the head of the deque.
	 * 
	 * @param t
	 * @return if successful then true
	 * 
	 */

	@Override
	public boolean offer(T t) {
		return super.offerFirst(t);
	}

	/**
	 * Removes and returns the element at the head of the deque.
	 * 
	 */

	@Override
	public T remove() {
		return super.removeFirst();
	}
}
