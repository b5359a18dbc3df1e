/*
 * Keeps a deque of pending events and hands out immutable snapshots for submission. After a batch
 * is submitted, exactly those event instances are removed, so events added in the meantime stay
 * queued.
 */
package com.sx.sporeaimod;

import java.util.Deque;
import java.util.List;

final class PendingEventBatchRules {
	private static final int FALLBACK_MAX = 30;
	private PendingEventBatchRules() {}

	static <T> void enqueue(Deque<T> queue, T event, boolean aiEnabled) {
		queue.addLast(event);
		// Only when AI is disabled is the queue cut down to the newest 30 events, oldest first;
		// while AI is enabled it grows without a bound here.
		if (!aiEnabled) while (queue.size() > FALLBACK_MAX) queue.removeFirst();
	}

	static <T> List<T> snapshot(Deque<T> queue) { return List.copyOf(queue); }

	/**
	 * Events are matched by identity, not equals, so an equal but distinct event enqueued later
	 * survives. The head check is a fast path for the usual in-order case, and otherwise the first
	 * matching instance found by a scan is removed.
	 */
	static <T> void consume(Deque<T> queue, List<T> submitted) {
		if (queue == null || submitted == null || submitted.isEmpty()) return;
		for (T event : submitted) {
			if (queue.peekFirst() == event) {
				queue.removeFirst();
				continue;
			}
			for (var iterator = queue.iterator(); iterator.hasNext();) {
				if (iterator.next() == event) {
					iterator.remove();
					break;
				}
			}
		}
	}
}
