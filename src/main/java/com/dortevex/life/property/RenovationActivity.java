/*
 * Lists decoration styles in a grid, one cell per entry of the decoration_style string array, and
 * opens the renovation application screen from the navigation bar button. The adapter is built
 * along with the activity, but it reads the name array, which onCreate fills before attaching the
 * adapter to the grid.
 */
package com.dortevex.life.property;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.activity.SplashActivity;
import com.dortevex.life.core.NavigationBarActivity;

public class RenovationActivity extends NavigationBarActivity {
    private GridView mStyleGridView;

    private String name[];
    private String image[];

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // The name array drives the cell count, so each position must also have an image in
            // SplashActivity.mImage.
            return name.length;
        }

        @Override
        public Object getItem(int position) {
            return name[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Reuses recycled cells: a new cell is inflated and its views are cached in a Holder
            // only when the grid has none to recycle.
            if (null == convertView) {
                holder = new Holder();
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView=inflater.inflate(R.layout.item_renovation,null);
                holder.name= (TextView) convertView.findViewById(R.id.nameTextView);
                holder.image = (ImageView)convertView.findViewById(R.id.renovationImageView);
                convertView.setTag(holder);
            }else{
                holder= (Holder) convertView.getTag();
            }
            holder.name.setText(name[position]);
            // Cell bitmaps come from SplashActivity.mImage at the same position as the name.
            holder.image.setImageBitmap(SplashActivity.mImage.get(position).getBitmap());
            return convertView;
        }
    };

    private class Holder{
        private TextView name;
        private ImageView image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_renovation);
        // Both arrays must be loaded before setAdapter below, because getCount dereferences name
        // as soon as the grid asks for its size.
        name = getResources().getStringArray(R.array.decoration_style);
        image = getResources().getStringArray(R.array.decoration_style_image);
        setRightButtonText("申请");
        mStyleGridView = (GridView) findViewById(R.id.styleGridView);
        mStyleGridView.setAdapter(mAdapter);
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        Intent it = new Intent(RenovationActivity.this,ApplyRenovationActivity.class);
        startActivity(it);
    }


}
