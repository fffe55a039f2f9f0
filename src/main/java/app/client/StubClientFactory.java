/*
 * Has the same shape as ClientFactory, but its build method passes the options to b_2.a, reads
 * M1.a_2.M and then throws null, raising a NullPointerException, so it never returns a client.
 */
package app.client;

import android.content.Context;
import android.os.Looper;

final class StubClientFactory extends m1.a_2.a_3 {
    @Override
    public final m1.a_2.f_2 a(Context context, Looper looper, o1.e_2 clientSettings,
    Object apiOptions, m1.f_2.a_2 connectionCallbacks, m1.f_2.b_2 onConnectionFailedListener) {
        android.support.v4.media.session.b_2.a(apiOptions);
        int value = M1.a_2.M;
        throw null;
    }
}
