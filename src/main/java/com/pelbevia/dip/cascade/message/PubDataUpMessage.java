/*
 * An empty subtype of PubMessage that inherits everything and adds nothing of its own.
 */
package com.pelbevia.dip.cascade.message;

public class PubDataUpMessage<T> extends PubMessage<T> {

}
