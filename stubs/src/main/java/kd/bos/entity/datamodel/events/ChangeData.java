/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * one changed value: the row it is on (-1 for a header field).
 */
package kd.bos.entity.datamodel.events;

public class ChangeData {

    private final int rowIndex;

    /**
     * Only the row is kept here; the platform's ChangeData also gives the old and the new value.
     */
    public ChangeData(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
