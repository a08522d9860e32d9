/*
 * Ignores any response. On failure it only queues itself for retry.
 */
package com.dranenix;

public final class SilentCallback extends AsyncRequest {
  @Override
  public final void sendRequest(String response) {
  }

  @Override
  public final void handleFailure() {
    this.queueRetryable();
  }
}
