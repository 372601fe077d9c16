package com.pelrera.app;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * A NativeApi.Callback. done() passes the five captured values first, then tables and error, to
 * the openUnlockedCardTable handler.
 */
public final class MainActivity$$ExternalSyntheticLambda13 implements NativeApi.Callback {
    public MainActivity$$ExternalSyntheticLambda13(MainActivity activity,BooleanSupplier supplier,String s,int i,long l,String s1) { this.f$0=activity; this.f$1=supplier; this.f$2=s; this.f$3=i; this.f$4=l; this.f$5=s1; }
    @Override public final void done(JSONObject tables,NativeApi.ApiError error) { this.f$0._lambda$openUnlockedCardTable$312$com_pelrera_app_MainActivity(this.f$1,this.f$2,this.f$3,this.f$4,this.f$5,tables,error); }
    public final MainActivity f$0;
    public final BooleanSupplier f$1;
    public final String f$2;
    public final int f$3;
    public final long f$4;
    public final String f$5;
}
