/*
 * Holds one live reading as a name and value pair of strings for display.
 */
package com.al.obdroad.model;

public class LiveDataDto {
    /**
     * Kept as text, so any number, unit or placeholder the caller formats is stored unchanged.
     */
    private String elementValue;
    private String elementName;
    private int id;

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getElementValue() {
        return elementValue;
    }

    public void setElementValue(String elementValue) {
        this.elementValue = elementValue;
    }
}
