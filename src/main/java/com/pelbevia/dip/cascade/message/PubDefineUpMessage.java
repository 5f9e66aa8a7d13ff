/*
 * A PubMessage subtype with an empty body, so every member is inherited.
 */
package com.pelbevia.dip.cascade.message;

public class PubDefineUpMessage<T> extends PubMessage<T> {

}
