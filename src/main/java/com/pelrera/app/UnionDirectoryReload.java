/*
 * Captures one union directory search and runs it again through MainActivity.reloadUnionDirectory
 * each time run() is called. Each call passes the same dialog, status and list views, action
 * button, query text, signedIn value and expected actor.
 */
package com.pelrera.app;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable for showUnionDirectory. The long[] and JSONObject[] are shared by reference, so run()
 * sees their contents when it executes, not when this object was built.
 */
public final class UnionDirectoryReload implements Runnable {
    /**
     * query, signedIn and expectedActor are fixed for each instance, so a different search needs a
     * new UnionDirectoryReload; only the contents of cursor and selected can change between runs.
     */
    public UnionDirectoryReload(MainActivity activity,long[] cursor,AlertDialog dialog,long signedIn,String expectedActor,TextView status,JSONObject[] selected,String query,TextView list,Button action) { this.activity=activity; this.cursor=cursor; this.dialog=dialog; this.signedIn=signedIn; this.expectedActor=expectedActor; this.status=status; this.selected=selected; this.query=query; this.list=list; this.action=action; }
    @Override public final void run() { this.activity.reloadUnionDirectory(this.cursor,this.dialog,this.signedIn,this.expectedActor,this.status,this.selected,this.query,this.list,this.action); }
    public final MainActivity activity;
    public final long[] cursor;
    public final AlertDialog dialog;
    public final long signedIn;
    public final String expectedActor;
    public final TextView status;
    public final JSONObject[] selected;
    public final String query;
    public final TextView list;
    public final Button action;
}
