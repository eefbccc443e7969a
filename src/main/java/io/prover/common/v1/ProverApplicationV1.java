/*
 * On every activity resume this also initialises the date-time library, notifies the billing
 * controller and creates the transport singleton in the background.
 */
package io.prover.common.v1;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.jakewharton.threetenabp.AndroidThreeTen;

import io.prover.common.ProverApplication;
import io.prover.common.v1.billing.BillingController;
import io.prover.common.v1.transport.api2.ProverTransport;

public class ProverApplicationV1 extends ProverApplication {

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);

        AndroidThreeTen.init(this);

        BillingController.INSTANCE.onActivityResume(activity);

        Context ctx = getApplicationContext();
        // Transport creation runs on a pool thread with only the application context captured, not
        // the activity.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> ProverTransport.getInstance(ctx));
    }
}
