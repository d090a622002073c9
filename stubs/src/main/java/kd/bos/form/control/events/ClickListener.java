/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * who hears the click of a control.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
