/*
 * Lets the user pick a corner from a list filtered by agent and schedule type. Once a device
 * location is known, the list is sorted by distance from it. Each filter control and the location
 * menu item updates a field and then calls updateUI, which rebuilds the adapter from
 * getFilteredCorners, so every change re-filters the full corner list. Tapping a row sets an OK
 * result carrying the corner id and finishes the activity, while a long press opens a map for a
 * corner that has coordinates. Another menu item runs a background task that geocodes addresses
 * for listed corners lacking coordinates and then refreshes the list.
 */
package com.galdafen.android.hansoop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.galdafen.android.hansoop.schedule.Schedule;
import com.galdafen.android.hansoop.schedule.ScheduleAtom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class CornerSelectFragment extends Fragment {
    /**
     * Preference key for the detail switch state, read in onCreate and written whenever the switch
     * changes.
     */
    private static final String SHARED_DETAILED_VIEW = "Detailed Corner View";

    private RecyclerView mCornerRecyclerView;
    private CornerAdapter mAdapter;
    private Spinner mScheduleTypeSpinner;
    private Spinner mAgentSpinner;
    private SwitchCompat mDetailViewSwitch;
    private LinearLayout mProgressLayout;
    private ProgressBar mProgressBar;
    private TextView mProgressMessage;

    /**
     * Agent filter, where null means corners of every agent are listed. It starts as the initial
     * corner's agent and is replaced by the agent spinner.
     */
    private MasterBase mAgent;
    private MasterCorner mCorner;
    /**
     * Schedule type filter; NOTHING accepts any corner that has at least one frequency atom.
     */
    private Schedule.ScheduleType mScheduleType;

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Device coordinates from the last known location. Both stay 0 until the update-location menu
     * item succeeds, and a latitude of 0 is read as no location.
     */
    private double mLatitude;
    private double mLongitude;

    private boolean mDetailedView;

    /**
     * CornerHolder.bind uses this to choose between showing a distance and showing the placeholder
     * symbol.
     */
    private boolean hasLocation() {
        return mLatitude != 0;
    }

    /**
     * onCreate reads these arguments back under the same keys; the int is autoboxed, so it is
     * stored as a Serializable Integer.
     */
    public static CornerSelectFragment newInstance(UUID cornerId, int scheduleTypeId){
        Bundle args = new Bundle();
        args.putSerializable("com.galdafen.android.hansoop.corner_id", cornerId);
        args.putSerializable("com.galdafen.android.hansoop.schedule_type_id", scheduleTypeId);

        CornerSelectFragment fragment = new CornerSelectFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        SharedPreferences sharedPreferences = this.getActivity().getSharedPreferences(MasterData.PREF_KEY, Context.MODE_PRIVATE);
        mDetailedView = sharedPreferences.getBoolean(SHARED_DETAILED_VIEW, false);

        UUID cornerId = (UUID) getArguments().getSerializable("com.galdafen.android.hansoop.corner_id");
        int scheduleTypeId = (int) getArguments().getSerializable("com.galdafen.android.hansoop.schedule_type_id");

        // If the id matches no corner, mCorner stays null and so does mAgent, which leaves the
        // list unfiltered by agent.
        mCorner = MasterData.get(getContext()).getCornerById(cornerId);
        mScheduleType = Schedule.ScheduleType.getScheduleType(scheduleTypeId);

        if (mCorner != null){
            mAgent = mCorner.getAgent();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.corner_select,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.update_location:
                try{
                    // Only the last cached location is used, and a null location leaves both the
                    // coordinates and the list unchanged. The listener is bound to the activity,
                    // so it is dropped when the activity stops.
                    mFusedLocationClient.getLastLocation().addOnSuccessListener(this.getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                mLatitude = location.getLatitude(); // Logic to handle location object
                                mLongitude = location.getLongitude();
                                updateUI();
                            }
                        }
                    });
                }catch(SecurityException ex){

                }
                return true;

            case R.id.update_geocode:
                FileUtils.getAlertDialogBuilder(getActivity())
                        .setTitle("위치정보 읽어오기")
                        .setMessage("위치정보가 없는 코너들에 대해 주소로부터 위치정보를 읽어들입니다.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Geocodes only the corners the current filters show, not the
                                // whole corner list; if none are shown, no task starts.
                                ArrayList<MasterCorner> corners = getFilteredCorners();


                                if (corners.size() > 0) {
                                    updateGeocode updateGeocode = new updateGeocode();
                                    updateGeocode.execute(corners);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();


                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.corner_select_fragment, container, false);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle("코너 선택");
        activity.getSupportActionBar().setSubtitle("");

        mCornerRecyclerView = (RecyclerView) view.findViewById(R.id.corner_recycler_view);
        mCornerRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mCornerRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        mScheduleTypeSpinner = (Spinner) view.findViewById(R.id.spinner_schedule_Type);
        Schedule.ScheduleType[] scheduleTypes = Schedule.ScheduleType.getList(true);
        ArrayAdapter<Schedule.ScheduleType> adapterScheduleType = new ArrayAdapter<Schedule.ScheduleType>(getActivity(), android.R.layout.simple_spinner_dropdown_item, scheduleTypes);
        mScheduleTypeSpinner.setAdapter(adapterScheduleType);
        // Selected before the first layout, so the spinner's first callback keeps the passed type.
        mScheduleTypeSpinner.setSelection(adapterScheduleType.getPosition(mScheduleType));
        mScheduleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection re-filters immediately, and this also runs once after layout with
                // the initially set type.
                mScheduleType = (Schedule.ScheduleType) parent.getItemAtPosition(position);
                updateUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mDetailViewSwitch = (SwitchCompat) view.findViewById(R.id.switch_detail);
        mDetailViewSwitch.setChecked(mDetailedView);
        mDetailViewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked){
                mDetailedView  = isChecked;

                // commit writes synchronously, so the choice is saved before the list is rebuilt,
                // and onCreate reads it back when the fragment is next created.
                SharedPreferences.Editor editor = CornerSelectFragment.this.getActivity().getSharedPreferences(MasterData.PREF_KEY, Context.MODE_PRIVATE).edit();
                editor.putBoolean(SHARED_DETAILED_VIEW, mDetailedView);
                editor.commit();

                updateUI();
            }
        });

        MasterData masterData = MasterData.get(getContext());
        mAgentSpinner = (Spinner) view.findViewById(R.id.spinner_agent);
        MasterBase[] agents = masterData.getAgentList(true);
        ArrayAdapter<MasterBase> adapterAgent = new ArrayAdapter<MasterBase>(getActivity(), android.R.layout.simple_spinner_dropdown_item, agents);
        mAgentSpinner.setAdapter(adapterAgent);
        // The corner's agent, or the "all agents" entry at 0 when there is none.
        mAgentSpinner.setSelection(Math.max(adapterAgent.getPosition(mAgent), 0));
        mAgentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MasterBase agent = (MasterBase) parent.getItemAtPosition(position);
                // An entry whose id is null clears the agent filter rather than matching corners
                // that have no agent.
                if (agent.getId() != null) {
                    mAgent = agent;
                }
                else {
                    mAgent = null;
                }

                updateUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mProgressLayout = (LinearLayout) view.findViewById(R.id.progressBar_container);
        // Stays hidden until a geocode task runs; onPreExecute shows it and onPostExecute hides it
        // again.
        mProgressLayout.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mProgressMessage = (TextView) view.findViewById(R.id.progressBarText);

        // Fills the list at once from the current filters; the spinner callbacks rebuild it again
        // after layout.
        updateUI();

        return view;
    }

    /**
     * Walks every corner and drops those that fail the agent or schedule-type filter. The rest are
     * appended in source order, or, when a location is known, each is inserted at its distance
     * rank. A new list is built on every call.
     */
    private ArrayList<MasterCorner> getFilteredCorners(){
        List<MasterCorner> corners = MasterData.get(getActivity()).getCorners();
        ArrayList<MasterCorner> filteredCorners = new ArrayList<>();

        boolean filterLocation = mLatitude != 0;
        // Reused output buffer; Location.distanceBetween writes the distance in meters into
        // results[0].
        float[] results = new float[1];
        List<Double> distanceList = null;
        if (filterLocation) {
            distanceList = new ArrayList<Double>();
        }

        for(MasterCorner corner : corners){
            if (mAgent != null){
                MasterBase agent = corner.getAgent();
                // Whenever an agent filter is set, corners with no agent are excluded; ids are
                // compared with compareTo rather than by reference.
                if (agent == null || (agent.getId().compareTo(mAgent.getId()) != 0))
                    continue;
            }

            boolean isSelected = false;
            // A corner with no frequency atoms is never listed, even when the type is NOTHING.
            for(ScheduleAtom scheduleAtom: corner.getSchedule().getFrequencyAtoms()){
                if ((mScheduleType == Schedule.ScheduleType.NOTHING) || (scheduleAtom.getScheduleType().getId() == mScheduleType.getId())){
                    isSelected = true;
                    break;
                }
            }

            if (isSelected){
                if (filterLocation){
                    // Keep the list sorted by distance from the current location
                    int pos = distanceList.size();
                    // Corners without coordinates keep pos at the end and the maximum distance, so
                    // they trail every located corner.
                    double distance = Double.MAX_VALUE;
                    if (corner.hasLocation()) {
                        Location.distanceBetween(corner.getLatitude(), corner.getLongitude(), mLatitude, mLongitude, results);
                        distance = results[0];
                        // The corner is inserted before the first strictly larger distance, so
                        // ties go after earlier equal ones. For example, distances [100, 300] and
                        // a new 200 give pos 1 and [100, 200, 300].
                        for (int i = 0; i < distanceList.size(); i++) {
                            if (distance < distanceList.get(i)) {
                                pos = i;
                                break;
                            }
                        }
                    }

                    // Stored on the corner so bind can format it.
                    corner.setDistance(distance);

                    filteredCorners.add(pos, corner);
                    // distanceList runs parallel to filteredCorners, so both must be inserted at the
                    // same index.
                    distanceList.add(pos, distance);
                }
                else {
                    filteredCorners.add(corner);
                }
            }
        }

        return filteredCorners;
    }

    /**
     * Builds a fresh adapter instead of notifying the old one, so each filter or location change
     * redraws the whole list.
     */
    private void updateUI(){
        List<MasterCorner> corners = getFilteredCorners();

        mAdapter = new CornerAdapter(corners);
        mCornerRecyclerView.setAdapter(mAdapter);
    }

    /**
     * The result holds the corner id as a string plus an index, and onClick always passes 0 for
     * the index.
     */
    private void setCornerSelectResult(String cornerId, int cornerIndex) {
        Intent data = new Intent();
        data.putExtra("com.galdafen.android.hansoop.corner_select_id", cornerId);
        data.putExtra("com.galdafen.android.hansoop.corner_select_index", cornerIndex);
        getActivity().setResult(Activity.RESULT_OK, data);
    }

    /**
     * Row view for one corner: a tap selects it and a long press opens its map.
     */
    private class CornerHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,View.OnLongClickListener{
        /**
         * bind sets this before any click can reach the holder, and both click handlers read it.
         */
        private MasterCorner mCorner;
        private TextView mTitleTextView;
        private TextView mDistanceTextView;
        private TextView mDescriptionTextView;

        public CornerHolder(LayoutInflater inflater, ViewGroup parent){
            super(inflater.inflate(R.layout.list_item_corner,parent, false));

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            mTitleTextView = (TextView) itemView.findViewById(R.id.corner_title);
            mDistanceTextView = (TextView) itemView.findViewById(R.id.corner_distance);
            mDescriptionTextView = (TextView) itemView.findViewById(R.id.corner_description);
        }

        @Override
        public void onClick(View view){
            UUID cornerId = mCorner.getId();
            setCornerSelectResult(cornerId.toString(),0);
            // Finishing hands the result set just above back to the caller.
            getActivity().finish();
        }

        @Override
        public boolean onLongClick(View view){
            if (mCorner.hasLocation()) {
                Intent intent = new Intent(CornerSelectFragment.this.getActivity(), MapsActivity.class);
                intent.putExtra(MapsActivity.EXTRA_CORNER_NAME_ID, mCorner.getTitle());
                intent.putExtra(MapsActivity.EXTRA_CORNER_ADDRESS_ID, mCorner.getAddress());
                intent.putExtra(MapsActivity.EXTRA_CORNER_LAT_ID, mCorner.getLatitude());
                intent.putExtra(MapsActivity.EXTRA_CORNER_LON_ID, mCorner.getLongitude());
                startActivity(intent);

                return true;
            }
            else {
                // The long press is not consumed when the corner has no coordinates.
                return false;
            }
        }

        public void bind(MasterCorner corner) {
            mCorner = corner;

            mTitleTextView.setText(corner.getTitle());
            if (mCorner.hasLocation()){
                mDistanceTextView.setVisibility(View.VISIBLE);
                String strDistance;
                // A corner with coordinates but no device location shows a placeholder symbol
                // instead of a distance.
                if (hasLocation()){
                    strDistance = MasterCorner.getSmartDistanceString(mCorner.getDistance());
                }
                else {
                    strDistance = "\u273B";
                }
                mDistanceTextView.setText(strDistance);
            }
            else {
                // INVISIBLE rather than GONE keeps the row layout the same whether or not a
                // distance is shown.
                mDistanceTextView.setVisibility(View.INVISIBLE);
            }

            String strDescription = "";

            if (mCorner.getAgent() != null) {
                strDescription += mCorner.getAgent().getTitle();
            }

            // The slash is added even when there is no agent, so such rows start with it.
            if (mCorner.getOrganization() != null) {
                strDescription += "/";
                strDescription += mCorner.getOrganization().getTitle();
            }

            // Detailed rows add a schedule line and an address line, and the second newline is
            // added even when the address is null.
            if (mDetailedView) {
                strDescription += "\n";
                strDescription += mCorner.getScheduleDescription();

                strDescription += "\n";
                if (mCorner.getAddress() != null) {
                    strDescription += mCorner.getAddress();
                }
            }

            mDescriptionTextView.setText(strDescription);
        }
    }

    /**
     * Shows the list it was built with; updateUI swaps in a whole new adapter rather than changing
     * this list.
     */
    private class CornerAdapter extends RecyclerView.Adapter<CornerHolder>{
        private List<MasterCorner> mCorners;

        public CornerAdapter(List<MasterCorner> corners){
            mCorners = corners;
        }

        @Override
        public CornerHolder onCreateViewHolder(ViewGroup parent, int viewType){
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            return new CornerHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(CornerHolder holder, int position){
            MasterCorner corner = mCorners.get(position);
            holder.bind(corner);
        }

        @Override
        public int getItemCount(){
            return mCorners.size();
        }
    }

    /**
     * Geocodes the given corners off the main thread and shows progress as a percentage in the
     * progress text.
     */
    private class updateGeocode extends AsyncTask<ArrayList<MasterCorner>, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressLayout.setVisibility(View.VISIBLE);
            mProgressMessage.setText("위치정보 읽어오기");
        }

        @Override
        protected String doInBackground(ArrayList<MasterCorner>... params) {
            ArrayList<MasterCorner> corners = params[0];

            // The Geocoder uses the device's default locale for address lookup.
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            MasterCorner corner;
            MasterData masterData = MasterData.get(getActivity());

            for (int i = 0 ; i < corners.size(); i ++) {
                corner = corners.get(i);

                if (!corner.hasLocation() ) {
                    List<Address> addresses=null;
                    try {
                        // Asks for up to two matches inside the box from latitude 33 to 38 and
                        // longitude 125 to 131. Any exception leaves addresses null and the corner
                        // untouched.
                        addresses = geocoder.getFromLocationName(corner.getAddress(), 2, 33.0, 125.0, 38.0, 131.0);
                    } catch (Exception e) {
                    }

                    if (addresses != null) {
                        if (addresses.size() > 0) {
                            // Only the first match is used, and the updated corner is passed to
                            // MasterData.updateCorner.
                            Address address = addresses.get(0);
                            corner.setLatitude(address.getLatitude());
                            corner.setLongitude(address.getLongitude());
                            masterData.updateCorner(corner);
                        }
                    }
                }

                // Progress is published after each corner from its index, so four corners give 0,
                // 25, 50 and 75, and 100 is never published.
                publishProgress((int) ((i / (float) corners.size()) * 100));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            String msgTitle = "위치정보 읽어오기";
            String message = String.format(msgTitle + ": %d%%",progress[0]) ;

            mProgressMessage.setText(message);
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);

            // Rebuilds the list so that newly geocoded corners show distances and, when a location
            // is known, take their sorted positions.
            updateUI();
            mProgressLayout.setVisibility(View.GONE);
        }
    }
}
