package ata.crayfish.models;

import ata.core.meta.Model;

/**
 * Results of a store product query. Only declared by its users; nothing in it is read.
 */
public class ProductResults extends Model {
}
