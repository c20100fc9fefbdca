/*
 * A settings screen built as a ListView: a header row for the sleep timer, then four checkbox rows
 * that read and write SystemConfig flags. The header follows StopTimer: onResume reads its
 * remaining time, and a receiver registered in onCreate rewrites the countdown on update
 * broadcasts and resets the header when music stops. Tapping the header opens TimerListActivity
 * unless a timer is set, and the header button ends the timer. The adapter ties row positions 0 to
 * 3 to the remote, eject, inject and screen-lock flags, so the order in Init must match those
 * positions.
 */
package kr.valnofen.tomplayerfull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.valnofen.tomplayerfull.custom.SettingDataObject;
import kr.valnofen.tomplayerfull.framework.BaseActivity;
import kr.valnofen.tomplayerfull.timer.StopTimer;

public class SettingActivity extends BaseActivity {

	/**
	 * The activity itself, used to build the intent in the header click listener.
	 */
	private Context mContext = null;
	private ListView listView;
	/**
	 * Filled by Init before the adapter is built from it.
	 */
	private List<SettingDataObject> data;
	
	private View mHeaderView = null;
	private Button mStopTimer = null;
	private TextView mTimerTitle = null;
	private TextView mTimerSub = null;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so countdown updates arrive while the
	 * screen is paused too.
	 */
	BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("StopTimer.action.UPDATE")) {
				int nHour = StopTimer.REMAIN_HOUR;
				int nMinute = StopTimer.REMAIN_MINUTE;
				int nSecond = StopTimer.REMAIN_SECOND;
				
				// Each part is padded to two digits, e.g. 1, 5, 9 gives "01:05:09".
				String time = String.format("%02d:%02d:%02d", nHour,nMinute,nSecond);
				String timeTxt = "Осталось: "+time;
				
				mTimerTitle.setText(timeTxt);
			} else if (action.equals("StopTimer.action.MUSICSTOP")) {
				// Music stopped: the header returns to its idle title, shows the summary and hides
				// the stop button.
				mTimerTitle.setText("Таймер сна");
				mTimerSub.setVisibility(View.VISIBLE);
				mStopTimer.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("Настройки");
		
		mContext = this;
		
		// Must run before the adapter below is created with data.
		Init();
		// Create the ListView.
		listView = new ListView(this);

		mHeaderView = LayoutInflater.from(this).inflate(R.layout.item_list_set_header, null);
		mHeaderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a timer is set, tapping the header does nothing; the button is the way to
				// stop it.
				if(StopTimer.getInstance()!=null && StopTimer.getInstance().isSettingTimer())
					return;
				
				Intent intent = new Intent(mContext, TimerListActivity.class);
				startActivity(intent);
			}
		});
		mTimerTitle = (TextView)mHeaderView.findViewById(R.id.item_list_set_title);
		mTimerSub = (TextView)mHeaderView.findViewById(R.id.item_list_set_summary);
		mStopTimer = (Button)mHeaderView.findViewById(R.id.item_list_set_btn);
		mStopTimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends the timer and resets the header to the same idle state the stop broadcast
				// sets.
				StopTimer.getInstance().timerEnd();
				mTimerTitle.setText("Таймер сна");
				mTimerSub.setVisibility(View.VISIBLE);
				mStopTimer.setVisibility(View.INVISIBLE);
			}
		});		
		// Create the SettingListAdapter
		listView.addHeaderView(mHeaderView);
		SettingListAdapter adapter = new SettingListAdapter(
				this, 
				data,
				R.layout.item_list_set,
				new int[] { R.id.item_list_set_title,
							R.id.item_list_set_summary
						  });
		// Set the ListView adapter
		listView.setAdapter(adapter);
		setContentView(listView);
		
        IntentFilter filter = new IntentFilter();
        filter.addAction("StopTimer.action.MUSICSTOP");
        filter.addAction("StopTimer.action.UPDATE");
        // Only these two StopTimer actions reach updateReceiver.
        registerReceiver(updateReceiver, filter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Проверка таймера сна
		if(StopTimer.getInstance()!=null && StopTimer.getInstance().isSettingTimer()) {
			int nHour = StopTimer.REMAIN_HOUR;
			int nMinute = StopTimer.REMAIN_MINUTE;
			int nSecond = StopTimer.REMAIN_SECOND;
			
			String time = String.format("%02d:%02d:%02d", nHour,nMinute,nSecond);
			String timeTxt = "Осталось: "+time;
			
			mTimerTitle.setText(timeTxt);
			mTimerSub.setVisibility(View.INVISIBLE);
			mStopTimer.setVisibility(View.VISIBLE);
		} else {
			mTimerTitle.setText("Таймер сна");
			mTimerSub.setVisibility(View.VISIBLE);
			mStopTimer.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(updateReceiver);
	}
	
	private void Init() {
		
		// Insertion order fixes the positions 0 to 3 that getView and the checkbox listener map to
		// SystemConfig flags.
		data = new ArrayList<SettingDataObject>();
		
		data.add(new SettingDataObject(getResources().getString(R.string.title_remote), getResources().getString(R.string.summary_remote)));
		data.add(new SettingDataObject(getResources().getString(R.string.title_eject), getResources().getString(R.string.summary_eject)));
		data.add(new SettingDataObject(getResources().getString(R.string.title_inject), getResources().getString(R.string.summary_inject)));
		data.add(new SettingDataObject(getResources().getString(R.string.title_screen), getResources().getString(R.string.summary_screen)));
	}
	
	class SettingListAdapter extends ArrayAdapter<SettingDataObject>
	{		
		private Context mContext = null;
		private int mLayoutId;
		private int[] mIds = null;
		
		public SettingListAdapter(Context context, List<SettingDataObject> objects ,int layoutId, int[] ids) 
		{
			// Resource 0 is passed because getView inflates mLayoutId itself.
			super(context, 0, objects);
			
			mContext = context;
			mLayoutId = layoutId;
			mIds = ids;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
            View v = convertView;
            // Reuses a recycled row when one is given and only inflates a new one otherwise.
            if (v == null) 
            {
                // Uses the enclosing activity's getSystemService.
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(mLayoutId, null);
            }
            
            SettingDataObject item = getItem(position);
            if (item != null) 
            {
            	TextView title = (TextView) v.findViewById(mIds[0]);
            	TextView summary = (TextView) v.findViewById(mIds[1]);
                
                if (title != null) {
                	title.setText(item.getTitle());            
                }
                
                
                if (summary != null) {
                	summary.setText(item.getSummary());
                }
            }
            
            CheckBox checkbox = (CheckBox) v.findViewById(R.id.item_list_set_check);
            checkbox.setOnCheckedChangeListener(null);	// a recycled row's old listener must not see setChecked below
            
            // Each position copies its SystemConfig flag into the checkbox; positions outside 0 to
            // 3 leave it unchanged.
            if(position == 0) {
            	if(SystemConfig.getInstance().IsRemoteControl()) {
            		checkbox.setChecked(true);
            	}else {
            		checkbox.setChecked(false);
            	}
            }
            if(position == 1) {
            	if(SystemConfig.getInstance().IsEjectControl()) {
            		checkbox.setChecked(true);
            	}else {
            		checkbox.setChecked(false);
            	}
            }
            
            if(position == 2) {
            	if(SystemConfig.getInstance().IsInjectControl()) {
            		checkbox.setChecked(true);
            	}else {
            		checkbox.setChecked(false);
            	}
            }
            
            if(position == 3) {
            	if(SystemConfig.getInstance().IsScreenLock()) {
            		checkbox.setChecked(true);
            	}else {
            		checkbox.setChecked(false);
            	}
            }
            
            // Attached after the state is set, so only user toggles reach SystemConfig.
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	// The position is read from the tag set at the end of getView, so a recycled
	            	// row writes the flag of the row it now shows.
	            	int position = (Integer) buttonView.getTag(R.id.imageId);

	            	if(position == 0) {
		            	if(isChecked) {
		            		SystemConfig.getInstance().setRemoteControl(true);
		            	}else {
		            		SystemConfig.getInstance().setRemoteControl(false);
		            	}
	            	}else if(position == 1) {
		            	if(isChecked) {
		            		SystemConfig.getInstance().setEjectControl(true);
		            	}else {
		            		SystemConfig.getInstance().setEjectControl(false);
		            	}
	            	}else if(position == 2) {
		            	if(isChecked) {
		            		SystemConfig.getInstance().setInjectControl(true);
		            	}else {
		            		SystemConfig.getInstance().setInjectControl(false);
		            	}
	            	} else {
		            	if(isChecked) {
		            		SystemConfig.getInstance().setScreenLock(true);
		            	}else {
		            		SystemConfig.getInstance().setScreenLock(false);
		            	}
	            	}
				}
			});
            
            v.setTag(R.id.imageId, position);
            // Stores the current position for the checkbox listener to read when the box is
            // toggled.
            checkbox.setTag(R.id.imageId, position);

            return v;
		}
	}
}
