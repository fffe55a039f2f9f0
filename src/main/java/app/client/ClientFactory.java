/*
 * Builds the connection client for an API by handing context, looper, settings, callbacks and
 * failure listener to a new M1.a_2, plus a value M1.a_2.l0 derives from the settings; options that
 * are not ClientOptions fail the cast.
 */
package app.client;

import android.content.Context;
import android.os.Looper;

final class ClientFactory extends m1.a_2.a_3 {
    @Override
    public final m1.a_2.f_2 a(Context context, Looper looper, o1.e_2 clientSettings, Object opts, m1.f_2.a_2 callbacks, m1.f_2.b_2 connectionFailedListener) {
        ClientOptions clientOptions = (ClientOptions) opts;
        return new M1.a_2(context, looper, true, clientSettings, M1.a_2.l0(clientSettings), callbacks, connectionFailedListener);
    }
}
