/*
 * Callback that StreamInfoRetriever passes captcha results to when they come from another process.
 */
package cn.valvonex.streaminforetriever;

import android.content.Context;

import cn.valvonex.common.entity.WebPageResult;

public interface IServiceConsumesCaptcha {
    public abstract void handle(Context context, WebPageResult webPageResult);
}
