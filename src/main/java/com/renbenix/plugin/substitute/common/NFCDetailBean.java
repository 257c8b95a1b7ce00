/*
 * Holds the result of an NFC card lookup: card, holder name, ID number and transaction summary.
 * The class only exposes these values; nothing in it assigns them, so they stay null until filled
 * from outside.
 */
package com.renbenix.plugin.substitute.common;

import com.renbenix.plugin.substitute.entity.PeopleCard;

/**
 * NFC 卡查询结果:卡号、持卡人与余额
 */
public class NFCDetailBean {
    private PeopleCard.NfcCard ppl_nfccard;
    private String ppl_name;
    private String ppl_IDnumber;
    private PeopleCard.TransSummary ppl_trans_summary;

    public PeopleCard.NfcCard getPpl_nfccard() {
        return ppl_nfccard;
    }

    public String getPpl_name() {
        return ppl_name;
    }

    public String getPpl_IDnumber() {
        return ppl_IDnumber;
    }

    public PeopleCard.TransSummary getPpl_trans_summary() {
        return ppl_trans_summary;
    }
}
