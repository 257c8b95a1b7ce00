/*
 * Holds one NFC card record for Gson or similar mapping: numeric ids for the record, the operator
 * and the person; the card's internal id and number; integer status, option and provider flag; a
 * bind time and operator name as strings; and a password string. Every getter and setter stores or
 * returns its field as given, with no checks or conversion. Numeric fields read 0 and strings read
 * null until they are set.
 */
package com.renbenix.plugin.substitute.common;

public class NFCCardInfo {
    private long id;
    private String nfc_internal_id;
    private String nfc_card_number;
    private int nfc_card_status;
    /**
     * The bind time is a String rather than a date type, so any format passes through unchanged.
     */
    private String nfc_bind_time;
    private int nfc_option;
    private String operator_name;
    private long operator_id;
    private long people_id;
    private int service_provider_flag;
    /**
     * Stored and returned as a plain String with no encoding applied.
     */
    private String nfc_pass_word;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNfc_card_number() {
        return nfc_card_number;
    }

    public void setNfc_card_number(String nfc_card_number) {
        this.nfc_card_number = nfc_card_number;
    }

    public String getNfc_internal_id() {
        return nfc_internal_id;
    }

    public void setNfc_internal_id(String nfc_internal_id) {
        this.nfc_internal_id = nfc_internal_id;
    }

    public int getNfc_card_status() {
        return nfc_card_status;
    }

    public void setNfc_card_status(int nfc_card_status) {
        this.nfc_card_status = nfc_card_status;
    }

    public String getNfc_bind_time() {
        return nfc_bind_time;
    }

    public void setNfc_bind_time(String nfc_bind_time) {
        this.nfc_bind_time = nfc_bind_time;
    }

    public int getNfc_option() {
        return nfc_option;
    }

    public void setNfc_option(int nfc_option) {
        this.nfc_option = nfc_option;
    }

    public String getOperator_name() {
        return operator_name;
    }

    public void setOperator_name(String operator_name) {
        this.operator_name = operator_name;
    }

    public long getOperator_id() {
        return operator_id;
    }

    public void setOperator_id(long operator_id) {
        this.operator_id = operator_id;
    }

    public long getPeople_id() {
        return people_id;
    }

    public void setPeople_id(long people_id) {
        this.people_id = people_id;
    }

    public int getService_provider_flag() {
        return service_provider_flag;
    }

    public void setService_provider_flag(int service_provider_flag) {
        this.service_provider_flag = service_provider_flag;
    }

    public String getNfc_pass_word() {
        return nfc_pass_word;
    }

    public void setNfc_pass_word(String nfc_pass_word) {
        this.nfc_pass_word = nfc_pass_word;
    }
}
