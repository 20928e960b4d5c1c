package ru.norvolin.medi.prod.data.constants;

/**
 * Which mobile services the device offers.
 */
public enum DeviceServiceEnum {
    HAS_GOOGLE_SERVICES,
    HAS_GOOGLE_AND_HMS_SERVICES,
    HAS_NOTHING
}
