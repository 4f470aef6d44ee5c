package ata.crayfish.casino.models.slots;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;

/**
 * Pay-table row for one symbol of one machine. payout_0N is the payout for N matching symbols; a
 * description, when given, is shown instead of the number.
 */
public class Payout extends Model implements Serializable {
    private static final long serialVersionUID = 43;

    public int id;
    public int slotMachineId;
    public int symbolId;
    @JsonModel.Optional
    public String symbolDescription;
    public int payout_01;
    public int payout_02;
    public int payout_03;
    public int payout_04;
    public int payout_05;
    @JsonModel.Optional
    public String payout_01Description;
    @JsonModel.Optional
    public String payout_02Description;
    @JsonModel.Optional
    public String payout_03Description;
    @JsonModel.Optional
    public String payout_04Description;
    @JsonModel.Optional
    public String payout_05Description;
}
