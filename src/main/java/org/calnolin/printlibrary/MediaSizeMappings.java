/*
 * Keeps two lookup tables that link printer media-size names to Android print MediaSize objects: a
 * static table of extra sizes, and a per-instance table of sizes the app lists as supported, whose
 * custom labels come from string resources. A single shared instance is created on first use with
 * the Context given then. The static getSupportedMediaSizes builds a sorted name-to-label map for
 * display. Capability bundles from a printer are read under the keys "media-size-name",
 * "ready-media-sizes" and "media-default" to work out which supported sizes can be offered and
 * which one to select by default. getMediaSize and getMediaSizeName turn names into sizes and
 * Android ids back into names, checking the supported table before the extra one.
 */
package org.calnolin.printlibrary;

import android.content.Context;
import android.os.Bundle;
import android.print.PrintAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helper class for maintaining and managing various Media Size Mappings.
 */
public final class MediaSizeMappings {

    /**
     * Media-Size Names in addition to what is already supported by Android.
     */
    public static final Map<String, PrintAttributes.MediaSize> additionalMediaSizes = new HashMap<String, PrintAttributes.MediaSize>() {{
        // Each entry's key, id and label are the same name string, and the two numbers are width
        // and height in mils (thousandths of an inch), as the MediaSize constructor expects; 1189
        // mm / 25.4 ≈ 46.81 in, which gives 46811. These sizes are not in the supported table, so
        // getAvailableMediaSizeNames never offers them, but getMediaSize and getMediaSizeName
        // still resolve them.
        put("iso_2a0_1189x1682mm", new PrintAttributes.MediaSize(
                "iso_2a0_1189x1682mm", "iso_2a0_1189x1682mm", 46811, 66220));
        put("iso_a0x3_1189x2523mm", new PrintAttributes.MediaSize(
                "iso_a0x3_1189x2523mm", "iso_a0x3_1189x2523mm", 46811, 99330));
        put("iso_a10_26x37mm", new PrintAttributes.MediaSize(
                "iso_a10_26x37mm", "iso_a10_26x37mm", 1023, 1456));
        put("iso_a1x3_841x1783mm", new PrintAttributes.MediaSize(
                "iso_a1x3_841x1783mm", "iso_a1x3_841x1783mm", 33110, 70196));
        put("iso_a1x4_841x2378mm", new PrintAttributes.MediaSize(
                "iso_a1x4_841x2378mm", "iso_a1x4_841x2378mm", 33110, 93622));
        put("iso_a2x3_594x1261mm", new PrintAttributes.MediaSize(
                "iso_a2x3_594x1261mm", "iso_a2x3_594x1261mm", 23385, 49645));
        put("iso_a2x4_594x1682mm", new PrintAttributes.MediaSize(
                "iso_a2x4_594x1682mm", "iso_a2x4_594x1682mm", 23385, 66220));
        put("iso_a2x5_594x2102mm", new PrintAttributes.MediaSize(
                "iso_a2x5_594x2102mm", "iso_a2x5_594x2102mm", 23385, 82755));
        // Millimetre sizes are converted to mils and truncated, for example 322 mm / 25.4 = 12.677
        // in, which gives 12677.
        put("iso_a3-extra_322x445mm", new PrintAttributes.MediaSize(
                "iso_a3-extra_322x445mm", "iso_a3-extra_322x445mm", 12677, 17519));
        put("iso_a3x3_420x891mm", new PrintAttributes.MediaSize(
                "iso_a3x3_420x891mm", "iso_a3x3_420x891mm", 16535, 35078));
        put("iso_a3x4_420x1189mm", new PrintAttributes.MediaSize(
                "iso_a3x4_420x1189mm", "iso_a3x4_420x1189mm", 16535, 46811));
        put("iso_a3x5_420x1486mm", new PrintAttributes.MediaSize(
                "iso_a3x5_420x1486mm", "iso_a3x5_420x1486mm", 16535, 58503));
        put("iso_a3x6_420x1783mm", new PrintAttributes.MediaSize(
                "iso_a3x6_420x1783mm", "iso_a3x6_420x1783mm", 16535, 70196));
        put("iso_a3x7_420x2080mm", new PrintAttributes.MediaSize(
                "iso_a3x7_420x2080mm", "iso_a3x7_420x2080mm", 16535, 81889));
        put("iso_a4-extra_235.5x322.3mm", new PrintAttributes.MediaSize(
                "iso_a4-extra_235.5x322.3mm", "iso_a4-extra_235.5x322.3mm", 9271, 12688));
        put("iso_a4-tab_225x297mm", new PrintAttributes.MediaSize(
                "iso_a4-tab_225x297mm", "iso_a4-tab_225x297mm", 8858, 11692));
        put("iso_a4x3_297x630mm", new PrintAttributes.MediaSize(
                "iso_a4x3_297x630mm", "iso_a4x3_297x630mm", 11692, 24803));
        put("iso_a4x4_297x841mm", new PrintAttributes.MediaSize(
                "iso_a4x4_297x841mm", "iso_a4x4_297x841mm", 11692, 33110));
        put("iso_a4x5_297x1051mm", new PrintAttributes.MediaSize(
                "iso_a4x5_297x1051mm", "iso_a4x5_297x1051mm", 11692, 41377));
        put("iso_a4x6_297x1261mm", new PrintAttributes.MediaSize(
                "iso_a4x6_297x1261mm", "iso_a4x6_297x1261mm", 11692, 49645));
        put("iso_a4x7_297x1471mm", new PrintAttributes.MediaSize(
                "iso_a4x7_297x1471mm", "iso_a4x7_297x1471mm", 11692, 57913));
        put("iso_a4x8_297x1682mm", new PrintAttributes.MediaSize(
                "iso_a4x8_297x1682mm", "iso_a4x8_297x1682mm", 11692, 66220));
        put("iso_a4x9_297x1892mm", new PrintAttributes.MediaSize(
                "iso_a4x9_297x1892mm", "iso_a4x9_297x1892mm", 11692, 74488));
        put("iso_a5-extra_174x235mm", new PrintAttributes.MediaSize(
                "iso_a5-extra_174x235mm", "iso_a5-extra_174x235mm", 6850, 9251));
        // 105 mm / 25.4 = 4.1339 in, so the width is 4133 mils, and 148 mm gives 5826.
        put("iso_a6_105x148mm", new PrintAttributes.MediaSize(
                "iso_a6_105x148mm", "iso_a6_105x148mm", 4133, 5826));
        put("iso_a7_74x105mm", new PrintAttributes.MediaSize(
                "iso_a7_74x105mm", "iso_a7_74x105mm", 2913, 4133));
        put("iso_a8_52x74mm", new PrintAttributes.MediaSize(
                "iso_a8_52x74mm", "iso_a8_52x74mm", 2047, 2913));
        put("iso_a9_37x52mm", new PrintAttributes.MediaSize(
                "iso_a9_37x52mm", "iso_a9_37x52mm", 1456, 2047));
        put("iso_b0_1000x1414mm", new PrintAttributes.MediaSize(
                "iso_b0_1000x1414mm", "iso_b0_1000x1414mm", 39370, 55669));
        put("iso_b10_31x44mm", new PrintAttributes.MediaSize(
                "iso_b10_31x44mm", "iso_b10_31x44mm", 1220, 1732));
        put("iso_b1_707x1000mm", new PrintAttributes.MediaSize(
                "iso_b1_707x1000mm", "iso_b1_707x1000mm", 27834, 39370));
        put("iso_b2_500x707mm", new PrintAttributes.MediaSize(
                "iso_b2_500x707mm", "iso_b2_500x707mm", 19685, 27834));
        put("iso_b3_353x500mm", new PrintAttributes.MediaSize(
                "iso_b3_353x500mm", "iso_b3_353x500mm", 13897, 19685));
        put("iso_b4_250x353mm", new PrintAttributes.MediaSize(
                "iso_b4_250x353mm", "iso_b4_250x353mm", 9842, 13897));
        put("iso_b5-extra_201x276mm", new PrintAttributes.MediaSize(
                "iso_b5-extra_201x276mm", "iso_b5-extra_201x276mm", 7913, 10866));
        put("iso_b5_176x250mm", new PrintAttributes.MediaSize(
                "iso_b5_176x250mm", "iso_b5_176x250mm", 6929, 9842));
        put("iso_b6_125x176mm", new PrintAttributes.MediaSize(
                "iso_b6_125x176mm", "iso_b6_125x176mm", 4921, 6929));
        put("iso_b6c4_125x324mm", new PrintAttributes.MediaSize(
                "iso_b6c4_125x324mm", "iso_b6c4_125x324mm", 4921, 12755));
        put("iso_b7_88x125mm", new PrintAttributes.MediaSize(
                "iso_b7_88x125mm", "iso_b7_88x125mm", 3464, 4921));
        put("iso_b8_62x88mm", new PrintAttributes.MediaSize(
                "iso_b8_62x88mm", "iso_b8_62x88mm", 2440, 3464));
        put("iso_b9_44x62mm", new PrintAttributes.MediaSize(
                "iso_b9_44x62mm", "iso_b9_44x62mm", 1732, 2440));
        put("iso_c0_917x1297mm", new PrintAttributes.MediaSize(
                "iso_c0_917x1297mm", "iso_c0_917x1297mm", 36102, 51062));
        put("iso_c10_28x40mm", new PrintAttributes.MediaSize(
                "iso_c10_28x40mm", "iso_c10_28x40mm", 1102, 1574));
        put("iso_c1_648x917mm", new PrintAttributes.MediaSize(
                "iso_c1_648x917mm", "iso_c1_648x917mm", 25511, 36102));
        put("iso_c2_458x648mm", new PrintAttributes.MediaSize(
                "iso_c2_458x648mm", "iso_c2_458x648mm", 18031, 25511));
        put("iso_c3_324x458mm", new PrintAttributes.MediaSize(
                "iso_c3_324x458mm", "iso_c3_324x458mm", 12755, 18031));
        put("iso_c4_229x324mm", new PrintAttributes.MediaSize(
                "iso_c4_229x324mm", "iso_c4_229x324mm", 9015, 12755));
        put("iso_c5_162x229mm", new PrintAttributes.MediaSize(
                "iso_c5_162x229mm", "iso_c5_162x229mm", 6377, 9015));
        put("iso_c6_114x162mm", new PrintAttributes.MediaSize(
                "iso_c6_114x162mm", "iso_c6_114x162mm", 4488, 6377));
        put("iso_c6c5_114x229mm", new PrintAttributes.MediaSize(
                "iso_c6c5_114x229mm", "iso_c6c5_114x229mm", 4488, 9015));
        put("iso_c7_81x114mm", new PrintAttributes.MediaSize(
                "iso_c7_81x114mm", "iso_c7_81x114mm", 3188, 4488));
        put("iso_c7c6_81x162mm", new PrintAttributes.MediaSize(
                "iso_c7c6_81x162mm", "iso_c7c6_81x162mm", 3188, 6377));
        put("iso_c8_57x81mm", new PrintAttributes.MediaSize(
                "iso_c8_57x81mm", "iso_c8_57x81mm", 2244, 3188));
        put("iso_c9_40x57mm", new PrintAttributes.MediaSize(
                "iso_c9_40x57mm", "iso_c9_40x57mm", 1574, 2244));
        put("iso_dl_110x220mm", new PrintAttributes.MediaSize(
                "iso_dl_110x220mm", "iso_dl_110x220mm", 4330, 8661));
        put("iso_ra0_860x1220mm", new PrintAttributes.MediaSize(
                "iso_ra0_860x1220mm", "iso_ra0_860x1220mm", 33858, 48031));
        put("iso_ra1_610x860mm", new PrintAttributes.MediaSize(
                "iso_ra1_610x860mm", "iso_ra1_610x860mm", 24015, 33858));
        put("iso_ra2_430x610mm", new PrintAttributes.MediaSize(
                "iso_ra2_430x610mm", "iso_ra2_430x610mm", 16929, 24015));
        put("iso_ra3_305x430mm", new PrintAttributes.MediaSize(
                "iso_ra3_305x430mm", "iso_ra3_305x430mm", 12007, 16929));
        put("iso_ra4_215x305mm", new PrintAttributes.MediaSize(
                "iso_ra4_215x305mm", "iso_ra4_215x305mm", 8464, 12007));
        put("iso_sra0_900x1280mm", new PrintAttributes.MediaSize(
                "iso_sra0_900x1280mm", "iso_sra0_900x1280mm", 35433, 50393));
        put("iso_sra1_640x900mm", new PrintAttributes.MediaSize(
                "iso_sra1_640x900mm", "iso_sra1_640x900mm", 25196, 35433));
        put("iso_sra2_450x640mm", new PrintAttributes.MediaSize(
                "iso_sra2_450x640mm", "iso_sra2_450x640mm", 17716, 25196));
        put("iso_sra3_320x450mm", new PrintAttributes.MediaSize(
                "iso_sra3_320x450mm", "iso_sra3_320x450mm", 12598, 17716));
        put("iso_sra4_225x320mm", new PrintAttributes.MediaSize(
                "iso_sra4_225x320mm", "iso_sra4_225x320mm", 8858, 12598));
        put("jis_b0_1030x1456mm", new PrintAttributes.MediaSize(
                "jis_b0_1030x1456mm", "jis_b0_1030x1456mm", 40551, 57322));
        put("jis_b10_32x45mm", new PrintAttributes.MediaSize(
                "jis_b10_32x45mm", "jis_b10_32x45mm", 1259, 1771));
        put("jis_b1_728x1030mm", new PrintAttributes.MediaSize(
                "jis_b1_728x1030mm", "jis_b1_728x1030mm", 28661, 40551));
        put("jis_b2_515x728mm", new PrintAttributes.MediaSize(
                "jis_b2_515x728mm", "jis_b2_515x728mm", 20275, 28661));
        put("jis_b3_364x515mm", new PrintAttributes.MediaSize(
                "jis_b3_364x515mm", "jis_b3_364x515mm", 14330, 20275));
        put("jis_b6_128x182mm", new PrintAttributes.MediaSize(
                "jis_b6_128x182mm", "jis_b6_128x182mm", 5039, 7165));
        put("jis_b7_91x128mm", new PrintAttributes.MediaSize(
                "jis_b7_91x128mm", "jis_b7_91x128mm", 3582, 5039));
        put("jis_b8_64x91mm", new PrintAttributes.MediaSize(
                "jis_b8_64x91mm", "jis_b8_64x91mm", 2519, 3582));
        put("jis_b9_45x64mm", new PrintAttributes.MediaSize(
                "jis_b9_45x64mm", "jis_b9_45x64mm", 1771, 2519));
        put("jis_exec_216x330mm", new PrintAttributes.MediaSize(
                "jis_exec_216x330mm", "jis_exec_216x330mm", 8503, 12992));
        put("jpn_chou2_111.1x146mm", new PrintAttributes.MediaSize(
                "jpn_chou2_111.1x146mm", "jpn_chou2_111.1x146mm", 4374, 5748));
        put("jpn_chou3_120x235mm", new PrintAttributes.MediaSize(
                "jpn_chou3_120x235mm", "jpn_chou3_120x235mm", 4724, 9251));
        put("jpn_chou4_90x205mm", new PrintAttributes.MediaSize(
                "jpn_chou4_90x205mm", "jpn_chou4_90x205mm", 3543, 8070));
        put("jpn_kahu_240x322.1mm", new PrintAttributes.MediaSize(
                "jpn_kahu_240x322.1mm", "jpn_kahu_240x322.1mm", 9448, 12681));
        put("jpn_kaku2_240x332mm", new PrintAttributes.MediaSize(
                "jpn_kaku2_240x332mm", "jpn_kaku2_240x332mm", 9448, 13070));
        put("jpn_kaku3_216x277mm", new PrintAttributes.MediaSize(
                "jpn_kaku3_216x277mm", "jpn_kaku3_216x277mm", 8503, 10905));
        put("jpn_kaku4_197x267mm", new PrintAttributes.MediaSize(
                "jpn_kaku4_197x267mm", "jpn_kaku4_197x267mm", 7755, 10511));
        put("jpn_kaku5_190x240mm", new PrintAttributes.MediaSize(
                "jpn_kaku5_190x240mm", "jpn_kaku5_190x240mm", 7480, 9448));
        put("jpn_kaku7_142x205mm", new PrintAttributes.MediaSize(
                "jpn_kaku7_142x205mm", "jpn_kaku7_142x205mm", 5590, 8070));
        put("jpn_kaku8_119x197mm", new PrintAttributes.MediaSize(
                "jpn_kaku8_119x197mm", "jpn_kaku8_119x197mm", 4685, 7755));
        put("jpn_oufuku_148x200mm", new PrintAttributes.MediaSize(
                "jpn_oufuku_148x200mm", "jpn_oufuku_148x200mm", 5826, 7874));
        put("jpn_you4_105x235mm", new PrintAttributes.MediaSize(
                "jpn_you4_105x235mm", "jpn_you4_105x235mm", 4133, 9251));
        // Inch-based names need no metric conversion: 10 in is 10000 mils and 11 in is 11000 mils.
        put("na_10x11_10x11in", new PrintAttributes.MediaSize(
                "na_10x11_10x11in", "na_10x11_10x11in", 10000, 11000));
        put("na_10x13_10x13in", new PrintAttributes.MediaSize(
                "na_10x13_10x13in", "na_10x13_10x13in", 10000, 13000));
        put("na_10x14_10x14in", new PrintAttributes.MediaSize(
                "na_10x14_10x14in", "na_10x14_10x14in", 10000, 14000));
        put("na_10x15_10x15in", new PrintAttributes.MediaSize(
                "na_10x15_10x15in", "na_10x15_10x15in", 10000, 15000));
        put("na_11x12_11x12in", new PrintAttributes.MediaSize(
                "na_11x12_11x12in", "na_11x12_11x12in", 11000, 12000));
        put("na_11x15_11x15in", new PrintAttributes.MediaSize(
                "na_11x15_11x15in", "na_11x15_11x15in", 11000, 15000));
        put("na_12x19_12x19in", new PrintAttributes.MediaSize(
                "na_12x19_12x19in", "na_12x19_12x19in", 12000, 19000));
        put("na_6x9_6x9in", new PrintAttributes.MediaSize(
                "na_6x9_6x9in", "na_6x9_6x9in", 6000, 9000));
        put("na_7x9_7x9in", new PrintAttributes.MediaSize(
                "na_7x9_7x9in", "na_7x9_7x9in", 7000, 9000));
        put("na_9x11_9x11in", new PrintAttributes.MediaSize(
                "na_9x11_9x11in", "na_9x11_9x11in", 9000, 11000));
        // Fractional inches carry straight into mils, so 4.375 in becomes 4375 and 5.75 in becomes
        // 5750.
        put("na_a2_4.375x5.75in", new PrintAttributes.MediaSize(
                "na_a2_4.375x5.75in", "na_a2_4.375x5.75in", 4375, 5750));
        put("na_b-plus_12x19.17in", new PrintAttributes.MediaSize(
                "na_b-plus_12x19.17in", "na_b-plus_12x19.17in", 12000, 19170));
        put("na_c5_6.5x9.5in", new PrintAttributes.MediaSize(
                "na_c5_6.5x9.5in", "na_c5_6.5x9.5in", 6500, 9500));
        put("na_edp_11x14in", new PrintAttributes.MediaSize(
                "na_edp_11x14in", "na_edp_11x14in", 11000, 14000));
        put("na_eur-edp_12x14in", new PrintAttributes.MediaSize(
                "na_eur-edp_12x14in", "na_eur-edp_12x14in", 12000, 14000));
        put("na_executive_7.25x10.5in", new PrintAttributes.MediaSize(
                "na_executive_7.25x10.5in", "na_executive_7.25x10.5in", 7250, 10500));
        put("na_f_44x68in", new PrintAttributes.MediaSize(
                "na_f_44x68in", "na_f_44x68in", 44000, 68000));
        put("na_fanfold-eur_8.5x12in", new PrintAttributes.MediaSize(
                "na_fanfold-eur_8.5x12in", "na_fanfold-eur_8.5x12in", 8500, 12000));
        put("na_fanfold-us_11x14.875in", new PrintAttributes.MediaSize(
                "na_fanfold-us_11x14.875in", "na_fanfold-us_11x14.875in", 11000, 14875));
        put("na_foolscap_8.5x13in", new PrintAttributes.MediaSize(
                "na_foolscap_8.5x13in", "na_foolscap_8.5x13in", 8500, 13000));
        put("na_govt-legal_8x13in", new PrintAttributes.MediaSize(
                "na_govt-legal_8x13in", "na_govt-legal_8x13in", 8000, 13000));
        put("na_index-3x5_3x5in", new PrintAttributes.MediaSize(
                "na_index-3x5_3x5in", "na_index-3x5_3x5in", 3000, 5000));
        put("na_index-4x6-ext_6x8in", new PrintAttributes.MediaSize(
                "na_index-4x6-ext_6x8in", "na_index-4x6-ext_6x8in", 6000, 8000));
        put("na_index-5x8_5x8in", new PrintAttributes.MediaSize(
                "na_index-5x8_5x8in", "na_index-5x8_5x8in", 5000, 8000));
        put("na_invoice_5.5x8.5in", new PrintAttributes.MediaSize(
                "na_invoice_5.5x8.5in", "na_invoice_5.5x8.5in", 5500, 8500));
        put("na_legal-extra_9.5x15in", new PrintAttributes.MediaSize(
                "na_legal-extra_9.5x15in", "na_legal-extra_9.5x15in", 9500, 15000));
        put("na_letter-extra_9.5x12in", new PrintAttributes.MediaSize(
                "na_letter-extra_9.5x12in", "na_letter-extra_9.5x12in", 9500, 12000));
        put("na_letter-plus_8.5x12.69in", new PrintAttributes.MediaSize(
                "na_letter-plus_8.5x12.69in", "na_letter-plus_8.5x12.69in", 8500, 12690));
        put("na_monarch_3.875x7.5in", new PrintAttributes.MediaSize(
                "na_monarch_3.875x7.5in", "na_monarch_3.875x7.5in", 3875, 7500));
        put("na_number-10_4.125x9.5in", new PrintAttributes.MediaSize(
                "na_number-10_4.125x9.5in", "na_number-10_4.125x9.5in", 4125, 9500));
        put("na_number-11_4.5x10.375in", new PrintAttributes.MediaSize(
                "na_number-11_4.5x10.375in", "na_number-11_4.5x10.375in", 4500, 10375));
        put("na_number-12_4.75x11in", new PrintAttributes.MediaSize(
                "na_number-12_4.75x11in", "na_number-12_4.75x11in", 4750, 11000));
        put("na_number-14_5x11.5in", new PrintAttributes.MediaSize(
                "na_number-14_5x11.5in", "na_number-14_5x11.5in", 5000, 11500));
        put("na_number-9_3.875x8.875in", new PrintAttributes.MediaSize(
                "na_number-9_3.875x8.875in", "na_number-9_3.875x8.875in", 3875, 8875));
        put("na_oficio_8.5x13.4in", new PrintAttributes.MediaSize(
                "na_oficio_8.5x13.4in", "na_oficio_8.5x13.4in", 8500, 13400));
        put("na_personal_3.625x6.5in", new PrintAttributes.MediaSize(
                "na_personal_3.625x6.5in", "na_personal_3.625x6.5in", 3625, 6500));
        put("na_quarto_8.5x10.83in", new PrintAttributes.MediaSize(
                "na_quarto_8.5x10.83in", "na_quarto_8.5x10.83in", 8500, 10830));
        put("na_super-a_8.94x14in", new PrintAttributes.MediaSize(
                "na_super-a_8.94x14in", "na_super-a_8.94x14in", 8940, 14000));
        // Sizes in this group are again given in millimetres, so 275 mm / 25.4 ≈ 10.826 in, which
        // gives 10826.
        put("om_dai-pa-kai_275x395mm", new PrintAttributes.MediaSize(
                "om_dai-pa-kai_275x395mm", "om_dai-pa-kai_275x395mm", 10826, 15551));
        put("om_folio-sp_215x315mm", new PrintAttributes.MediaSize(
                "om_folio-sp_215x315mm", "om_folio-sp_215x315mm", 8464, 12401));
        put("om_folio_210x330mm", new PrintAttributes.MediaSize(
                "om_folio_210x330mm", "om_folio_210x330mm", 8267, 12992));
        put("om_invite_220x220mm", new PrintAttributes.MediaSize(
                "om_invite_220x220mm", "om_invite_220x220mm", 8661, 8661));
        put("om_italian_110x230mm", new PrintAttributes.MediaSize(
                "om_italian_110x230mm", "om_italian_110x230mm", 4330, 9055));
        put("om_juuro-ku-kai_198x275mm", new PrintAttributes.MediaSize(
                "om_juuro-ku-kai_198x275mm", "om_juuro-ku-kai_198x275mm", 7795, 10826));
        put("om_large-photo_200x300", new PrintAttributes.MediaSize(
                "om_large-photo_200x300", "om_large-photo_200x300", 7874, 11811));
        put("om_medium-photo_130x180mm", new PrintAttributes.MediaSize(
                "om_medium-photo_130x180mm", "om_medium-photo_130x180mm", 5118, 7086));
        put("om_pa-kai_267x389mm", new PrintAttributes.MediaSize(
                "om_pa-kai_267x389mm", "om_pa-kai_267x389mm", 10511, 15314));
        put("om_postfix_114x229mm", new PrintAttributes.MediaSize(
                "om_postfix_114x229mm", "om_postfix_114x229mm", 4488, 9015));
        put("om_small-photo_100x150mm", new PrintAttributes.MediaSize(
                "om_small-photo_100x150mm", "om_small-photo_100x150mm", 3937, 5905));
        put("om_wide-photo_100x200mm", new PrintAttributes.MediaSize(
                "om_wide-photo_100x200mm", "om_wide-photo_100x200mm", 3937, 7874));
        put("prc_10_324x458mm", new PrintAttributes.MediaSize(
                "prc_10_324x458mm", "prc_10_324x458mm", 12755, 18031));
        put("prc_16k_146x215mm", new PrintAttributes.MediaSize(
                "prc_16k_146x215mm", "prc_16k_146x215mm", 5748, 8464));
        put("prc_1_102x165mm", new PrintAttributes.MediaSize(
                "prc_1_102x165mm", "prc_1_102x165mm", 4015, 6496));
        put("prc_2_102x176mm", new PrintAttributes.MediaSize(
                "prc_2_102x176mm", "prc_2_102x176mm", 4015, 6929));
        put("prc_32k_97x151mm", new PrintAttributes.MediaSize(
                "prc_32k_97x151mm", "prc_32k_97x151mm", 3818, 5944));
        put("prc_3_125x176mm", new PrintAttributes.MediaSize(
                "prc_3_125x176mm", "prc_3_125x176mm", 4921, 6929));
        put("prc_4_110x208mm", new PrintAttributes.MediaSize(
                "prc_4_110x208mm", "prc_4_110x208mm", 4330, 8188));
        put("prc_5_110x220mm", new PrintAttributes.MediaSize(
                "prc_5_110x220mm", "prc_5_110x220mm", 4330, 8661));
        put("prc_6_120x320mm", new PrintAttributes.MediaSize(
                "prc_6_120x320mm", "prc_6_120x320mm", 4724, 12598));
        put("prc_7_160x230mm", new PrintAttributes.MediaSize(
                "prc_7_160x230mm", "prc_7_160x230mm", 6299, 9055));
        put("prc_8_120x309mm", new PrintAttributes.MediaSize(
                "prc_8_120x309mm", "prc_8_120x309mm", 4724, 12165));
        // Like the na_ entries, these two are given in inches, so 7.75 in becomes 7750 mils.
        put("roc_16k_7.75x10.75in", new PrintAttributes.MediaSize(
                "roc_16k_7.75x10.75in", "roc_16k_7.75x10.75in", 7750, 10750));
        put("roc_8k_10.75x15.5in", new PrintAttributes.MediaSize(
                "roc_8k_10.75x15.5in", "roc_8k_10.75x15.5in", 10750, 15500));
    }};
    /**
     * Default media size to use.
     */
    public static final String DEFAULT_MEDIA_SIZE_NAME = "iso_a4_210x297mm";
    /**
     * Set lazily by getInstance and shared by all static helpers. Whatever Context is passed first
     * supplies the labels for the life of the process.
     */
    public static MediaSizeMappings instance;
    /**
     * Read only by isLargeMediaSize. Each of the 15 names is also a key in supportedMediaSizes.
     */
    public final String[] largeMediaSizeNames = {
            "iso_a0_841x1189mm", "iso_a1_594x841mm", "iso_a2_420x594mm", "iso_a3_297x420mm",
            "na_arch-a_9x12in", "na_arch-b_12x18in", "na_arch-c_18x24in", "na_arch-d_24x36in",
            "na_arch-e_36x48in", "na_wide-format_30x42in", "na_c_17x22in", "na_d_22x34in",
            "na_e_34x44in", "asme_f_28x40in", "na_super-b_13x19in"
    };
    /**
     * Kept per instance rather than static because the custom entries need a Context to resolve
     * their labels. The key set of this map is the allow-list that getAvailableMediaSizeNames
     * filters against.
     */
    public final Map<String, PrintAttributes.MediaSize> supportedMediaSizes;

    /**
     * Builds the supported table once. Each label string is fetched from the context's resources
     * here, so the labels keep the values they had when the instance was created.
     */
    public MediaSizeMappings(Context context) {
        // The anonymous HashMap subclass is filled in its instance initializer. Iteration order is
        // unspecified, which is why getSupportedMediaSizes sorts the entries before returning
        // them.
        supportedMediaSizes = new HashMap<String, PrintAttributes.MediaSize>() {{
            // The first eleven entries reuse Android's predefined MediaSize constants. Their ids
            // are Android's own, for example "ISO_A4", and not the map key, so getMediaSizeName
            // also matches by id to map these back to a key.
            put("na_letter_8.5x11in", PrintAttributes.MediaSize.NA_LETTER);
            put("na_legal_8.5x14in", PrintAttributes.MediaSize.NA_LEGAL);
            put("iso_a3_297x420mm", PrintAttributes.MediaSize.ISO_A3);
            put("iso_a4_210x297mm", PrintAttributes.MediaSize.ISO_A4);
            put("iso_a5_148x210mm", PrintAttributes.MediaSize.ISO_A5);
            put("jpn_hagaki_100x148mm", PrintAttributes.MediaSize.JPN_HAGAKI);
            put("jis_b4_257x364mm", PrintAttributes.MediaSize.JIS_B4);
            put("jis_b5_182x257mm", PrintAttributes.MediaSize.JIS_B5);
            put("iso_a0_841x1189mm", PrintAttributes.MediaSize.ISO_A0);
            put("iso_a1_594x841mm", PrintAttributes.MediaSize.ISO_A1);
            put("iso_a2_420x594mm", PrintAttributes.MediaSize.ISO_A2);
            // Custom entries use the map key as their id and a string resource as their label.
            // Their sizes are given in mils, so 9 x 12 in becomes 9000 x 12000.
            put("na_arch-a_9x12in", new PrintAttributes.MediaSize("na_arch-a_9x12in",
                    context.getString(R.string.calnolin_na_arch_a),  9000, 12000));
            put("na_arch-b_12x18in", new PrintAttributes.MediaSize("na_arch-b_12x18in",
                    context.getString(R.string.calnolin_na_arch_b), 12000, 18000));
            put("na_arch-c_18x24in", new PrintAttributes.MediaSize("na_arch-c_18x24in",
                    context.getString(R.string.calnolin_na_arch_c), 18000, 24000));
            put("na_arch-d_24x36in", new PrintAttributes.MediaSize("na_arch-d_24x36in",
                    context.getString(R.string.calnolin_na_arch_d), 24000, 36000));
            put("na_arch-e_36x48in", new PrintAttributes.MediaSize("na_arch-e_36x48in",
                    context.getString(R.string.calnolin_na_arch_e), 36000, 48000));
            // This label is read from the R class of the org.calnolin.printplugin package, while
            // the neighbouring entries use this package's R.
            put("na_wide-format_30x42in", new PrintAttributes.MediaSize("na_wide-format_30x42in",
                    context.getString(org.calnolin.printplugin.R.string.calnolin_na_arch_e1),  30000, 42000));
            put("asme_f_28x40in", new PrintAttributes.MediaSize("asme_f_28x40in",
                    context.getString(R.string.calnolin_na_ansi_f),  28000, 40000));
            put("na_c_17x22in", new PrintAttributes.MediaSize("na_c_17x22in",
                    context.getString(R.string.calnolin_na_ansi_c),  17000, 22000));
            put("na_d_22x34in", new PrintAttributes.MediaSize("na_d_22x34in",
                    context.getString(R.string.calnolin_na_ansi_d), 22000, 34000));
            put("na_e_34x44in", new PrintAttributes.MediaSize("na_e_34x44in",
                    context.getString(R.string.calnolin_na_ansi_e),  34000, 44000));
            put("na_super-b_13x19in", new PrintAttributes.MediaSize("na_super-b_13x19in",
                    context.getString(R.string.calnolin_na_super),  13000, 19000));
            put("na_index-4x6_4x6in", new PrintAttributes.MediaSize("na_index-4x6_4x6in",
                    context.getString(R.string.calnolin_na_index_4x6in),  4000, 6000));
            put("na_5x7_5x7in", new PrintAttributes.MediaSize("na_5x7_5x7in",
                    context.getString(R.string.calnolin_na_5x7in), 5000, 7000));
            put("na_ledger_11x17in", new PrintAttributes.MediaSize("na_ledger_11x17in",
                    context.getString(R.string.calnolin_na_ledger_11x17in),  11000, 17000));
            // Metric photo sizes are converted to mils: 89 mm / 25.4 ≈ 3.504 in gives 3504, and
            // 119 mm gives 4685.
            put("om_dsc-photo_89x119mm", new PrintAttributes.MediaSize("om_dsc-photo_89x119mm",
                    context.getString(R.string.calnolin_om_dsc_photo_89x119mm),  3504, 4685));
            put("om_card_54x86mm", new PrintAttributes.MediaSize("om_card_54x86mm",
                    context.getString(R.string.calnolin_om_card_54x86mm), 2126, 3386));
            put("oe_photo-l_3.5x5in", new PrintAttributes.MediaSize("oe_photo-l_3.5x5in",
                    context.getString(R.string.calnolin_oe_l_3_5x5in), 3500, 5000));
            // This is the last supported entry. Any name added here becomes selectable through
            // getAvailableMediaSizeNames and appears in getSupportedMediaSizes.
            put("na_govt-letter_8x10in", new PrintAttributes.MediaSize("na_govt-letter_8x10in",
                    context.getString(R.string.calnolin_na_govt_letter_8x10in), 8000, 10000));
        }};
    }

    /**
     * Get (or create) the MediaSizeMappings instance.
     *
     * @param context Context
     * @return MediaSizeMappings instance
     */
    public static MediaSizeMappings getInstance(Context context) {
        // Only the first call constructs the instance. Later calls ignore their context argument
        // and return the same object.
        if (MediaSizeMappings.instance == null)
            MediaSizeMappings.instance = new MediaSizeMappings(context);
        return MediaSizeMappings.instance;
    }

    /**
     * Gets a mapping of the supported media sizes.
     *
     * @param context Context
     * @return Map containing the supported media size mappings
     */
    public static Map<String, String> getSupportedMediaSizes(Context context) {
        // Goes through getInstance, so the labels returned come from whichever Context created the
        // shared instance.
        MediaSizeMappings instance = getInstance(context);
        // The entries are copied into a list because a HashMap's entry set cannot be sorted in
        // place.
        List<Map.Entry<String, PrintAttributes.MediaSize>> list = new LinkedList<>(instance.supportedMediaSizes.entrySet());
        // The order is set entirely by MediaSizeComparator. The LinkedHashMap below only keeps
        // that order.
        Collections.sort(list, new MediaSizeComparator(context));
        Map<String, String> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<String, PrintAttributes.MediaSize> entry : list) {
            // getLabel is given the package manager so that the built-in Android sizes can resolve
            // their labels from resources. The custom entries simply return the string fixed in
            // the constructor.
            sortedMap.put(entry.getKey(), entry.getValue().getLabel(context.getPackageManager()));
        }
        // Maps each supported key to its display label, in comparator order, and is rebuilt on
        // every call.
        return sortedMap;
    }

    /**
     * Gets additional supported media size names.
     *
     * @return List containing additional media size names
     */
    public ArrayList<String> getAdditionalMediaSizeNames() {
        // Returns a fresh list each time, in HashMap order, so callers may change it without
        // affecting the table.
        return new ArrayList<>(additionalMediaSizes.keySet());
    }

    /**
     * Gets available media size names.
     *
     * @param capabilities Bundle containing media size capabilities
     * @return List of available media size names based on capabilities received from the printer
     */
    public ArrayList<String> getAvailableMediaSizeNames(Bundle capabilities) {
        // A null bundle short-circuits to an empty list, so callers never get null back.
        if(capabilities!=null) {
            // These are all the sizes the printer reports it can handle, possibly including names
            // outside both tables.
            ArrayList<String> sizeCapabilities = capabilities.getStringArrayList("media-size-name");
            // These are the sizes the printer reports as ready. They are put first, so the offered
            // list begins with media that is ready to use.
            ArrayList<String> readyMediaSizes = capabilities.getStringArrayList("ready-media-sizes");
            ArrayList<String> finalSelections = new ArrayList<>();
            if (sizeCapabilities != null) {
                if (readyMediaSizes != null) {
                    // Removing the ready names from the capability list first keeps the merged
                    // result free of duplicates between the two sources. For example, capabilities
                    // [a4, letter, a5] with ready [letter] merge to [letter, a4, a5].
                    sizeCapabilities.removeAll(readyMediaSizes);
                    finalSelections.addAll(readyMediaSizes);
                }
                // If "media-size-name" is missing, nothing is added even when ready sizes exist,
                // and the result is empty.
                finalSelections.addAll(sizeCapabilities);
            }

            // Remove unsupported sizes.
            finalSelections.retainAll(getSupportedMediaSizeNames());
            // The result may be empty when the printer reports only sizes outside the supported
            // table.
            return finalSelections;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Maps a media size name to a Media size instance.
     * Returns null for unsupported media sizes.
     *
     * @param mediaSizeName Valid Media Size name
     * @return Media size, or null if unknown
     */
    public PrintAttributes.MediaSize getMediaSize(String mediaSizeName) {
        // The supported table is consulted first, so if a name were in both tables the supported
        // entry would win.
        if (supportedMediaSizes.containsKey(mediaSizeName)) {
            return supportedMediaSizes.get(mediaSizeName);
        } else {
            // Falls through to the static table. The result is null when the name is in neither
            // map, including for a null name, since HashMap accepts null keys in lookups.
            return additionalMediaSizes.get(mediaSizeName);
        }
    }

    /**
     * Maps a PWG custom id to known media size names.
     * Returns null for unknown media sizes.
     *
     * @param mediaSizeId valid media size id
     * @return Media size name
     */
    public String getMediaSizeName(String mediaSizeId) {
        // A name that is already a key in either table is returned unchanged. This catches every
        // custom entry, whose id equals its key.
        if (supportedMediaSizes.containsKey(mediaSizeId)
            || additionalMediaSizes.containsKey(mediaSizeId)) {
            return mediaSizeId;
        }
        // Second pass: match on the MediaSize id, which maps Android's built-in ids such as
        // "ISO_A4" back to "iso_a4_210x297mm". HashMap order decides which key wins if two entries
        // share an id.
        for (Map.Entry<String, PrintAttributes.MediaSize> entry : supportedMediaSizes.entrySet()) {
            if (entry.getValue().getId().equals(mediaSizeId)) {
                return entry.getKey();
            }
        }
        // The extra sizes all have ids equal to their keys, so in this loop a match has already
        // been caught by the first check.
        for (Map.Entry<String, PrintAttributes.MediaSize> entry : additionalMediaSizes.entrySet()) {
            if (entry.getValue().getId().equals(mediaSizeId)) {
                return entry.getKey();
            }
        }

        // Returned for unknown ids and for null, because equals(null) is false for every entry.
        return null;
    }

    /**
     * Gets supported media size names.
     *
     * @return List containing supported media size names
     */
    public ArrayList<String> getSupportedMediaSizeNames() {
        // Returns a fresh copy of the supported keys, in HashMap order. getAvailableMediaSizeNames
        // uses this as its filter.
        return new ArrayList<>(supportedMediaSizes.keySet());
    }

    /**
     * Determine if the given media size is a large format size.
     *
     * @param mediaSizeName Media Size to check
     * @return True if large, false otherwise
     */
    public boolean isLargeMediaSize(String mediaSizeName) {
        // A linear scan over the 15 names. A null argument returns false, since equals(null) is
        // never true.
        for (String name : largeMediaSizeNames) {
            if (name.equals(mediaSizeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the valid default media size name for a given printer.
     *
     * @return Media Size name to use.
     */
    public String getValidDefaultMediaSizeName(Bundle capabilities, String userMediaSizeName) {
        // With no bundle or no user choice, the user's value is passed back unchanged, even when
        // it is null.
        if(capabilities!=null && userMediaSizeName !=null) {
            // Computed before the branches because only the no-ready-media path uses it. It is
            // already filtered down to supported names.
            List<String> availableMediaSizeNames = getAvailableMediaSizeNames(capabilities);
            ArrayList<String> readyMediaSizes = capabilities.getStringArrayList("ready-media-sizes");
            // The printer's own default. It may be null, and then every contains check on it is
            // simply false.
            String systemDefaultSize = capabilities.getString("media-default");
            String mediaSizeName = userMediaSizeName;
            // With no ready-media information, the choice is checked against everything the
            // printer can handle.
            if (readyMediaSizes == null || readyMediaSizes.isEmpty()) {
                // Check selected media is available.
                if (!availableMediaSizeNames.isEmpty() &&
                        !availableMediaSizeNames.contains(userMediaSizeName)) {
                    // Not available. Use the printer default if available, otherwise the default size.
                    mediaSizeName = availableMediaSizeNames.contains(systemDefaultSize) ?
                            systemDefaultSize : DEFAULT_MEDIA_SIZE_NAME;
                }
            } else if (!readyMediaSizes.contains(userMediaSizeName)) {
                // When ready media is reported but does not include the user's choice, ready sizes
                // decide. A user choice that is ready is kept as it is.
                if (!readyMediaSizes.contains(systemDefaultSize)) {
                    // Prefer A4, then Letter, then the first ready size.
                    if (readyMediaSizes.contains(DEFAULT_MEDIA_SIZE_NAME)) {
                        // Fallback order when the printer default is not ready: A4 first, then
                        // Letter, then the first ready entry.
                        mediaSizeName = DEFAULT_MEDIA_SIZE_NAME;
                    } else if (readyMediaSizes.contains("na_letter_8.5x11in")) {
                        mediaSizeName = "na_letter_8.5x11in";
                    } else {
                        // readyMediaSizes is known to be non-empty on this branch, so get(0)
                        // cannot fail. The name is taken straight from the printer's list and is
                        // not checked against supportedMediaSizes.
                        mediaSizeName = readyMediaSizes.get(0);
                    }
                } else {
                    // The printer default is used only when it is one of the ready sizes.
                    mediaSizeName = systemDefaultSize;
                }
            }
            // This is either the user's choice, kept when it passes the checks above, or the
            // replacement picked by them.
            return mediaSizeName;
        } else {
            // Reached only when the bundle or the user's choice is null, so no availability check
            // is done.
            return userMediaSizeName;
        }
    }
}
