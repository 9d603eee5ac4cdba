/*
 * Builds a side drawer menu for an about screen and routes taps on it to other screens. initMenu
 * turns two parallel resource arrays into a list of icon and label maps, binds them to the
 * drawer's ListView through a SimpleAdapter, and sets a click listener. The listener keys on row
 * position: rows 0 to 3 close the drawer and start another activity with a slide animation, and
 * row 4 only closes the drawer. The activity finishes itself in onStop.
 */
package com.jallera.bluechen.rhino_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.jallera.bluechen.rhino_app.util.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutActivity extends Activity {
    private final String TAG = "_AboutActivity";

    private ListView aboutDrawerMenuLv;
    private SimpleAdapter menuSimpleAdapter;
    /**
     * Filled only by initMenu, which appends, so each call adds another five rows.
     */
    private List<Map<String, Object>> functionList = new ArrayList<Map<String, Object>>();
    RelativeLayout leftRL;
    DrawerLayout drawerLayout;

    /**
     * Parallel to mFunctionName by index; the loop is bounded by mFunctionName.length, so this
     * array must be at least as long.
     */
    private static final int mfFunctionIcon[] = {
            R.drawable.drawer_menu_01, R.drawable.drawer_menu_02, R.drawable.drawer_menu_03,
            R.drawable.drawer_menu_04, R.drawable.drawer_menu_05
    };

    private static final int mFunctionName[] = {
            R.string.menu_function_01, R.string.menu_function_02, R.string.menu_function_03,
            R.string.menu_function_04, R.string.menu_function_05
    };

    /**
     * The same keys name the map entries and the adapter's from array, so changing one without the
     * other leaves rows blank.
     */
    private final String icon = "icon", function = "function";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        MLog.i(TAG, "onCreate");

        // Must follow setContentView, because initMenu looks up views in the inflated layout.
        initMenu();
    }


    public void initMenu(){
        leftRL = (RelativeLayout)findViewById(R.id.aboutDrawerMenu);
        drawerLayout = (DrawerLayout)findViewById(R.id.aboutDrawerLayout);

        // For example, i = 2 yields a map of drawer_menu_03 and the text of menu_function_03,
        // which becomes row 2.
        for(int i = 0; i < mFunctionName.length; i++){
            Map<String, Object> item = new HashMap<String, Object>();
            item.put(icon, mfFunctionIcon[i]);
            item.put(function, getResources().getString(mFunctionName[i]));
            functionList.add(item);
        }

        aboutDrawerMenuLv = (ListView)findViewById(R.id.aboutDrawerMenuLv);
        // Each row binds the icon value to drawerMenuIv and the function text to drawerMenuTv.
        menuSimpleAdapter = new SimpleAdapter(this, functionList, R.layout.list_item_drawer_menu,
                new String[]{ icon, function },
                new int[]{ R.id.drawerMenuIv, R.id.drawerMenuTv });
        aboutDrawerMenuLv.setAdapter(menuSimpleAdapter);

        aboutDrawerMenuLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(parent.getId() == aboutDrawerMenuLv.getId()){
                    // Position is the index in functionList, so reordering the resource arrays
                    // changes which screen each row opens.
                    if(position == 0){
                        drawerLayout.closeDrawer(leftRL);
                        startActivity(new Intent(AboutActivity.this, DisplayActivity.class));
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                    else if(position == 1){
                        drawerLayout.closeDrawer(leftRL);
                        startActivity(new Intent(AboutActivity.this, MapsActivity.class));
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                    else if(position == 2){
                        drawerLayout.closeDrawer(leftRL);
                        startActivity(new Intent(AboutActivity.this, BikeActivity.class));
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                    else if(position == 3){
                        drawerLayout.closeDrawer(leftRL);
                        startActivity(new Intent(AboutActivity.this, SettingActivity.class));
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                    else if(position == 4){
                        // The last row starts nothing and keeps the user on this screen.
                        drawerLayout.closeDrawer(leftRL);
                    }
                }

            }
        });

    }

    //onClick
    public void openLeftMenu(View v){
        // Relies on initMenu having already set drawerLayout and leftRL.
        drawerLayout.openDrawer(leftRL);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MLog.i(TAG, "onStop");
        // Finishing here destroys the activity once another screen covers it, so Back does not
        // return to it.
        this.finish();
    }


}
