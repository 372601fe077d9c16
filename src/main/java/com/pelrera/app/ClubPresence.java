/*
 * Shows an online-player count as bold, centred text beside an icon, and hides itself when no
 * count is known. Static helpers turn JSON club entries into per-club counts, and showCount writes
 * both the visible number and a Spanish spoken description.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClubPresence extends TextView {
    /**
     * Sizes are density-scaled, so density 2 gives a 32px icon and 8px padding; the final
     * showCount(null,false) makes the view start hidden.
     */
    ClubPresence(Context context, int tint) { super(context); float scale=getResources().getDisplayMetrics().density; int size=Math.round(16*scale); setTextSize(12); setTextColor(tint); setTypeface(null,Typeface.BOLD); setGravity(Gravity.CENTER); setSingleLine(true); setCompoundDrawablePadding(Math.round(4*scale)); setCompoundDrawablesRelative(new HomeGlyph("online",tint,size),null,null,null); showCount(null,false); }
    /**
     * Returns null when TableManagementPolicy.integer rejects the value or it exceeds
     * Integer.MAX_VALUE, so the int conversion never wraps; 3000000000 yields null.
     */
    static Integer count(Object value) { if(!TableManagementPolicy.integer(value,0L)) return null; Number number=(Number)value; return number.longValue()<=Integer.MAX_VALUE?Integer.valueOf(number.intValue()):null; }
    /**
     * A null array gives an immutable empty map; non-object entries, ids failing
     * ClubProfilePolicy.uuid and unusable counts are skipped, and a repeated id keeps its last
     * count.
     */
    static Map<String,Integer> clubCounts(JSONArray clubs) { if(clubs==null) return Collections.emptyMap(); Map<String,Integer> result=new HashMap<>(); for(int index=0; index<clubs.length(); index++) { JSONObject club=clubs.optJSONObject(index); if(club==null) continue; String id=club.optString("clubId"); Integer online=count(club.opt("online")); if(ClubProfilePolicy.uuid(id)&&online!=null) result.put(id,online); } return result; }
    /**
     * Passes openList as false, so the description omits the open-list hint.
     */
    void showCount(Integer online, boolean includeAllClubs) { showCount(online,includeAllClubs,false); }
    /**
     * Reports a Button while clickable so accessibility services announce it as actionable.
     */
    @Override public CharSequence getAccessibilityClassName() { return isClickable()?Button.class.getName():super.getAccessibilityClassName(); }
    /**
     * Text is reset only when the formatted label differs; online 1 without includeAllClubs reads
     * "1 jugador en línea en este club".
     */
    void showCount(Integer online, boolean includeAllClubs, boolean openList) { if(online==null) { setText(""); setContentDescription(null); setVisibility(GONE); return; } String label=NumberFormat.getIntegerInstance().format(online); if(!label.contentEquals(getText())) setText(label); String text=label+(online==1?" jugador en línea":" jugadores en línea")+(includeAllClubs?" en la Unión":" en este club"); setContentDescription(openList?text+". Abrir jugadores conectados":text); setVisibility(VISIBLE); }
}
