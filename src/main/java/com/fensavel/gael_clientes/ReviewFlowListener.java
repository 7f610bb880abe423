package com.fensavel.gael_clientes;

import android.content.Context;

class ReviewFlowListener implements y1.a_2<Void>
{
    final Act_princ owner;
    final Context context;

    ReviewFlowListener(Act_princ owner, final Context context)
    {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void a(y1.e_2<Void> task)
    {
        CliSrv.saveCalifPlay(context);
    }
}
