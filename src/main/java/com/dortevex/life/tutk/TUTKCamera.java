/*
 * Extends the SDK's Camera class and adds or overrides nothing.
 */
package com.dortevex.life.tutk;

import com.tutk.IOTC.Camera;

public class TUTKCamera extends Camera {
}
