/*
 * A builder that produces one value of type T from whatever it has been given.
 */
package app.network;

public interface RequestBuilder<T> {
    T build();
}
