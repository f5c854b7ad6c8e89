package in.dorsanex.effortplus.x3;

import com.google.android.gms.common.api.l;

/**
 * Combines three Play services api interfaces with one extra onReady callback.
 */
public interface ApiClientCallbacks extends com.google.android.gms.common.api.f_2.b_2,
    com.google.android.gms.common.api.f_2.c_2, l {
  void onReady();
}
