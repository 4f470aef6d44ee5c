package ata.crayfish.models;

import ata.core.meta.Model;

/**
 * A chip bundle bought with diamonds; pointsCost 0 is a free bundle.
 */
public class ServerBundle extends Model {
    public int id;
    public String name;
    public String description;
    public long balance;
    public long pointsCost;
}
