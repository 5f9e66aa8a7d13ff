/*
 * Declares no members of its own, so all state and behaviour come from PubMessage.
 */
package com.pelbevia.dip.cascade.message;

public class PubDataDownMessage<T> extends PubMessage<T> {

}
