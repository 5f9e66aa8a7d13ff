/*
 * Adds no fields or methods, so it is PubMessage under a separate type name.
 */
package com.pelbevia.dip.cascade.message;

public class PubDefineDownMessage<T> extends PubMessage<T> {

}
