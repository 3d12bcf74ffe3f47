/*
 * Holds one settings list entry as a name with an int value named drawable.
 */
package com.al.obdroad.model;

public class SettingsDto {
    private String name;
    /**
     * A primitive int, so it reads as 0 until setDrawable is called.
     */
    private int drawable;

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
