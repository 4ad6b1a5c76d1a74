/*
 * Lists four orderings of title languages, each tied to an Android string resource id kept in
 * labelRes.
 */
package cn.valvonex.common.entity;

import cn.valvonex.common.R;

public enum TitleSorting
{
    ce_original_chinese(R.string.B),
    chinese_english_original(R.string.common_C),
    english_chinese_original(R.string.D),
    original_chinese_english(R.string.E);

    TitleSorting(int labelRes)
    {
        this.labelRes = labelRes;
    }

    private int labelRes;
}
