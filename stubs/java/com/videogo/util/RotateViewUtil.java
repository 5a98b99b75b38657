// Stand-in for the EZVIZ SDK's RotateViewUtil (the app only constructs it).
package com.videogo.util;

public class RotateViewUtil {
}
