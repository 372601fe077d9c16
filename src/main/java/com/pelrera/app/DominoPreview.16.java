package com.pelrera.app;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

final class DominoPreview {
    private final int touchSlop;
    private final LinearLayout footer; private final TextView ownName;

    private int remoteSeat=-1; private int capacity=4; private DominoLongana.Arm[] longanaArms=new DominoLongana.Arm[4];
    private final Round round=new Round();
    private Tile selected; private RackTile touchingRack; private MovingTile held;
    static final class Tile {
        final int first, second;
        boolean rackFlipped;
        Tile(int a,int b){first=a;second=b;}
        boolean isDouble(){return first==second;}
        boolean has(int n){return first==n||second==n;}
        /**
         * For a double this returns n; if n is not on the tile it returns first.
         */
        int other(int n){return first==n?second:first;}
        int pips(){return first+second;}
    }

    private static final class Gesture {
        final float x, y; final boolean leftHand, holding; final long began;
        Gesture(float x,float y,boolean leftHand,boolean holding,long began){this.x=x;this.y=y;this.leftHand=leftHand;this.holding=holding;this.began=began;}
    }
    private static final class SeatLabel {
        final RectF bounds;
        final String headline,amount,time;
        final float nameY,amountY,timeY,textSize,amountSize;
        SeatLabel(RectF bounds,String headline,String amount,String time,float nameY,float amountY,float timeY,float size,float amountSize){
            this.bounds=bounds;this.headline=headline;this.amount=amount;this.time=time;
            this.nameY=nameY;this.amountY=amountY;this.timeY=timeY;this.textSize=size;this.amountSize=amountSize;
        }
    }
    private static final class Landing {
        final float x,y,width,height,angle;
        Landing(float x,float y,float width,float height,float angle){this.x=x;this.y=y;this.width=width;this.height=height;this.angle=angle;}
    }
    private final class Board extends View {
        // Accessibility action ids: chain ends start at END_ACTION, longana arms at ARM_ACTION.
        private static final int END_ACTION=16971089, ARM_ACTION=16971092;
        private Tile displayedPreview;
        private float firstKnockX, firstKnockY;
        private long touchAt, touchRevision;
        private float touchX, touchY;
        private boolean trackingFelt;
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Landing[] ghosts=new Landing[5]; private final RectF felt=boardLayout.felt;
        private int touchedEnd=-1;
        private long firstKnockAt=-1L, firstKnockRevision=-1L;
        Board(Context context){super(context);}
        int flickEnd(Tile tile,float x,float y){
            // Only points below the play space and within its width count; the drop is then tested
            // at the space's vertical center.
            RectF space=playSpace(); if(space.isEmpty()||y<space.bottom||x<space.left||x>space.right)return -1;
            return dropEnd(tile,x,space.centerY());
        }
        /**
         * Cached ghosts are reused only while they belong to this tile; otherwise the landing is
         * worked out again.
         */
        Landing landing(Tile tile,int end){return displayedPreview==tile&&ghosts[end]!=null?ghosts[end]:round.longana?longanaCandidate(tile,end):candidate(layout(tile),tile,end);}
        Landing placedLanding(Tile tile){return landingIn(layout(null),tile);}
        private Landing landingIn(DominoChainMotion.Layout layout,Tile tile){
            if(layout!=null)for(DominoChainMotion.Pose pose:layout.positions)if(pose.id==tileKey(tile))return landingFrom(pose,tile);return null;
        }
        // Maps a normalized gesture point to view pixels, rotated for the seat's side of the table.
        PointF gesturePoint(Gesture g,int seat){
            final float x=g.x,y=g.y;
            // Turns the point for each shown seat. For seat 1, (0.2, 0.3) maps to (0.7·width,
            // 0.2·height).
            switch(shownSeat(seat)){
                case 1:return new PointF((1f-y)*getWidth(),x*getHeight());
                case 2:return new PointF((1f-x)*getWidth(),(1f-y)*getHeight());
                case 3:return new PointF(y*getWidth(),(1f-x)*getHeight());
                default:return new PointF(x*getWidth(),y*getHeight());
            }
        }
        PointF voiceAnchor(int seat){
            int n=visibleCount(seat);float mid=getWidth()/2f;float edge=seatTile(0,seat,0,1,-1).x;SeatLabel label=seatLabel(seat,edge,n);
            RectF box=label.bounds;float radius=dp(18),gap=dp(2),left=box.left-gap-radius,right=box.right+gap+radius,width=getWidth()-radius;
            // The side of the label facing the table center is tried first, then the other side.
            // If neither fits, the anchor goes above the label, 16 dp higher for the winning seat.
            boolean leftSide=box.centerX()<mid;float first=leftSide?right:left,second=leftSide?left:right;float y=Math.max(radius,Math.min(getHeight()-radius,box.centerY()));
            if(first>=radius&&first<=width)return new PointF(first,y);if(second>=radius&&second<=width)return new PointF(second,y);
            float above=box.top-gap-radius-(winningSeat(seat)?dp(16f):0);return new PointF(Math.max(radius,Math.min(edge,width)),Math.max(radius,above));
        }
        PointF knockPoint(int seat){
            float side=felt.left+dp(67),top=felt.right-dp(67);int shown=shownSeat(seat);
            switch(shown){case 1:return new PointF(side,sideRackCenter());case 3:return new PointF(top,sideRackCenter());default:break;}
            float y=shown==2?felt.top+dp(84):Math.min(felt.bottom-dp(58),playSpace().bottom-dp(4));return new PointF(felt.centerX()+dp(20),y);
        }
        PointF balanceAnchor(int seat){
            // With a remote seat, the local player's balance anchors on the own-name view in the
            // footer if it is laid out. Otherwise it anchors just above the bottom of the play
            // space.
            if(seat==0&&remoteSeat>=0)return ownName.isShown()&&ownName.getWidth()>0?new PointF(footer.getLeft()+ownName.getX()+ownName.getWidth()/2f,footer.getTop()+ownName.getY()+ownName.getHeight()/2f):new PointF(felt.centerX(),playSpace().bottom-dp(12));
            int n=visibleCount(seat);SeatLabel label=seatLabel(seat,seatTile(0,seat,0,1,-1).x,n);return new PointF(label.bounds.centerX(),label.amountY);
        }
        PointF visibleKnockPoint(int seat,float x,float y){
            // Each inset is a share of the felt, capped in dp, with a deeper inset on the shown
            // seat's own side. A felt 400 px wide with dp(74) at 111 px gives an edge inset of
            // min(92, 111) = 92.
            float edge=Math.min(felt.width()*.23f,dp(74)),endY=Math.min(felt.height()*.2f,dp(74)),side=Math.min(felt.width()*.43f,dp(129)),vertical=Math.min(felt.height()*.35f,dp(155));
            int shown=shownSeat(seat);
            float left=felt.left+(shown==1?side:edge),right=felt.right-(shown==3?side:edge);
            float top=felt.top+(shown==2?vertical:endY),bottom=felt.bottom-(shown==0?vertical:endY);
            return new PointF(Math.max(left,Math.min(right,x)),Math.max(top,Math.min(bottom,y)));
        }
        void clearTapPair(){trackingFelt=false;touchedEnd=-1;firstKnockRevision=-1;firstKnockAt=-1;}

        @Override public boolean onTouchEvent(MotionEvent event) {
            int action=event.getActionMasked(); float x=event.getX(),y=event.getY();
            if(action==MotionEvent.ACTION_DOWN) {
                // Refused while a rack tile is touched or dragged, or off turn, so those gestures
                // never mix with board taps.
                if(touchingRack!=null||held!=null||!ownTurn())return false;
                touchedEnd=selected==null?-1:ghostAt(selected,x,y);
                trackingFelt=touchedEnd==-1&&felt.contains(x,y)&&canKnock(round.revision);
                if(touchedEnd==-1&&!trackingFelt)return false;
                touchX=x;touchY=y;touchAt=event.getEventTime();touchRevision=round.revision;return true;
            }
            // Cancel, a second pointer or moving past touchSlop ends the tap and clears any
            // pending knock pair. True keeps the rest of the gesture here.
            if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN||Math.hypot(x-touchX,y-touchY)>touchSlop){clearTapPair();return true;}
            if(action!=MotionEvent.ACTION_UP)return true;
            long duration=event.getEventTime()-touchAt;int end=touchedEnd;boolean felt=trackingFelt;trackingFelt=false;touchedEnd=-1;
            // Presses over 250 ms, or where the round changed since the press, count as no tap.
            if(duration>250||touchRevision!=round.revision)return true;
            if(end!=-1){
                clearTapPair();
                // The release must land on the same ghost as the press, or nothing is played.
                if(selected!=null&&ghostAt(selected,x,y)==end){performClick();chooseEnd(end);}
            } else if(felt&&this.felt.contains(x,y)&&canKnock(touchRevision))noteTap(x,y,event.getEventTime());
            return true;
        }
        /**
         * A second tap under 70 ms after the first is dropped. One from 70 to 340 ms, within 76 dp
         * and in the same revision, seals the knock at the first tap's point and clears the pair.
         * Any other tap starts a new pair.
         */
        private void noteTap(float x,float y,long time){
            long gapMs=time-firstKnockAt;
            boolean near=firstKnockRevision==round.revision&&firstKnockAt>=0&&Math.hypot(x-firstKnockX,y-firstKnockY)<=dp(76);
            if(near&&gapMs>=0&&gapMs<70)return;
            boolean seal=near&&gapMs<=340&&gapMs>=70;
            if(seal){x=firstKnockX;y=firstKnockY;clearTapPair();}
            else{firstKnockAt=time;firstKnockRevision=round.revision;firstKnockX=x;firstKnockY=y;}
            // Runs for opening and sealing taps alike; only the seal flag tells them apart.
            manualKnock(x,y,round.revision,seal);
        }
        @Override public boolean performClick(){super.performClick();return true;}
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){
            super.onInitializeAccessibilityNodeInfo(info);
            // Actions are offered only when the selected tile fits two or more ends; with one end
            // there is no choice to make.
            if(selected==null||!ownTurn()||Integer.bitCount(round.tapEnds(selected))<2)return;
            if(round.longana){int ends=round.ends(selected);for(int i=0;i<capacity;i++)if((ends&(1<<i))!=0)info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ARM_ACTION+i,"Colocar en el brazo de "+seatName(relativeSeat(i))+" con "+longanaArms[i].end));}
            else{info.addAction(new AccessibilityNodeInfo.AccessibilityAction(END_ACTION,"Colocar en el extremo con "+round.lowEnd));info.addAction(new AccessibilityNodeInfo.AccessibilityAction(END_ACTION+1,"Colocar en el extremo con "+round.highEnd));}
        }
        @Override public boolean performAccessibilityAction(int action,Bundle args){
            int end=round.longana?(action>=ARM_ACTION&&action<ARM_ACTION+capacity?action-ARM_ACTION:-1):(action==END_ACTION?0:action==END_ACTION+1?1:-1);
            // The action's end is checked against tapEnds again, since the round may have moved on
            // since the node was built.
            if(end>=0&&selected!=null&&ownTurn()&&(round.tapEnds(selected)&(1<<end))!=0){chooseEnd(end);return true;}
            return super.performAccessibilityAction(action,args);
        }

        private int ghostAt(Tile tile,float x,float y){int mask=round.ends(tile),best=-1;double bestDistance=Double.POSITIVE_INFINITY;
            // The offset is turned into the ghost's own frame so rotated tiles are hit-tested on
            // their real outline with 8 dp of slack. If ghosts overlap, the closest center wins.
            for(int i=0;i<ghosts.length;i++){if((mask&(1<<i))==0)continue;Landing g=landing(tile,i);if(g==null)continue;double a=Math.toRadians(g.angle),dx=x-g.x,dy=y-g.y,u=dx*Math.cos(a)+dy*Math.sin(a),v=-dx*Math.sin(a)+dy*Math.cos(a),d=dx*dx+dy*dy;if(Math.abs(u)<=g.width/2+dp(8)&&Math.abs(v)<=g.height/2+dp(8)&&d<bestDistance){bestDistance=d;best=i;}} return best;}
        private void drawCentered(Canvas c,String s,float x,float y,float size,int color,boolean bold){p.setColor(color);p.setTextSize(size);p.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);p.setTextAlign(Paint.Align.CENTER);c.drawText(s,x,y-(p.ascent()+p.descent())/2f,p);}
    }
}
