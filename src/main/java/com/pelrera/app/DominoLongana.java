/*
 * Checks a dominoes board sent as JSON and computes screen poses for its tiles. parse turns the
 * per-seat response into Arm chains that start from the centre double's pip and run end to end,
 * with no tile used twice, and targetMask uses those arms to check where a held tile may be
 * played. layout walks each arm with a Path in tile units around the centre, grows Extents over
 * placed tiles and the spots of possible next plays, and lets a Fit scale and shift every pose
 * into the given rectangle. Tile keys are the first pip times ten plus the second, and NONE marks
 * any invalid result.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntUnaryOperator;

import org.json.JSONArray;
import org.json.JSONObject;

final class DominoLongana
{
    /**
     * Target index meaning the centre rather than an arm; as a bit of the targetMask result it is
     * 1<<4, that is 16.
     */
    static final int CENTER=4;
    static final class Arm
    {
        /**
         * end is the pip the arm's next tile must match; tiles holds the chain's keys in play
         * order, each with its first pip equal to the previous end.
         */
        final int end; final boolean open; final boolean active; final int[] tiles;
        Arm(int end,boolean open,boolean active,int[] tiles){this.end=end;this.open=open;this.active=active;this.tiles=tiles;}
    }
    static final class Layout
    {
        final List<DominoChainMotion.Pose> positions; final DominoChainMotion.Pose center; final DominoChainMotion.Pose candidate;
        Layout(List<DominoChainMotion.Pose> positions,DominoChainMotion.Pose center,DominoChainMotion.Pose candidate){this.positions=Collections.unmodifiableList(positions);this.center=center;this.candidate=candidate;}
    }
    private static final int NONE=-1;
    /**
     * Sizes in tile units: a face is FACE_WIDTH across and FACE_HEIGHT long, SEAM separates
     * neighbouring tiles and MARGIN pads the board on every side when it is fitted.
     */
    private static final float FACE_WIDTH=.95f, FACE_HEIGHT=1.95f, SEAM=.05f, MARGIN=.1f;
    private DominoLongana(){}
    /**
     * Example: first 3, second 5 gives 35; the pips keep their order, so the same tile reported
     * the other way round gives 53.
     */
    static int tileKey(JSONObject tile){int first=pip(tile,"first"),second=pip(tile,"second");return first<0||second<0?NONE:first*10+second;}
    // EN: A pip is an integer from 0 to 9; anything else reads as NONE.
    private static int pip(JSONObject tile,String name){Object value=tile==null?null:tile.opt(name);return !TableManagementPolicy.integer(value,0L)||!(((Number)value).doubleValue()<=9)?NONE:((Number)value).intValue();}
    // EN: The centre seat is an explicit null.  An omitted or out-of-range
    //     seat is invalid, never accidentally the centre.
    static int target(JSONObject tile,int seats){if(tile==null||!tile.has("armSeat"))return NONE;if(tile.isNull("armSeat"))return CENTER;int target=pip(tile,"armSeat");return target<0||target>=seats?NONE:target;}
    // EN: Returns the seats a tile may be played on as a bit mask, or NONE
    //     when any listed target is duplicated or does not fit.
    static int targetMask(JSONObject item,Arm[] arms,int turn)
    {
        JSONArray targets=item.optJSONArray("targets");
        if(targets==null||targets.length()>4)return NONE;
        int key=tileKey(item);
        if(key<0)return NONE;
        int mask=0;
        for(int i=0;i<targets.length();i++)
        {
            JSONObject target=targets.optJSONObject(i);
            int at=target(target,arms.length);
            if(at==NONE)return NONE;
            int bit=1<<at;
            if((mask&bit)!=0)return NONE;
            if(at==CENTER)
            {
                // EN: Only a double may open the centre, and only while it is empty.
                if(turn>=0||key/10!=key%10)return NONE;
            }
            else
            {
                // Arms accept tiles only when turn is non-negative, the reverse of the centre
                // case; the arm must be active and its end must equal either pip, so key 35 fits
                // an end of 3 or 5.
                if(turn<0)return NONE;
                Arm arm=arms[at];
                if(arm==null||(!arm.active)||(arms[at].end!=key/10&&arms[at].end!=key%10))return NONE;
            }
            mask|=bit;
        }
        return mask;
    }
    static Arm[] parse(JSONArray response,int seats,int center,int capacity)
    {
        // One entry per seat is required, and a centre, when given, must be a double; capacity
        // caps the tiles summed over all arms.
        if(response==null||response.length()!=seats||(center>=0&&center/10!=center%10))return null;
        Arm[] arms=new Arm[seats];
        // used is indexed with the smaller pip first, so 35 and 53 mark the same tile; the centre
        // double is marked up front so no arm can repeat it.
        boolean[] used=new boolean[100];
        if(center>=0)used[center]=true;
        int players=0,tiles=0;
        for(int seat=0;seat<seats;seat++)
        {
            if(response.isNull(seat))continue;
            JSONObject arm=response.optJSONObject(seat); JSONArray chain=arm==null?null:arm.optJSONArray("tiles");
            // Each arm must name its own seat and carry Boolean active and open flags; its chain
            // may use only what earlier seats left of capacity.
            if(pip(arm,"seat")!=seat||chain==null||chain.length()>capacity-tiles||(!(arm.opt("active") instanceof Boolean))||(!(arm.opt("open") instanceof Boolean)))return null;
            players++; tiles+=chain.length(); int end=center<0?NONE:center/10,keys[]=new int[chain.length()];
            for(int i=0;i<keys.length;i++)
            {
                // Chaining starts at the centre pip: with centre 66, the chain 63, 31 passes and
                // leaves end 1, while 36 fails since its first pip is not 6. Without a centre end
                // stays NONE, so any tile fails and the chain must be empty.
                int key=tileKey(chain.optJSONObject(i)),high=key/10,low=key%10;
                if(key<0||high!=end)return null;
                end=low;int direct=Math.min(high,low)*10+Math.max(high,low);if(used[direct])return null;used[direct]=true;keys[i]=key;
            }
            // EN: Without a centre an arm has no end: it must report a null
            //     "end" and must not be open.
            if(end<0?(!arm.isNull("end")||arm.optBoolean("open")):pip(arm,"end")!=end)return null;
            arms[seat]=new Arm(end,arm.optBoolean("open"),arm.optBoolean("active"),keys);
        }
        return players<2?null:arms;
    }
    static Layout layout(int center,Arm[] arms,IntUnaryOperator side,int candidate,int target,float left,float top,float right,float bottom,float maximum){return layout(center,arms,side,candidate,target,left,top,right,bottom,maximum,false);}
    static Layout layout(int center,Arm[] arms,IntUnaryOperator side,int candidate,int target,float left,float top,float right,float bottom,float maximum,boolean preview)
    {
        // Rejects non-finite or empty rectangles and a non-positive maximum; with no centre the
        // only valid target is the centre.
        if(!Float.isFinite(left)||!Float.isFinite(top)||!Float.isFinite(right)||!Float.isFinite(bottom)||!Float.isFinite(maximum)||right<=left||bottom<=top||maximum<=0||(center<0&&target!=CENTER))return null;
        // With no centre the candidate itself stands at the origin as the opening tile.
        int anchor=center<0?candidate:center;if(anchor<0)return null;
        DominoChainMotion.Pose genesis=new DominoChainMotion.Pose(anchor,0,0,FACE_WIDTH,FACE_HEIGHT,0),turnPose=center<0?genesis:null;
        List<DominoChainMotion.Pose> raw=new ArrayList<DominoChainMotion.Pose>();Extent content=new Extent(),tips=new Extent();content.include(genesis);Path turn=null;boolean turnActive=false;int turnAt=0;
        if(center>=0)
        {
            raw.add(genesis);
            for(int seat=0;seat<arms.length;seat++)
            {
                if(arms[seat]==null)continue;Path path=new Path(side.applyAsInt(seat));
                for(int key:arms[seat].tiles){DominoChainMotion.Pose pose=path.add(key);raw.add(pose);content.include(pose);}
                if(seat==target&&candidate>=0)
                {
                    // turnAt is the list index just past this arm's tiles, where a previewed
                    // candidate is inserted.
                    turn=path;turnActive=arms[seat].active;turnAt=raw.size();
                    turnPose=path.next(candidate);
                }
                else if(arms[seat].active)tips.includeTips(path);
            }
        }
        else if(preview)
            for(int seat=0;seat<arms.length;seat++)
                if(arms[seat]!=null&&arms[seat].active)tips.includeTips(new Path(side.applyAsInt(seat)));
        // The first fit covers placed tiles plus reserved spots; the target arm's own spot counts
        // only when that arm is active.
        Extent fitTips=new Extent();fitTips.include(tips);if(turnActive)fitTips.includeTips(turn);Fit fit=new Fit(content,fitTips,left,top,right,bottom,maximum),turnFit=fit;
        // When previewing, or when the candidate falls outside the first fit, it is added to the
        // target path and a second fit is built; that add moves the path past the candidate, so
        // its reserved spot then lies beyond it.
        if(turn!=null&&(preview||!fit.fits(turnPose,left,top,right,bottom)))
        {
            content.include(turn.add(candidate));if(turnActive)tips.includeTips(turn);turnFit=new Fit(content,tips,left,top,right,bottom,maximum);
        }
        // In preview the candidate joins the positions and all poses use the second fit; otherwise
        // placed tiles keep the first fit and only the candidate uses the second.
        if(preview&&turnPose!=null){raw.add(turnAt,turnPose);fit=turnFit;}
        for(int i=0;i<raw.size();i++)raw.set(i,fit.project(raw.get(i)));
        return new Layout(raw,fit.project(genesis),turnPose==null?null:turnFit.project(turnPose));
    }
    private static final class Path
    {
        final int slot; final boolean side; float rail,edge; int tiles;
        /**
         * Odd slots run sideways; edge is the distance from the centre to where the next tile
         * starts: half the centre tile's width or length plus a seam.
         */
        Path(int slot){this.slot=slot;side=(slot&1)!=0;edge=(side?FACE_WIDTH:FACE_HEIGHT)/2+SEAM;}
        /**
         * A double lies across its arm, except on a sideways arm's first two tiles.
         */
        private boolean crosswise(int key){return key/10==key%10&&(!side||tiles>=2);}
        DominoChainMotion.Pose next(int key)
        {
            // out is the distance to the next tile's middle. Example on slot 0 with key 35: 1.025
            // + 0.975 = 2.0, so the pose is at y 2.0, angle 0. After its first tile a sideways arm
            // turns to direction 2 and keeps x at rail.
            boolean cross=crosswise(key);float turn=cross?FACE_WIDTH:FACE_HEIGHT,out=edge+turn/2;int direction=side&&tiles>0?2:slot;
            float x=direction==1?-out:direction==3?out:0,y=direction==0?out:direction==2?-out:0,angle=direction*90+(cross?90:0);
            if(side&&tiles>0)x=rail;return new DominoChainMotion.Pose(key,x,y,FACE_WIDTH,FACE_HEIGHT,angle);
        }
        /**
         * After a sideways arm's first tile, rail is set a quarter length further out and edge
         * restarts at the centre's half width, now measured along y. Example on slot 1 with key
         * 35: the pose is at x -1.5, so rail is -1.5 - 0.4875 = -1.9875.
         */
        DominoChainMotion.Pose add(int key){DominoChainMotion.Pose pose=next(key);boolean cross=crosswise(key);if(side&&tiles==0){rail=pose.x+(slot==1?-FACE_HEIGHT:FACE_HEIGHT)/4f;edge=FACE_WIDTH/2+SEAM;}else edge+=(cross?FACE_WIDTH:FACE_HEIGHT)+SEAM;tiles++;return pose;}
    }
    private static final class Extent
    {
        float left=Float.POSITIVE_INFINITY,top=Float.POSITIVE_INFINITY,right=Float.NEGATIVE_INFINITY,bottom=Float.NEGATIVE_INFINITY;
        /**
         * Angles of 90 or 270 swap width and height so the box follows the turned tile.
         */
        void include(DominoChainMotion.Pose pose){boolean cross=pose.angle%180==90;float width=(cross?pose.height:pose.width)/2,height=(cross?pose.width:pose.height)/2;include(pose.x-width,pose.y-height,pose.x+width,pose.y+height);}
        void include(Extent other){include(other.left,other.top,other.right,other.bottom);}
        private void include(float areaLeft,float areaTop,float areaRight,float areaBottom){left=Math.min(left,areaLeft);top=Math.min(top,areaTop);right=Math.max(right,areaRight);bottom=Math.max(bottom,areaBottom);}
        /**
         * Keys 12 and 11 probe the next spot as a plain tile and as a double, covering either way
         * the next tile may lie.
         */
        void includeTips(Path path){include(path.next(12));include(path.next(11));}
    }
    private static final class Fit
    {
        final float x,y,unit;
        Fit(Extent content,Extent safe,float left,float top,float right,float bottom,float maximum)
        {
            // unit is the screen size of one tile unit: the largest that fits content plus margins
            // both across and down, capped at maximum.
            unit=Math.min(maximum,Math.min((right-left)/(content.right-content.left+MARGIN*2),(bottom-top)/(content.bottom-content.top+MARGIN*2)));
            x=origin(left,right,content.left,content.right,safe.left,safe.right,unit);y=origin(top,bottom,content.top,content.bottom,safe.top,safe.bottom,unit);
        }
        private static float origin(float start,float end,float contentStart,float contentEnd,float safeStart,float safeEnd,float unit)
        {
            // EN: The safe extent is kept in view only when it fits together
            //     with the content.  If even the content does not fit, it is
            //     centred; otherwise the midpoint is clamped to the free range.
            float first=Math.min(contentStart,safeStart),last=Math.max(contentEnd,safeEnd);
            // Example: span 0 to 100, content -1 to 1, safe -1 to 3, unit 10: the union needs 42,
            // so it is used; low is 11, high is 69, and the midpoint 50 lies between them.
            if(((last-first)+MARGIN*2)*unit<=end-start){contentStart=first;contentEnd=last;}
            float low=start+(MARGIN-contentStart)*unit,high=end-(contentEnd+MARGIN)*unit;
            return low>high?(low+high)/2:Math.max(low,Math.min((start+end)/2,high));
        }
        boolean fits(DominoChainMotion.Pose pose,float left,float top,float right,float bottom)
        {
            // gap is the scaled margin less a small tolerance for float rounding.
            Extent extent=new Extent();extent.include(pose);float gap=MARGIN*unit-.001f;
            return x+extent.left*unit>=left+gap&&y+extent.top*unit>=top+gap&&x+extent.right*unit<=right-gap&&y+extent.bottom*unit<=bottom-gap;
        }
        DominoChainMotion.Pose project(DominoChainMotion.Pose pose){return new DominoChainMotion.Pose(pose.key,x+pose.x*unit,y+pose.y*unit,pose.width*unit,pose.height*unit,pose.angle);}
    }
}
