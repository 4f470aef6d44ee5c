/*
 * Holds an account's money balance and points, and tells registered BankListener objects about
 * each change to either value. The deposit and withdraw methods always notify, while the update
 * methods notify only when the new value differs from the stored one. updateFrom merges another
 * account's listeners into this one before it copies that account's values. The listener set is
 * kept out of JSON and is created lazily, so it stays null until the first listener is added or
 * merged.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.crayfish.listeners.BankListener;

import java.util.HashSet;
import java.util.Set;

public class BankAccount extends Model {

    public long balance;
    public long points;

    /**
     * Excluded from JSON, so listeners only come from addBankListener or updateFrom, never from
     * loading a model.
     */
    @JsonModel.NotJson
    private Set<BankListener> listeners;

    public BankAccount() {
        super();
    }

    public BankAccount(long balance) {
        super();
        this.balance = balance;
    }

    /**
     * Notifies even when amount is zero, unlike updateBalance, which skips equal values.
     */
    public void withdraw(long amount) {
        balance -= amount;
        onBalanceChanged();
    }

    public void withdrawPoints(long amount) {
        points -= amount;
        onPointsChanged();
    }

    public void deposit(long amount) {
        balance += amount;
        onBalanceChanged();
    }

    public void depositPoints(long amount) {
        points += amount;
        onPointsChanged();
    }

    public void addBankListener(BankListener listener) {
        if (listeners == null) {
            listeners = new HashSet<BankListener>();
        }
        listeners.add(listener);
    }

    public void removeBankListener(BankListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Each listener receives the balance value after the change, not the delta.
     */
    public void onBalanceChanged() {
        if (listeners != null) {
            for (BankListener listener : listeners) {
                listener.onBalanceChanged(balance);
            }
        }
    }

    public void onPointsChanged() {
        if (listeners != null) {
            for (BankListener listener : listeners) {
                listener.onPointsChanged(points);
            }
        }
    }

    /**
     * Listeners are merged as a union rather than replaced, and this happens before the values are
     * copied, so listeners taken from the other account also hear the resulting change.
     */
    public void updateFrom(BankAccount account) {
        if (account.listeners != null) {
            if (listeners == null) {
                listeners = new HashSet<BankListener>();
            }
            listeners.addAll(account.listeners);
        }

        updateBalance(account.balance);
        updatePoints(account.points);
    }

    /**
     * For example, a stored value of 500 and an argument of 500 leave listeners silent, while 700
     * stores the value and notifies once.
     */
    public void updateBalance(long balance) {
        if (this.balance != balance) {
            this.balance = balance;
            onBalanceChanged();
        }
    }

    public void updatePoints(long points) {
        if (this.points != points) {
            this.points = points;
            onPointsChanged();
        }
    }

}
