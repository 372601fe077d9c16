package com.pelrera.app;

import android.widget.EditText;

import org.json.JSONObject;

/**
 * PayloadBuilder for buyMore. Because the EditText is captured, its text can be read when build()
 * runs, not when this object is created.
 */
public final class MainActivity$$ExternalSyntheticLambda672 implements MainActivity.PayloadBuilder {
    public MainActivity$$ExternalSyntheticLambda672(MainActivity activity,EditText text,long l,String s) { this.f$0=activity; this.f$1=text; this.f$2=l; this.f$3=s; }
    @Override public final JSONObject build() { return this.f$0._lambda$buyMore$455$com_pelrera_app_MainActivity(this.f$1,this.f$2,this.f$3); }
    public final MainActivity f$0;
    public final EditText f$1;
    public final long f$2;
    public final String f$3;
}
