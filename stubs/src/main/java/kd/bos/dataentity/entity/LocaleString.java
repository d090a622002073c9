/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * a text shown to the user.
 */
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    /**
     * One text for every language, unlike the platform's LocaleString, which holds one per
     * language.
     */
    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
