/*
 * Combines Google API client connection callbacks, connection-failure handling and a result
 * callback, and adds onReady.
 */
package in.dorsanex.effortplus.x3;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

public interface ApiClientCallbacks extends GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, ResultCallback {
  void onReady();
}
