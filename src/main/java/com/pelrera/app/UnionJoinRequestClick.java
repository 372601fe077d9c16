/*
 * Turns a click in the union directory into a club entry request through
 * MainActivity.requestUnionClubEntry. The request carries the dialog, the selected-entry slot,
 * signedIn, the message text, the status view and a reload callback.
 */
package com.pelrera.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * A click listener for showUnionDirectory. The JSONObject[] is shared by reference, so the handler
 * sees whatever element it holds at click time. The clicked view is passed last.
 */
public final class UnionJoinRequestClick implements View.OnClickListener {
    public UnionJoinRequestClick(MainActivity activity,AlertDialog dialog,JSONObject[] selected,long signedIn,String message,TextView status,Runnable reload) { this.activity=activity; this.dialog=dialog; this.selected=selected; this.signedIn=signedIn; this.message=message; this.status=status; this.reload=reload; }
    /**
     * The reload Runnable is only handed on, never run here; the message and signedIn were fixed
     * when the listener was built.
     */
    @Override public final void onClick(View view) { this.activity.requestUnionClubEntry(this.dialog,this.selected,this.signedIn,this.message,this.status,this.reload,view); }
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final JSONObject[] selected;
    public final long signedIn;
    public final String message;
    public final TextView status;
    public final Runnable reload;
}
