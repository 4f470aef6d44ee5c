/*
 * Shared list adapter base that keeps its own copy of the items and routes count, lookup, add,
 * remove and clear through that copy. Subclasses read and change objects directly, and add goes
 * through addObjects.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import ata.crayfish.casino.CasinoApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaseAdapter<T> extends ArrayAdapter<T> {

    protected Context         context = null;
    protected List<T>         objects = null;
    protected CasinoApplication core  = CasinoApplication.sharedApplication;

    public BaseAdapter(Context context, int resource, List<T> list) {

        super(context, resource, list);

        this.context = context;
        // A null list gives an empty adapter; because the list is copied, later changes to the
        // caller's list do not show here.
        this.objects = list != null ? new ArrayList<T>(list) : new ArrayList<T>();
    }

    /**
     * items must not be null. Only entries equal to ones already held are dropped, duplicates
     * within items are all kept, and listeners are notified only if something was appended.
     */
    public void addObjects(List<T> items) {

        List<T> newItems = new ArrayList<T>(items);
        newItems.removeAll(objects);

        if (!newItems.isEmpty()) {

            objects.addAll(newItems);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void add(T item) {

        addObjects(Collections.singletonList(item));
    }

    @Override
    public void remove(T item) {
        objects.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public T getItem(int position) {
        return objects.get(position);
    }

    @Override
    public void clear() {

        objects.clear();
        notifyDataSetChanged();
    }



}
