/*
 * Adapts a seat-choice Consumer to MainActivity.joinChessSeat. Room, version, color, stake and
 * name are fixed at construction, and the accepted value becomes the last argument.
 */
package com.pelrera.app;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A raw Consumer for chooseUnlockedChessSeat. accept() casts its argument to String. Null passes
 * the cast, and any non-String throws ClassCastException.
 */
public final class ChessSeatJoin implements Consumer {
    public ChessSeatJoin(MainActivity activity,BooleanSupplier still,String roomId,long version,String color,long stake,String name) { this.activity=activity; this.still=still; this.roomId=roomId; this.version=version; this.color=color; this.stake=stake; this.name=name; }
    /**
     * The still supplier is forwarded without being evaluated here; whether the join proceeds is
     * left to joinChessSeat.
     */
    @Override public final void accept(Object obj) { this.activity.joinChessSeat(this.still,this.roomId,this.version,this.color,this.stake,this.name,(String)obj); }
    public final MainActivity activity;
    public final BooleanSupplier still;
    public final String roomId;
    public final long version;
    public final String color;
    public final long stake;
    public final String name;
}
