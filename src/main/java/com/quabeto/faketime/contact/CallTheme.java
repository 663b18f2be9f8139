package com.quabeto.faketime.contact;

import java.io.Serializable;

/**
 * One call theme, built by MainApplication.loadThemes from the app_theme arrays read at the same
 * index. It travels with the call screens' intents, hence Serializable.
 */
public class CallTheme implements Serializable {
    public String name;
    public int voiceLayout;
    public int videoLayout;
    public int oncallVoiceLayout;
    public int oncallVideoLayout;
    public int buttonDrawable;
    public int ringtone;
}
