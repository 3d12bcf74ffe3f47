/*
 * Gson maps a mechanic lookup reply onto this object. It holds a status, a message and a list of
 * Data records. Each record describes one mechanic with a country code, dealer code and name,
 * email, device id, mobile number, mechanic name and role, read through getters.
 */
package com.al.obdroad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RetrieveMechanic {
    /**
     * The keys "Status" and "Message" are capitalized, and Gson matches them case-sensitively.
     */
    @SerializedName("Status")
    @Expose
    private String status;
    @SerializedName("Message")
    @Expose
    private String message;
    /**
     * Null when the "data" key is absent from the reply, and empty when it is an empty array.
     */
    @SerializedName("data")
    @Expose
    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    /**
     * One mechanic record, with values set only by deserialization since there are no setters.
     */
    static public class Data {


        /**
         * Kept as a String, so a code with a plus sign or leading zeros is returned exactly as
         * received.
         */
        @SerializedName("country_code")
        @Expose
        private String countryCode;
        @SerializedName("dealer_code")
        @Expose
        private String dealerCode;
        @SerializedName("dealer_name")
        @Expose
        private String dealerName;
        @SerializedName("email_id")
        @Expose
        private String emailId;
        @SerializedName("imei")
        @Expose
        private String imei;
        /**
         * A String, so leading zeros and the number's formatting are kept as given.
         */
        @SerializedName("mechanic_mobile_number")
        @Expose
        private String mechanicMobileNumber;
        @SerializedName("mechanic_name")
        @Expose
        private String mechanicName;
        /**
         * Returned as the raw text from the reply. No check against known values happens here.
         */
        @SerializedName("role")
        @Expose
        private String role;
        public String getCountryCode() {
            return countryCode;
        }

        public String getDealerCode() {
            return dealerCode;
        }

        public String getDealerName() {
            return dealerName;
        }

        public String getEmailId() {
            return emailId;
        }


        public String getMechanicMobileNumber() {
            return mechanicMobileNumber;
        }

        public String getMechanicName() {
            return mechanicName;
        }


        public String getRole() {
            return role;
        }



    }
}
