/*
 * Shows a QR code that encodes a device-add link for the device held by DeviceActivity. onCreate
 * assembles the link from the XMPP service name, the local part of the device JID, model,
 * manufacturer and, when present, serial number. It then hands the link to createQRImage, which
 * renders it as a square black-and-white bitmap.
 */
package com.dortevex.life.device;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dortevex.life.R;

import java.util.Hashtable;

import org.jxmpp.util.XmppStringUtils;

public class DeviceQRActivity extends DeviceActivity {


    private int mQRImageWidth; //生成的二维码图片大小
    private int mQRImageHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_qr);
        ImageView QRImageView = (ImageView) findViewById(R.id.QRImageView);
        String QRInfo = "iot://" + getString(R.string.xmpp_service) + "/device/add?";
        // Only the local part is used: for a JID like abc@host/res the udid is abc.
        QRInfo += "udid=" + XmppStringUtils.parseLocalpart(mDevice.getJid());
        QRInfo += "&model=" + mDevice.getModel();
        QRInfo += "&man=" + mDevice.getManufacturer();
        if (mDevice.getSerialNumber() != null) {
            QRInfo += "&serialNo=" + mDevice.getSerialNumber();
        }
        QRImageView.setImageBitmap(createQRImage(QRInfo));
    }

    /**
     * Online status changes are ignored on this screen; the code is built once in onCreate.
     */
    @Override
    public void onDeviceStatusChange(boolean online) {

    }

    //生成二维码图片
    public Bitmap createQRImage(String url) {
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); //设置字符编码
            // Width and height both come from one dimension, so the image is square, and the
            // encoder is asked for that exact pixel size.
            mQRImageWidth = mQRImageHeight = getResources().getDimensionPixelSize(R.dimen.qr_image_width);
            BitMatrix bitMatrix =
                    new QRCodeWriter().encode(url,
                            BarcodeFormat.QR_CODE, mQRImageWidth, mQRImageHeight, hints);
            int[] pixels = new int[mQRImageWidth * mQRImageHeight];
            //下面这里按照二维码的算法，逐个生成二维码的图片两个for循环是图片横向宽高
            for (int y = 0; y < mQRImageHeight; y++) {
                for (int x = 0; x < mQRImageWidth; x++) {
                    // The mapping is row-major: with a width of 300, module (5, 2) lands at index
                    // 2*300+5 = 605. Set modules become opaque black, others opaque white.
                    if (bitMatrix.get(x, y)) {
                        pixels[y * mQRImageWidth + x] = 0xff000000;
                    } else {
                        pixels[y * mQRImageWidth + x] = 0xffffffff;
                    }
                }

            }
            Bitmap bitmap = Bitmap.createBitmap(mQRImageWidth, mQRImageHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, mQRImageWidth, 0, 0, mQRImageWidth, mQRImageHeight);
            return bitmap;

        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
