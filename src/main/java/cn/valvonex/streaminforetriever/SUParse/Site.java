package cn.valvonex.streaminforetriever.SUParse;

/**
 * Site names a message may give instead of a rule id; getRules maps them to their rule set.
 */
public enum Site {
    tudou(ParseRuleID.td),
    youku(ParseRuleID.yk),
    baidu(ParseRuleID.bd),
    ctfile(ParseRuleID.ctf),
    acfun(ParseRuleID.af),
    bilibili(ParseRuleID.bb),
    diyidan(ParseRuleID.dyd),
    funshion(ParseRuleID.fun),
    onedrive(ParseRuleID.ones),
    tencent(ParseRuleID.qq),
    iqiyi(ParseRuleID.iqy);

    public final ParseRuleID ruleId;

    Site(ParseRuleID ruleId) {
        this.ruleId = ruleId;
    }
}
