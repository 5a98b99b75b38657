/*
 * Receives the video frames, audio frames, channel commands and events that arrive.
 */
package com.norvevia.c2c;

public interface C2CListener {
	void receiveVideo(BaseVideoFrame frame);

	void receiveAudio(BaseAudioFrame frame);

	void receiveCommand(C2CChannel channel, C2CCommand command);

	void receiveMessage(C2CEvent event);
}
