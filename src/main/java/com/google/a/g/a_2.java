/*
 * Reads a QR code from an image source. When the hints include the PURE_BARCODE key, it samples
 * the image directly with the private helpers; otherwise it runs a detector that supplies both the
 * grid and the corner points. Either way, the grid is passed to the single instance held in field
 * b, and the outcome becomes a result that carries optional byte-segment, error-correction and
 * structured-append metadata. The same field b instance is reused on every call.
 */
package com.google.a.g;

import com.google.a.b.b_2;
import com.google.a.b.g;
import com.google.a.c_2;
import com.google.a.e_2;
import com.google.a.f_2;
import com.google.a.g.a.e;
import com.google.a.g.b.c;
import com.google.a.i;
import com.google.a.k;
import com.google.a.m;
import com.google.a.n;
import com.google.a.o;

import java.util.List;
import java.util.Map;

public class a_2 implements k {
    /**
     * Shared empty point array for pure-barcode results, since that path locates no corner points.
     */
    private static final o[] a = new o[0];
    private final e b = new e();

    // Estimates the module size from the diagonal run through the top-left finder pattern (7 modules wide).
    private static float a(int[] topLeft, b_2 image) throws i {
        int height = image.f();
        int width = image.e();
        int x = topLeft[0];
        int y = topLeft[1];
        boolean inBlack = true;
        int transitions = 0;

        while(x < width && y < height) {
            if(inBlack != image.a(x, y)) {
                ++transitions;
                // The fifth colour change along the diagonal marks the far edge of the pattern;
                // for example, starting at (10,10) and stopping at x=45 gives (45-10)/7 = 5 pixels
                // per module.
                if(transitions == 5) {
                    break;
                }

                inBlack = !inBlack;
            }

            ++x;
            ++y;
        }

        // Hitting the image edge before the fifth change means no full pattern was crossed, so the
        // read fails.
        if(x == width || y == height) {
            throw i.a();
        } else {
            return (float)(x - topLeft[0]) / 7.0F;
        }
    }

    // Samples an unrotated, pure barcode image into a matrix of one bit per module.
    private static b_2 a(b_2 image) throws i {
        int[] topLeft = image.c();
        int[] bottomRight = image.d();
        if(topLeft != null && bottomRight != null) {
            float moduleSize = a(topLeft, image);
            int top = topLeft[1];
            int bottom = bottomRight[1];
            int left = topLeft[0];
            int right = bottomRight[0];
            if(left < right && top < bottom) {
                if(bottom - top != right - left) {
                    // A non-square box is forced square by trimming the width to match the height.
                    right = topLeft[0] + (bottom - top);
                }

                // Example: a span of 210 pixels with 10-pixel modules gives round(21.0) = 21
                // modules per side.
                int matrixWidth = Math.round((float)(right - left + 1) / moduleSize);
                int matrixHeight = Math.round((float)(bottom - top + 1) / moduleSize);
                if(matrixWidth > 0 && matrixHeight > 0) {
                    if(matrixHeight != matrixWidth) {
                        throw i.a();
                    } else {
                        // Shifting by half a module makes each sample land near a module's centre
                        // rather than on its edge.
                        int nudge = (int)(moduleSize / 2.0F);
                        top += nudge;
                        left += nudge;
                        // This is how far the last sampled column would pass right-1; a pull-back
                        // of up to half a module is accepted, and anything larger fails.
                        int nudgedTooFarRight = left + (int)((float)(matrixWidth - 1) * moduleSize) - (right - 1);
                        if(nudgedTooFarRight > 0) {
                            if(nudgedTooFarRight > nudge) {
                                throw i.a();
                            }

                            left -= nudgedTooFarRight;
                        }

                        int nudgedTooFarDown = top + (int)((float)(matrixHeight - 1) * moduleSize) - (bottom - 1);
                        if(nudgedTooFarDown > 0) {
                            if(nudgedTooFarDown > nudge) {
                                throw i.a();
                            }

                            top -= nudgedTooFarDown;
                        }

                        b_2 bits = new b_2(matrixWidth, matrixHeight);

                        for(int y = 0; y < matrixHeight; ++y) {
                            // Offsets are truncated to whole pixels, so rounding error builds up
                            // across the rows and columns.
                            int iOffset = top + (int)((float)y * moduleSize);

                            for(int x = 0; x < matrixWidth; ++x) {
                                if(image.a(left + (int)((float)x * moduleSize), iOffset)) {
                                    bits.b(x, y);
                                }
                            }
                        }

                        return bits;
                    }
                } else {
                    throw i.a();
                }
            } else {
                throw i.a();
            }
        } else {
            throw i.a();
        }
    }

    @Override
    public final m a(c_2 source, Map<e_2, ?> hints) throws f_2, i {
        com.google.a.b.e decoderResult;
        o[] points;
        // A null hints map is allowed and selects the detector path.
        if(hints != null && hints.containsKey(e_2.PURE_BARCODE)) {
            b_2 bits = a(source.c());
            decoderResult = this.b.a(bits, hints);
            points = a;
        } else {
            g detectorResult = (new c(source.c())).a(hints);
            decoderResult = this.b.a(detectorResult.d(), hints);
            points = detectorResult.e();
        }

        // Only when the extra object is a com.google.a.g.a.i instance is it given the points,
        // before the result is built.
        if(decoderResult.e() instanceof com.google.a.g.a.i) {
            ((com.google.a.g.a.i)decoderResult.e()).a(points);
        }

        m result = new m(decoderResult.b(), decoderResult.a(), points, com.google.a.a_2.QR_CODE);
        List byteSegments = decoderResult.c();
        if(byteSegments != null) {
            result.a(n.BYTE_SEGMENTS, byteSegments);
        }

        String ecLevel = decoderResult.d();
        if(ecLevel != null) {
            result.a(n.ERROR_CORRECTION_LEVEL, ecLevel);
        }

        // The sequence and parity values are added only when f() reports structured-append data.
        if(decoderResult.f()) {
            result.a(n.STRUCTURED_APPEND_SEQUENCE, Integer.valueOf(decoderResult.h()));
            result.a(n.STRUCTURED_APPEND_PARITY, Integer.valueOf(decoderResult.g()));
        }

        return result;
    }

    @Override
    public void a() {
    }
}
