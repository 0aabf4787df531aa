/*
 * Immutable pair of the game's user id and a top-up amount; both are fixed at construction and
 * only read back through the getters.
 */
package com.dx.sdk;

/**
 * One top-up asked for by the game: the game's user id and the amount, carried by XTOL's pay message.
 */
public class Payment {

    private final String userId;
    private final int amount;

    public Payment(String userId, int amount) {
        this.userId = userId;
        this.amount = amount;
    }

    public String getUserId() {
        return userId;
    }

    public int getAmount() {
        return amount;
    }
}
