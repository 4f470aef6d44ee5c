package ata.crayfish.casino.interfaces.slots;

/**
 * Multiple-choice bonus game: the player picks tiles until the picks run out. It needs only the
 * shared bonus game settings.
 */
public interface MultipleChoiceConfig extends BaseBonusGameConfig {
}
