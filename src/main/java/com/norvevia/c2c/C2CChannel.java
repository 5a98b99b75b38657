package com.norvevia.c2c;

import java.io.Serializable;

public interface C2CChannel extends Serializable
{
	/** 1 RTP on a line, 2 protocol by peer id and login, 3 protocol over a line. */
	int getChannel();
}
