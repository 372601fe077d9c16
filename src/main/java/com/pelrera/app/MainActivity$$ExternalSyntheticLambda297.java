package com.pelrera.app;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable for showUnionDirectory. The long[] and JSONObject[] are shared by reference, so run()
 * sees their contents when it executes, not when this object was built.
 */
public final class MainActivity$$ExternalSyntheticLambda297 implements Runnable {
    public MainActivity$$ExternalSyntheticLambda297(MainActivity activity,long[] ls,AlertDialog dialog,long l,String s,TextView view,JSONObject[] objects,String s1,TextView view1,Button button) { this.f$0=activity; this.f$1=ls; this.f$2=dialog; this.f$3=l; this.f$4=s; this.f$5=view; this.f$6=objects; this.f$7=s1; this.f$8=view1; this.f$9=button; }
    @Override public final void run() { this.f$0._lambda$showUnionDirectory$84$com_pelrera_app_MainActivity(this.f$1,this.f$2,this.f$3,this.f$4,this.f$5,this.f$6,this.f$7,this.f$8,this.f$9); }
    public final MainActivity f$0;
    public final long[] f$1;
    public final AlertDialog f$2;
    public final long f$3;
    public final String f$4;
    public final TextView f$5;
    public final JSONObject[] f$6;
    public final String f$7;
    public final TextView f$8;
    public final Button f$9;
}
