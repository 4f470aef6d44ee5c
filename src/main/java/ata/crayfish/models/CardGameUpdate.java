/*
 * Carries one batch of card game actions as a JSON-loaded model, together with a reset flag, the
 * server time and optional error strings. It exposes the list through the GameUpdate interface.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;

import com.google.common.collect.ImmutableList;

import org.json.JSONObject;

public class CardGameUpdate extends Model implements GameUpdate<CardGameAction> {
    public ImmutableList<CardGameAction> actions;
    public boolean reset;
    public long serverTime;

    @JsonModel.Optional
    public String softError;

    @JsonModel.Optional
    public String errorString;

    /**
     * Declared synchronized so that loading into one instance is serialized with that instance's
     * other synchronized calls. The parsing itself is left to Model.
     */
    @Override
    protected synchronized void loadFromJSON(JSONObject jsonObj) throws ModelException {
        super.loadFromJSON(jsonObj);
    }

    @Override
    public ImmutableList<CardGameAction> getActions() {
        return actions;
    }
}
