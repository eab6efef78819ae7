/*
 * Tracks link health under one monitor: whether a route is up, whether a check is running after a
 * change, one outstanding ping, and retry backoff. route and retire bump epoch, set checking and
 * wake waiters; a ping sent while checking becomes a probe whose pong ends the check. Callers keep
 * revision() and later pass it to valid() to catch any change in between.
 */
package kr.beldanex.efg.assist.review;

final class NetworkState {
  private boolean available = true;
  private boolean checking;
  private boolean probe;
  private long changed;
  private long epoch;
  private long ping = -1L;
  private long lastPong;
  private long onlineSince = -1L;
  private int attempts;

  synchronized void online(long now) {
    onlineSince = now;
    lastPong = now;
    ping = -1L;
    checking = false;
    probe = false;
    epoch++;
  }

  synchronized void route(boolean up, long now) {
    available = up;
    checking = true;
    probe = false;
    changed = now;
    epoch++;
    notifyAll();
  }

  synchronized void retire() {
    epoch++;
    checking = true;
    probe = false;
    ping = -1L;
    notifyAll();
  }

  synchronized boolean available() {
    return available;
  }

  synchronized boolean open() {
    return available && !checking;
  }

  synchronized long revision() {
    return epoch;
  }

  synchronized boolean valid(long revision) {
    // False after any route, retire or online call since the revision was taken, or while a check
    // runs.
    return revision == epoch && open();
  }

  synchronized boolean ping(long now) {
    // Only one ping may be outstanding; pong or retire clears it.
    if (!available || ping >= 0L) return false;
    ping = now;
    probe = checking;
    return true;
  }

  synchronized long pending(long now) {
    return ping < 0L ? -1L : now - ping;
  }

  synchronized long pong(long now) {
    if (ping < 0L) return -1L;
    long sample = Math.max(0L, now - ping);
    lastPong = now;
    ping = -1L;
    // Only a pong to a ping started during the check counts as proof.
    if (available && probe) checking = false;
    probe = false;
    return sample;
  }

  synchronized boolean expired(long now) {
    // A check older than 6 s or no pong for 20 s both count as expired.
    return (checking && now - changed >= 6000L) || now - lastPong >= 20000L;
  }

  synchronized int retryDelay(long now) {
    // Staying online for at least a minute resets the attempts, so backoff restarts at 1 s.
    if (onlineSince >= 0L && now - onlineSince >= 60000L) attempts = 0;
    onlineSince = -1L;
    if (attempts >= 3) return -1;
    final int[] delays = new int[]{1000, 3000, 8000};
    // Delays go 1, 3, 8 seconds, then -1 once three attempts are used.
    return delays[attempts++];
  }

  synchronized int attempts() {
    return attempts;
  }
}
