package com.inuker.bluetooth.adapter;

/**
 * Only the type of an unused field of LiveDataActivity; the alarms show as AlarmInfoView rows.
 */
public class AlarmListAdapter {
}
