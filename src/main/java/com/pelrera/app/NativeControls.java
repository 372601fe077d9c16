/*
 * Pure helpers for native table controls: mapping amounts to a 0–1000 slider position and back,
 * checking and labelling roles, and choosing a waiting message. Preselection holds one fold/check
 * choice made before the turn until a matching turn either revalidates or discards it.
 */
package com.pelrera.app;

/** Pure invariants used by native controls. */
public final class NativeControls {
  private NativeControls(){}
  /**
   * Both clamp the range so start is at least 0 and end at least start. For example, floor 100,
   * ceiling 300 and value 250 give round(0.75*1000)=750, and amount(100,300,750) returns
   * 100+round(200*0.75)=250. An empty range yields progress 0 and amount start.
   */
  public static int progress(long floor,long ceiling,long value){long start=Math.max(0,Math.min(floor,ceiling)),end=Math.max(start,ceiling);if(end==start)return 0;double ratio=Math.max(0,Math.min(1,(double)(value-start)/(end-start)));return(int)Math.round(ratio*1000);}    public static long amount(long floor,long ceiling,int permille){long start=Math.max(0,Math.min(floor,ceiling));return start+Math.round((Math.max(start,ceiling)-start)*(Math.max(0,Math.min(1000,permille))/1000.0));}
  public static boolean role(String role){return "gestor".equals(role)||"sa".equals(role)||"agent".equals(role)||"player".equals(role);}    public static String roleLabel(String global,String club){if("admin".equals(global))return"Administrador";if("gestor".equals(club))return"Gestor";if("sa".equals(club))return"SA";if("agent".equals(club))return"Agente";return"Jugador";}
  /**
   * Checks run in priority order: a turn timeout outranks an empty stack, and a reserved rebuy
   * outranks the plain out-of-chips message.
   */
  public static String waiting(long stack,long rebuy,boolean sittingOut,String reconnect,int readyPlayers){if("turn-timeout".equals(reconnect))return"No respondiste al turno. Puedes volver a jugar.";if(stack==0&&rebuy>0)return"Recompra reservada; entra al terminar la mano.";if(stack==0)return"Sin fichas en la mesa. Añade fichas para continuar.";if(sittingOut)return"Estás ausente; conservas tu asiento y tus fichas.";if(readyPlayers<2)return"Esperando otro jugador con fichas y disponible.";return"Preparando el siguiente reparto…";}
  /** Stateful consumer for a fold/check choice made ahead of the player's turn. */
  public static final class Preselection {
    private String room="",actor="";private long hand;private int street;private long deadline;private boolean armed;
    /**
     * Any earlier choice is dropped first, so invalid arguments leave the preselection disarmed.
     */
    public void arm(String room,String actor,long hand,int street,long deadline){clear();if(room==null||room.isEmpty()||actor==null||actor.isEmpty()||hand<1||street<0||deadline<=0)return;this.room=room;this.actor=actor;this.hand=hand;this.street=street;this.deadline=deadline;armed=true;}
    public void clear(){armed=false;room=actor="";deadline=0;}
    public boolean armed(){return armed;}
    /** Emits only after the exact turn/permission revalidation accepts the pending choice. */
    public String observe(String room,String actor,long hand,int street,long now,boolean myTurn,boolean can,boolean betting,boolean mayFold,boolean mayCheck,boolean wantsCheck,boolean wantsFold){
      if(!armed)return null;
      // A mismatch in room, actor, hand or street, a lost turn or permission, an open bet or a
      // passed deadline discards the choice.
      if(!this.room.equals(room)||!this.actor.equals(actor)||this.hand!=hand||this.street!=street||!myTurn||!can||betting||!mayFold||now>=deadline){clear();return null;}
      // While checking is not allowed, the choice stays armed and is reconsidered on the next
      // observation.
      if(!mayCheck)return null;
      // Checking is allowed here, and a check wish wins over fold; the choice is consumed even
      // when neither flag is set.
      String type=wantsCheck&&mayCheck?"check":wantsFold?"fold":null;
      clear();return type;
    }
  }
}
