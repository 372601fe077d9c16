/*
 * Removes the leading parts of a lobby's variant line that only repeat the game, and mode, already
 * named at the start of its title. Titles and parts are normalized and matched against an alias
 * table, where each alias maps to a game and an optional mode, and the longest matching alias
 * wins. secondary finds the title's kind and returns the line unchanged if the title names aliases
 * of more than one game. Otherwise it drops leading " · " parts with the same game and a
 * compatible mode and joins the rest again.
 */
package com.pelrera.app;

final class LobbyTitlePresentation {
    /**
     * Aliases are written in normalized form because they are compared only against normalized
     * text; a null mode means the alias names just the game.
     */
    private static final Kind[] KINDS = new Kind[]{
            new Kind("trio-par",null,"trio y par"),new Kind("trio-par",null,"trio and pair"),
            new Kind("trio-par",null,"three and pair"),new Kind("tres-dos",null,"tres con dos"),
            new Kind("tres-dos",null,"three with two"),new Kind("tres-tres",null,"tres con tres"),
            new Kind("tres-tres",null,"three with three"),new Kind("chess",null,"ajedrez"),
            new Kind("chess",null,"chess"),new Kind("baccarat",null,"bacara"),
            new Kind("baccarat",null,"baccarat"),new Kind("blackjack",null,"blackjack"),
            new Kind("blackjack",null,"black jack"),new Kind("domino","6","domino doble 6"),
            new Kind("domino","6","domino doble6"),new Kind("domino","6","domino doble seis"),
            new Kind("domino","6","domino double six"),new Kind("domino","6","dominoes double six"),
            new Kind("domino","6","domino d6"),new Kind("domino","6","domino d 6"),
            new Kind("domino","6","doble 6"),new Kind("domino","6","doble6"),
            new Kind("domino","6","doble seis"),new Kind("domino","6","dobleseis"),
            new Kind("domino","6","double 6"),new Kind("domino","6","double6"),
            new Kind("domino","6","double six"),new Kind("domino","6","d6"),
            new Kind("domino","6","d 6"),new Kind("domino","9","domino doble 9"),
            new Kind("domino","9","domino doble9"),new Kind("domino","9","domino doble nueve"),
            new Kind("domino","9","domino double nine"),new Kind("domino","9","dominoes double nine"),
            new Kind("domino","9","domino d9"),new Kind("domino","9","domino d 9"),
            new Kind("domino","9","doble 9"),new Kind("domino","9","doble9"),
            new Kind("domino","9","doble nueve"),new Kind("domino","9","doblenueve"),
            new Kind("domino","9","double 9"),new Kind("domino","9","double9"),
            new Kind("domino","9","double nine"),new Kind("domino","9","d9"),
            new Kind("domino","9","d 9"),new Kind("domino","pintintin","pintintin"),
            new Kind("domino","longana","la longana"),new Kind("domino","longana","longana"),
            new Kind("domino",null,"domino"),new Kind("domino",null,"dominoes")};

    private static final class Kind {
        final String game;
        final String mode;
        final String alias;

        Kind(String game,String mode,String alias) {
            this.game=game;
            this.mode=mode;
            this.alias=alias;
        }
    }

    /**
     * Null becomes empty, NFD plus mark removal strips accents, and runs of non-letter, non-digit
     * characters collapse to one space, so "Dominó – Doble 6!" becomes "domino doble 6".
     */
    private static String normalized(String title) {
        return java.text.Normalizer.normalize(title==null?"":title,
                        java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}","")
                .toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+"," ")
                .trim();
    }

    /**
     * With prefix, an alias also matches when it is followed by a space, so "domino doble 6 mesa"
     * matches both "domino" and "domino doble 6"; the longer one wins and gives mode "6". Returns
     * null when nothing matches, and on equal lengths the earlier entry is kept.
     */
    private static Kind leading(String title,boolean prefix) {
        String normalized=normalized(title);
        Kind found=null;
        for(Kind kind:KINDS) {
            if((normalized.equals(kind.alias)
                    ||prefix&&normalized.startsWith(kind.alias+" "))
                    &&(found==null||kind.alias.length()>found.alias.length()))
                found=kind;
        }
        return found;
    }

    static String secondary(String title,String variantLine) {
        if(variantLine==null) variantLine="";
        Kind kind=leading(title,true);
        if(kind==null) return variantLine;
        // Padding with spaces lets contains match whole words only, including at both ends.
        String normalizedTitle=" "+normalized(title)+" ";
        java.util.HashSet<String> games=new java.util.HashSet<>();
        for(Kind candidate:KINDS) {
            // Any alias anywhere in the title counts, so "domino y ajedrez" gives two games and
            // the line is left unchanged.
            if(normalizedTitle.contains(" "+candidate.alias+" "))
                games.add(candidate.game);
        }
        if(games.size()>1) return variantLine;

        // Each separator needs whitespace on both sides, and limit -1 keeps trailing empty parts;
        // an empty line yields one empty part that matches no alias.
        String[] parts=variantLine.split("\\s+\u00b7\\s+",-1);
        int removed=0;
        while(removed<parts.length) {
            Kind candidate=leading(parts[removed],false);
            // A part with a null mode fits any title mode, but a part with a mode must equal the
            // title's mode. For the title "Dominó doble 9" and the line "Dominó · Doble 9 · 4
            // jugadores", the result is "4 jugadores".
            if(candidate==null||!candidate.game.equals(kind.game)
                    ||candidate.mode!=null&&!candidate.mode.equals(kind.mode)) break;
            removed++;
        }
        StringBuilder remaining=new StringBuilder();
        for(int index=removed;index<parts.length;index++) {
            // Remaining parts are rejoined with single spaces around the dot, whatever spacing
            // they had before.
            if(index>removed) remaining.append(" \u00b7 ");
            remaining.append(parts[index]);
        }
        return remaining.toString();
    }
}
