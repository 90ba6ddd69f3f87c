/*
 * Holds one order tag: its name, an enabled flag and a sortable list of Option entries.
 * StoreTagFragment reads these fields into its edit field, switch and adapter when the view is set
 * up, and builds fresh instances from those widgets in saveData. optionList starts as an empty
 * SortableList, so a new instance has a list to read before any setter is called.
 */
package lansalor.android.pos.store.tag;

import lansalor.android.sort.SortableList;

public class OrderTag {

    private boolean isEnabled;
    private String name;
    private SortableList<Option> optionList = new SortableList<>();

    public SortableList<Option> getOptionList() {
        return optionList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOptionList(SortableList<Option> optionList) {
        this.optionList = optionList;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

}
