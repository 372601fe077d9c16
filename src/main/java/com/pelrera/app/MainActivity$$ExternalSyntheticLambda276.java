package com.pelrera.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * A click listener for showUnionDirectory. The JSONObject[] is shared by reference, so the handler
 * sees whatever element it holds at click time. The clicked view is passed last.
 */
public final class MainActivity$$ExternalSyntheticLambda276 implements View.OnClickListener {
    public MainActivity$$ExternalSyntheticLambda276(MainActivity activity,AlertDialog dialog,JSONObject[] objects,long l,String s,TextView view,Runnable runnable) { this.f$0=activity; this.f$1=dialog; this.f$2=objects; this.f$3=l; this.f$4=s; this.f$5=view; this.f$6=runnable; }
    @Override public final void onClick(View view) { this.f$0._lambda$showUnionDirectory$93$com_pelrera_app_MainActivity(this.f$1,this.f$2,this.f$3,this.f$4,this.f$5,this.f$6,view); }
    public final MainActivity f$0;
    public final AlertDialog f$1;
    public final JSONObject[] f$2;
    public final long f$3;
    public final String f$4;
    public final TextView f$5;
    public final Runnable f$6;
}
