package com.dranenix;

import java.util.TimerTask;

/**
 * Sends the next queued change (AsyncRequest) on each tick of the retry timer.
 */
final class RetryTimerTask extends TimerTask {
	private AsyncRequest owner;

	RetryTimerTask(AsyncRequest owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		AsyncRequest.sendNext();
	}
}
