/*
 * Shows four actuator images, each with a click handler. Tapping the injector or the metering unit
 * decodes a flow diagram drawable, turns it into a PNG Base64 string and starts `ZoomActivity`
 * with that string as an extra. The ECU and EGR valve images only show a "coming soon" toast.
 * `onCreate` inflates the layout before `initViews` looks up the views and attaches the one shared
 * listener to all four.
 */
package com.al.obdroad.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.al.ediag.R;
import com.lukedeighton.wheelview.WheelView;

import java.io.ByteArrayOutputStream;

public class ActuatorActivity extends BaseActivity {

    private ImageView ecuView, egrValveView, injectorView, meteringUnitView;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vID = v.getId();
            // One listener serves all four images and picks the action from the tapped view's id.
            // Ids that are not listed fall through to `default` and do nothing.
            switch (vID) {
                case R.id.imv_ecu: {
                    Toast.makeText(ActuatorActivity.this, "Will be implemented soon",
                            Toast.LENGTH_SHORT).show();
                }
                break;
                case R.id.imv_egr_valve: {
                    Toast.makeText(ActuatorActivity.this, "Will be implemented soon",
                            Toast.LENGTH_SHORT).show();
                }
                break;
                case R.id.imv_injector: {
                        // Decodes the whole drawable into memory on the UI thread each time it is
                        // tapped. Nothing is cached between taps.
                        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.injector_flow);
                        String encoded = encodeBitmap(bm);
                        openZoomedImage(encoded);
                }
                break;
                case R.id.imv_metering_unit: {
                        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.metering_unit_flow);
                        String encoded = encodeBitmap(bm);
                        openZoomedImage(encoded);
                }
                break;
                default:
                    break;
            }
        }
    };


    /**
     * Sets up the toolbar and its title.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        TextView tvToolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        tvToolbarTitle.setText(getResources().getString(R.string.title_activity_actuator));
        // The up arrow is turned off, so this screen shows no back affordance in its toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Initialises the views and their click listeners.
     */
    private void initViews() {
        setupToolbar();

        RelativeLayout wheelLayout = findViewById(R.id.rl_wheelview);
        WheelView wheelView = wheelLayout.findViewById(R.id.wheelview);

        ecuView = findViewById(R.id.imv_ecu);
        egrValveView = findViewById(R.id.imv_egr_valve);
        injectorView = findViewById(R.id.imv_injector);
        meteringUnitView = findViewById(R.id.imv_metering_unit);

        // Each listener is attached only after its field is assigned, so a click can never reach a
        // view that has not been looked up.
        ecuView.setOnClickListener(clickListener);
        egrValveView.setOnClickListener(clickListener);
        injectorView.setOnClickListener(clickListener);
        meteringUnitView.setOnClickListener(clickListener);
    }


    private void openZoomedImage(String encoded) {
        Intent i = new Intent(this, ZoomActivity.class);
        // Sends the image as a text extra under the key "img_bitmap" rather than as a Bitmap
        // object.
        i.putExtra("img_bitmap", encoded);
        startActivity(i);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be inflated first, because `initViews` calls `findViewById` on views
        // from this layout.
        inflateContent(R.layout.activity_actuator);
        initViews();
    }

    public String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // `Base64.DEFAULT` breaks the output into lines of 76 characters. For example, 300 PNG
        // bytes become 400 Base64 characters split over several lines.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
}
