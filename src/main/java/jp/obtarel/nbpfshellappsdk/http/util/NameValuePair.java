package jp.obtarel.nbpfshellappsdk.http.util;

import java.io.Serializable;

/**
 * A name and its value, e.g. one query parameter.
 */
public class NameValuePair<N, V> implements Serializable {

	private final N name;
	private final V value;

	public NameValuePair(N name, V value) {
		this.name = name;
		this.value = value;
	}

	public N getName() {
		return name;
	}

	public V getValue() {
		return value;
	}
}
