/*
 * Extends the SDK's CameraInfo without adding fields or behavior.
 */
package com.dortevex.life.videogo;

import com.videogo.camera.CameraInfo;

public class VideogoCamera extends CameraInfo {
    
    
    public VideogoCamera() {
        
    }
    
}
