package ata.crayfish.models;

/**
 * The identity of a user, as the game panels see it.
 */
public interface GenericUser {
    int getUserId();
}
