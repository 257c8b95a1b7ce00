/*
 * Read-only elder card record that nests a card-number object and a transaction summary inside the
 * person record.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 老人的服务卡(NFC 卡号与余额)
 */
public class PeopleCard {
    private long id;
    private String ppl_name;
    /**
     * Either nested object can be null, so a call such as getPpl_nfccard().getNfc_card_number()
     * needs a null check first.
     */
    private NfcCard ppl_nfccard;
    private TransSummary ppl_trans_summary;

    public long getId() {
        return id;
    }

    public String getPpl_name() {
        return ppl_name;
    }

    public NfcCard getPpl_nfccard() {
        return ppl_nfccard;
    }

    public TransSummary getPpl_trans_summary() {
        return ppl_trans_summary;
    }

    public static class NfcCard {
        private String nfc_card_number;

        public String getNfc_card_number() {
            return nfc_card_number;
        }
    }

    public static class TransSummary {
        /**
         * balance is text, not a number, so it must be parsed before any arithmetic.
         */
        private String balance;

        public String getBalance() {
            return balance;
        }
    }
}
