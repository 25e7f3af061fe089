package com.talmedex.lekcher.app.ui.browse;

/**
 * Implemented by screens whose content can be redrawn on request.
 */
public interface Refreshable {

    /** Called to refresh the interface */
    public void refresh();
}
