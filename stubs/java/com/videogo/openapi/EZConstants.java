// Stand-in for the EZVIZ SDK's EZConstants: the enums the app passes to and gets from the SDK.
package com.videogo.openapi;

public class EZConstants {
	public enum EZVideoLevel {
		VIDEO_LEVEL_FLUNET, VIDEO_LEVEL_BALANCED, VIDEO_LEVEL_HD;

		public int getVideoLevel() {
			return ordinal();
		}
	}

	public enum EZPTZCommand {
		EZPTZCommandLeft, EZPTZCommandRight, EZPTZCommandUp, EZPTZCommandDown
	}

	public enum EZPTZAction {
		EZPTZActionSTART, EZPTZActionSTOP
	}

	public enum EZPTZDisplayCommand {
		EZPTZDisplayCommandFlip
	}

	public enum EZTalkbackCapability {
		EZTalkbackNoSupport, EZTalkbackFullDuplex, EZTalkbackHalfDuplex
	}
}
