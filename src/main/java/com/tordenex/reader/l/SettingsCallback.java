/*
 * Receives saved settings as a JSON string, and notice that the popup closed.
 */
package com.tordenex.reader.l;

import f.a.a.a.b.c_2;

public interface SettingsCallback extends c_2 {

    public void onSettingsSaved(String settings);

    public void onSettingsClosed();

}
