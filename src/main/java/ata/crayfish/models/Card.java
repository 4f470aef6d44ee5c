package ata.crayfish.models;

import ata.core.meta.Model;

/**
 * A playing card. Value and suit name the face image cards/faces/value-suit.
 */
public class Card extends Model {
    public int value;
    public int suit;

    public int getCardValue() {
        return value;
    }

    public int getCardSuit() {
        return suit;
    }
}
