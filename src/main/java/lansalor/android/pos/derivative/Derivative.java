/*
 * Holds a named, ordered group of DerivativeOption entries with its own sort position and enabled
 * flag, and acts as the Manager that adds, replaces, removes, reorders and looks up those options.
 * save appends an unknown option at the end of the list or replaces an equal one in place, and
 * delete removes it and then calls refreshPositions on the list. filter keeps its latest result in
 * currentList, so getCurrentCount reports the size of the last filtered view, or of the full list
 * before any filter call. clone gives the copy a new list of cloned options rather than the
 * original's list.
 */
package lansalor.android.pos.derivative;

import android.support.annotation.NonNull;

import lansalor.android.couchdb.Mappable;
import lansalor.android.sort.Sortable;
import lansalor.android.sort.SortableList;
import lansalor.android.utility.Manager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Derivative extends Mappable implements Sortable<Derivative>, Manager<DerivativeOption>, Cloneable {

    private SortableList<DerivativeOption> derivativeOptionList;
    /**
     * Result of the most recent filter call; null until filter is first called, so getCurrentCount
     * falls back to the full list. For an empty condition it is the stored list itself.
     */
    private transient List<DerivativeOption> currentList;
    private String name;
    private int position;
    private boolean isMutiple;
    private boolean isEnabled;

    /**
     * New groups start enabled with an empty option list.
     */
    public Derivative() {
        super();
        derivativeOptionList = new SortableList<>();
        isEnabled = true;
    }

    @Override
    public Derivative clone() {
        try {
            // The inherited copy carries the same option list reference as the original; the loop
            // below builds a separate list of cloned options for the copy.
            Derivative newObj = (Derivative)super.clone();
            SortableList<DerivativeOption> derivativeOptions = new SortableList<>();

            for(DerivativeOption derivativeOption : derivativeOptionList)
                derivativeOptions.add(derivativeOption.clone());

            newObj.derivativeOptionList = derivativeOptions;
            return newObj;
        }catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int compareTo(@NonNull Derivative other) {
        // Orders by position, e.g. positions 2 and 5 give -3, so the group at 2 sorts first.
        return this.position - other.position;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public synchronized void save(DerivativeOption entity) {
        // indexOf matches through DerivativeOption's equals; a match is replaced in place and
        // keeps its slot.
        int i = derivativeOptionList.indexOf(entity);
        if(i >= 0) {
            derivativeOptionList.set(i, entity);
        }else {
            // An unknown option is placed last: with 3 options stored it gets position 3.
            entity.setPosition(derivativeOptionList.size());
            derivativeOptionList.add(entity);
        }
    }

    @Override
    public synchronized void delete(DerivativeOption entity) {
        derivativeOptionList.remove(entity);
        derivativeOptionList.refreshPositions();
    }

    @Override
    public void move(int fromPosition, int toPosition) {
        derivativeOptionList.move(fromPosition, toPosition);
    }

    @Override
    public List<DerivativeOption> filter(String condition) {
        // A null or empty condition returns the live list itself, not a copy, so changes made
        // through the result reach the stored options.
        if(condition == null || condition.isEmpty()) {
            currentList = this.derivativeOptionList;
            return currentList;
        }else {
            // A filtered result is a new list, so later changes to the stored options, such as
            // save or delete, do not show up in it until filter runs again.
            List<DerivativeOption> optionList = new ArrayList<>();
            for(DerivativeOption derivativeOption : derivativeOptionList) {
                // Matches anywhere in the name and is case sensitive.
                if(derivativeOption.getName().contains(condition))
                    optionList.add(derivativeOption);
            }
            currentList = optionList;
            return optionList;
        }
    }

    @Override
    public DerivativeOption getByKey(Object key) {
        // Linear scan comparing each option's name with the key by equals, so only a String equal
        // to the name matches; the first match wins and null means no option has that name.
        for(DerivativeOption derivativeOption : derivativeOptionList) {
            if(derivativeOption.getName().equals(key))
                return derivativeOption;
        }
        return null;
    }

    @Override
    public List<DerivativeOption> getItemList() {
        return derivativeOptionList;
    }

    public void filterOutDisabledOptions() {
        // Removes through the iterator so the list can be changed while being walked; disabled
        // options are dropped from the stored list itself, not from a view.
        Iterator<DerivativeOption> iterator = derivativeOptionList.iterator();
        while (iterator.hasNext()) {
            if(!iterator.next().isEnabled())
                iterator.remove();
        }
    }

    public void changeDefaultsDerivativeItem(Set<Integer> defaultsDerivativeItemIndexes) {
        // Clears every selection first so only the given indexes end up selected, e.g. {0, 2}
        // selects the first and third options; each index must lie inside the option list.
        for (DerivativeOption item : derivativeOptionList) item.setSelected(false);
        for (int index : defaultsDerivativeItemIndexes) derivativeOptionList.get(index).setSelected(true);
    }

    /**
     * Counts the view left by the last filter call, e.g. 2 after filtering 5 options down to 2
     * matches.
     */
    public int getCurrentCount() {
        if(currentList == null)
            return derivativeOptionList.size();
        else
            return currentList.size();
    }

    public DerivativeOption get(int position) {
        return derivativeOptionList.get(position);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isMutiple() {
        return isMutiple;
    }

    public void setMutiple(boolean mutiple) {
        isMutiple = mutiple;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
