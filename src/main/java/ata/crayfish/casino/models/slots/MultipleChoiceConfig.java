package ata.crayfish.casino.models.slots;

/**
 * Multiple-choice bonus-game layout loaded from JSON. It uses only the shared bonus game settings.
 */
public class MultipleChoiceConfig extends BaseBonusGameConfig
        implements ata.crayfish.casino.interfaces.slots.MultipleChoiceConfig
{
}
