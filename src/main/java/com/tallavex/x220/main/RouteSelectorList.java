/*
 * Lets a master user review, add and delete dependent routes, then hands the edited list back to
 * the caller. onCreate reads the master code and route list from the launching extras and binds
 * them through RouteSelectorListAdapter, whose checkboxes set each route's visible flag; that flag
 * is the selection Delete acts on. Delete sends a remote request for exactly one checked route and
 * removes it locally only when the server reports success. Add starts SlaveRegister and appends
 * the route it returns. Accept finishes with the list under the same "routeList" key, and Add
 * stays enabled only while the list is below MapActivity.MAX_NUMBER_OF_ROUTES.
 */
package com.tallavex.x220.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteSelectorList extends Activity
{
    /**
     * The list shown and edited here. The adapter keeps this same object as adapter.routeList, so
     * the additions and removals made through the adapter are what Accept returns.
     */
    private ArrayList<UserRoute> routeList;
    private RouteSelectorListAdapter adapter;
    /**
     * Master user code from the launching extras. It is sent with delete requests and passed to
     * SlaveRegister so new routes register under it. It stays null when the activity starts
     * without extras.
     */
    private String masterusercode;

    private Button btnAdd;
    private Button btnBack;

    private SharedPreferences preferences;

    private ListView routeListView;

    /**
     * Request code given to startActivityForResult in addRoute and checked in onActivityResult, so
     * results from any other request are ignored.
     */
    private static final int SLAVE_REGISTER_REQUEST=1;

    @Override
    public void onCreate(Bundle savedInstanceBundle)
    {
        super.onCreate(savedInstanceBundle);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Drops every StrictMode thread check, because deleteRoutes calls RestClient with an http
        // URL directly from a dialog click handler on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.routes_selector);

        // The extras carry "masterusercode" and the Parcelable "routeList". With no extras the
        // screen starts with an empty list.
        Bundle b = getIntent().getExtras();

        if (b!=null)
        {
            masterusercode = b.getString("masterusercode");
            routeList      = b.getParcelableArrayList("routeList");
        }
        else
            routeList = new ArrayList<UserRoute>();

        adapter = new RouteSelectorListAdapter(this, routeList);

        routeListView = (ListView)findViewById(R.id.listView1);
        routeListView.setAdapter(adapter);
        // Single-choice mode governs row selection only. The routes to delete are picked by the
        // row checkboxes, which set each UserRoute's visible flag.
        routeListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        btnBack = (Button)findViewById(R.id.btnCancelar);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) { finish(); }
        });

        Button btnAcept = (Button)findViewById(R.id.btnAcept);
        btnAcept.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent routesList = new Intent();
                // Returns the edited list under "routeList", the same key onCreate reads, so a
                // caller can pass it back in later.
                routesList.putExtra("routeList", adapter.routeList);
                setResult(RESULT_OK,routesList);
                finish();
            }
        });

        Button btnDelete = (Button)findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Delete asks for confirmation first. Only Yes reaches deleteRoutes; No just
                // closes the dialog.
                AlertDialog.Builder alert = new AlertDialog.Builder(RouteSelectorList.this);

                alert.setTitle(R.string.DeleteDialogWindowTitle);
                alert.setMessage(R.string.DoYouWantDeleteRoute);

                alert.setNegativeButton(getResources().getString(R.string.btnNo), new DialogInterface.OnClickListener()
                                                                                  {
                                                                                      public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
                                                                                  });

                alert.setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener()
                                                                                   {
                                                                                       public void onClick(DialogInterface dialog, int id) { deleteRoutes(); }
                                                                                   });

                AlertDialog dialog = alert.create();
                dialog.show();
            }
        });

        btnAdd = (Button)findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                addRoute();
            }
        });

        // Add is enabled only while the list is shorter than MapActivity.MAX_NUMBER_OF_ROUTES. A
        // list that already holds that many routes opens with Add disabled.
        btnAdd.setEnabled((adapter.routeList.size()<MapActivity.MAX_NUMBER_OF_ROUTES));
    }

    /**
     * Treats every route whose visible flag is set as selected, and deletes only when exactly one
     * is. Zero or several selections show an error instead. The route is removed from the list
     * only after the service answers with status true.
     */
    private void deleteRoutes()
    {
        UserRoute current;
        boolean flag                = false;
        ArrayList<UserRoute> deleteRoutes = new ArrayList<UserRoute>();
        ArrayList<Integer> deleteRoutesPositions = new ArrayList<Integer>();
        String errorstr             = null;

        // Collects the checked routes and their indices in parallel lists. For example, checks on
        // rows 0 and 2 give size 2 and end in the only-one-route error. A single check on row 1
        // records position 1.
        for (int i=0;i<adapter.routeList.size();i++)
        {
            current = adapter.routeList.get(i);
            if(current.isVisible())
            {
                deleteRoutes.add(current);
                deleteRoutesPositions.add(i);
            } // if(current.isVisible())
        } // for (int i=0;i<adapter.routeList.size();i++)

        if (deleteRoutes.size()==1)
        {
            current = deleteRoutes.get(0);

            String apacheServiceHost       = preferences.getString("prefServiceServerHost", getResources().getString(R.string.default_service_host));
            String apacheServicePort       = preferences.getString("prefServiceServerPort", Integer.toString(getResources().getInteger(R.integer.apache_service_port)));
            String maintenanceServiceURL   = preferences.getString("prefMaintenanceUserServiceURL", getResources().getString(R.string.default_user_maintenance_servlet));
            String oper = getResources().getString(R.string.deleteOperation);

            // Host, port and servlet path come from preferences, with resource defaults. The query
            // carries the operation name and both user codes, each code escaped by Uri.encode.
            String url = "http://"+apacheServiceHost+":"+apacheServicePort+maintenanceServiceURL;

            url += "?oper="+oper;
            url += "&masterUsercode="+Uri.encode(masterusercode);
            url += "&dependUsercode="+Uri.encode(current.getUsercode());

            try
            {
                // The response is read as an array whose first object holds a boolean "status"
                // and, on failure, an integer "errorcode". Any parse or request exception lands in
                // the catch.
                JSONArray jsa = RestClient.getURL_AsArray(url);
                JSONObject jso = jsa.getJSONObject(0);

                flag = jso.getBoolean("status");
                if(flag)
                {
                    // Removes by the recorded index, which still matches because the list has not
                    // changed since the scan above.
                    int i = deleteRoutesPositions.get(0);
                    adapter.routeList.remove(i);
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    int errorcode = jso.getInt("errorcode");
                    // The error text carries the service's code in parentheses; for example,
                    // errorcode 3 gives the message followed by " (3)".
                    errorstr= getResources().getString(R.string.errorTryingToDeleteUserRoute) + " ("+errorcode+")";
                } // else (flag)
            } // try
            catch(Exception exc)
            {
                flag = false;
                errorstr = getResources().getString(R.string.errorTryingToDeleteUserRoute);
            } // catch(Exception exc)

            if (flag)
            {
                // After a successful delete, Back is disabled so the screen is left through
                // Accept, which returns the shortened list.
                if(btnBack!=null)
                    btnBack.setEnabled(false);

                // Checked again because a delete can bring the list back under the limit.
                btnAdd.setEnabled((adapter.routeList.size()<MapActivity.MAX_NUMBER_OF_ROUTES));
            } // if (flag)
            else
                showErrorMessageWindow(errorstr);
        }
        else
        {
            // More than one checked route gives the only-one-route error; none gives the
            // no-routes-selected error.
            int stringId = deleteRoutes.size()>1 ? R.string.errorBySecurityYouMustSelectOnlyOneRoute : R.string.errorDontHaveRoutesSelected;
            showErrorMessageWindow(getResources().getString(stringId));
        } // else (deleteRoutes.size()==1)
    }

    private void addRoute()
    {
        // SlaveRegister needs the master code to register the new user. Its result comes back
        // through onActivityResult.
        Intent adminRoutesActivity = new Intent(getApplicationContext(), SlaveRegister.class);
        adminRoutesActivity.putExtra("masterusercode",masterusercode);

        startActivityForResult(adminRoutesActivity, SLAVE_REGISTER_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode==SLAVE_REGISTER_REQUEST)
        {
            if (resultCode==RESULT_OK)
            {
                // The new route arrives under "newroute". A null extra skips the add but still
                // runs the button updates below.
                UserRoute route = (UserRoute)data.getParcelableExtra("newroute");
                if(route!=null)
                {
                    adapter.routeList.add(route);
                    adapter.notifyDataSetChanged();
                }

                // As after a delete, Back is disabled once the list has changed, leaving Accept to
                // return it.
                if(btnBack!=null)
                    btnBack.setEnabled(false);

                // Same rule as in onCreate, written as a negated >=: Add stays enabled only while
                // the list is under the limit.
                btnAdd.setEnabled(!(adapter.routeList.size()>=MapActivity.MAX_NUMBER_OF_ROUTES));
            }
        }
    }

    /**
     * Shows msg in a dialog that is not cancelable, so only its Accept button dismisses it.
     */
    private void showErrorMessageWindow(String msg)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.ErrorWindowTitle);
        alert.setMessage(msg);
        alert.setCancelable(false);
        alert.setPositiveButton(getResources().getString(R.string.btnAcept), new DialogInterface.OnClickListener()
                                                                             {
                                                                                 public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
                                                                             });

        AlertDialog dialog = alert.create();
        dialog.show();
    }
}
