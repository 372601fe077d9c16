/*
 * Checks account ids with ClubProfilePolicy's UUID rule; no other format is accepted.
 */
package com.pelrera.app;

/**
 * Account ids as receipts and reports name them.
 */
final class AccountDeletionReceipt {
    private AccountDeletionReceipt() {
    }

    static boolean validId(String id) {
        return ClubProfilePolicy.uuid(id);
    }
}
