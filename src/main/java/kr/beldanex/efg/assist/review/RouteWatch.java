/*
 * Reports default-network changes to a consumer as true (route available) or false (route lost).
 * begin registers on the main looper and seeds a DefaultPath with the current network; the
 * callbacks report a change only when that path says the default route changed. end unregisters,
 * and calls to either are ignored when already in that state.
 */
package kr.beldanex.efg.assist.review;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/** Reports changes of the platform default network. */
final class RouteWatch extends ConnectivityManager.NetworkCallback {
    private final ConnectivityManager manager;
    private final Consumer<Boolean> changed;
    private final DefaultPath<Network> path = new DefaultPath<>();
    /**
     * Guards against double registration and ignores callbacks arriving after end.
     */
    private boolean listening;

    RouteWatch(Context context, Consumer<Boolean> changed) {
        manager = context.getSystemService(ConnectivityManager.class);
        this.changed = changed;
    }

    void begin() {
        if (manager == null || listening) return;
        try {
            manager.registerDefaultNetworkCallback(this, new Handler(Looper.getMainLooper()));
            listening = true;
            Network active = manager.getActiveNetwork();
            // Only report a lost route here; availability is reported by the callback.
            if (active == null) changed.accept(false);
            else path.available(active);
        } catch (RuntimeException ignored) {
            // Registration can fail; stop listening.
            end();
        }
    }

    @Override public void onAvailable(Network network) {
        if (listening && path.available(network)) changed.accept(true);
    }

    @Override public void onLost(Network network) {
        if (listening && path.lost(network)) changed.accept(false);
    }

    void end() {
        if (!listening) return;
        listening = false;
        // Failures are ignored; listening is already false, so begin can register again.
        try { manager.unregisterNetworkCallback(this); } catch (RuntimeException ignored) {}
    }
}
