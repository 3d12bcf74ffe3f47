/*
 * Orders MasterDataDetails ascending by flow step number, using that value's natural compareTo; a
 * null step on the first argument throws.
 */
package com.al.obdroad.util;

import com.al.obdroad.model.MasterDataDetails;

import java.util.Comparator;

public class MasterDataDetailsComparator implements Comparator<MasterDataDetails> {

    @Override
    public int compare(MasterDataDetails masterDataDetails1, MasterDataDetails masterDataDetails2) {
        return masterDataDetails1.getFlowStepNo().compareTo(masterDataDetails2.getFlowStepNo());
    }
}
