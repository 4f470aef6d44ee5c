package ata.crayfish.casino.models.slots;

import ata.core.meta.Model;

/**
 * Server answer to a bonus game verification. The winnings come back through the bank hook.
 */
public class BonusGameVerifyResult extends Model {
}
