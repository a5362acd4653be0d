/*
 * Lists the three states a VPN connection can report.
 */
package com.dravefen.connect.vpn;

public enum VpnStatus { DISCONNECTED, CONNECTING, CONNECTED }
