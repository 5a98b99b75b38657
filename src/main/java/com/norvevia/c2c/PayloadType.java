/*
 * Tags media encodings with numeric codes that are not their ordinals, so use getCode rather than
 * ordinal(); UNKNOWN carries -1.
 */
package com.norvevia.c2c;

public enum PayloadType
{
	G711U(0),

	PCM_8K(4),

	ADPCM(5),

	PCM_11K(6),

	PCM_16K(7),

	G711A(8),

	G711_16K(9),

	ADPCM_11K(10),

	ADPCM_16K(11),

	G729(18),

	AAC(96),

	JPEG(26),

	MPEG4(30),

	H263(34),

	H264(35),

	UNKNOWN(-1);

	int code;

	private PayloadType(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return this.code;
	}
}
