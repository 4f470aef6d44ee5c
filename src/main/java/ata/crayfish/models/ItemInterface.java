package ata.crayfish.models;

/**
 * The view of a gift item that the wheel game shows.
 */
public interface ItemInterface {
    long getBalanceGift();
}
