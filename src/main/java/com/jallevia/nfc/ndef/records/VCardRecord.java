package com.jallevia.nfc.ndef.records;

import info.ineighborhood.cardme.vcard.VCard;

/**
 * The text/x-vCard: The MIME content type name for a vCard
 */
public class VCardRecord extends Record
{

    /**
     * Record type: "text/x-vCard"
     */
    public static final byte[] TYPE = new byte[]{116, 101, 120, 116, 47, 120, 45, 118, 67, 97, 114, 100};

    /**
     * Stays null when built with the no-argument constructor until setvCard is called.
     */
    private VCard vCard;

    public VCardRecord(VCard vCard)
    {
        this.vCard = vCard;
    }

    public VCardRecord()
    {

    }

    public VCard getvCard()
    {
        return vCard;
    }

    public void setvCard(VCard vCard)
    {
        this.vCard = vCard;
    }
}
