/*
 * Shows a grid of property-service tiles on a home pager page and opens the matching screen when
 * one is tapped. Two string arrays from resources give, position by position, a drawable name and
 * a label, and the adapter resolves each drawable by name when it binds the view. The position
 * tapped alone picks the activity to start, so the order of both arrays must match the switch in
 * onItemClick.
 */
package com.dortevex.life.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.property.BillActivity;
import com.dortevex.life.property.ComplaintActivity;
import com.dortevex.life.property.HouseActivity;
import com.dortevex.life.property.NearbyActivity;
import com.dortevex.life.property.NoticeActivity;
import com.dortevex.life.property.RenovationActivity;
import com.dortevex.life.property.RepairActivity;

public class PropertyManagementFragment extends HomeActivity.HomePagerFragment implements AdapterView.OnItemClickListener{

    private GridView mPropertyGridView;
    /**
     * Reads the property and name arrays, which onCreateView fills before attaching this adapter
     * to the grid.
     */
    private BaseAdapter propertyAdapter=new BaseAdapter() {
        @Override
        public int getCount() {
            // The count comes from property alone, so name must be at least as long or getView
            // fails with an index out of bounds.
            return property.length;
        }

        @Override
        public Object getItem(int position) {
            return property[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Inflates a row only when there is no view to recycle; recycled views carry their
            // Holder as a tag, so findViewById runs once per view.
            if (convertView==null){
                LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView=inflater.inflate(R.layout.item_property, null);
                holder=new Holder();
                holder.image=(ImageView)convertView.findViewById(R.id.imageView);
                holder.name=(TextView)convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            }
            else{
                holder=(Holder)convertView.getTag();
            }
            holder.name.setText(name[position]);
            // Looks up the drawable by its name at bind time, so each property entry must name a
            // drawable in this app's package.
            int id=getResources().getIdentifier(property[position],"drawable",getActivity().getPackageName());
            holder.image.setImageResource(id);
            return convertView;
        }
    };
    private String[] property;
    private String[] name;
    public PropertyManagementFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View containerView=inflater.inflate(R.layout.fragment_property_management, container, false);
        // Both arrays are reloaded each time the view is created, before the adapter is attached.
        property=getActivity().getResources().getStringArray(R.array.property_plate);
        name=getActivity().getResources().getStringArray(R.array.property_name);
        mPropertyGridView=(GridView)containerView.findViewById(R.id.propertyGridView);
        mPropertyGridView.setAdapter(propertyAdapter);
        mPropertyGridView.setOnItemClickListener(this);
        return containerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent it=null;
        // Positions 0 to 6 follow the order of the resource arrays; for example, the fourth tile
        // (position 3) opens NearbyActivity.
        switch (position){
            case 0:
                    it=new Intent(getActivity(), HouseActivity.class);
                break;
            case 1:
                    it=new Intent(getActivity(), BillActivity.class);
                break;
            case 2:
                    it=new Intent(getActivity(), RepairActivity.class);
                break;
            case 3:
                    it=new Intent(getActivity(), NearbyActivity.class);
                    // Coordinates are passed as the string "0" under these extra keys, exactly as
                    // written.
                    it.putExtra("com.dortevex.EXTRA_LATITUDE","0");
                    it.putExtra("com.dortevex.EXTRA_LONGITDUE","0");
                break;
            case 4:
                    it=new Intent(getActivity(), NoticeActivity.class);
                break;
            case 5:
                    it=new Intent(getActivity(), ComplaintActivity.class);
                break;
            case 6:
                    it=new Intent(getActivity(), RenovationActivity.class);
                break;
            default:
                break;
        }
        startActivity(it);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Caches a row's two child views so that recycled rows skip the view lookups.
     */
    private class Holder{
        private TextView name;
        private ImageView image;
    }
}
