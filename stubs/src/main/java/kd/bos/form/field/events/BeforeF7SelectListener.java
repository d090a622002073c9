/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * who filters the lookup of a basedata field.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
