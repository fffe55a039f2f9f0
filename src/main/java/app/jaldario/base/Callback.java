/*
 * Empty marker interface; implementers take on no methods or constants.
 */
package app.jaldario.base;

public interface Callback {
}
