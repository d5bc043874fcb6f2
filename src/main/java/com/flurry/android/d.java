package com.flurry.android;

import android.content.Context;

/**
 * Runnable that calls back into the agent with the stored context and flag.
 */
final class d implements Runnable {
    private FlurryAgent c;
    private Context a;
    private boolean b;

    d(FlurryAgent outer, Context context, boolean flag) {
        this.c = outer;
        this.a = context;
        this.b = flag;
    }

    @Override
    public final void run() {
        // access$1900 runs only while u_2 is false; access$2200 always runs afterwards, with the
        // stored flag.
        if (!this.c.u_2) {
            FlurryAgent.access$1900(this.c, this.a);
        }
        FlurryAgent.access$2200(this.c, this.a, this.b);
    }
}
