/*
 * Gson maps a country lookup reply onto this object. It holds a status, a message and a list of
 * country entries, each with a code and a name. The entries' toString is what shows when a list of
 * them is rendered as text.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CountryCodeRes {

    @SerializedName("status")
    @Expose
    private String status;

    /**
     * The JSON key is "messgage", spelled exactly as written here, and Gson matches it character
     * for character.
     */
    @SerializedName("messgage")
    @Expose
    private String messgage;

    @SerializedName("country_list")
    @Expose
    private List<CountryList> countryList;

    public String getStatus() {
        return status;
    }

    public List<CountryList> getCountryList() {
        return countryList;
    }

    /**
     * One country entry. It has setters as well as getters, so it can be built by hand as well as
     * deserialized.
     */
    static public class CountryList {

        @SerializedName("country_code")
        @Expose
        private String countryCode;

        @SerializedName("country_name")
        @Expose
        private String countryName;


        /**
         * Prints the code after a plus sign and space, so code "91" becomes "+ 91". A null code
         * becomes "+ null" through string concatenation.
         */
        @Override
        public String toString() {
            return "+ "+ countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryName(String countryName) {
            this.countryName = countryName;
        }
    }

}
