/*
 * Receives the alarm broadcast scheduled by servicoAtualizacao and starts that service again for
 * another update pass.
 */
package com.br.th.andrcorreios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeAlarm extends BroadcastReceiver {
    String TAG = "TimeAlarm";
    @Override
    public void onReceive(Context ctx, Intent intent) {
        
        ctx.startService(new Intent(ctx, servicoAtualizacao.class));
    }
}
