package org.calnolin.printlibrary;

public final class R
{
  public static final class string
  {
    public static final int calnolin_na_5x7in = 2131624163;
    public static final int calnolin_na_ansi_c = 2131624164;
    public static final int calnolin_na_ansi_d = 2131624165;
    public static final int calnolin_na_ansi_e = 2131624166;
    public static final int calnolin_na_ansi_f = 2131624167;
    public static final int calnolin_na_arch_a = 2131624168;
    public static final int calnolin_na_arch_b = 2131624169;
    public static final int calnolin_na_arch_c = 2131624170;
    public static final int calnolin_na_arch_d = 2131624171;
    public static final int calnolin_na_arch_e = 2131624172;
    public static final int calnolin_na_govt_letter_8x10in = 2131624173;
    public static final int calnolin_na_index_4x6in = 2131624174;
    public static final int calnolin_na_ledger_11x17in = 2131624175;
    public static final int calnolin_na_super = 2131624176;

    public static final int calnolin_oe_l_3_5x5in = 2131624185;

    public static final int calnolin_om_card_54x86mm = 2131624187;

    public static final int calnolin_om_dsc_photo_89x119mm = 2131624188;
    public static final int calnolin_printer_list_second_line = 2131624274;
    public static final int calnolin_resolution_300_dpi = 2131624344;
    public static final int calnolin_resolution_600_dpi = 2131624345;
  }

  public static final class drawable
  {
    public static final int calnolin_ic_certified = 2131230864;
  }
}
