package com.talmedex.lekcher.app.ui.render;

/**
 * An object that can be selected.
 */
public interface Selectable {
    /**
     * Returns true if this object is in selected state.
     * @return true if this object is in selected state
     */
    public boolean isSelected();

}
