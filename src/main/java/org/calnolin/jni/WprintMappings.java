/*
 * Translates between Wprint integer codes and the string names used for printer capabilities and
 * job settings, and turns those codes or support flags into lists of names. Each public map pairs
 * a code with one name. The list builders either pick fixed entries from a map according to
 * boolean support flags, or look up each code from an input array. getKey goes the other way, from
 * a name back to its code. The class keeps no state apart from the maps and cannot be
 * instantiated.
 */
package org.calnolin.jni;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to translate from Wprint integers to strings, go back and forth between Strings and lists of Strings.
 */
public final class WprintMappings {
    /**
     * Each map below is an anonymous HashMap subclass filled in its instance initializer. The maps
     * remain mutable, so a put or remove anywhere changes the lookups every caller sees. Here key
     * 0 is the entry that getAccountingNames always adds first.
     */
    public static final Map<Integer, String> ACCOUNTING_MAP = new HashMap<Integer, String>() {
        {
            put(0, "not-configured");
            put(1, "configured");
        }
    };
    /**
     * Keys 1 and 2 hold the same strings that getAuthNames writes as literals, so renaming a value
     * here does not change that method's output.
     */
    public static final Map<Integer, String> AUTHENTICATION_MAP = new HashMap<Integer, String>() {
        {
            put(0, "none");
            put(1, "basic");
            put(2, "digest");
        }
    };
    /**
     * getColorSpaceNames always includes key 0 and adds key 1 only when color is supported.
     */
    public static final Map<Integer, String> COLOR_SPACE_MAP = new HashMap<Integer, String>() {
        {
            put(0, "monochrome");
            put(1, "color");
        }
    };
    /**
     * getDuplexNames adds keys 1 and 2 together, so a result never holds just one of the two-sided
     * modes.
     */
    public static final Map<Integer, String> DUPLEX_MAP = new HashMap<Integer, String>() {
        {
            put(0, "one-sided");
            put(1, "two-sided-long-edge");
            put(2, "two-sided-short-edge");
        }
    };
    public static final Map<Integer, String> USE_SSL_MAP = new HashMap<Integer, String>() {
        {
            put(0, "when-available");
            put(1, "always");
        }
    };
    /**
     * Keys are Wprint paper-size codes with wide gaps and no ordering, so a code missing from this
     * table has no name. Values are media names; most end with width x height and a unit, as in
     * iso_a4_210x297mm. getPaperSizeNames emits them in input order, not map order.
     */
    public static final Map<Integer, String> PAPER_SIZE_MAP = new HashMap<Integer, String>() {
        {
            put(74, "na_index-4x6_4x6in");
            put(122, "na_5x7_5x7in");
            put(2, "na_letter_8.5x11in");
            put(3, "na_legal_8.5x14in");
            put(11, "na_ledger_11x17in");
            put(27, "iso_a3_297x420mm");
            put(26, "iso_a4_210x297mm");
            put(25, "iso_a5_148x210mm");
            put(71, "jpn_hagaki_100x148mm");
            put(302, "om_dsc-photo_89x119mm");
            put(303, "om_card_54x86mm");
            put(46, "jis_b4_257x364mm");
            put(45, "jis_b5_182x257mm");
            put(7, "na_govt-letter_8x10in");
            put(304, "oe_photo-l_3.5x5in");
            put(30, "iso_a0_841x1189mm");
            put(29, "iso_a1_594x841mm");
            put(28, "iso_a2_420x594mm");
            put(305, "na_arch-a_9x12in");
            put(306, "na_arch-b_12x18in");
            put(307, "na_arch-c_18x24in");
            put(308, "na_arch-d_24x36in");
            put(309, "na_arch-e_36x48in");
            put(310, "na_wide-format_30x42in");
            put(311, "na_c_17x22in");
            put(312, "na_d_22x34in");
            put(313, "na_e_34x44in");
            put(314, "asme_f_28x40in");
            put(315, "na_super-b_13x19in");
            put(316, "iso_2a0_1189x1682mm");
            put(317, "iso_a0x3_1189x2523mm");
            put(318, "iso_a10_26x37mm");
            put(319, "iso_a1x3_841x1783mm");
            put(320, "iso_a1x4_841x2378mm");
            put(321, "iso_a2x3_594x1261mm");
            put(322, "iso_a2x4_594x1682mm");
            put(323, "iso_a2x5_594x2102mm");
            put(324, "iso_a3-extra_322x445mm");
            put(325, "iso_a3x3_420x891mm");
            put(326, "iso_a3x4_420x1189mm");
            put(327, "iso_a3x5_420x1486mm");
            put(328, "iso_a3x6_420x1783mm");
            put(329, "iso_a3x7_420x2080mm");
            put(330, "iso_a4-extra_235.5x322.3mm");
            put(331, "iso_a4-tab_225x297mm");
            put(332, "iso_a4x3_297x630mm");
            put(333, "iso_a4x4_297x841mm");
            put(334, "iso_a4x5_297x1051mm");
            put(335, "iso_a4x6_297x1261mm");
            put(336, "iso_a4x7_297x1471mm");
            put(337, "iso_a4x8_297x1682mm");
            put(338, "iso_a4x9_297x1892mm");
            put(339, "iso_a5-extra_174x235mm");
            put(340, "iso_a6_105x148mm");
            put(341, "iso_a7_74x105mm");
            put(342, "iso_a8_52x74mm");
            put(343, "iso_a9_37x52mm");
            put(70, "iso_b0_1000x1414mm");
            put(60, "iso_b10_31x44mm");
            put(69, "iso_b1_707x1000mm");
            put(68, "iso_b2_500x707mm");
            put(67, "iso_b3_353x500mm");
            put(66, "iso_b4_250x353mm");
            put(344, "iso_b5-extra_201x276mm");
            put(65, "iso_b5_176x250mm");
            put(64, "iso_b6_125x176mm");
            put(345, "iso_b6c4_125x324mm");
            put(63, "iso_b7_88x125mm");
            put(62, "iso_b8_62x88mm");
            put(61, "iso_b9_44x62mm");
            put(346, "iso_c0_917x1297mm");
            put(347, "iso_c10_28x40mm");
            put(348, "iso_c1_648x917mm");
            put(349, "iso_c2_458x648mm");
            put(350, "iso_c3_324x458mm");
            put(351, "iso_c4_229x324mm");
            put(352, "iso_c5_162x229mm");
            put(353, "iso_c6_114x162mm");
            put(354, "iso_c6c5_114x229mm");
            put(355, "iso_c7_81x114mm");
            put(356, "iso_c7c6_81x162mm");
            put(357, "iso_c8_57x81mm");
            put(358, "iso_c9_40x57mm");
            put(359, "iso_dl_110x220mm");
            put(360, "iso_ra0_860x1220mm");
            put(361, "iso_ra1_610x860mm");
            put(362, "iso_ra2_430x610mm");
            put(363, "iso_ra3_305x430mm");
            put(364, "iso_ra4_215x305mm");
            put(365, "iso_sra0_900x1280mm");
            put(366, "iso_sra1_640x900mm");
            put(367, "iso_sra2_450x640mm");
            put(368, "iso_sra3_320x450mm");
            put(369, "iso_sra4_225x320mm");
            put(50, "jis_b0_1030x1456mm");
            put(40, "jis_b10_32x45mm");
            put(49, "jis_b1_728x1030mm");
            put(48, "jis_b2_515x728mm");
            put(47, "jis_b3_364x515mm");
            put(44, "jis_b6_128x182mm");
            put(43, "jis_b7_91x128mm");
            put(42, "jis_b8_64x91mm");
            put(41, "jis_b9_45x64mm");
            put(370, "jis_exec_216x330mm");
            put(371, "jpn_chou2_111.1x146mm");
            put(372, "jpn_chou3_120x235mm");
            put(373, "jpn_chou4_90x205mm");
            put(374, "jpn_kahu_240x322.1mm");
            put(375, "jpn_kaku2_240x332mm");
            put(376, "jpn_kaku3_216x277mm");
            put(377, "jpn_kaku4_197x267mm");
            put(378, "jpn_kaku5_190x240mm");
            put(379, "jpn_kaku7_142x205mm");
            put(380, "jpn_kaku8_119x197mm");
            put(72, "jpn_oufuku_148x200mm");
            put(381, "jpn_you4_105x235mm");
            put(382, "na_10x11_10x11in");
            put(383, "na_10x13_10x13in");
            put(384, "na_10x14_10x14in");
            put(385, "na_10x15_10x15in");
            put(386, "na_11x12_11x12in");
            put(387, "na_11x15_11x15in");
            put(388, "na_12x19_12x19in");
            put(389, "na_6x9_6x9in");
            put(390, "na_7x9_7x9in");
            put(391, "na_9x11_9x11in");
            put(392, "na_a2_4.375x5.75in");
            put(16, "na_b-plus_12x19.17in");
            put(393, "na_c5_6.5x9.5in");
            put(394, "na_edp_11x14in");
            put(395, "na_eur-edp_12x14in");
            put(1, "na_executive_7.25x10.5in");
            put(396, "na_f_44x68in");
            put(397, "na_fanfold-eur_8.5x12in");
            put(398, "na_fanfold-us_11x14.875in");
            put(399, "na_foolscap_8.5x13in");
            put(400, "na_govt-legal_8x13in");
            put(401, "na_index-3x5_3x5in");
            put(402, "na_index-4x6-ext_6x8in");
            put(403, "na_index-5x8_5x8in");
            put(404, "na_invoice_5.5x8.5in");
            put(405, "na_legal-extra_9.5x15in");
            put(406, "na_letter-extra_9.5x12in");
            put(407, "na_letter-plus_8.5x12.69in");
            put(408, "na_monarch_3.875x7.5in");
            put(409, "na_number-10_4.125x9.5in");
            put(410, "na_number-11_4.5x10.375in");
            put(411, "na_number-12_4.75x11in");
            put(412, "na_number-14_5x11.5in");
            put(413, "na_number-9_3.875x8.875in");
            put(414, "na_oficio_8.5x13.4in");
            put(415, "na_personal_3.625x6.5in");
            put(416, "na_quarto_8.5x10.83in");
            put(417, "na_super-a_8.94x14in");
            put(418, "om_dai-pa-kai_275x395mm");
            put(419, "om_folio-sp_215x315mm");
            put(420, "om_folio_210x330mm");
            put(421, "om_invite_220x220mm");
            put(422, "om_italian_110x230mm");
            put(423, "om_juuro-ku-kai_198x275mm");
            put(424, "om_large-photo_200x300");
            put(425, "om_medium-photo_130x180mm");
            put(426, "om_pa-kai_267x389mm");
            put(427, "om_postfix_114x229mm");
            put(428, "om_small-photo_100x150mm");
            put(429, "om_wide-photo_100x200mm");
            put(430, "prc_10_324x458mm");
            put(431, "prc_16k_146x215mm");
            put(432, "prc_1_102x165mm");
            put(433, "prc_2_102x176mm");
            put(434, "prc_32k_97x151mm");
            put(435, "prc_3_125x176mm");
            put(436, "prc_4_110x208mm");
            put(437, "prc_5_110x220mm");
            put(438, "prc_6_120x320mm");
            put(439, "prc_7_160x230mm");
            put(440, "prc_8_120x309mm");
            put(17, "roc_16k_7.75x10.75in");
            put(19, "roc_8k_10.75x15.5in");
        }
    };

    /**
     * Keys have gaps; for example, code 1 has no entry, so getPaperTypeNames drops it rather than
     * mapping it.
     */
    public static final Map<Integer, String> PAPER_TYPE_MAP = new HashMap<Integer, String>() {
        {
            put(0, "plain");
            put(2, "photographic");
            put(3, "transparency");
            put(10, "photographic-glossy");
            put(16, "plain-heavyweight");
            put(17, "plain-lightweight");
            put(18, "plain-color");
            put(19, "plain-letterhead");
            put(20, "labels");
            put(21, "photographic-semi-glossy");
            put(22, "photographic-high-glossy");
            put(23, "auto");
        }
    };
    /**
     * Unlike the other maps, the keys are the dots-per-inch values themselves, so 300 maps to
     * resolution-300-dpi; any other dpi has no name.
     */
    public static final Map<Integer, String> RESOLUTION_MAP = new HashMap<Integer, String>() {
        {
            put(150, "resolution-150-dpi");
            put(300, "resolution-300-dpi");
            put(600, "resolution-600-dpi");
        }
    };
    /**
     * getJobTypeNames reads this map: key 0 is always offered and key 1 only when job types are
     * supported.
     */
    public static final Map<Integer, String> PIN_PRINT_MAP = new HashMap<Integer, String>() {
        {
            put(0, "normal-print");
            put(1, "secure-print");
        }
    };
    /**
     * Keys 0 to 2 are appended by getQualityNames in this same order, lowest quality first.
     */
    public static final Map<Integer, String> QUALITY_MAP = new HashMap<Integer, String>() {
        {
            put(0, "draft");
            put(1, "normal");
            put(2, "high");
        }
    };

    /**
     * Private so no instances exist; every member is static.
     */
    private WprintMappings() {

    }

    /**
     * Returns a new list that starts with not-configured and adds configured only when the flag is
     * true, so it holds one or two entries and is never empty or null.
     */
    public static ArrayList<String> getAccountingNames(boolean jobAccountingSupport) {
        ArrayList<String> accountingNames = new ArrayList<>();
        accountingNames.add(ACCOUNTING_MAP.get(0));
        if (jobAccountingSupport) {
            accountingNames.add(ACCOUNTING_MAP.get(1));
        }
        return accountingNames;
    }

    /**
     * Unlike the other flag-driven builders, the baseline is replaced rather than kept: true
     * yields [basic, digest] and false yields [none].
     */
    public static ArrayList<String> getAuthNames(boolean authenticationSupport) {
        ArrayList<String> authenticationNames = new ArrayList<>();

        if (authenticationSupport) {
            authenticationNames.add("basic");
            authenticationNames.add("digest");

        } else {
            authenticationNames.add(AUTHENTICATION_MAP.get(0));
        }
        return authenticationNames;
    }

    /**
     * false gives [monochrome]; true gives [monochrome, color], so monochrome is always offered.
     */
    public static ArrayList<String> getColorSpaceNames(boolean colorSupport) {
        ArrayList<String> colorspaceNames = new ArrayList<>();
        colorspaceNames.add(COLOR_SPACE_MAP.get(0));
        if (colorSupport) {
            colorspaceNames.add(COLOR_SPACE_MAP.get(1));
        }
        return colorspaceNames;
    }

    /**
     * true gives three entries in the order one-sided, two-sided-long-edge, two-sided-short-edge;
     * false gives only one-sided.
     */
    public static ArrayList<String> getDuplexNames(boolean duplexSupport) {
        ArrayList<String> duplexNames = new ArrayList<>();
        duplexNames.add(DUPLEX_MAP.get(0));
        if (duplexSupport) {
            duplexNames.add(DUPLEX_MAP.get(1));
            duplexNames.add(DUPLEX_MAP.get(2));

        }
        return duplexNames;
    }

    /**
     * Follows the same pattern as the other flag-driven builders: normal-print always,
     * secure-print only when the flag is true.
     */
    public static ArrayList<String> getJobTypeNames(boolean supportsJobTypes) {
        ArrayList<String> jobTypeNames = new ArrayList<>();
        jobTypeNames.add(PIN_PRINT_MAP.get(0));
        if (supportsJobTypes) {
            jobTypeNames.add(PIN_PRINT_MAP.get(1));
        }
        return jobTypeNames;
    }

    /**
     * Reverse lookup by linear scan over the entries, returning the key of the first entry whose
     * value equals the argument. For example, getKey(DUPLEX_MAP, "two-sided-long-edge") returns 1
     * and getKey(QUALITY_MAP, "best") returns -1. If several keys shared one value, the one
     * returned would depend on HashMap iteration order, which is unspecified.
     */
    public static <V> int getKey(final Map<Integer, V> map, final V value) {
        for (final Map.Entry<Integer, V> e : map.entrySet()) {
            // The argument is passed to equals, so a null argument never matches and yields -1. A
            // null stored as a map value would throw here; none of the shown maps store one.
            if (e.getValue().equals(value)) {
                return e.getKey();
            }
        }
        // -1 means not found. No shown map has a negative key, so it cannot be mistaken for a real
        // code.
        return -1;
    }

    /**
     * Converts codes to names in first-seen order, skipping unknown and repeated codes. For
     * example, {2, 26, 2, 9999} becomes [na_letter_8.5x11in, iso_a4_210x297mm]: the second 2 is a
     * duplicate and 9999 has no entry.
     */
    public static ArrayList<String> getPaperSizeNames(int[] paperSizes) {
        ArrayList<String> paperSizeList = new ArrayList<>();
        // The null test sits in the loop condition, so a null array runs no iterations and the
        // method returns null.
        for (int i = 0; paperSizes != null && i < paperSizes.length; i++) {
            String paperSize = PAPER_SIZE_MAP.get(paperSizes[i]);
            // Unknown codes make get return null, which TextUtils.isEmpty treats as empty. The
            // contains check drops a name that is already present.
            if (!TextUtils.isEmpty(paperSize) && !paperSizeList.contains(paperSize)) {
                paperSizeList.add(paperSize);
            }
        }
        // Returns null instead of an empty list when nothing matched, including for a null or
        // empty array, so callers must check for null.
        return paperSizeList.isEmpty() ? null : paperSizeList;
    }

    /**
     * Works the same way as getPaperSizeNames, using PAPER_TYPE_MAP. For example, {0, 1, 10, 0}
     * becomes [plain, photographic-glossy]: 1 is unknown and the second 0 repeats.
     */
    public static ArrayList<String> getPaperTypeNames(int[] paperTypes) {
        ArrayList<String> paperTypeList = new ArrayList<>();
        for (int i = 0; paperTypes != null && i < paperTypes.length; i++) {
            String paperType = PAPER_TYPE_MAP.get(paperTypes[i]);
            if (!TextUtils.isEmpty(paperType) && !paperTypeList.contains(paperType)) {
                paperTypeList.add(paperType);
            }
        }
        return paperTypeList.isEmpty() ? null : paperTypeList;
    }

    /**
     * The order is fixed as draft, normal, high whichever flags are set. For example, (false,
     * true, true) gives [normal, high].
     */
    public static ArrayList<String> getQualityNames(boolean qualityDraftSupported, boolean qualityNormalSupported, boolean qualityHighSupported) {
        ArrayList<String> qualityList = new ArrayList<>();
        if (qualityDraftSupported) {
            qualityList.add(QUALITY_MAP.get(0));
        }

        if (qualityNormalSupported) {
            qualityList.add(QUALITY_MAP.get(1));
        }

        if (qualityHighSupported) {
            qualityList.add(QUALITY_MAP.get(2));
        }
        // Unlike the other flag-driven builders, this one has no always-present entry, so all
        // three flags false yields null rather than a list.
        return qualityList.isEmpty() ? null : qualityList;
    }
}
