/*
 * Reads a longana game state from JSON and pulls out checked data: the seat in automatic play,
 * automatic placements between two versions, and bonus payments to the winner. Every numeric field
 * goes through number, which returns -1 unless TableManagementPolicy.integer accepts the raw
 * value. seat also limits the value to the seat count, so a bad entry is skipped or gives an empty
 * result.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class LonganaAutoView {
    private LonganaAutoView() {}

    /**
     * from is the paying seat, to is the winner, and net is the credited part of gross, from zero
     * up to gross.
     */
    static final class Payment {
        final int from;
        final int to;
        final long gross;
        final long net;

        Payment(int from,int to,long gross,long net) {
            this.from=from;
            this.to=to;
            this.gross=gross;
            this.net=net;
        }
    }

    private static long number(JSONObject value,String name) {
        return TableManagementPolicy.integer(value.opt(name),0L)
                ? value.optLong(name,-1) : -1;
    }

    /**
     * Valid seats are 0 to seatCount-1; anything else, including a rejected number, gives -1.
     */
    private static int seat(JSONObject value,String name,int seatCount) {
        long amount=number(value,name);
        return amount<0||amount>=seatCount ? -1 : (int)amount;
    }

    static int automaticSeat(JSONObject state,int seatCount) {
        if(state==null||!"longana".equals(state.optString("variant"))
                ||!"playing".equals(state.optString("phase"))) return -1;
        JSONObject auto=state.optJSONObject("longanaAuto");
        if(auto==null) return -1;
        int seat=seat(auto,"seat",seatCount);
        long remaining=number(auto,"remainingSteps");
        // remainingSteps must be from 1 to 8.
        return seat>=0&&remaining>0&&remaining<=8 ? seat : -1;
    }

    static boolean safeResult(JSONObject state) {
        return state!=null&&"empty-hand".equals(state.optString("reason"))
                &&state.optJSONArray("longanaBonus")!=null;
    }

    static List<JSONObject> placements(JSONObject state,int seatCount,
            long alreadyApplied,long snapshotVersion) {
        // Only versions after alreadyApplied, up to and including snapshotVersion, count, and
        // alreadyApplied must be at least 1.
        if(alreadyApplied<1||snapshotVersion<=alreadyApplied
                ||!"longana".equals(state.optString("variant")))
            return Collections.emptyList();
        JSONArray values=state.optJSONArray("longanaPlacements");
        // More than 8 entries rejects the whole list.
        if(values==null||values.length()>8) return Collections.emptyList();
        // The map sorts by version, and putIfAbsent keeps the first entry for a repeated version.
        // With alreadyApplied 5, snapshot 8 and versions 7, 6, 7, 9, the result is 6 then the
        // first 7, and 9 is dropped.
        TreeMap<Long,JSONObject> accepted=new TreeMap<>();
        for(int index=0;index<values.length();index++) {
            JSONObject value=values.optJSONObject(index);
            if(value==null||!"play".equals(value.optString("action"))
                    ||!Boolean.TRUE.equals(value.opt("automatic"))
                    ||seat(value,"seat",seatCount)<0) continue;
            long version=number(value,"version");
            if(version>alreadyApplied&&version<=snapshotVersion)
                accepted.putIfAbsent(version,value);
        }
        return new ArrayList<>(accepted.values());
    }

    static List<Payment> payments(JSONObject state,int seatCount,int eligibleSeats) {
        if(!safeResult(state)) return Collections.emptyList();
        JSONArray values=state.optJSONArray("longanaBonus");
        int winner=seat(state,"winnerSeat",seatCount);
        // eligibleSeats is a bitmask with bit 1<<seat per seat. The bonus list must be shorter
        // than seatCount, so with 4 seats it may hold at most 3 entries.
        if(winner<0||values.length()>=seatCount
                ||(eligibleSeats&(1<<winner))==0)
            return Collections.emptyList();
        ArrayList<Payment> result=new ArrayList<>(values.length());
        int payers=0;
        for(int index=0;index<values.length();index++) {
            JSONObject value=values.optJSONObject(index);
            if(value==null) continue;
            int payer=seat(value,"payerSeat",seatCount);
            int receiver=seat(value,"receiverSeat",seatCount);
            long gross=number(value,"grossAmount");
            long debit=number(value,"debit");
            long net=number(value,"credit");
            // An entry is skipped unless a valid, eligible, non-winner payer pays the winner,
            // gross is positive, debit equals gross, and net lies between 0 and debit.
            if(payer<0||payer==winner||receiver!=winner
                    ||(eligibleSeats&(1<<payer))==0
                    ||(payers&(1<<payer))!=0||gross<=0||debit!=gross
                    ||net<0||net>debit) continue;
            result.add(new Payment(payer,receiver,gross,net));
            // The payer's bit is set so a later entry from the same seat is skipped.
            payers|=1<<payer;
        }
        return result;
    }
}
