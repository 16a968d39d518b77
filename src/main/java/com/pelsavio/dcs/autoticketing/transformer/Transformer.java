/*
 * Single-method conversion contract from T to K that reports bad input with TransformException.
 */
package com.pelsavio.dcs.autoticketing.transformer;

import com.pelsavio.dcs.autoticketing.exception.TransformException;

public interface Transformer<T, K> {

	public K transformer(T input) throws TransformException;
}
