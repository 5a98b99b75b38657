/*
 * A serializable media frame: its raw bytes, their length and payload type.
 */
package com.norvevia.c2c;

import java.io.Serializable;

public interface MediaFrame extends Serializable {
	byte[] getData();

	int getLength();

	PayloadType getPayloadType();

	int getPayloadTypeCode();
}
