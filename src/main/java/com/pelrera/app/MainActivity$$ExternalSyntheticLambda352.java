package com.pelrera.app;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * A NativeApi.Callback for loadLobbyBalances. The captured Runnable and flags go first, and lobby
 * and error are appended last, matching the handler's parameter order.
 */
public final class MainActivity$$ExternalSyntheticLambda352 implements NativeApi.Callback {
    public MainActivity$$ExternalSyntheticLambda352(MainActivity activity,BooleanSupplier supplier,Runnable runnable,boolean z,String s,boolean z1,String s1) { this.f$0=activity; this.f$1=supplier; this.f$2=runnable; this.f$3=z; this.f$4=s; this.f$5=z1; this.f$6=s1; }
    @Override public final void done(JSONObject lobby,NativeApi.ApiError error) { this.f$0._lambda$loadLobbyBalances$298$com_pelrera_app_MainActivity(this.f$1,this.f$2,this.f$3,this.f$4,this.f$5,this.f$6,lobby,error); }
    public final MainActivity f$0;
    public final BooleanSupplier f$1;
    public final Runnable f$2;
    public final boolean f$3;
    public final String f$4;
    public final boolean f$5;
    public final String f$6;
}
