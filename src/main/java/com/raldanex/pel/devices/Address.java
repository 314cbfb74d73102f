package com.raldanex.pel.devices;

/**
 * An identifier for a network device. This is used to distinguish reachable devices.
 */
public interface Address {}
