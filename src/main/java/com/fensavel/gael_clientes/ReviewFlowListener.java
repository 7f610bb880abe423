/*
 * Completion callback for the Play in-app review flow started by Act_princ. Whenever the flow task
 * finishes, successful or not, it records this through CliSrv.saveCalifPlay using the stored
 * context.
 */
package com.fensavel.gael_clientes;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ReviewFlowListener implements OnCompleteListener<Void>
{
    final Act_princ owner;
    final Context context;

    ReviewFlowListener(Act_princ owner, final Context context)
    {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onComplete(Task<Void> task)
    {
        CliSrv.saveCalifPlay(context);
    }
}
