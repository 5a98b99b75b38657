/*
 * Shows the first add-device screen, which animates a device LED by swapping its image every half
 * second and offers three ways onward. A background thread started in onCreate posts message 0 to
 * BlinkHandler every 500 ms. The handler passes each message to handleBlinkMessage, which swaps
 * ledImage between its on and off pictures using ledOn as the toggle. onDestroy ends the loop by
 * clearing the volatile blinking flag and joining the thread. The next button and the
 * online-device link both open QRCodeScan, differing only in the SKIP_NET_CONFIG extra, while the
 * not-blinking link shows a help dialog.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.BrandConfig;
import com.rallaria.linkbell.sdk.R;

import java.lang.ref.WeakReference;

public class AddDeviceStep1Activity extends BaseActivity {

    private Toolbar toolbar;
    private TextView promptText, notBlinkingLink;
    private Button nextButton;
    private ImageView ledImage;
    private TextView onlineDeviceLink;

    private final int initialLedState = 0;
    /**
     * Toggle for the LED picture: 0 means the next tick shows the red image, 1 means it shows the
     * off image.
     */
    private int ledOn = 0;
    private Thread blinkThread;
    /**
     * Volatile so the blink thread sees the false written by stopBlinking on the UI thread and
     * leaves its loop.
     */
    private volatile boolean blinking = true;

    /**
     * Built while the activity is constructed on the main thread, so the no-argument Handler
     * constructor binds it to that thread's looper, where the image view may be changed.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(this);

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == nextButton) {
                Intent intent = new Intent(AddDeviceStep1Activity.this, QRCodeScan.class);
                // False tells the scan screen to go on with network set-up; the online-device link
                // below sends true for a device that is already online.
                intent.putExtra("SKIP_NET_CONFIG", false);
                startActivity(intent);
            } else if (v == notBlinkingLink) {
                View layout = LayoutInflater.from(AddDeviceStep1Activity.this)
                        .inflate(R.layout.red_led_not_blinking_alert_layout, null);

                TextView action1Text = (TextView) layout
                        .findViewById(R.id.tv_red_led_not_blinking_action1);
                TextView action2Text = (TextView) layout
                        .findViewById(R.id.tv_red_led_not_blinking_action2);
                TextView action3Text = (TextView) layout
                        .findViewById(R.id.tv_red_led_not_blinking_action3);

                // For the ZJT brand the three action texts are replaced; other brands keep the
                // texts from the layout.
                if(BrandConfig.brand.equals(BrandConfig.zjtBrand)){
                    action1Text.setText(R.string.add_device_red_not_blinking_action1_zjt);
                    action2Text.setText(R.string.add_device_red_not_blinking_action2_zjt);
                    action3Text.setText(R.string.add_device_red_not_blinking_action3_zjt);
                }

                final Button closeButton = (Button) layout
                        .findViewById(R.id.btn_alert_dialog_close);

                AlertDialog.Builder builder = new AlertDialog.Builder(AddDeviceStep1Activity.this);
                builder.setView(layout);
                // show() both creates and displays the dialog; the returned reference is kept so
                // the close button's listener can dismiss it.
                final AlertDialog dialog = builder.show();

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == closeButton) {
                            dialog.dismiss();
                        }
                    }
                });
            } else if(v == onlineDeviceLink) {
                Intent intent = new Intent(AddDeviceStep1Activity.this, QRCodeScan.class);
                intent.putExtra("SKIP_NET_CONFIG", true);
                startActivity(intent);
            }
        }
    };

    /**
     * The flag is set before the thread starts so the loop's first check passes, even after an
     * earlier stopBlinking.
     */
    private void startBlinking() {
        blinking = true;
        blinkThread = new Thread(new Runnable() {
            public void run() {
                // Each pass sleeps 500 ms and then posts message 0, so the picture changes twice a
                // second; an interrupt only cuts the current sleep short, and the loop goes on
                // while blinking stays true.
                while (blinking) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    blinkHandler.sendEmptyMessage(0);
                }
            }
        });
        blinkThread.start();
    }

    private void stopBlinking() {
        // After the flag is cleared, join blocks the caller until the thread finishes its current
        // sleep, posts once more and exits, which can take up to about 500 ms.
        blinking = false;
        if (blinkThread != null) {
            try {
                blinkThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only code 0 toggles the LED; other codes are ignored. Example for a non-ZJT brand: ledOn 0
     * sets the red image and makes ledOn 1, and the next message sets the off image and makes
     * ledOn 0 again. For ZJT both branches set jdsmart_red, so the picture stays the same.
     */
    public void handleBlinkMessage(Message message) {
        switch (message.what) {
            default:
                break;
            case 0:
                if (ledOn == 0) {
                    if(BrandConfig.brand.equals(BrandConfig.zjtBrand)){
                        ledImage.setImageResource(R.drawable.jdsmart_red);
                    }else{
                        ledImage.setImageResource(R.drawable.linkbell_m8_led_red);
                    }
                    ledOn = 1;
                } else {
                    if(BrandConfig.brand.equals(BrandConfig.zjtBrand)){
                        ledImage.setImageResource(R.drawable.jdsmart_red);
                    }else{
                        ledImage.setImageResource(R.drawable.linkbell_m8_led_off);
                    }
                    ledOn = 0;
                }
                break;
        }
    }

    private static class BlinkHandler extends Handler {
        /**
         * A queued message holds the handler, and the weak reference means the handler alone does
         * not keep the activity reachable.
         */
        private WeakReference<AddDeviceStep1Activity> activityRef;

        public BlinkHandler(AddDeviceStep1Activity activity) {
            activityRef = new WeakReference<AddDeviceStep1Activity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            AddDeviceStep1Activity activity = activityRef.get();
            activity.handleBlinkMessage(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step1);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        promptText = (TextView) findViewById(R.id.tv_add_device_step1_promopt);
        notBlinkingLink = (TextView) findViewById(R.id.tv_add_device_step1_not_blinking);
        nextButton = (Button) findViewById(R.id.btn_add_device_step1_next);
        ledImage = (ImageView) findViewById(R.id.iv_add_device_step1_linkbell);
        onlineDeviceLink = (TextView) findViewById(R.id.tv_add_online_device);

        // ZJT starts from its own image; other brands show the layout's image until the first
        // tick.
        if(BrandConfig.brand.equals(BrandConfig.zjtBrand)){
            ledImage.setImageResource(R.drawable.jdsmart_red);
        }
        
        // The prompt string's placeholder is filled with BrandConfig.displayName.
        promptText.setText(String
                .format(getString(R.string.add_device_step1_prompt), BrandConfig.displayName));

        toolbar.setTitle(R.string.add_device_step1_title);
        setSupportActionBar(toolbar);
        // Display back
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nextButton.setOnClickListener(clickListener);
        notBlinkingLink.setOnClickListener(clickListener);
        onlineDeviceLink.setOnClickListener(clickListener);

        // Started last, after ledImage is bound, because the first tick sets its image.
        startBlinking();
    }

    @Override
    protected void onDestroy() {
        // Stops the thread before the activity is torn down, so no further message is posted after
        // this returns.
        stopBlinking();
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes the screen on the toolbar back arrow; the item is still passed to the
                // superclass.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
