/*
 * Defers building a buyMore request body: MainActivity.buyMorePayload receives the captured amount
 * field, version and room id whenever a PayloadBuilder caller invokes build().
 */
package com.pelrera.app;

import android.widget.EditText;

import org.json.JSONObject;

/**
 * PayloadBuilder for buyMore. Because the EditText is captured, its text can be read when build()
 * runs, not when this object is created.
 */
public final class BuyMorePayload implements MainActivity.PayloadBuilder {
    public BuyMorePayload(MainActivity activity,EditText amount,long version,String roomId) { this.activity=activity; this.amount=amount; this.version=version; this.roomId=roomId; }
    /**
     * Each call delegates afresh, so two calls can differ if the field's text changed in between.
     */
    @Override public final JSONObject build() { return this.activity.buyMorePayload(this.amount,this.version,this.roomId); }
    public final MainActivity activity;
    public final EditText amount;
    public final long version;
    public final String roomId;
}
