/*
 * Implements Callback with no members of its own.
 */
package app.jaldario.base;

public class CallbackStub implements Callback {

}
