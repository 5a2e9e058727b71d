package com.yohomobile.yohovpn.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import k3.Platform;

/** The app's VPN service; libbox's platform interface runs on it. */
public class YohoVpnService extends VpnService {
  /** The service whose tun is established. */
  public static YohoVpnService active;

  /** The established tun, kept open while libbox uses its fd. */
  public ParcelFileDescriptor tun;

  @Override
  public void onCreate() {
    super.onCreate();
    // Sets Platform's connectivity manager, which reportDefaultInterface reads once a listener is
    // registered.
    Platform.monitorDefaultNetwork(this);
  }
}
