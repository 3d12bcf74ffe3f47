/*
 * Describes one command with its description, display unit and output unit, plus a result string
 * that is filled in later. Lists of these sort by description. Because the class is Serializable,
 * instances can pass through Java serialization with all five String fields.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommandDetails implements Comparable<CommandDetails>, Serializable
{
    @SerializedName("command")
    private String command;

    @SerializedName("desc")
    private String desc;

    @SerializedName("disUnit")
    private String disUnit;

    @SerializedName("outUnit")
    private String outUnit;

    @SerializedName("result")
    private String result;

    /**
     * The result is left null here and stays null until setResult is called.
     */
    public CommandDetails(String command, String desc, String disUnit, String outUnit) {
        this.command = command;
        this.desc = desc;
        this.disUnit = disUnit;
        this.outUnit = outUnit;
    }

    /**
     * Orders by desc through String.compareTo, which is case-sensitive. For example "Fuel" sorts
     * before "engine" because 'F' (70) is less than 'e' (101). A null desc on either side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(CommandDetails compareCommandDetails){
        return getDesc().compareTo(compareCommandDetails.getDesc());
    }

    public String getDesc() {
        return desc;
    }

    public String getDisUnit() {
        return disUnit;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
