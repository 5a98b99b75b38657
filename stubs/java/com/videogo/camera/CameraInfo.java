// Stand-in for the EZVIZ SDK's old CameraInfo bean (only subclassed by the app).
package com.videogo.camera;

public class CameraInfo {
}
