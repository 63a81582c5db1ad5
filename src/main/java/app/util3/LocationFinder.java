/*
 * Gets a single location fix. requestLocation registers one listener with each enabled GPS and
 * network provider and schedules a 10-second timeout on the main looper. Whichever comes first, an
 * update or the timeout, wins the compareAndSet on resolved, removes the listener and calls the
 * callback. resolved is never reset, so an instance answers only its first request, and later
 * requests on it get no callback.
 */
package app.util3;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import app.logging.Logger;

/**
 * 位置获取工具类
 */
public class LocationFinder {
    public LocationManager locationManager;
    public LocationListener listener;
    public final AtomicBoolean resolved = new AtomicBoolean(false);

    public LocationFinder(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * Clearing listener after removal makes a later timeout or update, which both check listener
     * first, skip their work.
     */
    public final void removeLocationUpdates() {
        if (locationManager != null && listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
    }

    public void requestLocation(LocationCallback callback) {
        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                // The listener check skips the timeout when a fix has already cleared the
                // listener. The compareAndSet still ensures only one of the two paths reports.
                if (listener != null && resolved.compareAndSet(false, true)) {
                    Logger.info("LocationUtil", "onLocationChanged: 获取失败，超时 " + android.os.Process.myPid());
                    // 停止位置更新
                    removeLocationUpdates();
                    // 超时回调
                    callback.onError("Timeout: No location update within 10000ms");
                }
            }
        };


        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (listener != null && resolved.compareAndSet(false, true)) {
                    removeLocationUpdates();
                    Logger.info("LocationUtil", "onLocationChanged:获取成功 " + android.os.Process.myPid());    
                    callback.onLocation(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // 请求位置更新
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Asks for updates every 3000 ms with no minimum distance. This overload delivers on
            // the calling thread's Looper, so it must be called from a thread that has one.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, listener);
        }
        // If neither provider is enabled, nothing is registered and the caller hears back only
        // through the timeout's onError.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, listener);
        }

        // 设置定位超时
        new Handler(Looper.getMainLooper()).postDelayed(timeoutTask, 10000); // 10秒超时
    }

    public interface LocationCallback {
        void onLocation(Location location);
        void onError(String message);
    }
}
