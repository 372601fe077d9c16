/*
 * Checks that uuid accepts only version-4 UUID text in either case, and that logoUrl returns a
 * club's URL only for its own logo endpoint at its current logoVersion.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

public class ClubProfilePolicyTest {
    private final String id = UUID.randomUUID().toString();

    @Test
    public void uuidTakesOnlyVersionFourText() {
        assertTrue(ClubProfilePolicy.uuid(id));
        assertTrue(ClubProfilePolicy.uuid(id.toUpperCase()));
        assertFalse(ClubProfilePolicy.uuid(null));
        assertFalse(ClubProfilePolicy.uuid(id.substring(1)));
        assertFalse(ClubProfilePolicy.uuid(id + "0"));
        // Index 14 is the version digit; putting 1 there gives a version-1 UUID.
        assertFalse(ClubProfilePolicy.uuid(id.substring(0, 14) + "1" + id.substring(15)));
        // Index 19 is the variant digit; c lies outside the 8 to b range.
        assertFalse(ClubProfilePolicy.uuid(id.substring(0, 19) + "c" + id.substring(20)));
    }

    @Test
    public void logoUrlOnlyForTheClubsOwnLogoAtItsVersion() throws Exception {
        String own = "/api/union/club-logo?clubId=" + id + "&version=3";
        JSONObject club = new JSONObject().put("id", id).put("logoVersion", 3).put("logoUrl", own);
        assertEquals(own, ClubProfilePolicy.logoUrl(club));
        // put changes the same object, so the URL keeps version 3 while logoVersion is now 2.
        assertNull(ClubProfilePolicy.logoUrl(club.put("logoVersion", 2)));
        assertNull(ClubProfilePolicy.logoUrl(club.put("logoVersion", 3).put("logoUrl", "https://images.example/logo.png")));
        assertNull(ClubProfilePolicy.logoUrl(new JSONObject().put("id", id).put("logoUrl", own)));
    }
}
