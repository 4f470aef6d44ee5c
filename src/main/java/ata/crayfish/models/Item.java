package ata.crayfish.models;

import ata.core.ATAApplication;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;

/**
 * A gift item of the tech tree, keyed by id. Prices are cost (chips) and pointsCost (diamonds);
 * items of type 1 also credit balanceGift chips to the recipient. sortType 1 to 5 is shown, sorted
 * by sortType then sortIndex; popular items are ordered by popularityIndex.
 */
public class Item extends Model implements ItemInterface, Serializable {
    private static final long serialVersionUID = 43;

    @JsonModel.Optional
    public int id;
    public int type;
    public String name;
    public String description;
    public long cost;
    public long pointsCost;
    public long balanceGift;
    public boolean popular;
    public int popularityIndex;
    public int sortType;
    public int sortIndex;
    /**
     * Server seconds bounding when the item is offered; 0 leaves that end open.
     */
    @JsonModel.Optional
    public long startDate;
    @JsonModel.Optional
    public long endDate;

    /**
     * Whether the item is offered at the current server time.
     */
    public boolean isActive() {
        long now = ATAApplication.sharedApplication.getCurrentServerTime();
        return (startDate == 0 || now >= startDate) && (endDate == 0 || now < endDate);
    }

    @Override
    public long getBalanceGift() {
        return balanceGift;
    }
}
