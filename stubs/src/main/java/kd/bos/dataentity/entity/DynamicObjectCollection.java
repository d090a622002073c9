/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * the rows of an entry or of a multi-basedata field.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
