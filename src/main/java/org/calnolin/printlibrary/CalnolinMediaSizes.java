package org.calnolin.printlibrary;

public final class CalnolinMediaSizes {
    /**
     * US Letter media size
     */
    public static final String LETTER = "na_letter_8.5x11in";

    /**
     * US Legal media size
     */
    public static final String LEGAL = "na_legal_8.5x14in";

    /**
     * ISO A3 media size
     */
    public static final String ISO_A3 = "iso_a3_297x420mm";

    /**
     * ISO A4 media size
     */
    public static final String ISO_A4 = "iso_a4_210x297mm";

    /**
     * ISO A5 media size
     */
    public static final String ISO_A5 = "iso_a5_148x210mm";

    /**
     * Japanese Hagaki (Postcard) media size
     */
    public static final String JPN_HAGAKI = "jpn_hagaki_100x148mm";

    /**
     * JIS B4 media size
     */
    public static final String JIS_B4 = "jis_b4_257x364mm";

    /**
     * JIS B5 media size
     */
    public static final String JIS_B5 = "jis_b5_182x257mm";

    /**
     * Unknown paper size
     */
    public static final String UNKNOWN_PAPER_SIZE = "UNKNOWN";

    /**
     * Photo 4x6 media size
     */
    public static final String PHOTO_4x6in = "na_index-4x6_4x6in";

    /**
     * Photo 5x7 media size
     */
    public static final String PHOTO_5x7 = "na_5x7_5x7in";

    /**
     * North America 11x17 inch size
     */
    public static final String NA_LEDGER_11X17 = "na_ledger_11x17in";

    /**
     * ISO A0 size
     */
    public static final String ISO_A0 = "iso_a0_841x1189mm";

    /**
     * ISO A1 size
     */
    public static final String ISO_A1 = "iso_a1_594x841mm";

    /**
     * ISO A2 size
     */
    public static final String ISO_A2 = "iso_a2_420x594mm";

    /**
     * ARCH 'A' (9 x 12) size
     */
    public static final String NA_ARCH_A = "na_arch-a_9x12in";

    /**
     * ARCH 'B' (12 x 18) size
     */
    public static final String NA_ARCH_B = "na_arch-b_12x18in";

    /**
     * ARCH 'C' (18 x 24) size
     */
    public static final String NA_ARCH_C = "na_arch-c_18x24in";

    /**
     * ARCH 'D' (24 x 36) size
     */
    public static final String NA_ARCH_D = "na_arch-d_24x36in";

    /**
     * ARCH 'E' (36 x 48) size
     */
    public static final String NA_ARCH_E = "na_arch-e_36x48in";

    /**
     * ANSI 'F' (28 x 40) size
     */
    public static final String ANSI_F = "asme_f_28x40in";

    /**
     * ANSI 'C' (17 x 22) size
     */
    public static final String ANSI_C = "na_c_17x22in";

    /**
     * ANSI 'D' (22 x 34) size
     */
    public static final String ANSI_D = "na_d_22x34in";

    /**
     * ANSI 'E' (34 x 44) size
     */
    public static final String ANSI_E = "na_e_34x44in";

    /**
     * NA Super B (13 x 19) size
     */
    public static final String NA_SUPER_B = "na_super-b_13x19in";

    /**
     * OM DSC Photo (89x119mm) size
     */
    public static final String OM_DSC_PHOTO = "om_dsc-photo_89x119mm";

    /**
     * OM Card (54x86mm) size
     */
    public static final String OM_CARD = "om_card_54x86mm";

    /**
     * OE L-size photo (3.5x5in) size
     */
    public static final String OE_PHOTO_L = "oe_photo-l_3.5x5in";

    /**
     * North America Government Letter (8x10in) size
     */
    public static final String NA_GOVT_LETTER = "na_govt-letter_8x10in";

    public static final String NONE = "";
    /**
     * Constants only; not instantiable
     */
    private CalnolinMediaSizes() {
    }
}
