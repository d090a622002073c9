/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * the grid of an entry: its selected rows and its column properties.
 */
package kd.bos.form.control;

import kd.bos.form.FormView;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        selectRows = rows;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        view.setColumnProperty(fieldKey, property, value);
    }
}
