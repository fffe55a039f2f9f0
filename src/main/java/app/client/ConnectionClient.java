/*
 * Extends the m1.a_2.f_2 client type with a setter for M1.f_2 callbacks and a release call.
 */
package app.client;

public interface ConnectionClient extends m1.a_2.f_2 {
    void setCallbacks(M1.f_2 callbacks);
    void release();
}
