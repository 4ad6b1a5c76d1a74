package cn.valvonex.streaminforetriever.SUParse;

/**
 * One constant per rule set. The constant names are used as they stand.
 */
public enum ParseRuleID {
    td,
    tdu,
    yk,
    wl,
    bd,
    ctf,
    sll,
    af, afWeb, afi, afiWeb, afy,
    bb, bbi,
    dyd,
    pps,
    fun,
    le, letv, ones,
    pptv,
    qq,
    iqy,
    sohu,
    somy,
    tdn, sjysid, sjyfnid,
    urlj, urlS,
    douban,
}
