/*
 * Computes pixel rectangles for a six-seat card table that scales with the screen. The constructor
 * derives `unit` (pixels per layout unit) from width, height and density, then picks spectator,
 * portrait or landscape (compact or wide) geometry. It builds the board, pot, deck and one `Seat`
 * per visual seat, clears the seats of each other, and finally `arrangePlayerGroups` re-places
 * seats 1 to 5 and the bets. Clocks, ranks, voice buttons, draw markers, discard grids and request
 * markers are computed lazily and cached; each builds on `playerDetailsObstacles` and on the
 * caches before it. `placeCardStrip` is the shared primitive that slides a rectangle to the
 * nearest spot clear of a list of obstacles.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Table geometry scaled uniformly to fit the screen. */
public final class TableLayout {
    /**
     * Fraction of a card height that each stacked row moves down. With a 100 px card, row 0 ends
     * 30 px below the anchor and row 1 ends 60 px below it. `requestedUnder`, `ownReceivedUnder`,
     * `receivedLayer` and `reserveOwnReceivedSpace` all use it.
     */
    static final float REQUESTED_EXPOSED=.30f;
    /**
     * Sizes in dp. They are multiplied by `scale` (density divided by unit), so the wager controls
     * keep a fixed physical size however far `unit` shrinks the rest of the table.
     */
    static final int WAGER_TOOLS_WIDTH_DP=92, WAGER_TARGET_DP=44, WAGER_GAP_DP=3, WAGER_EDGE_DP=8, WAGER_RAIL_HEIGHT_DP=188;
    /**
     * `width` and `height` are in pixels, and `unit` is pixels per layout unit. `compact` holds
     * when the screen is under 360 units tall, and `portraitTable` when a player view is at least
     * 1.22 times taller than wide.
     */
    public final float width,height,unit; public final boolean compact,portraitTable;
    /**
     * Pixels per dp, used where a size must stay physical rather than follow `unit`.
     */
    private final float density;
    private final int privateCards;
    /**
     * Filled lazily by `chair`, one entry per visual seat.
     */
    private final Bounds[] chairs=new Bounds[6];
    /**
     * Each cache is indexed by the round or row count minus one, so only counts 1 and 2 are
     * accepted. `discardMarkers` is used by `drawMarker`, `requestedMarkers` by `requestedInFront`
     * and `requestedBelow` by the method of that name.
     */
    private final Bounds[][] discardMarkers=new Bounds[2][],requestedMarkers=new Bounds[2][],requestedBelow=new Bounds[2][];
    /**
     * Own discard grids by round count minus one, each indexed as [round][column].
     */
    private final Bounds[][][] ownDiscardRows=new Bounds[2][][];
    /**
     * Built on first use and dropped by `setResultPresentation`, because they are laid out around
     * player labels whose position depends on that mode.
     */
    private Bounds[] playerRanks,voiceButtons,playerClocks;
    /**
     * The dp size that the cached `voiceButtons` were built for. A call with a different size
     * rebuilds the cache.
     */
    private int voiceButtonSize;
    private boolean resultPresentation;
    private final boolean cardExchangeIndicators;
    /**
     * All rectangles are in pixels. `actionArea` exists only for spectators, and `wagerRail` and
     * `wagerTools` only for players.
     */
    public final Bounds caption,table,actionArea,potLabel,potStack,deck;
    final Bounds wagerRail,wagerTools;
    /**
     * Seats are indexed by visual seat, with the local player at 0 and seat 3 at the top.
     */
    public final Seat[] seats=new Seat[6]; public final Bounds[] board;
    /**
     * Defaults to two private cards and three board cards. Each shorter constructor forwards with
     * the remaining flags set to false or zero.
     */
    public TableLayout(float width,float height,float density){this(width,height,density,2,3);}
    public TableLayout(float w,float h,float d,int cards,int board){
        this(w,h,d,cards,board,false);
    }
    public TableLayout(float w,float h,float d,int cards,int board,boolean spectator){
        this(w,h,d,cards,board,spectator,false);
    }
    TableLayout(float w,float h,float d,int cards,int board,boolean spectator,
            boolean cardExchangeIndicators){
        this(w,h,d,cards,board,spectator,cardExchangeIndicators,false);
    }
    TableLayout(float w,float h,float d,int cards,int board,boolean spectator,
            boolean cardExchangeIndicators,boolean requestHandSpace){
        this(w,h,d,cards,board,spectator,cardExchangeIndicators,
            requestHandSpace,0);
    }
    TableLayout(float w,float h,float d,int cards,int board,boolean spectator,
            boolean cardExchangeIndicators,boolean requestHandSpace,
            int ownReceivedRows){
        this(w,h,d,cards,board,spectator,cardExchangeIndicators,requestHandSpace,
            ownReceivedRows,false);
    }
    TableLayout(float w,float h,float d,int cards,int board,boolean spectator,
            boolean cardExchangeIndicators,boolean requestHandSpace,
            int ownReceivedRows,boolean fullLegend){
        this.cardExchangeIndicators=cardExchangeIndicators;
        // Only three geometries are accepted: two private cards with three board cards, or three
        // private cards with two or three board cards.
        if(!(cards==2&&board==3)&&!(cards==3&&(board==2||board==3)))
            throw new IllegalArgumentException("Unknown card geometry");
        privateCards=cards; this.board=new Bounds[board];
        this.width=w; this.height=h; this.density=d;
        // `base` is the density, but is lowered so the screen spans at least 360 units across.
        float base=Math.min(d,w/360f);
        // A screen smaller than 420×280 base units is also held to at least 280 units tall. For
        // example, 800×400 px at density 3 gives base 2.22 and 360×180 units, so unit becomes
        // min(2.22, 400/280) = 1.43.
        unit=w/base<420f&&h/base<280f?Math.min(base,h/280f):base;
        // `x` and `y` are the screen size in units, and `cx` is the horizontal center.
        float x=w/unit,y=h/unit,cx=x/2f; compact=y<360f;
        portraitTable=!spectator&&y>=x*1.22f;
        // The caption is a 14-unit strip with 8-unit side margins. The table starts 18 units down
        // for spectators, otherwise at the larger of 24 units and 4.8% (portrait) or 9% of the
        // height.
        caption=box(8,0,x-16,14); float top=spectator?18:Math.max(
            24,(portraitTable?.048f:.09f)*y),sideInset=portraitTable?x*.048f:8;
        // Portrait leaves 29 units below the table and the other layouts leave 12.
        float bottom=y-(portraitTable?29:12);table=box(sideInset,top,
            x-sideInset*2,bottom-top);
        // For spectators, the action area is the right 42% of the width and the bottom 116 units
        // (or the whole height on a shorter screen).
        actionArea=spectator?box(x*.58f,Math.max(0,y-116),x*.42f,
            Math.min(116,y)):null;
        // `scale` converts dp into units, because `box` multiplies by `unit`. A 1080 px wide
        // screen at density 3 is 360 dp, so the rail is 108 dp wide and ends 8 dp from the right
        // edge.
        float scale=d/unit,railWidth=portraitRailWidth(w/d)*scale,railX=x-8*scale-railWidth;
        // The rail is anchored to the bottom edge and is 188 dp tall.
        wagerRail=spectator?null:box(railX,y-WAGER_RAIL_HEIGHT_DP*scale,railWidth,
            WAGER_RAIL_HEIGHT_DP*scale);
        // The tools sit 96 dp left of the rail and 47 dp above the bottom, 92×44 dp in size.
        wagerTools=spectator?null:box(railX-96*scale,y-47*scale,
            WAGER_TOOLS_WIDTH_DP*scale,WAGER_TARGET_DP*scale);
        if(spectator){
            // A spectator table keeps the board left of the action area.
            float boardY=Math.max(62,.25f*y),boardCx=.42f*x;
            // Board cards are 42 units wide on a 48-unit pitch, centered at 42% of the width. With
            // three cards the offsets are -48, 0 and +48.
            for(int i=0;i<board;i++)this.board[i]=box((i-
                (board-1)/2f)*48+boardCx-21,boardY,42,60.059998f);
            // The pot label starts right of an imagined hand of 38-unit cards (spanning 2 card
            // widths with three cards, 1.84 with two), halved, after `potX` plus 4 units.
            float potX=.26f*x,labelX=(cards==3?2f:1.84f)*38/2f+potX+4,
                boardBottom=boardY+60.059998f;
            potLabel=box(labelX,boardBottom+7,92,18);
            potStack=box(labelX+2,boardBottom+10,12,12);
            deck=box(boardCx-11,boardY-23,22,31);
            Bounds ownBet=box(labelX,y-56,30,18);
            float seatBottom=y-38;
            seats[0]=seat(potX,seatBottom,104,34,76+potX,y-20,16,potX,y-112,38,ownBet);
            float mid=.5f*x;
            // Board card edges are in pixels, so they are divided by `unit` before `box` scales
            // them again.
            seats[1]=seat(mid,seatBottom,98,34,mid-72,y-61,16,mid,y-91,28,
                box(this.board[this.board.length-1].right/unit+4,boardBottom-18,30,18));
            float east=.9f*x,boardRight=this.board[this.board.length-1].right/unit+4,
                upperBetY=boardY+4;
            seats[2]=seat(east,62,98,34,east+34,39,16,east-19,19,28,
                box(boardRight,upperBetY,30,18));
            seats[3]=seat(mid,18,96,34,mid-69,35,16,mid+(cards==3?80:75),16,26,
                box(this.board[0].left/unit-34,44,30,15));
            float west=.13f*x;
            seats[4]=seat(west,62,98,34,west-34,39,16,west+19,19,28,
                box(this.board[0].left/unit-34,upperBetY,30,18));
            float lowerX=Math.max(52,.09f*x),lowerY=.62f*y;
            seats[5]=seat(lowerX,10+lowerY,98,34,lowerX-34,lowerY-13,16,
                lowerX+19,lowerY-33,28,box(potX-90,y-32,30,18));
            // The separation passed on is in pixels (3 dp here). `preferClearSeat` subtracts it
            // directly from pixel bounds.
            refinePlayerSeats(d*3);
            // The order matters. Seats are cleared first, then the local seat is lifted, then the
            // grouped layout reads the lifted seat 0.
            if(requestHandSpace)reserveObserverRequestSpace();
            if(ownReceivedRows>0)reserveOwnReceivedSpace(ownReceivedRows);
            // Spectators never use the full legend lift.
            arrangePlayerGroups(false);
            return;
        }
        // Portrait card width is the smaller of 61/390 of the width and a height-based share.
        // Compact uses 42 or 40 units. Wide uses (x-252)/3 clamped to 40..52, so x=600 gives 116,
        // capped at 52.
        float cardWidth=portraitTable?Math.min(61*x/390f,.106f*y/.7f):
            compact?(x<420?42:40):Math.min(52,Math.max(40,(x-252)/3));
        // Portrait cards use a slightly squatter aspect than the 1.43 used elsewhere.
        float cardHeight=cardWidth*(portraitTable?1.3934426f:1.43f);
        float boardY=compact?Math.max(69,.25f*y):Math.max(112,
            (portraitTable?.416f:.35f)*y),boardGap=portraitTable?7f*x/390f:
            6f;
        // Board cards are centered on `cx`, on a pitch of card width plus `boardGap`.
        for(int i=0;i<board;i++)this.board[i]=box((i-
            (board-1)/2f)*(cardWidth+boardGap)+cx-cardWidth/2,boardY,cardWidth,cardHeight);
        float potX=cx-(portraitTable||compact?56:75);
        // A portrait table puts the pot badge above the board.
        potLabel=portraitTable?box(cx-61,boardY-53,122,40):
            box(potX,boardY+cardHeight+7,112,18);
        potStack=portraitTable?box(cx-48,boardY-39,12,12):
            box(potX+3,boardY+cardHeight+10,12,12);
        deck=box(cx-11,boardY-23,22,31);
        // Portrait places its seats and then its bets in `positionPortraitSeats`, so it skips the
        // later `refinePlayerSeats`.
        if(portraitTable)positionPortraitSeats(x,y,boardY,cardHeight,scale);
        else if(compact){
            seats[3]=seat(cx,18,96,34,cx-69,35,16,
                cx+(cards==3?80:75),16,26,box(cx-25,54,50,15));
            float seatBottom=y-38;
            seats[0]=seat(cx+47,seatBottom,104,34,cx+141,y-17,15,
                cx-(cards==3?83:82),y-63,38,box(cx-43,seatBottom,34,18));
            float upperY=y*.285f+(x<420?4:0);
            float lowerY=x<420?y-100:y*.68f;
            // Seats 1 and 2 go on the right and 4 and 5 on the left. Seats 2 and 4 are the upper
            // pair. Upper seats sit 17% of the width in from the edge, lower ones 13% but at least
            // 52 units.
            int[]seatsById={1,2,4,5};
            for(int i=0;i<seatsById.length;i++){
                int id=seatsById[i];boolean right=id<3,upper=id==2||id==4;
                float sx=right?x-(upper?.17f*x:Math.max(52,x*.13f)):upper?.17f*x:
                    Math.max(52,x*.13f);
                float sy=upper?upperY:lowerY;
                // The anchor is just right of the last board card or 33 units left of the first,
                // which leaves a 30-unit bet plus a 3-unit gap.
                float boardX=right?this.board[this.board.length-1].right/unit+3:
                    this.board[0].left/unit-33;
                // Cards move 19 units toward the center, plus 3 more for upper seats on screens at
                // least 420 units wide.
                float cardX=(right?-19:19)+sx+(upper&&x>=420?right?3:-3:0);
                // Narrow screens keep the bet near the seat; wider ones beside the board.
                Bounds bet=x<420?upper?box(sx-15,36+sy,30,15):box(boardX,
                    lowerY-66,30,18):box(boardX,upper?boardY+4:
                    boardY+cardHeight-15,30,18);
                seats[id]=seat(sx,sy,98,34,(right?34:-34)+sx,sy-23,16,
                    cardX,sy-43,28,bet);
            }
        }else{
            // The wide landscape layout places the top seat 64 units down, with its bet below at
            // 101.
            seats[3]=seat(cx,64,100,34,cx-43,42,18,cx+22,17,32,
                box(cx-25,101,50,15));
            // Local hand cards are 48.95 units wide. The hand spans 2 widths with three cards or
            // 1.84 with two.
            float seatBottom=y-40,handCardWidth=48.95105f,handCardsWidth=
                (cards==3?2f:1.84f)*handCardWidth;
            Bounds bet=box(potLabel.right/unit+4,potLabel.top/unit,34,18);
            // The local avatar sits 26 units left of the hand, but at least 20 units from the left
            // edge.
            float badgeX=Math.max(20,cx-handCardsWidth/2-26);
            // With three cards the avatar (radius 16) sits beside the name. With two it sits 41
            // units above it with radius 19.
            seats[0]=seat(cx,seatBottom,116,36,badgeX,cards==3?seatBottom+2:seatBottom-41,
                cards==3?16:19,cx,seatBottom-76,handCardWidth,bet);
            int[]order={1,2,4,5};for(int i=0;i<order.length;i++){
                int id=order[i];boolean right=id<3,upper=id==2||id==4;
                float sx=right?x-(upper?.16f*x:Math.max(52,x*.13f)):upper?.16f*x:Math.max(52,x*.13f);
                // Upper side seats are at 28% of the height with bets 40 units below. Lower ones
                // are at 73% with bets 74 units above.
                float sy=(upper?.28f:.73f)*y,betY=upper?sy+40:sy-74;
                seats[id]=seat(sx,sy,96,34,sx+(right?33:-33),sy-25,16,
                    sx+(right?-19:19),sy-50,31,box(sx-25,betY,50,18));
            }
        }
        // The separation is 4 or 5 dp in pixels.
        if(!portraitTable)refinePlayerSeats((compact?4:5)*d);
        if(requestHandSpace)reserveObserverRequestSpace();
        if(ownReceivedRows>0)reserveOwnReceivedSpace(ownReceivedRows);
        arrangePlayerGroups(fullLegend);
    }

    /** Lifts the local seat so that 27 units stay free below its name. */
    private void reserveObserverRequestSpace(){
        // `lift` is how far the name plus 27 units runs past the bottom. With height 1000, name
        // bottom 960 and unit 2, the lift is 14 px.
        Seat s=seats[0];float lift=Math.max(0,s.name.bottom+27*unit-height);
        if(lift<=0)return;Bounds[]cards=new Bounds[s.cards.length];
        for(int i=0;i<cards.length;i++)cards[i]=liftSeatBounds(s.cards[i],lift);
        // Name, avatar and cards move together, and the bet stays put.
        seats[0]=new Seat(liftSeatBounds(s.name,lift),liftSeatBounds(
            s.avatar,lift),cards,s.bet);
    }

    /**
     * Lifts the local cards to leave room for the received rows below them,
     * without reaching the caption or the board above.
     */
    private void reserveOwnReceivedSpace(int rows){
        // `need` is the depth of the stacked received rows plus 2 units. For a 100 px card, 2 rows
        // and unit 2, that is 64 px. The cards rise by however far that depth overlaps the name,
        // limited by `ceiling`.
        Seat s=seats[0];Bounds first=s.cards[0],last=s.cards[privateCards-1];
        float need=first.height()*REQUESTED_EXPOSED*rows+2*unit,
            lift=Math.max(0,first.bottom+need-s.name.top),
            ceiling=first.top-caption.bottom-2*unit;
        // Any board card that overlaps the hand horizontally and lies above it lowers the ceiling
        // to leave 3 units of space.
        for(Bounds b:board)if(first.left<b.right&&last.right>b.left&&
            first.top>=b.bottom)
            ceiling=Math.min(ceiling,first.top-b.bottom-3*unit);
        // A negative ceiling clamps to zero, so the cards never move down. The card array of seat
        // 0 is updated in place.
        lift=Math.max(0,Math.min(lift,ceiling));
        for(int i=0;i<s.cards.length;i++)s.cards[i]=
            liftSeatBounds(s.cards[i],lift);
    }
    private static Bounds liftSeatBounds(Bounds bounds,float lift){
        return new Bounds(bounds.left,bounds.top-lift,bounds.right,bounds.bottom-lift);
    }
    /**
     * Re-places the avatar of seat 0, then places seats in the order 3, 2, 4, 1, 5 as vertical
     * bands (cards, avatar, name) that avoid everything placed before. It then adds badges and the
     * own discard grid, and places the bets last.
     */
    private void arrangePlayerGroups(boolean fullLegend){
        Seat local=seats[0];float sx=local.name.centerX();
        // The local avatar sits on top of the name, clamped to the free space.
        float reserve=Math.min((portraitTable?22:19)*unit,Math.min(local.name.width()/2,
            Math.min((local.name.top-caption.bottom)/2,
            local.cards[0].top-caption.bottom)));
        Bounds avatar=new Bounds(sx-reserve,local.name.top-reserve*2,
            sx+reserve,local.name.top);
        seats[0]=new Seat(local.name,avatar,local.cards,local.bet);
        List<Bounds>placed=new ArrayList<>();
        Collections.addAll(placed,caption,potLabel,potStack,deck,local.name,
            seats[0].avatar);
        // `raisedAvatar(0,null)` already reads the replaced seat 0.
        placed.add(raisedAvatar(0,null));Collections.addAll(placed,local.cards);
        // The enlarged board cards are hard obstacles.
        for(int i=0;i<board.length;i++)placed.add(resultBoardCard(i));
        if(actionArea!=null)placed.add(actionArea);
        if(wagerRail!=null)placed.add(wagerRail);
        if(wagerTools!=null)placed.add(wagerTools);
        placed.add(local.bet);
        int width=(int)this.width,height=(int)this.height,gap=Math.max(2,Math.round(2*unit));
        // Seats 2 and 1 come before 4 and 5, because in portrait the lower side seats take their
        // height from the cards of the seat above them.
        int[]order={3,2,4,1,5};
        for(int id:order){
            Seat s=seats[id];Bounds first=s.cards[0],last=s.cards[privateCards-1];
            float cardCenter=(first.left+last.right)/2,target=id==3?this.width/2:cardCenter;
            // In portrait, side seats aim 52 units from their edge, mirrored for the right-hand
            // seats 1 and 2.
            if(portraitTable&&id!=3){target=unit*52;if(id<3)target=this.width-target;}
            double best=Double.POSITIVE_INFINITY;float bestAvatarR=0,bestNameW=0,bestNameH=0;
            Bounds bestBound=null;float[]ladder={1,.92f,.84f,.76f,.67f};
            for(float scale:ladder){
                // Each step of the ladder shrinks the avatar and name width. The name height only
                // ranges from 30 units at full scale down to 28.7.
                float avatarR=(portraitTable?22:19)*unit*scale,
                      nameW=(portraitTable?100:96)*unit*scale,nameH=(26+4*scale)*unit;
                // The band is as wide as the name or the card span plus 4 units, and as tall as
                // the cards or avatar diameter plus a radius, the name and 16 units.
                int boxWidth=(int)Math.ceil(Math.max(nameW,last.right-first.left+4*unit));
                int boxHeight=(int)Math.ceil(Math.max(first.height(),avatarR*2)+avatarR+nameH+16*unit);
                // `x` is clamped to leave `gap` at both edges. A band wider than the screen ends
                // up at `gap`.
                int x=Math.max(gap,Math.min(width-boxWidth-gap,Math.round(target-boxWidth/2f)));
                // The band starts one avatar radius above the cards.
                float y=first.top-avatarR;
                // On short portrait screens the upper side seats go 36 units higher.
                if (portraitTable&&this.height/unit<560&&(id==2||id==4))y-=36*unit;
                float exchange=cardExchangeIndicators?8*unit:0;
                // With exchange indicators, the right-hand seats rise by 8 units.
                if(id==1||id==2)y-=exchange;
                if(portraitTable&&(id==4||id==5)) {
                    // The lower side seats follow the cards of the seat above them.
                    Seat side=seats[id==4?2:1];
                    // Seats 4 and 5 use the final avatar of seats 2 and 1, which the loop order
                    // has already placed.
                    y=side.cards[0].top-side.avatar.width()/2+exchange;
                }
                // The top is clamped between caption plus gap and the bottom limit. When both
                // cannot hold, the caption bound wins.
                int bandTop=Math.max((int)Math.ceil(caption.bottom)+gap,
                    Math.min(height-boxHeight-gap,Math.round(y)));
                Bounds bound=placeCardStrip(x,bandTop,boxWidth,boxHeight,width,height,gap,placed);
                // The cost weights horizontal drift three times and vertical drift once, and
                // charges 85 units per full step of shrinking. At unit 2 and scale .92 that is
                // 13.6 px.
                double cost=Math.abs(bound.centerX()-target)*3+Math.abs(bound.top-bandTop)+(1-scale)*85*unit;
                if(!clearOf(bound,placed)) cost+=this.width+this.height;
                // A band that lands on the wrong half falls back to its unplaced slot.
                if(id!=3&&(id<3)!=(bound.centerX()>this.width/2)){
                    bound=new Bounds(x,bandTop,x+boxWidth,bandTop+boxHeight);
                    cost+=(this.width+this.height)*2;
                }
                if(cost<best){best=cost;bestBound=bound;bestAvatarR=avatarR;bestNameW=nameW;bestNameH=nameH;}
                // A cost under one pixel can only come from the full-size band, so the loop stops
                // trying smaller sizes.
                if(best<1) break;
            }
            // In portrait with the full legend, seat 5 tries rising 12, 8 and 4 dp, and keeps the
            // first rise that does not add overlap.
            if(portraitTable&&fullLegend&&id==5){
                float[]rise={12*density,8*density,4*density};
                for(float amount:rise){
                    Bounds risen=liftSeatBounds(bestBound,amount);
                    if(fits(bestBound,risen,placed)){bestBound=risen;break;}
                }
            }
            // Inside the band, the avatar bottom, the name top and the card bottoms all meet at
            // `ny1`. The avatar is centered on the band.
            float nx=bestBound.centerX(),ny=bestBound.top+bestAvatarR,ny1=ny+Math.max(first.height(),2*bestAvatarR),
                ny2=ny1+bestNameH;avatar=new Bounds(nx-bestAvatarR,ny1-2*bestAvatarR,nx+bestAvatarR,ny1);
            Bounds name=new Bounds(nx-bestNameW/2,ny1,nx+bestNameW/2,ny2);
            Bounds[]myCards=new Bounds[privateCards];
            for(int i=0;i<myCards.length;i++){
                Bounds source=s.cards[i];
                // Cards keep their size and spacing and are shifted so the hand is centered on the
                // band.
                myCards[i]=new Bounds(source.left+nx-cardCenter,ny1-source.height(),
                    source.right+nx-cardCenter,ny1);
            }
            seats[id]=new Seat(name,avatar,myCards,s.bet);placed.add(bestBound);
        }
        // Currency and reserve badges for all six seats become obstacles before the discard grid
        // and the bets.
        for(int i=0;i<seats.length;i++){placed.add(playerCurrency(i));placed.add(playerReserve(i,raisedAvatar(i,null)));}
        // One discard round with two board cards, two rounds otherwise. The result fills the
        // `ownDiscardRows` cache before the bets move.
        int rows=board.length==2?1:2;ownDiscardRows[rows-1]=
            placeOwnDiscardRows(rows);
        for(Bounds[]row:ownDiscardRows[rows-1])Collections.addAll(placed,row);
        // Bets are placed last, around every other seat element.
        int[]betOrder={3,4,2,5,1};
        for(int i:betOrder){
            Seat s=seats[i];Bounds b=s.bet;
            // Each bet starts from its own rectangle and slides to the nearest clear spot. Earlier
            // bets then block later ones.
            Bounds placedBet=placeCardStrip(Math.round(b.left),Math.round(b.top),
                Math.round(b.width()),Math.round(b.height()),width,height,gap,placed);
            seats[i]=new Seat(s.name,s.avatar,s.cards,placedBet);placed.add(placedBet);
        }
    }
    private void positionPortraitSeats(float x,float y,float boardY,float boardH,float scale){
        // The local cards end 9 dp above the wager tools. `railSpace` is the width between a 7%
        // left margin and the rail, less 10 dp.
        float cx=x/2,lift=9*scale,cardBottom=wagerTools.top/unit-lift,handLeft=.07f*x,
            railSpace=wagerRail.left/unit-handLeft-10*scale;
        // With an overlap step of .87, two cards span 1.87 widths and three span 2.74.
        float gap=.87f,cardsSpan=(privateCards-1)*gap+1;
        // The card width is limited by 72/390 of the screen width, by the rail space, and by the
        // height between the board (plus 28 units) and the card bottom.
        float cardWidth=Math.min(Math.min(72*x/390,railSpace/cardsSpan),
            (cardBottom-boardY-boardH-28)/1.43f);
        float left=.05f*x,nameY=lift+cardBottom;
        // The name is at most 155/390 of the width and ends 4 dp before the wager tools.
        float myWidth=Math.min(155*x/390,wagerTools.left/unit-left-scale*4);
        float boardBottom=boardY+boardH;
        // Local name below the cards, avatar of radius 11 at its left end, hand starting at
        // `handLeft`, bet right of center below the board.
        seats[0]=seat(myWidth/2+left,nameY,myWidth,36,left+18,nameY+18,
            11,handLeft+cardsSpan*cardWidth/2,cardBottom-1.43f*cardWidth,cardWidth,gap,
            box(14+cx,boardBottom+8,36,18));
        // The top seat sits just under the table top, with its cards 37 units lower.
        float seatY=table.top/unit-4,cardY=seatY+37;
        seats[3]=seat(cx,seatY,100,32,cx-36,seatY+16,10,cx,cardY,
            27,.78f,box(cx-25,41+cardY,50,15));
        int[]order={1,2,4,5};for(int i=0;i<order.length;i++){
            int id=order[i];boolean right=id<3,upper=id==2||id==4;
            // Side seats are 44 units from their edge, at 21.3% (upper) or 55.3% (lower) of the
            // height.
            float sx=right?x-44:44,sy=(upper?.213f:.553f)*y;
            // Lower side seats stay above the wager rail and the local cards.
            if(!upper)sy=Math.min(sy,Math.min(wagerRail.top/unit-88,
                seats[0].cards[0].top/unit-83));
            float betX=right?sx-52:sx+16;
            // Upper bets stay above the board, and lower bets stay below it.
            float betY=upper?Math.min(boardY-23,57+sy):Math.max(boardBottom+3,sy-19);
            // Avatars have radius 10 and sit 31 units from the edge. Side cards are 25 units wide
            // with a .72 step.
            seats[id]=seat(sx,sy,83,30,right?x-31:31,sy+15,10,
                sx,34+sy,25,.72f,box(betX,betY,36,16));
        }positionPortraitChips();
    }
    /**
     * Slides each bet, in seat order 0 to 5, clear of the board, caption, pot label, wager
     * controls, every name and card, and the bets already placed.
     */
    private void positionPortraitChips(){
        List<Bounds>occupied=new ArrayList<>();
        Collections.addAll(occupied,board);Collections.addAll(occupied,caption,
            potLabel,wagerRail,wagerTools);
        for(Seat s:seats){occupied.add(s.name);Collections.addAll(occupied,s.cards);}
        int margin=Math.max(2,Math.round(3*unit));
        for(int i=0;i<seats.length;i++){
            Seat s=seats[i];Bounds b=s.bet;
            b=placeCardStrip(Math.round(b.left),Math.round(b.top),Math.round(b.width()),
                Math.round(b.height()),(int)width,(int)height,margin,occupied);
            seats[i]=new Seat(s.name,s.avatar,s.cards,b);occupied.add(b);
        }
    }

    /**
     * Horizontal corner radius of the rounded rail used by `chair`.
     */
    float railRadiusX(){
        return table.width()*.48f;
    }
    /**
     * Portrait uses a flatter vertical radius of 28% of the table height, against 44% otherwise.
     */
    float railRadiusY(){return table.height()*(portraitTable?.28f:.44f);}
    float density(){return density;}
    /**
     * Seats are processed 0 to 5, so each one sees the earlier seats already moved. Every bet,
     * including the seat's own, counts as an obstacle, but the seat's own name, avatar and cards
     * do not.
     */
    private void refinePlayerSeats(float targetSeparation){
        List<Bounds>center=new ArrayList<>();
        for(Bounds b:board)center.add(b);
        Collections.addAll(center,caption,potLabel,potStack);
        if (actionArea!=null)center.add(actionArea);
        if(portraitTable)Collections.addAll(center,wagerRail,wagerTools);
        for(int i=0;i<seats.length;i++){
            Seat s=seats[i];
            List<Bounds>fixed=new ArrayList<>(center);
            for(Seat other:seats){
                fixed.add(other.bet);
                if(other==s)continue;
                fixed.add(other.name);fixed.add(other.avatar);
                for(Bounds card:other.cards)fixed.add(card);
            }
            // The local cards may grow to 107% and the others to 109%.
            seats[i]=preferClearSeat(s,fixed,targetSeparation,i==0?1.07f:1.09f);
        }
    }
    /**
     * Tries rises of the full separation, 58% of it and none. For each, the name and avatar must
     * not add overlap. Then cards are tried at `localCardScale`, 104% and 100%, scaled about the
     * hand center and kept bottom-aligned. The first pass wins, and if none passes the seat is
     * unchanged.
     */
    private Seat preferClearSeat(Seat s,List<Bounds>fixed,float separation,
            float localCardScale){
        float[]rises={separation,separation*.58f,0};
        for(float rise:rises){
            Bounds name=rise(s.name,rise),avatar=rise(s.avatar,rise);
            if(!fits(s.name,name,fixed)||!fits(s.avatar,avatar,fixed))continue;
            float centerX=(s.cards[0].left+s.cards[privateCards-1].right)/2;
            float[]local={localCardScale,1.04f,1};
            for(float scale:local){
                Bounds[]cards=new Bounds[privateCards];boolean ok=true;
                for(int c=0;c<privateCards&&ok;c++){
                    Bounds original=s.cards[c];
                    cards[c]=new Bounds((original.left-centerX)*scale+centerX,
                        original.bottom-rise-original.height()*scale,
                        (original.right-centerX)*scale+centerX,original.bottom-rise);
                    // A card must also not cover more of its own name or avatar than before.
                    ok=fits(original,cards[c],fixed)&&
                        !obstructsMore(original,s.name,cards[c],name)&&
                        !obstructsMore(original,s.avatar,cards[c],avatar);
                }
                if(ok)return new Seat(name,avatar,cards,s.bet);
            }
        }
        return s;
    }
    private static Bounds rise(Bounds b,float rise){
        return new Bounds(b.left,b.top-rise,b.right,b.bottom-rise);
    }
    /**
     * The moved rectangle must stay on screen, within a .01 px tolerance. Overlap that already
     * existed is allowed as long as it does not grow.
     */
    private boolean fits(Bounds original,Bounds moved,List<Bounds>fixed){
        if (moved.left<-.01f||moved.top<-.01f||moved.right>width+.01f||
            moved.bottom>height+.01f)return false;
        for(Bounds obstacle:fixed)if(obstructsMore(original,obstacle,moved,
            obstacle))return false;
        return true;
    }
    private static boolean obstructsMore(Bounds originalA,Bounds originalB,
            Bounds movedA,Bounds movedB){
        float before=overlapArea(originalA,originalB);
        // The .01 tolerance keeps float rounding from counting as extra overlap.
        return overlapArea(movedA,movedB)>before+.01f;
    }
    private static float overlapArea(Bounds a,Bounds b){
        // For example, spans 0..10 and 5..20 across and 0..4 in both down give 5×4 = 20.
        float w=Math.max(0,Math.min(a.right,b.right)-Math.max(a.left,b.left)),
            h=Math.max(0,Math.min(a.bottom,b.bottom)-Math.max(a.top,b.top));
        return w*h;
    }
    /** Rail width in dp: 30% of the screen width, kept between 88 and 126. */
    static int portraitRailWidth(float widthDp){
        // For example, 360 dp gives 108, 200 dp gives 88 and 500 dp gives 126.
        return Math.round(Math.min(126,Math.max(88,widthDp*.30f)));
    }
    /** Maps a server seat to its visual seat, with the local player at 0. */
    public static int visualSeat(int server,int local){
        if(server<0||server>=6||local<-1||local>=6)
            throw new IllegalArgumentException("Unknown seat");
        // Seats rotate so the local seat is 0, and a local value of -1 keeps server order. Server
        // 1 with local 4 gives (1-4+6)%6 = 3.
        return local<0?server:(server-local+6)%6;
    }
    /** A heads-up table seats the two players opposite each other. */
    static int visualSeat(int server,int local,int playerCount){
        // This branch also covers local -1. When local is 1, servers 0 and 1 swap so the local
        // player maps to 0. Then 1 and 3 swap, so the opponent is shown at the top seat 3.
        if(playerCount==2&&local<=1){
            if(server<2&&local==1)server=1-server;
            return server==1?3:server==3?1:server;
        }
        return visualSeat(server,local);
    }
    public Bounds seatTarget(int visualSeat){
        // A square tap target centered on the avatar, kept on screen.
        Bounds avatar=seats[visualSeat].avatar;float edge=Math.max(density*44,
            unit*50),left=width-edge,x=avatar.centerX()-edge/2;
        left=Math.max(0,Math.min(left,x));
        float top=Math.max(0,Math.min(height-edge,
            avatar.centerY()-edge/2));
        return new Bounds(left,top,left+edge,top+edge);
    }
    Bounds playerLabel(int visualSeat){
        Bounds name=seats[visualSeat].name;
        // During results the label rises so 18 units stay free below it. The label is then clipped
        // to the screen.
        float lift=resultPresentation?Math.max(0,name.bottom+unit*18-height):0;
        return new Bounds(Math.max(0,name.left),Math.max(0,name.top-lift),
            Math.min(width,name.right),Math.min(height,name.bottom-lift));
    }
    /** A 50×20 unit clock placed above each player label. */
     Bounds playerClock(int visualSeat){
         // Built once, in the order 3, 4, 2, 5, 1, 0. Each clock is centered above its label,
         // `clockGap` above it, and is added to `occupied` so later clocks avoid it.
         if(playerClocks==null){
             playerClocks=new Bounds[seats.length];List<Bounds>occupied=playerDetailsObstacles();
             int clockWidth=Math.round(50*unit),clockHeight=Math.round(20*unit);
             int clockGap=Math.max(2,Math.round(3*unit));
             int[]order={3,4,2,5,1,0};
             for(int id:order){
                 Bounds name=playerLabel(id);
                 Bounds c=placeCardStrip(Math.round(name.centerX()-clockWidth/2f),
                     Math.round(name.top-clockHeight-clockGap),clockWidth,clockHeight,
                     (int)width,(int)height,clockGap,occupied);
                 playerClocks[id]=c;occupied.add(c);
             }
         }
         return playerClocks[visualSeat];
    }
    /** A currency badge beside the player label, on the side away from the screen edge. */
    Bounds playerCurrency(int visualSeat){
        Bounds label=playerLabel(visualSeat);
        boolean right=label.centerX()>width/2;
        // On the right half the badge goes left of the label, otherwise right of it. If that
        // leaves the screen, it moves inside the label.
        float x=right?label.left-21*unit:label.right;
        if(x<0||x+21*unit>width)x=right?label.left+unit:
            label.right-22*unit;
        Bounds currency=new Bounds(x,label.top+unit,x+21*unit,label.top+15*unit);
        if(visualSeat==0&&((wagerTools!=null&&currency.overlaps(wagerTools))||
            (wagerRail!=null&&currency.overlaps(wagerRail))||
            (actionArea!=null&&currency.overlaps(actionArea)))){
            // The local badge moves inside its label when it would cover the controls.
            currency=new Bounds(label.right-24*unit,currency.top,
                label.right-3*unit,currency.bottom);
        }
        return currency;
    }
    /**
     * Keeps the avatar's horizontal extent and centers it vertically on the top of the cards (or
     * of the given cards). The center is clamped between caption plus radius and 4 units above the
     * bottom less the radius. With cards at 100, caption at 40 and radius 20, the result spans
     * 80..120.
     */
    Bounds raisedAvatar(int visualSeat,Bounds[]cards){
        float radius=seats[visualSeat].avatar.width()/2,
            source=(cards==null?seats[visualSeat].cards:cards)[0].top,
            min=caption.bottom+radius;
        float bottomBound=height-radius-4*unit,center=Math.max(min,Math.min(bottomBound,
            source));
        Bounds avatar=seats[visualSeat].avatar;
        return new Bounds(avatar.left,center-radius,avatar.right,center+radius);
    }
    Bounds playerReserve(int visualSeat,Bounds avatar){
        // An 18-unit square. The direction is -1 on the right half, so it points toward the screen
        // center.
        float radius=avatar.width()/2,size=18*unit,direction=
            seats[visualSeat].name.centerX()>width/2?-1:1;
        // The reserve sits at the avatar's upper edge, towards the screen center.
        float x=avatar.centerX()+direction*radius*.87f,
            y=avatar.centerY()-radius*.54f;
        if(visualSeat==0){
            // The local reserve sits just beside and above the avatar center.
            x=avatar.centerX()+direction*(size/2+radius*.59f+unit);
            y=avatar.centerY()-size/2-unit;
        }
        // The square's center is clamped so the whole square stays on screen.
        x=Math.max(size/2,Math.min(width-size/2,x));
        y=Math.max(size/2,Math.min(height-size/2,y));
        return new Bounds(x-size/2,y-size/2,x+size/2,y+size/2);
    }
    Bounds playerRank(int visualSeat){
        // During results the rank takes the caption slot below the label.
        if(resultPresentation)return resultCaption(visualSeat);
        // Built once, avoiding all clocks, in the order 0, 3, 4, 2, 5, 1. Chips are 27 units tall
        // and centered over the hand, `gap` above the cards.
        if(playerRanks==null){
            playerRanks=new Bounds[seats.length];
            List<Bounds>occupied=playerDetailsObstacles();
            for(int i=0;i<seats.length;i++)occupied.add(playerClock(i));
            int gap=Math.max(2,Math.round(3*unit));
            int[]order={0,3,4,2,5,1};
            for(int id:order){
                Bounds[]cards=seats[id].cards;
                // Try narrower chips until one fits above the cards.
                int[]widths={138,118,98};
                for(int width:widths){
                    int chipWidth=Math.round(width*unit),chipHeight=Math.round(27*unit);
                    int left=Math.round((cards[0].left+cards[cards.length-1].right-chipWidth)/2f);
                    Bounds chip=placeCardStrip(left,Math.round(cards[0].top-chipHeight-gap),
                        chipWidth,chipHeight,(int)this.width,(int)height,gap,occupied);
                    // If even the 98-unit chip collides, the last attempt is kept and still
                    // becomes an obstacle.
                    playerRanks[id]=chip;
                    if(clearOf(chip,occupied))break;
                }
                occupied.add(playerRanks[id]);
            }
        }
        return playerRanks[visualSeat];
    }
    List<Bounds>playerDetailsObstacles(){return playerDetailsObstacles(true);}
    /**
     * Returns a new list on every call. Avatars are padded by 5 units and cards by 3. Result
     * captions are included only during results.
     */
    List<Bounds>playerDetailsObstacles(boolean publicBets){
        List<Bounds>fixed=new ArrayList<>();Collections.addAll(fixed,caption,
            potLabel,potStack,deck);
        if(actionArea!=null)fixed.add(actionArea);
        if(wagerRail!=null)fixed.add(wagerRail);
        if(wagerTools!=null)fixed.add(wagerTools);
        Collections.addAll(fixed,board);
        for(int i=0;i<seats.length;i++){
            Seat another=seats[i];fixed.add(playerLabel(i));fixed.add(playerCurrency(i));
            if(resultPresentation)fixed.add(resultCaption(i));
            fixed.add(new Bounds(another.avatar.left-5*unit,another.avatar.top-5*unit,
                another.avatar.right+5*unit,another.avatar.bottom+5*unit));
            if(i==0){Bounds raised=raisedAvatar(0,null);
                fixed.add(raised);fixed.add(playerReserve(0,raised));}
            // The local bet is always an obstacle; other bets only when requested.
            if(i==0||publicBets)fixed.add(another.bet);
            // Other players' cards are always obstacles; the local cards only when requested.
            if(i!=0||publicBets)for(Bounds card:another.cards)
                fixed.add(new Bounds(card.left-3*unit,card.top-3*unit,
                    card.right+3*unit,card.bottom+3*unit));
        }
        return fixed;
    }
    Bounds voiceButton(int visualSeat,int dp){
        // The cache holds one size, so calls alternating between sizes (48 dp in `requestedBelow`,
        // 36 dp in `placeDrawMarkers`) rebuild it each time.
        if(voiceButtons==null||voiceButtonSize!=dp){
            voiceButtons=new Bounds[seats.length];voiceButtonSize=dp;
            int size=dp,width=(int)this.width,height=(int)this.height;
            // A button larger than the screen leaves the freshly cleared cache empty, so every
            // later call with this size returns null.
            if(size>width||size>height)return null;
            int margin=Math.max(2,Math.round(4*density));
            List<Bounds>occupied=playerDetailsObstacles();
            // Voice buttons are placed after clocks and ranks.
            for(int i=0;i<seats.length;i++){
                if(!resultPresentation){
                    occupied.add(playerClock(i));
                    occupied.add(playerRank(i));
                }
            }
            // Seats are placed in the order 1 to 5, then 0.
            for(int visual=1;visual<=seats.length;visual++){
                int id=visual%seats.length;
                // The button goes right of labels on the left half and left of labels on the right
                // half.
                Bounds name=playerLabel(id);int x=name.centerX()<=this.width/2?
                    (int)Math.ceil(name.right)+margin:
                    (int)Math.floor(name.left)-margin-size;
                int y=Math.round(name.centerY()-size/2f);
                Bounds button=placeCardStrip(Math.max(0,Math.min(width-size,x)),
                    Math.max(0,Math.min(height-size,y)),size,size,width,height,
                    margin,occupied);
                // A button that cannot be placed clear stays null.
                if(clearOf(button,occupied)){voiceButtons[id]=button;
                    occupied.add(button);}
            }
        }
        return voiceButtons[visualSeat];
    }
    public Bounds chair(int visualSeat){
        if(visualSeat<0||visualSeat>=6)throw new IllegalArgumentException("Unknown chair");
        if(chairs[visualSeat]!=null)return chairs[visualSeat];
        // Angles are in degrees, with y growing downward: 90 points below the center (local seat),
        // -90 above it (seat 3).
        double[]angles=new double[]{90,32,-32,-90,-148,148};
        double radians=Math.toRadians(angles[visualSeat]);float cos=(float)Math.cos(radians),
            sin=(float)Math.sin(radians),rx=railRadiusX(),ry=railRadiusY();
        // Binary search along the chair ray for the edge of the rounded rail.
        float low=0,high=(float)Math.hypot(table.width(),table.height());
        // After 16 halvings, `high` is within the table diagonal divided by 65536 of the point
        // where the ray leaves the rectangle whose corners are rounded by ellipses of radii `rx`
        // and `ry`.
        for(int i=0;i<16;i++){
            float mid=(low+high)/2,ax=Math.abs(cos*mid),ay=Math.abs(sin*mid);
            // `qx` and `qy` are the normalized depth into a corner region. They stay zero along
            // the straight edges, so only corners use the ellipse test.
            float qx=Math.max(0,ax-table.width()/2+rx)/rx,
                qy=Math.max(0,ay-table.height()/2+ry)/ry;
            if(ax<=table.width()/2&&ay<=table.height()/2&&qx*qx+qy*qy<=1)low=mid;else high=mid;
        }
        // The chair center is 2 units outside the rail.
        float centerX=table.centerX()+cos*(high+2*unit),centerY=table.centerY()+sin*(high+2*unit);
        // Chairs are 36×48 units, clamped to the screen and kept below the caption's height.
        float halfW=18*unit,halfH=24*unit,x=Math.max(halfW,Math.min(width-halfW,centerX)),
            y=Math.max(caption.height()+halfH,Math.min(height-halfH,centerY));
        chairs[visualSeat]=new Bounds(x-halfW,y-halfH,x+halfW,y+halfH);
        return chairs[visualSeat];
    }
    public float chairRotation(int visualSeat){
        Bounds chair=chair(visualSeat);
        // The angle points from the chair toward the table center, shifted by 90 degrees. A chair
        // straight below the center gives atan2(-d, 0) = -90, so 0 degrees, and the top chair
        // gives 180.
        return (float)Math.toDegrees(Math.atan2(table.centerY()-chair.centerY(),table.centerX()-chair.centerX()))+90;
    }
    /** A board card grown by 4% on every side. */
    Bounds resultBoardCard(int index){
        // For a 50×70 card, the card grows 2 px on each side and 2.8 px top and bottom.
        Bounds source=board[index];
        float inset=source.width()*.04f,v=source.height()*.04f;
        return new Bounds(source.left-inset,source.top-v,source.right+inset,
            source.bottom+v);
    }
    void setResultPresentation(boolean enabled){
        // Clears the caches whose layout depends on label positions or on ranks, so they rebuild
        // for the new mode.
        resultPresentation=enabled;playerClocks=null;playerRanks=null;voiceButtons=null;
        Arrays.fill(discardMarkers,null);
    }
    Bounds resultCaption(int visualSeat){
        Bounds label=playerLabel(visualSeat);
        // A 14-unit strip starting 2 units below the label.
        return new Bounds(label.left,label.bottom+2*unit,label.right,label.bottom+16*unit);
    }
    /** Revealed hands above each label, shrinking until they fit. */
    Bounds[][] placeRevealedHands(int[]counts){
        // `counts` is indexed by visual seat, and seats with a count of 0 keep a null entry. Seats
        // are placed in the order 0, 3, 4, 2, 5, 1, and each placed hand blocks the later ones.
        Bounds[][]result=new Bounds[seats.length][];List<Bounds>occupied=new ArrayList<>();
        for(int i=0;i<board.length;i++)occupied.add(resultBoardCard(i));
        if(actionArea!=null)occupied.add(actionArea);
        if(wagerRail!=null)occupied.add(wagerRail);
        if(wagerTools!=null)occupied.add(wagerTools);
        for(int i=0;i<seats.length;i++)if(counts[i]>0){
            occupied.add(playerLabel(i));occupied.add(resultCaption(i));
        }
        float gap=2*unit;int[]order={0,3,4,2,5,1};
        for(int id:order){
            int count=counts[id];if(count==0)continue;
            Bounds seat=playerLabel(id);
            // The card width is capped so the row fits the label less 4 units. With a 200 px
            // label, unit 2, 5 cards and a 4 px gap: (200-8-16)/5 = 35.2.
            float privateWidth=seats[id].cards[0].width(),widthLimit=
                (seat.width()-4*unit-(count-1)*gap)/count,base=Math.min(
                privateWidth,widthLimit);
            float[]scaleLadder={1,.92f,.84f,.76f,.66f,.56f};
            for(float scale:scaleLadder){
                float w=scale*base,rowWidth=count*w+(count-1)*gap;
                Bounds hand=new Bounds(seat.centerX()-rowWidth/2,
                    seat.top-1.43f*w,seat.centerX()+rowWidth/2,seat.top);
                // A hand that would reach the caption or overlap an obstacle tries the next
                // smaller scale. If none fits, the seat stays null.
                if(hand.top<caption.bottom||!clearOf(hand,occupied))continue;
                result[id]=new Bounds[count];
                for(int i=0;i<count;i++){
                    float left=hand.left+i*(w+gap);
                    result[id][i]=new Bounds(left,hand.top,left+w,hand.bottom);
                }
                occupied.add(hand);break;
            }
        }
        return result;
    }
    static Bounds placeCardStrip(int x,int y,int width,int height,int viewportWidth,
            int viewportHeight,int gap,List<Bounds>occupied){
        // The strip is first clamped so it stays on screen. `maxLeft` and `maxTop` are 0 when the
        // strip is larger than the viewport.
        int maxLeft=Math.max(0,viewportWidth-width),maxTop=
            Math.max(0,viewportHeight-height);
        x=Math.max(0,Math.min(maxLeft,x));y=Math.max(0,Math.min(maxTop,y));
        Bounds current=new Bounds(x,y,x+width,y+height);
        if(clearOf(current,occupied))return current;
        // Candidates put an edge of the strip against an edge of an obstacle
        // or of the viewport; the nearest clear one wins.
        List<Integer>xs=new ArrayList<>(),ys=new ArrayList<>();
        // With n obstacles there are (n+3)² candidate positions, each checked against all n
        // obstacles.
        xs.add(x);xs.add(0);xs.add(maxLeft);ys.add(y);ys.add(0);ys.add(maxTop);
        for(Bounds b:occupied){
            xs.add((int)Math.floor(b.left-width-gap));
            xs.add((int)Math.ceil(b.right+gap));
            ys.add((int)Math.floor(b.top-height-gap));
            ys.add((int)Math.ceil(b.bottom+gap));
        }
        double best=Double.POSITIVE_INFINITY;Bounds bestBound=current;
        for(int candidateX:xs)for(int candidateY:ys){
            if(candidateX<0||candidateX>maxLeft||candidateY<0||
                candidateY>maxTop)continue;
            Bounds candidate=new Bounds(candidateX,candidateY,
                candidateX+width,candidateY+height);
            // Distance is measured from the clamped start. When no candidate is clear, the clamped
            // start is returned overlapping, so callers check `clearOf` themselves.
            double distance=Math.hypot(candidateX-x,candidateY-y);
            if(distance<best&&clearOf(candidate,occupied)){
                best=distance;bestBound=candidate;
            }
        }
        return bestBound;
    }
    private static boolean clearOf(Bounds candidate,List<Bounds>occupied){
        // `overlaps` is strict, so rectangles that only share an edge count as clear.
        for(Bounds b:occupied)if(candidate.overlaps(b))return false;
        return true;
    }
    Bounds requestedUnder(Bounds cards,Bounds occupied){
        return requestedUnder(cards,occupied,0,1);
    }
    Bounds requestedUnder(Bounds cards,Bounds occupied,int row,int rowCount){
        // The strip is 42% of the card width, starting 29% in, so it is centered under the cards.
        float margin=unit,left=cards.left+cards.width()*.29f,
            width=cards.width()*.42f;
        float available=height-cards.bottom-margin,
            visible=rowCount*REQUESTED_EXPOSED,
            ratio=1.43f;
        // An obstacle counts only when it overlaps the strip horizontally and reaches lower than
        // the cards.
        boolean touches=left<occupied.right&&left+width>occupied.left&&
            occupied.bottom>cards.bottom;
        if(touches)available=Math.min(available,occupied.top-cards.bottom-margin);
        // With under 4 units of height per row, the strip narrows (to at least 8 units) so it fits
        // above the bottom edge. It is right-aligned to the cards, then moved right of the
        // obstacle, or left of it when there is no room.
        if(available<4*unit*rowCount){
            // Too little room below: shrink the hand and move it clear of the obstacle.
            width=Math.min(width,Math.max(8*unit,
                (height-cards.bottom-margin)/(visible*ratio)));
            left=cards.right-width;
            if(left<occupied.right+margin)left=Math.max(0,cards.left);
            if(touches&&left<occupied.right&&left+width>occupied.left){
                left=Math.max(0,Math.min(this.width-width,occupied.right+margin));
                if(left<occupied.right)left=Math.max(0,occupied.left-margin-width);
            }
            available=Math.max(0,height-cards.bottom-margin);
        }
        // `scale` becomes the card width. With 198 px available and 2 rows, the height limit is
        // 198/(.6×1.43) ≈ 230.8 px. A 200 px hand caps it at 84 px, so cards are about 120 px
        // tall.
        float scale=Math.max(0,Math.min(width,available/(visible*ratio)));
        left=Math.max(0,Math.min(this.width-scale,left));
        // Each row sits 30% of a card height lower than the previous one.
        float cardHeight=ratio*scale;
        // The card overhangs the cards' bottom by 30% of its height per row, so row 0 ends 36 px
        // lower and row 1 ends 72 px lower.
        float bottom=cards.bottom+REQUESTED_EXPOSED*cardHeight*(row+1);
        return new Bounds(left,bottom-cardHeight,left+scale,bottom);
    }
    Bounds ownReceivedUnder(Bounds cards,Bounds occupied,int row,int rowCount){
        float available=height-cards.bottom-unit,left=cards.left,
            right=cards.right;
        boolean touches=left<occupied.right&&right>occupied.left&&
            occupied.bottom>cards.bottom;
        if(touches)available=Math.min(available,occupied.top-cards.bottom-unit);
        // Here `scale` is the card height. It is capped by the hand height and by the space that
        // `rowCount` exposures need. With 60 px available and 2 rows it would be 100 px. The width
        // keeps the hand's aspect.
        float scale=Math.max(0,Math.min(cards.height(),available/
            (rowCount*REQUESTED_EXPOSED)));
        float width=cards.width()*scale/cards.height(),start=cards.centerX()-width/2,
            bottom=cards.bottom;
        return receivedLayer(new Bounds(start,bottom-scale,width+start,
            bottom),row);
    }
    static Bounds receivedLayer(Bounds calayer,int row){
        // For a 100 px tall layer, row 0 moves down 30 px and row 1 moves down 60 px.
        float step=calayer.height()*REQUESTED_EXPOSED*(row+1);
        return new Bounds(calayer.left,calayer.top+step,calayer.right,
            calayer.bottom+step);
    }
    Bounds requestedBelow(int visualSeat,int rowCount){
        // `rowCount` must be 1 or 2, because it indexes a two-entry cache.
        Bounds[]entry=requestedBelow[rowCount-1];
        if(entry==null){
            List<Bounds>occupied=playerDetailsObstacles();
            for(int i=0;i<seats.length;i++){
                Bounds raised=playerReserve(i,raisedAvatar(i,null));
                if(raised!=null)occupied.add(raised);
                Bounds voice=voiceButton(i,Math.round(48*density));
                if(voice!=null)occupied.add(voice);
            }
            // The own discard grid is an obstacle for every seat.
            for(int r=0;r<rowCount;r++)Collections.addAll(occupied,
                ownDiscardCards(rowCount,r,privateCards));
            entry=new Bounds[seats.length];
            // Seats are placed in the order 1 to 5, then 0, and each placed strip blocks later
            // ones.
            int[]order={1,2,3,4,5,0};
            for(int id:order){
                Bounds name=playerLabel(id),alternate;
                int safety=Math.round(name.bottom+3*unit);
                // First try below the label, shrinking the strip as needed.
                List<Bounds>testTop=new ArrayList<>(occupied);
                // A band from the top edge to 3 units below the label forces the strip below the
                // label.
                testTop.add(new Bounds(0,0,width,safety));
                float[]scales={1,.85f,.72f,.62f};
                Bounds topCandidate=null;
                for(float scale:scales){
                    // A strip is 27 units per row wide and 23 units tall, tried at scales 1, .85,
                    // .72 and .62.
                    int w=Math.max(1,Math.round(rowCount*27*unit*scale)),
                        h=Math.max(1,Math.round(unit*23*scale));
                    if(safety+h>height)continue;
                    topCandidate=placeCardStrip(Math.round(name.centerX()-
                        w/2f),safety,w,h,(int)width,(int)height,2,testTop);
                    if(clearOf(topCandidate,testTop))break;
                    topCandidate=null;
                }
                alternate=topCandidate;
                if(alternate==null){
                    // Otherwise try in front of the seat's cards.
                    Bounds anchor=seats[id].cards[privateCards/2];
                    alternate=requestedInFront(id,anchor,occupied,
                        rowCount*27*unit,unit*23);
                    if(!clearOf(alternate,occupied))alternate=null;
                }
                // A zero-size rectangle marks a seat with no room. It is not added as an obstacle.
                if(alternate==null)alternate=new Bounds(0,0,0,0);
                entry[id]=alternate;
                if(alternate.width()>0)occupied.add(alternate);
            }
            requestedBelow[rowCount-1]=entry;
        }
        return entry[visualSeat];
    }
    Bounds requestedInFront(int visualSeat,int rowCount){
        Bounds[]entry=requestedMarkers[rowCount-1];
        if(entry==null){
            List<Bounds>occupied=playerDetailsObstacles();
            for(int i=0;i<seats.length;i++){
                // Draw markers for this round count are obstacles. `drawMarker` rejects counts
                // other than 1 and 2.
                occupied.add(drawMarker(i,rowCount));
                Bounds raised=playerReserve(i,raisedAvatar(i,null));
                if(raised!=null)occupied.add(raised);
                Bounds voice=voiceButton(i,Math.round(48*density));
                if(voice!=null)occupied.add(voice);
            }
            for(int r=0;r<rowCount;r++)Collections.addAll(occupied,
                ownDiscardCards(rowCount,r,privateCards));
            entry=new Bounds[seats.length];
            for(int i=0;i<seats.length;i++){
                // Each marker starts from the seat's middle card. It is kept even when it
                // overlaps, and it blocks later seats either way.
                entry[i]=requestedInFront(i,seats[i].cards[privateCards/2],
                    occupied,unit*26,unit*22);
                occupied.add(entry[i]);
            }
            requestedMarkers[rowCount-1]=entry;
        }
        return entry[visualSeat];
    }
    Bounds requestedInFront(int visualSeat,Bounds source,List<Bounds>baseOccupied,
            float w,float h){
        // Above the local cards, below the top seat's cards, beside the side seats' cards.
        float x=visualSeat==0||visualSeat==3?source.centerX()-w/2:
            visualSeat>=3?source.right+6*unit:source.left-w-6*unit;
        float y=visualSeat==0?source.top-h-6*unit:visualSeat==3?
            source.bottom+6*unit:source.centerY()-h/2;
        return placeCardStrip(Math.round(x),Math.round(y),Math.max(1,Math.round(w)),
            Math.max(1,Math.round(h)),(int)width,(int)height,Math.max(2,
            Math.round(3*unit)),baseOccupied);
    }
    /** Number of folded cards to show, at most {@code available}. */
    static int foldedHandSize(int available,TablePresentation.Player local,
            TablePresentation.Player requested){
        if(local==null)return 0;
        int displayed=local.cardCount;
        // When the requested player is the local player, the larger count is used. Either way the
        // result is capped by `available`. For example, available 3, local 2 and requested 4 gives
        // 3.
        return Math.min(available,requested!=null&&
            local.id.equals(requested.id)?Math.max(displayed,
            requested.cardCount):displayed);
    }
    static Bounds foldedDiscardCard(Bounds hand,int index,int total){
        // Each card starts 27% of a card width after the previous one, so the width solves hand
        // width = w(1+(total-1)×.27). A 100 px hand of 3 gives w ≈ 64.9. The height scales the
        // hand height by the same ratio.
        float step=.27f,width=hand.width()/(1+(total-1)*step),left=hand.left+
            step*width*index,height=hand.height()*width/hand.width();
        return new Bounds(left,hand.bottom-height,left+width,hand.bottom);
    }
    /** Index of the last non-negative entry before {@code slot}, or -1. */
    static int latestDrawRound(int[] completed,int slot){
        // The search starts at `slot-1`, capped by the array length. With {0,-1,2} and slot 2,
        // index 1 is skipped and 0 is returned.
        for(int i=Math.min(completed.length,slot)-1;i>=0;i--)if(completed[i]>=0)
            return i;
        return -1;
    }
    Bounds drawMarker(int visualSeat,int round){
        if(visualSeat<0||visualSeat>=6||round<1||round>2)
            throw new IllegalArgumentException("Unknown draw marker");
        Bounds[]entry=discardMarkers[round-1];
        // Computed once per round count and then served from `discardMarkers`.
        if(entry==null){entry=discardMarkers[round-1]=placeDrawMarkers(round)
            ;}return entry[visualSeat];
    }
    private Bounds[]placeDrawMarkers(int rounds){
        Bounds[]result=new Bounds[seats.length];List<Bounds>occupied=new ArrayList<>();
        // The own discard grid is ensured first, because the markers must avoid it.
        Bounds[][]own=ownDiscardRows[rounds-1];
        if(own==null)own=ownDiscardRows[rounds-1]=
            placeOwnDiscardRows(rounds);
        for(Bounds[]row:own)Collections.addAll(occupied,row);
        Collections.addAll(occupied,caption,potLabel,potStack,deck);
        if(actionArea!=null)occupied.add(actionArea);
        if(portraitTable)Collections.addAll(occupied,wagerRail,wagerTools);
        for(int i=0;i<board.length;i++)occupied.add(resultBoardCard(i));
        for(int i=0;i<seats.length;i++){
            Seat s=seats[i];
            // This forces the clock, rank and voice button caches to build, with voice buttons at
            // 36 dp.
            Collections.addAll(occupied,playerLabel(i),playerClock(i),playerRank(i),
                s.avatar,s.bet);
            Bounds voice=voiceButton(i,Math.round(density*36));
            if(voice!=null)occupied.add(voice);
            // Each hand is blocked as a single strip padded by 5.5% of the card height.
            float margin=s.cards[0].height()*.055f;
            Bounds source=s.cards[0],last=s.cards[s.cards.length-1];
            occupied.add(new Bounds(source.left-margin,source.top-margin,
                last.right+margin,last.bottom+margin));
        }
        // `lines` is the number of card slots across a marker: 2 with two rounds, 3 with one.
        int lines=rounds==2?2:3;int gap=Math.max(2,Math.round(5*unit));
        int width=(int)this.width,height=(int)this.height;
        for(int visual=0;visual<seats.length;visual++){
            Seat s=seats[visual];
            float centerX=(s.cards[0].left+s.cards[s.cards.length-1].right)*.5f;
            float base=visual==0?28:20;
            // On a portrait table the local marker stays above the local cards.
            int safeHeight=portraitTable&&visual==0?Math.min(height,
                (int)(s.cards[0].top-2*unit)):height;
            float[]fallback={1,.86f,.72f,.6f,.48f,.38f,.31f};
            for(float marker:fallback){
                float size=marker*base;
                // At unit 2, full size, 3 lines and 1 round, the marker is (3×23+17)×2 = 172 px
                // wide and about 73 px tall.
                int markerWidth=Math.round((lines*(size+3)+17)*unit),
                    markerHeight=Math.round((rounds*(size*1.43f+4)+4)*unit);
                // Markers go above the cards, except for seat 3, where they go below.
                float x=centerX-markerWidth/2f,y=visual==3?s.cards[0].bottom+gap:
                    s.cards[0].top-markerHeight-gap;
                // Portrait side markers sit beside the name, toward the screen center.
                if(portraitTable&&visual!=0&&visual!=3){
                    x=visual<3?s.name.left-markerWidth-gap:s.name.right+gap;
                    y=s.name.centerY()-markerHeight/2f;
                }
                Bounds strip=placeCardStrip(Math.max(0,Math.min(width-
                    markerWidth,Math.round(x))),Math.max(0,Math.min(
                    safeHeight-markerHeight,Math.round(y))),
                    markerWidth,markerHeight,width,safeHeight,gap,
                    occupied);
                result[visual]=strip;
                // When no scale fits, the smallest attempt is kept.
                if(clearOf(strip,occupied))break;
            }
            occupied.add(result[visual]);
        }return result;
    }
    Bounds discardCard(int visualSeat,int rounds,int row,int column){
        Bounds entry=drawMarker(visualSeat,rounds);
        // One row per round inside the marker, cards after a 13 unit inset.
        float rowHeight=(entry.height()-4*unit)/rounds,cardHeight=rowHeight-4*unit,
            cardWidth=cardHeight/1.43f,
            x=entry.left+(8+5)*unit+column*(cardWidth+3*unit),
            y=entry.top+2*unit+row*rowHeight;
        return new Bounds(x,y,x+cardWidth,y+cardHeight);
    }
    /** The first {@code column} own discard slots of one row. */
    Bounds[]ownDiscardCards(int rounds,int row,int column){
        // `column` may be at most the private card count.
        if(rounds<1||rounds>2||row<0||row>=rounds||column<0||
            column>privateCards)throw new IllegalArgumentException(
            "Unknown own discard row");
        Bounds[][]table=ownDiscardRows[rounds-1];
        if(table==null)table=ownDiscardRows[rounds-1]=
            placeOwnDiscardRows(rounds);
        // A grid that found no place has empty rows, so the result is empty.
        int count=Math.min(column,table[row].length);
        // The caller gets its own array, but the rectangles are shared with the cache.
        return Arrays.copyOf(table[row],count);
    }
    private Bounds[][]placeOwnDiscardRows(int rounds){
        Bounds source=seats[0].cards[0],last=seats[0].cards[privateCards-1];
        // The area covers the whole local hand, and slot sizes derive from its first card.
        return placeOwnDiscardRows(rounds,new Bounds(source.left,source.top,
            last.right,last.bottom),source.width(),source.height(),null);
    }
    Bounds[][]placeOwnDiscardRows(int rounds,Bounds area,float cardWidth,
            float cardHeight,Bounds ignored){
        // Without `ignored`, all bets and the local cards are obstacles. With it, only the local
        // bet, other seats' cards and `ignored` itself are.
        List<Bounds>occupied=playerDetailsObstacles(ignored==null);
        if(ignored!=null)occupied.add(ignored);int gap=
            Math.max(2,Math.round(3*unit));
        for(int i=1;i<seats.length;i++){
            Bounds raised=raisedAvatar(i,null);
            occupied.add(playerReserve(i,raised));occupied.add(raised);
        }int columns=rounds==2?2:privateCards;
        int wideRight=(int)Math.ceil(area.right+gap),
            wideLeft=(int)Math.floor(area.left-gap);
        // The grid goes entirely right or entirely left of the area.
        List<Bounds>rightSafe=new ArrayList<>(occupied),leftSafe=
            new ArrayList<>(occupied);
        // Each list gets a wall over the area's opposite side plus a strip of `gap` at the outer
        // edge, so a grid lies wholly on one side.
        rightSafe.add(new Bounds(0,0,wideRight,height));
        rightSafe.add(new Bounds(width-gap,0,width,height));
        leftSafe.add(new Bounds(wideLeft,0,width,height));
        leftSafe.add(new Bounds(0,0,gap,height));
        // Slot sizes as fractions of a local card, from largest to smallest.
        float[]sizes={.42f,.37f,.32f,.27f,.22f};
        double best=Double.POSITIVE_INFINITY;Bounds bestGrid=null;
        float bestWidth=0,bestHeight=0;int bestPerRow=0;
        for(float scale:sizes){
            float w=cardWidth*scale,h=cardHeight*scale;
            for(int perRow=columns;perRow>=1;perRow--){
                // Each round uses ceil(columns/perRow) rows. For 3 slots at 2 per row that is 2
                // rows. With one round, 40 px slots and a 4 px gap, the grid is 2×44-4 = 84 px
                // tall.
                int rows=(columns+perRow-1)/perRow,
                    gridWidth=(int)Math.ceil(perRow*w+(perRow-1)*gap),
                    gridHeight=(int)Math.ceil(rounds*rows*(h+gap)-gap),
                    topLimit=Math.round(area.centerY()-gridHeight/2f);
                for(boolean right:new boolean[]{true,false}){
                    // A side is skipped when the grid cannot fit between the area and the screen
                    // edge.
                    if(right?wideRight+gridWidth>width:wideLeft<gridWidth)continue;
                    int gapLimit=right?wideRight:wideLeft-gridWidth;
                    List<Bounds>safe=right?rightSafe:leftSafe;
                    Bounds grid=placeCardStrip(gapLimit,topLimit,gridWidth,gridHeight,
                        (int)width,(int)height,gap,safe);
                    if(!clearOf(grid,safe))continue;
                    // `gap2` is the vertical distance between grid and area, and 0 when they
                    // overlap vertically.
                    float gap2=Math.max(0,Math.max(area.top-grid.bottom,
                        grid.top-area.bottom));
                    // Prefers little displacement, a vertical overlap with the
                    // area, larger cards, more cards per row and the right side.
                    double cost=Math.hypot(grid.left-gapLimit,
                        (grid.top-topLimit)*.65f)+gap2*2+(.42f-scale)*cardHeight*3
                        +(columns-perRow)*4*unit+(right?0:4*unit);
                    if(cost<best){best=cost;bestGrid=grid;bestWidth=w;
                        bestHeight=h;bestPerRow=perRow;}
                }
            }
            // Stops at the first size whose best cost is within 4 units.
            if(best<=4*unit)break;
        }
        if(bestGrid==null)return new Bounds[rounds][0];
        Bounds[][]result=new Bounds[rounds][columns];
        int rows=(columns+bestPerRow-1)/bestPerRow;
        float padding=bestWidth*.075f,vertical=.075f*bestHeight;
        // Slot c of round r goes to grid column c%perRow and grid row r×rows + c/perRow. With 2
        // per row and 2 rows, r=1 and c=2 land in column 0, row 3.
        for(int r=0;r<rounds;r++)for(int c=0;c<columns;c++){
            float x=bestGrid.left+(c%bestPerRow)*(bestWidth+gap),
                y=bestGrid.top+(r*rows+c/bestPerRow)*(bestHeight+gap);
            result[r][c]=new Bounds(x+padding,y+vertical,x+bestWidth-padding,
                y+bestHeight-vertical);
        }
        return result;
    }
    /**
     * Three cards overlap each other by half a card width, and two cards by 16%.
     */
    private Seat seat(float nx,float ny,float nw,float nh,float ax,float ay,float ar,float cx,float cy,float cw,Bounds bet){
        return seat(nx,ny,nw,nh,ax,ay,ar,cx,cy,cw,
            privateCards==3?.5f:.84f,bet);
    }
    /**
     * All inputs are in units. The name is centered at `nx` with its top at `ny`, and the avatar
     * is centered at (`ax`,`ay`) with radius `ar`. Cards are 1.43 times as tall as `cw` and start
     * at top `cy`, each offset by `cw×growth` and centered on `cx`. With cw 40, growth .84 and two
     * cards, the hand is 73.6 wide.
     */
    private Seat seat(float nx,float ny,float nw,float nh,float ax,float ay,float ar,float cx,float cy,float cw,float growth,Bounds bet){
        Bounds name=box(nx-nw/2,ny,nw,nh),avatar=box(ax-ar,ay-ar,ar*2,ar*2);
        float ch=1.43f*cw;
        Bounds[]myCards=new Bounds[privateCards];
        float totalWidth=cw*(1+growth*(privateCards-1));
        for(int i=0;i<privateCards;i++)myCards[i]=box(cx-totalWidth/2+i*cw*growth,cy,cw,ch);
        return new Seat(name,avatar,myCards,bet);
    }
    /**
     * Converts a rectangle in units to pixels.
     */
    private Bounds box(float x,float y,float w,float h){return new Bounds(x*unit,y*unit,(x+w)*unit,(y+h)*unit);}
    /**
     * `award` is derived from the name. It spans from 43% of the name width to 2% before the right
     * edge, and from 52% of the height to 5% above the bottom.
     */
    public static final class Seat{public final Bounds name,avatar,award,bet;public final Bounds[]cards;
        Seat(Bounds n,Bounds a,Bounds[]cs,Bounds b){name=n;avatar=a;cards=cs;bet=b;award=new Bounds(n.left+n.width()*.43f,n.top+n.height()*.52f,n.right-n.width()*.02f,n.bottom-n.height()*.05f);}}
    /**
     * An immutable rectangle in pixels. `overlaps` is strict, so shared edges do not count.
     */
    public static final class Bounds{public final float left,top,right,bottom;public Bounds(float l,float t,float r,float b){left=l;top=t;right=r;bottom=b;}public float height(){return bottom-top;}public float width(){return right-left;}public float centerX(){return(left+right)/2;}public float centerY(){return(top+bottom)/2;}public boolean overlaps(Bounds other){return left<other.right&&right>other.left&&top<other.bottom&&bottom>other.top;}}
}
